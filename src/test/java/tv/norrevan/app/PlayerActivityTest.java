/*
 * Starts PlayerActivity with queues built the way HomeActivity builds them, and follows what it
 * shows through the title text. Every change of the title is recorded, because short-lived status
 * lines are replaced quickly. awaitTitled searches that history, while awaitTitle waits on the
 * current text. The tests cover live zapping on ExoPlayer and VOD seeking on IJK. They also check
 * the retry order on a failing stream and a rejected token. Finally, they check the switch to IJK,
 * which PlaybackHints remembers, and the single-URL intent.
 */
package tv.norrevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @BeforeClass public static void server() throws Exception { StandIn.start(); }

    private String token;

    @Before public void activate() throws Exception {
        token = new ApiClient(ApiClient.API_BASE).activateDevice(RuntimeEnvironment.getApplication(), StandIn.CODE);
    }

    private PlayerActivity activity;
    private TextView title;
    private final List<String> titles = new ArrayList<>();

    // The player as HomeActivity starts it: a queue of items of one kind and the token. An empty id
    // gives an entry with an empty URL.
    private void play(String kind, int index, String authToken, String... idTitleFormat) {
        // Entries come as id, title and format triples, so nine strings give three entries;
        // integer division drops a trailing partial triple.
        int n = idTitleFormat.length / 3;
        String[] titles = new String[n], urls = new String[n], ids = new String[n], kinds = new String[n], formats = new String[n];
        ApiClient api = new ApiClient(ApiClient.API_BASE);
        for (int i = 0; i < n; i++) {
            ids[i] = idTitleFormat[3 * i];
            titles[i] = idTitleFormat[3 * i + 1];
            // Live entries always get an empty format, whatever the third string holds.
            formats[i] = kind.equals("live") ? "" : idTitleFormat[3 * i + 2];
            urls[i] = ids[i].isEmpty() ? "" : api.streamUrl(kind, ids[i], formats[i]);
            kinds[i] = kind;
        }
        String queueId = PlaybackQueue.put(new PlaybackQueue.Snapshot(titles, urls, ids, kinds, formats));
        // The intent carries the same three extras that HomeActivity.play sends.
        start(new Intent().putExtra("queue_id", queueId).putExtra("index", index).putExtra("token", authToken));
    }

    private void start(Intent intent) {
        // Titles are recorded from the end of onCreate: the player can't prepare before the looper runs.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).create();
        activity = controller.get();
        title = activity.findViewById(R.id.playerTitle);
        // The title set during onCreate is recorded first, because the watcher is attached after
        // it.
        titles.add(title.getText().toString());
        title.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) { titles.add(s.toString()); }
        });
        controller.start().postCreate(null).resume().visible();
    }

    private void awaitTitled(String part) throws Exception {
        // Matches any title seen so far, so a line that was shown briefly and then replaced still
        // counts.
        StandIn.waitUntil(() -> titles.stream().anyMatch(t -> t.contains(part)));
    }

    private void awaitTitle(String part) throws Exception {
        try { StandIn.waitUntil(() -> title.getText().toString().contains(part)); }
        catch (AssertionError e) { throw new AssertionError("titles shown: " + titles, e); }
    }

    private void key(int keyCode) {
        // Down and up both go through the activity, as a remote key press would.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    private boolean visible(int id) { return activity.findViewById(id).getVisibility() == View.VISIBLE; }

    @Test public void liveChannelsPlayOnExoPlayerWithGuideAndZap() throws Exception {
        play("live", 0, token, "101", "Norrevan News", "", "102", "Fjord Weather", "", "104", "Nordlys Radio", "");
        // Titles carry the position in the queue: "(1/3)" for the first of three.
        awaitTitle("Norrevan News  (1/3)");
        assertTrue(visible(R.id.playerView));
        // The stream path answers only with the device's token.
        Player player = ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
        // Reaching the ready state shows that the stream URL was accepted with the token from
        // activation.
        StandIn.waitUntil(() -> player.getPlaybackState() == Player.STATE_READY);
        TextView guide = activity.findViewById(R.id.playerEpgBox);
        StandIn.waitUntil(() -> guide.getText().length() > 0);
        // Expects Now and Next lines, each with HH:MM-HH:MM times, followed by a whole-number
        // Progress percentage.
        assertTrue(guide.getText().toString(), guide.getText().toString()
                .matches("Now: .+  \\d\\d:\\d\\d-\\d\\d:\\d\\d\nNext: .+  \\d\\d:\\d\\d-\\d\\d:\\d\\d\nProgress: \\d+%"));

        // CHANNEL_UP and DPAD_DOWN both move to the next entry, and DPAD_UP moves back one.
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        awaitTitle("Fjord Weather  (2/3)");
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        awaitTitle("Nordlys Radio  (3/3)");
        // A further DOWN on the last channel is expected to leave that channel showing.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        awaitTitle("Nordlys Radio  (3/3)");
        key(KeyEvent.KEYCODE_DPAD_UP);
        awaitTitle("Fjord Weather  (2/3)");
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
    }

    @Test public void zapAfterAnEmptyEntryPlaysTheChannelItNames() throws Exception {
        // The first entry has an empty URL; starting at index 1 and zapping must still play the
        // channel each entry names.
        play("live", 1, token, "", "Off Air", "", "101", "Norrevan News", "", "102", "Fjord Weather", "");
        Player player = ((PlayerView) activity.findViewById(R.id.playerView)).getPlayer();
        ApiClient api = new ApiClient(ApiClient.API_BASE);
        awaitTitle("Norrevan News  (2/3)");
        // The media the player loaded must be the live stream URL for that id.
        assertEquals(Uri.parse(api.streamUrl("live", "101")), player.getCurrentMediaItem().localConfiguration.uri);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        awaitTitle("Fjord Weather  (3/3)");
        assertEquals(Uri.parse(api.streamUrl("live", "102")), player.getCurrentMediaItem().localConfiguration.uri);
    }

    @Test public void movieOpensInIjkWithTheTokenAndSeeksBy30Seconds() throws Exception {
        play("movie", 0, token, "301", "The Long Winter", "mp4", "302", "Northern Lights", "mkv");
        // The title and the decoder line appear together, separated by a newline.
        awaitTitled("The Long Winter  (1/2)\nFull IJK hardware video");
        assertTrue(visible(R.id.ijkVideoPlayer));
        GSYVideoManager manager = GSYVideoManager.instance();
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Each right key or fast-forward click moves 30 000 ms forward, and left or rewind moves
        // back. Two rewinds from 30 s end at 0.
        assertEquals(30000, manager.getCurrentPosition());
        activity.findViewById(R.id.touchFastForwardButton).performClick();
        assertEquals(60000, manager.getCurrentPosition());
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(30000, manager.getCurrentPosition());
        activity.findViewById(R.id.touchRewindButton).performClick();
        activity.findViewById(R.id.touchRewindButton).performClick();
        assertEquals(0, manager.getCurrentPosition());
    }

    @Test public void failingStreamReconnectsTwiceThenSoftwareThenOffersTheResolvedUrl() throws Exception {
        play("movie", 0, token, "303", "Lost Signal", "mp4");
        // Waits for the final failure line, then checks the recorded history for the order of the
        // earlier lines.
        awaitTitle("could not decode this stream after hardware and software retries");
        String seen = String.join("|", titles);
        int first = seen.indexOf("Reconnecting stream 1/2"), second = seen.indexOf("Reconnecting stream 2/2");
        int software = seen.indexOf("Alternative VOD decoder");
        // first > 0 also requires text before the first reconnect line, such as the initial title.
        assertTrue(seen, 0 < first && first < second && second < software);
        TextView external = activity.findViewById(R.id.externalPlayerButton);
        assertTrue(visible(R.id.externalPlayerButton));
        assertEquals("OPEN PLAYER", external.getText().toString());
        external.performClick();
        // The external player is offered through a chooser whose wrapped intent carries the
        // resolved media URL, not the API stream path.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(ApiClient.API_BASE + "/media/movie-303.mp4"), view.getData());
    }

    @Test public void wrongTokenNeverPrepares() throws Exception {
        // A rejected token must end in the failure line without the IJK player ever being
        // announced.
        play("movie", 0, "not-a-token", "301", "The Long Winter", "mp4");
        awaitTitle("could not decode this stream");
        assertTrue(titles.stream().noneMatch(t -> t.contains("Full IJK hardware video")));
    }

    @Test public void exoParseErrorOnLiveSwitchesToIjk() throws Exception {
        play("live", 0, token, "103", "Harbour Cam", "");
        // The line about the default decoder comes first, then the IJK title.
        awaitTitle("Format not supported by the default decoder");
        awaitTitled("Harbour Cam\nFull IJK hardware video");
        assertTrue(visible(R.id.ijkVideoPlayer));
        assertEquals(View.GONE, activity.findViewById(R.id.playerView).getVisibility());
    }

    @Test public void ac3OnlyChannelSwitchesToIjkAndLaterZapsStartThere() throws Exception {
        play("live", 1, token, "101", "Norrevan News", "", "201", "Arena Sport", "");
        awaitTitled("Arena Sport  (2/2)\nDolby AC-3/A52 audio mode");
        // After the fallback, the channel is marked for IJK in PlaybackHints.
        assertTrue(PlaybackHints.needsIjk("201"));

        // A new player on the same queue starts 101 on ExoPlayer and must go straight to IJK when
        // zapping to 201, announced as "Fast live player".
        play("live", 0, token, "101", "Norrevan News", "", "201", "Arena Sport", "");
        awaitTitle("Norrevan News  (1/2)");
        assertTrue(visible(R.id.playerView));
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        awaitTitled("Arena Sport  (2/2)\nFast live player");
        assertTrue(visible(R.id.ijkVideoPlayer));
    }

    @Test public void singleStreamUrlPlaysAndAMissingOneSaysSo() throws Exception {
        // A bare stream_url with a title, and no queue, also plays on IJK.
        start(new Intent().putExtra("stream_url", ApiClient.API_BASE + "/media/movie-311.mp4").putExtra("title", "Ice and Stone"));
        awaitTitled("Ice and Stone\nFull IJK hardware video");

        // An intent with no extras has neither a queue nor a URL, so the empty-URL message is
        // shown.
        start(new Intent());
        assertEquals("Norrevan Player\nStream URL empty. BACK to return.", title.getText().toString());
        // The overlay dims 5 s after it was last shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(1f, title.getAlpha(), 0f);
        // At 5.3 s the overlay has dimmed to 0.12 alpha.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertEquals(0.12f, title.getAlpha(), 0.001f);
    }
}
