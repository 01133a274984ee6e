/*
 * Calls ApiClient directly against the API started by StandIn.start(). One activated token must
 * read every catalogue endpoint. Failures must throw with messages of the form "HTTP <code> -
 * <detail>", and streamUrl must build its paths without the network.
 */
package tv.norrevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @BeforeClass public static void server() throws Exception { StandIn.start(); }

    private final ApiClient api = new ApiClient(ApiClient.API_BASE);

    /**
     * Turns a call into the message of the exception it throws, or "no error", so expected
     * failures can be compared with assertEquals.
     */
    private static String message(ThrowingCall call) {
        try {
            call.run();
            return "no error";
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private interface ThrowingCall { void run() throws Exception; }

    @Test public void activatedDeviceReadsTheCatalogue() throws Exception {
        String token = api.activateDevice(RuntimeEnvironment.getApplication(), StandIn.CODE);
        assertEquals("Sports", new JSONArray(api.getLiveCategories(token)).getJSONObject(1).getString("category_name"));
        assertEquals(3, new JSONArray(api.getLiveStreams(token, "11")).length());
        // An empty category id lists every channel: six here, against three in category 11.
        assertEquals(6, new JSONArray(api.getLiveStreams(token, "")).length());
        assertEquals("mkv", new JSONArray(api.getVodStreams(token, "20")).getJSONObject(1).getString("container_extension"));
        assertEquals("Harbour Watch", new JSONArray(api.getSeriesList(token, "30")).getJSONObject(0).getString("name"));
        assertEquals(3, new JSONObject(api.getSeriesInfo(token, "401")).getJSONArray("episodes").length());
        assertTrue(new JSONObject(api.getEpgForStream(token, "101")).has("now"));
        // The limit is clamped to 1..20: 0 asks for one listing.
        assertEquals(1, new JSONObject(api.getShortEpg(token, "101", 0)).getJSONArray("epg_listings").length());
    }

    @Test public void failuresReadAsHttpCodeAndDetail() {
        assertEquals("HTTP 401 - unauthorized", message(() -> api.getLiveCategories("wrong")));
        // Activation failures follow the same message form: 404 for an unknown code and 400 for an
        // empty one.
        assertEquals("HTTP 404 - not_found", message(() -> api.activateDevice(RuntimeEnvironment.getApplication(), "NOPE")));
        assertEquals("HTTP 400 - device_code_required", message(() -> api.activateDevice(RuntimeEnvironment.getApplication(), "")));
    }

    @Test public void streamUrlsNameTheContainerWithoutItsDot() {
        // A leading dot is dropped from the format, and a blank format leaves out the ext query,
        // as the live case shows.
        assertEquals(ApiClient.API_BASE + "/api/stream/movie/302?ext=mkv", api.streamUrl("movie", "302", ".mkv"));
        assertEquals(ApiClient.API_BASE + "/api/stream/live/101", api.streamUrl("live", "101", " "));
    }
}
