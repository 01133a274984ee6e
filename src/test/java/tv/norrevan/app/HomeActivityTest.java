/*
 * Runs HomeActivity end to end. Each test activates a device, saves the token and builds the
 * activity, then clicks section buttons, categories and cards and waits for the threaded loads to
 * land. started reads the PlayerActivity intent and returns the PlaybackQueue snapshot it names,
 * so tests can check the playlist handed to the player. The tests cover the guide cache, poster
 * loading, series episodes with back navigation, an empty category and a revoked token.
 */
package tv.norrevan.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @BeforeClass public static void server() throws Exception { StandIn.start(); }

    private HomeActivity home;
    private GridView grid;

    @Before public void activate() throws Exception {
        // A fresh token for every test, saved before the activity is built, because onCreate reads
        // it.
        String token = new ApiClient(ApiClient.API_BASE).activateDevice(RuntimeEnvironment.getApplication(), StandIn.CODE);
        SessionManager.saveToken(RuntimeEnvironment.getApplication(), token);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        grid = home.findViewById(R.id.browseGrid);
    }

    /**
     * Waits for the first category list, remembers its adapter, clicks the section, and waits for
     * a different adapter. Each load sets a new adapter object, so this also works when the live
     * section is opened again. It then clicks the category by position.
     */
    private void open(int sectionButton, int category) throws Exception {
        ListView categories = home.findViewById(R.id.categoryList);
        StandIn.waitUntil(() -> categories.getAdapter() != null);
        Object shown = categories.getAdapter();
        home.findViewById(sectionButton).performClick();
        StandIn.waitUntil(() -> categories.getAdapter() != shown);
        categories.performItemClick(null, category, category);
        // Child count equal to adapter count means every card has a view before the tests index
        // into the grid.
        StandIn.waitUntil(() -> grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getCount());
    }

    /**
     * Joins the text of every TextView in the tree, each followed by "|"; a card with a title and
     * an empty subtitle gives "The Long Winter||".
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder out = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /**
     * Also checks that the intent targets PlayerActivity and carries the expected index and the
     * saved token.
     */
    private PlaybackQueue.Snapshot started(int index) {
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(index, intent.getIntExtra("index", -1));
        assertEquals(SessionManager.getToken(home), intent.getStringExtra("token"));
        return PlaybackQueue.get(intent.getStringExtra("queue_id"));
    }

    @Test public void liveCategoryListsChannelsWithTheirGuide() throws Exception {
        TextView status = home.findViewById(R.id.accountStatus);
        StandIn.waitUntil(() -> status.getText().length() > 0);
        assertEquals("Account: active, expires 2027-12-31", status.getText().toString());
        open(R.id.liveButton, 0);
        assertEquals(3, grid.getChildCount());
        // The guide line arrives after the card is shown, so the test waits for it.
        StandIn.waitUntil(() -> texts(grid.getChildAt(1)).contains("Now: "));
        String weather = texts(grid.getChildAt(1));
        // Either order of the two listing titles is accepted.
        assertTrue(weather, weather.equals("Fjord Weather|Now: Forecast Loop\nNext: Coastal Outlook|")
                || weather.equals("Fjord Weather|Now: Coastal Outlook\nNext: Forecast Loop|"));
    }

    @Test public void guideAnswersAreKeptPerChannelAndOnlyReachTheirOwnCard() throws Exception {
        BrowseItem news = new BrowseItem("live", "Norrevan News", "", "", "101", "", 0);
        TextView subtitle = new TextView(home);
        // The tag is set to the stream id, since onEpgVisible writes only to a subtitle whose tag
        // still equals that id.
        subtitle.setTag("101");
        home.onEpgVisible(news, subtitle);
        // Rebound to another channel before the answer arrives.
        subtitle.setTag("102");
        // A fixed wait gives the request time to finish before checking that nothing was written.
        long until = System.currentTimeMillis() + 1500;
        StandIn.waitUntil(() -> System.currentTimeMillis() > until);
        assertEquals("", subtitle.getText().toString());
        // The answer was kept: binding the channel again shows it at once.
        TextView again = new TextView(home);
        again.setTag("101");
        home.onEpgVisible(news, again);
        // The second bind reads the cache on the spot, so no wait is needed.
        assertTrue(again.getText().toString(), again.getText().toString().matches("Now: .+\nNext: .+"));
    }

    @Test public void openingAMoviePlaysTheListedMoviesFromIt() throws Exception {
        open(R.id.moviesButton, 0);
        assertEquals("The Long Winter||Northern Lights||Lost Signal||", texts(grid));
        // Posters replace the placeholder once loaded.
        ImageView poster = (ImageView) ((ViewGroup) grid.getChildAt(1)).getChildAt(0);
        // Waits until the drawable is no longer the one created from R.drawable.ic_launcher.
        StandIn.waitUntil(() -> shadowOf(poster.getDrawable()).getCreatedFromResId() != R.drawable.ic_launcher);
        assertEquals(32, poster.getDrawable().getIntrinsicWidth());
        grid.getChildAt(1).performClick();
        // Clicking the second card starts at index 1, with all three movies in the queue.
        PlaybackQueue.Snapshot queue = started(1);
        assertArrayEquals(new String[]{"The Long Winter", "Northern Lights", "Lost Signal"}, queue.titles);
        assertArrayEquals(new String[]{"301", "302", "303"}, queue.streamIds);
        assertArrayEquals(new String[]{"movie", "movie", "movie"}, queue.kinds);
        assertArrayEquals(new String[]{"mp4", "mkv", "mp4"}, queue.formats);
        assertEquals(ApiClient.API_BASE + "/api/stream/movie/302?ext=mkv", queue.urls[1]);
    }

    @Test public void seriesOpenTheirEpisodesAndBackReturnsToTheGrid() throws Exception {
        open(R.id.seriesButton, 0);
        // Opening the first series shows its episodes in the episode list in place of the grid.
        grid.getChildAt(0).performClick();
        ListView episodes = home.findViewById(R.id.episodeList);
        StandIn.waitUntil(() -> episodes.getVisibility() == View.VISIBLE && episodes.getChildCount() == 3);
        assertEquals(View.GONE, grid.getVisibility());
        episodes.getChildAt(1).performClick();
        PlaybackQueue.Snapshot queue = started(1);
        assertArrayEquals(new String[]{"4011", "4012", "4013"}, queue.streamIds);
        assertArrayEquals(new String[]{"series", "series", "series"}, queue.kinds);
        assertEquals(ApiClient.API_BASE + "/api/stream/series/4012?ext=mp4", queue.urls[1]);

        // The first back hides the episodes; the second, with the grid showing, finishes the
        // activity.
        home.onBackPressed();
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, episodes.getVisibility());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test public void emptyCategoryAndMissingTokenAreShownPlainly() throws Exception {
        // Position 2 in the movies section is empty: the grid gets an adapter with no items, and
        // the status line is left unchanged.
        open(R.id.moviesButton, 2);
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals("Account: active, expires 2027-12-31", ((TextView) home.findViewById(R.id.accountStatus)).getText().toString());

        // With a token the server rejects, the new activity's status shows the API error instead
        // of the account line.
        SessionManager.saveToken(home, "revoked");
        HomeActivity other = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TextView status = other.findViewById(R.id.accountStatus);
        StandIn.waitUntil(() -> status.getText().length() > 0);
        assertEquals("HTTP 401 - unauthorized", status.getText().toString());
    }
}
