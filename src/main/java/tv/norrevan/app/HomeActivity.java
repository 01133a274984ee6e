/*
 * Drives the browse screen: onCreate reads the saved token, starts the account status fetch and
 * opens the live section. Each step (section to categories, category to grid, series to episodes)
 * fetches JSON on a fresh thread, builds plain lists there and hands them to the views inside
 * runOnUiThread. The grid's items and formats are kept as two lists that share the same index, so
 * a tap can rebuild the whole playlist for play(). play() stores that playlist in PlaybackQueue
 * and starts PlayerActivity with the queue id, the start index and the token. A failure in any
 * fetch replaces the account status text with the exception message.
 */
package tv.norrevan.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Account status, the Live TV, Movies and Series sections, their categories and items. Network
 * calls run on a new Thread and every view change goes back through runOnUiThread.
 */
public class HomeActivity extends Activity implements BrowseGridAdapter.Listener {
    private final ApiClient api = new ApiClient(ApiClient.API_BASE);
    private final ImageLoader imageLoader = new ImageLoader();
    // Now/Next lines by stream id, so rebinding while scrolling does not ask again.
    private final Map<String, String> epgCache = new ConcurrentHashMap<>();
    /**
     * Read once in onCreate and passed unchanged to every API call and to PlayerActivity; it is
     * null if no token has been saved.
     */
    private String token;
    private TextView accountStatus;
    private ListView categoryList, episodeList;
    private GridView browseGrid;
    // The grid's items and their container extensions, by playlistIndex.
    private List<BrowseItem> listedItems = new ArrayList<>();
    private List<String> listedFormats = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        token = SessionManager.getToken(this);
        accountStatus = findViewById(R.id.accountStatus);
        categoryList = findViewById(R.id.categoryList);
        browseGrid = findViewById(R.id.browseGrid);
        episodeList = findViewById(R.id.episodeList);
        findViewById(R.id.liveButton).setOnClickListener(v -> showSection("live"));
        findViewById(R.id.moviesButton).setOnClickListener(v -> showSection("movie"));
        findViewById(R.id.seriesButton).setOnClickListener(v -> showSection("series"));
        // The status and the first section load on separate threads, so either may finish first.
        loadAccountStatus();
        showSection("live");
    }

    private void loadAccountStatus() {
        new Thread(() -> {
            try {
                JSONObject status = new JSONObject(api.getAccountStatus(token));
                // optString reads missing keys as empty strings, so a partial answer still forms
                // the line, with blanks where the values would be.
                String text = "Account: " + status.optString("status") + ", expires " + status.optString("expires_at");
                runOnUiThread(() -> accountStatus.setText(text));
            } catch (Exception exc) {
                // showError posts to the UI thread itself, so it can be called from this worker
                // thread.
                showError(exc);
            }
        }).start();
    }

    private void showSection(String type) {
        new Thread(() -> {
            try {
                // Any type other than "live" or "movie" falls through to the series categories.
                String json = type.equals("live") ? api.getLiveCategories(token)
                        : type.equals("movie") ? api.getVodCategories(token) : api.getSeriesCategories(token);
                JSONArray categories = new JSONArray(json);
                List<String> names = new ArrayList<>();
                // ids and names share the same index, so the position of the clicked row picks the
                // matching category id.
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < categories.length(); i++) {
                    JSONObject category = categories.getJSONObject(i);
                    names.add(category.optString("category_name"));
                    ids.add(category.optString("category_id"));
                }
                runOnUiThread(() -> {
                    showGrid();
                    // Clearing the grid adapter removes the previous category's cards; listedItems
                    // keeps its old contents until a category is opened.
                    browseGrid.setAdapter(null);
                    categoryList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
                    // The listener captures this load's type and ids, so a click asks for the
                    // categories of the section that built the list.
                    categoryList.setOnItemClickListener((parent, view, position, id) -> showCategory(type, ids.get(position)));
                });
            } catch (Exception exc) {
                showError(exc);
            }
        }).start();
    }

    private void showCategory(String type, String categoryId) {
        new Thread(() -> {
            try {
                String json = type.equals("live") ? api.getLiveStreams(token, categoryId)
                        : type.equals("movie") ? api.getVodStreams(token, categoryId) : api.getSeriesList(token, categoryId);
                JSONArray array = new JSONArray(json);
                List<BrowseItem> items = new ArrayList<>();
                List<String> formats = new ArrayList<>();
                // i becomes each item's playlistIndex, which equals its position in items and
                // formats; play() and onOpen rely on that match.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    if (type.equals("series")) {
                        // Series cards carry only a seriesId and an empty streamId; other types
                        // carry a streamId and an empty seriesId.
                        items.add(new BrowseItem(type, o.optString("name"), "", o.optString("cover"), "", o.optString("series_id"), i));
                    } else {
                        items.add(new BrowseItem(type, o.optString("name"), "", o.optString("stream_icon"), o.optString("stream_id"), "", i));
                    }
                    // A format is added for every entry, series included, so formats stays the
                    // same length as items.
                    formats.add(o.optString("container_extension"));
                }
                runOnUiThread(() -> {
                    showGrid();
                    // Both lists are replaced together on the UI thread, so onOpen never pairs
                    // items from one load with formats from another.
                    listedItems = items;
                    listedFormats = formats;
                    boolean live = type.equals("live");
                    // Live channels show as a single column with a guide line; movies and series
                    // show as a four-column poster grid.
                    browseGrid.setNumColumns(live ? 1 : 4);
                    browseGrid.setAdapter(new BrowseGridAdapter(this, items, live, imageLoader, this));
                });
            } catch (Exception exc) {
                showError(exc);
            }
        }).start();
    }

    /**
     * Called when a live card's subtitle is bound. putIfAbsent lets only the first call for a
     * stream id start a request. Later calls see the empty marker while that request runs, or the
     * finished text afterwards. For example, two binds of "101" in a row start one request, and
     * the second bind writes nothing.
     */
    @Override
    public void onEpgVisible(BrowseItem item, TextView subtitle) {
        String streamId = item.streamId;
        String cached = epgCache.putIfAbsent(streamId, "");
        if (cached != null) {
            if (!cached.isEmpty()) subtitle.setText(cached);
            return;
        }
        new Thread(() -> {
            try {
                // Asks for two listings and uses at most the first two, labelled "Now: " and
                // "Next: " and joined by a newline.
                JSONArray listings = new JSONObject(api.getShortEpg(token, streamId, 2)).optJSONArray("epg_listings");
                StringBuilder text = new StringBuilder();
                for (int i = 0; listings != null && i < listings.length() && i < 2; i++) {
                    if (i > 0) text.append('\n');
                    text.append(i == 0 ? "Now: " : "Next: ").append(listings.getJSONObject(i).optString("title"));
                }
                // Stored before the UI post, so any card bound from now on reads the text from the
                // cache. An exception skips this step and leaves the empty marker, so that stream
                // is not asked for again in this activity.
                epgCache.put(streamId, text.toString());
                // The card may have been rebound to another channel meanwhile.
                runOnUiThread(() -> { if (streamId.equals(subtitle.getTag())) subtitle.setText(text); });
            } catch (Exception ignored) {}
        }).start();
    }

    /**
     * Series open their episode list. Anything else plays from the current grid, starting at the
     * item's playlistIndex in listedItems.
     */
    @Override
    public void onOpen(BrowseItem item) {
        if (item.type.equals("series")) openSeries(item);
        else play(listedItems, listedFormats, item.playlistIndex);
    }

    private void openSeries(BrowseItem series) {
        new Thread(() -> {
            try {
                // Episodes are read as one flat array under "episodes"; a missing array gives an
                // empty list.
                JSONObject info = new JSONObject(api.getSeriesInfo(token, series.seriesId));
                JSONArray episodes = info.optJSONArray("episodes");
                List<BrowseItem> items = new ArrayList<>();
                List<String> formats = new ArrayList<>();
                for (int i = 0; episodes != null && i < episodes.length(); i++) {
                    JSONObject episode = episodes.getJSONObject(i);
                    // Episode entries reuse BrowseItem: the episode id goes in streamId, where
                    // streamUrl reads it, and the series name goes in as the subtitle.
                    items.add(new BrowseItem("series", episode.optString("title"), info.optString("name"), "",
                            episode.optString("id"), series.seriesId, i));
                    formats.add(episode.optString("container_extension"));
                }
                runOnUiThread(() -> {
                    // This episode list's own items and formats are captured here, apart from
                    // listedItems, so playing an episode queues only this series's episodes.
                    episodeList.setAdapter(new EpisodeListAdapter(this, items, episode -> play(items, formats, episode.playlistIndex)));
                    browseGrid.setVisibility(View.GONE);
                    episodeList.setVisibility(View.VISIBLE);
                });
            } catch (Exception exc) {
                showError(exc);
            }
        }).start();
    }

    /**
     * Builds parallel arrays from items and formats, which must be the same length and in the same
     * order; index picks the first entry to play. For example, three movies with formats mp4, mkv,
     * mp4 and index 1 give one URL per stream id and start on the second movie.
     */
    private void play(List<BrowseItem> items, List<String> formats, int index) {
        int n = items.size();
        String[] titles = new String[n], urls = new String[n], streamIds = new String[n], kinds = new String[n];
        for (int i = 0; i < n; i++) {
            BrowseItem item = items.get(i);
            titles[i] = item.title;
            urls[i] = api.streamUrl(item.type, item.streamId, formats.get(i));
            streamIds[i] = item.streamId;
            kinds[i] = item.type;
        }
        // Only the queue id goes in the intent; the arrays wait in PlaybackQueue's static map
        // until PlayerActivity reads them.
        String queueId = PlaybackQueue.put(new PlaybackQueue.Snapshot(titles, urls, streamIds, kinds, formats.toArray(new String[0])));
        startActivity(new Intent(this, PlayerActivity.class)
                .putExtra("queue_id", queueId).putExtra("index", index).putExtra("token", token));
    }

    private void showGrid() {
        episodeList.setVisibility(View.GONE);
        browseGrid.setVisibility(View.VISIBLE);
    }

    private void showError(Exception exc) {
        // API failures arrive here with messages such as "HTTP 401 - unauthorized".
        runOnUiThread(() -> accountStatus.setText(exc.getMessage()));
    }

    @Override
    public void onBackPressed() {
        // Back from the episodes returns to the series grid.
        if (episodeList.getVisibility() == View.VISIBLE) showGrid();
        else super.onBackPressed();
    }
}
