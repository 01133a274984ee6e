/*
 * Sends requests to the backend with HttpURLConnection and returns each raw response body as a
 * String for callers to parse. Every request URL is baseUrl plus a path that begins with "/". A
 * GET or a JSON POST that gets a non-2xx status throws an Exception whose message httpError builds
 * as "HTTP <code>", optionally followed by a short server detail. ActivationActivity matches text
 * inside that message. Device activation posts without a token, while the other data getters take
 * the bearer token it returns. streamUrl only builds a URL and sends nothing.
 */
package tv.norrevan.app;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ApiClient {
    // The "norrevan.api.base" system property points the app at another API host.
    public static final String API_BASE = System.getProperty("norrevan.api.base", "https://api.service.example");
    private final String baseUrl;

    public ApiClient(String baseUrl) { this.baseUrl = baseUrl; }

    /**
     * Posts the code along with the device identity and returns the token from the first of three
     * accepted response keys.
     */
    public String activateDevice(Context ctx, String code) throws Exception {
        String deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The version code stays 1 when the package lookup throws.
        int versionCode = 1;
        try {
            versionCode = (int) ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode();
        } catch (Exception ignored) {}

        JSONObject body = new JSONObject();
        body.put("device_code", code);
        // ANDROID_ID can be null, so a fixed placeholder keeps the field present.
        body.put("device_id", deviceId == null ? "UNKNOWN-DEVICE" : deviceId);
        body.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        body.put("app_package", ctx.getPackageName());
        body.put("app_version_code", versionCode);
        // No bearer token is sent, because this call is what obtains one.
        String response = postJson("/api/device/activate", body, null);
        JSONObject json = new JSONObject(response);
        // The keys are tried as token, then access_token, then device_token. A body that is not
        // JSON makes the JSONObject constructor throw before these checks run.
        if (json.has("token")) return json.getString("token");
        if (json.has("access_token")) return json.getString("access_token");
        if (json.has("device_token")) return json.getString("device_token");
        throw new Exception("invalid_activation_response");
    }


    public String getAccountStatus(String token) throws Exception { return get("/api/account/status", token); }
    public String getLiveCategories(String token) throws Exception { return get("/api/live/categories", token); }
    public String getLiveStreams(String token, String categoryId) throws Exception {
        String path = "/api/live/streams";
        // The filter is added only for a non-empty id. Otherwise the unfiltered list is requested.
        if (categoryId != null && !categoryId.isEmpty()) path += "?category_id=" + categoryId;
        return get(path, token);
    }
    public String getVodCategories(String token) throws Exception { return get("/api/vod/categories", token); }
    public String getVodStreams(String token, String categoryId) throws Exception {
        String path = "/api/vod/streams";
        if (categoryId != null && !categoryId.isEmpty()) path += "?category_id=" + categoryId;
        return get(path, token);
    }
    public String getSeriesCategories(String token) throws Exception { return get("/api/series/categories", token); }
    public String getSeriesList(String token, String categoryId) throws Exception {
        String path = "/api/series/list";
        if (categoryId != null && !categoryId.isEmpty()) path += "?category_id=" + categoryId;
        return get(path, token);
    }
    public String getSeriesInfo(String token, String seriesId) throws Exception { return get("/api/series/info/" + seriesId, token); }
    public String getEpgForStream(String token, String streamId) throws Exception { return get("/api/epg/stream/" + streamId, token); }
    /**
     * A null streamId is sent as an empty stream_id parameter.
     */
    public String getShortEpg(String token, String streamId, int limit) throws Exception {
        String encoded = URLEncoder.encode(streamId == null ? "" : streamId, "UTF-8");
        // The limit is clamped to 1..20, so 0 becomes 1 and 50 becomes 20.
        int safeLimit = Math.max(1, Math.min(20, limit));
        return get("/api/epg?stream_id=" + encoded + "&limit=" + safeLimit, token);
    }
    public String streamUrl(String type, String streamId) { return streamUrl(type, streamId, ""); }
    /**
     * The container is trimmed and its dots are removed, so ".mkv" gives "?ext=mkv". A blank or
     * null container adds no query string, and an encoding failure leaves the URL without ext.
     */
    public String streamUrl(String type, String streamId, String container) {
        String url = baseUrl + "/api/stream/" + type + "/" + streamId;
        if (container != null && !container.trim().isEmpty()) {
            try { url += "?ext=" + URLEncoder.encode(container.trim().replace(".", ""), "UTF-8"); } catch (Exception ignored) {}
        }
        return url;
    }

    /**
     * Performs a GET with an optional bearer token, a 30 s connect timeout and a 90 s read
     * timeout.
     */
    private String get(String path, String token) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(baseUrl + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(90000);
            int code = conn.getResponseCode();
            // Error bodies are read from the error stream, so httpError can pull a detail out of
            // them. read returns "" when that stream is null.
            String response = read(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
            if (code < 200 || code >= 300) throw new Exception(httpError(code, response));
            return response;
        } finally {
            // The connection is released in finally, on success and on throw alike.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Works like get but writes the JSON body as UTF-8 first and uses a shorter 45 s read timeout.
     */
    private String postJson(String path, JSONObject body, String token) throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(baseUrl + path);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            if (token != null && !token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(45000);
            conn.setDoOutput(true);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes("UTF-8"));
                os.flush();
            }
            // The body has already been written and its stream closed, and asking for the status
            // code completes the exchange.
            int code = conn.getResponseCode();
            String response = read(code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream());
            if (code < 200 || code >= 300) throw new Exception(httpError(code, response));
            return response;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }


    /**
     * Takes the detail from the first present key among "error", "code" and "message". A key that
     * is present with an empty value stops the chain with no detail. A 404 with
     * {"error":"not_found"} gives "HTTP 404 - not_found", while a 500 with an HTML body gives
     * "HTTP 500".
     */
    private String httpError(int code, String response) {
        String detail = "";
        try {
            JSONObject json = new JSONObject(response == null ? "{}" : response);
            detail = json.optString("error", json.optString("code", json.optString("message", "")));
        } catch (Exception ignored) {}
        // Line breaks are flattened and the detail is capped at 120 characters, so the message
        // fits on one status line.
        if (detail != null) detail = detail.replaceAll("[\\r\\n]", " ").trim();
        if (detail != null && detail.length() > 120) detail = detail.substring(0, 120);
        return "HTTP " + code + (detail == null || detail.isEmpty() ? "" : " - " + detail);
    }

    /**
     * Joins the lines with no separators, so line breaks are dropped. A null stream yields "", and
     * the reader is closed after reading.
     */
    private String read(InputStream in) throws Exception {
        if (in == null) return "";
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) sb.append(line);
        br.close();
        return sb.toString();
    }
}
