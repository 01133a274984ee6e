// Stand-in for the provider's API server, which can't be had here. It serves every path that
// ApiClient and PlayerActivity call and computes each answer from its data file (stubs/api/data.json):
// activation checks the code and the app version and issues a token kept in memory, every /api GET
// checks the bearer token, the guide follows the current time, stream paths redirect to small media
// files that it generates itself, and icons and posters are plain PNG files.
// Start: mvn -q test-compile exec:java -Dexec.mainClass=tv.norrevan.stubs.ApiServer -Dexec.classpathScope=test -Dexec.args=8080
package tv.norrevan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {
    private static final long DAY = 86400;
    private final JSONObject data;
    private final HttpServer server;
    // Issued token -> the device code it was activated with.
    private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();

    public ApiServer(int port, Path dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public static void main(String[] args) throws Exception {
        ApiServer api = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs/api/data.json"));
        api.start();
        System.out.println("API stand-in: " + api.baseUrl());
    }

    public void start() { server.start(); }

    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/images/")) { send(ex, 200, "image/png", png(path.substring(8))); return; }
            if (path.startsWith("/media/")) { media(ex, path.substring(7)); return; }
            if (path.equals("/api/device/activate") && ex.getRequestMethod().equals("POST")) { activate(ex); return; }
            if (!path.startsWith("/api/") || !ex.getRequestMethod().equals("GET")) { error(ex, 404, "not_found"); return; }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            JSONObject device = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            if (device == null) { error(ex, 401, "unauthorized"); return; }
            String route = path.substring(5);
            String category = query.get("category_id");
            String id = route.substring(route.lastIndexOf('/') + 1);
            if (route.equals("account/status")) {
                String expires = device.getString("expires_at");
                boolean active = !LocalDate.parse(expires).isBefore(LocalDate.now(ZoneOffset.UTC));
                json(ex, 200, new JSONObject().put("status", active ? "active" : "expired").put("expires_at", expires));
            } else if (route.equals("live/categories")) {
                json(ex, 200, data.getJSONArray("live_categories"));
            } else if (route.equals("vod/categories")) {
                json(ex, 200, data.getJSONArray("vod_categories"));
            } else if (route.equals("series/categories")) {
                json(ex, 200, data.getJSONArray("series_categories"));
            } else if (route.equals("live/streams")) {
                json(ex, 200, list(ex, "live", category, "stream_id", "stream_icon"));
            } else if (route.equals("vod/streams")) {
                json(ex, 200, list(ex, "vod", category, "stream_id", "stream_icon", "container_extension"));
            } else if (route.equals("series/list")) {
                json(ex, 200, list(ex, "series", category, "series_id", "cover"));
            } else if (route.startsWith("series/info/")) {
                JSONObject series = find("series", "series_id", id);
                if (series == null) error(ex, 404, "not_found");
                else json(ex, 200, new JSONObject().put("name", series.getString("name")).put("episodes", series.getJSONArray("episodes")));
            } else if (route.startsWith("epg/stream/") || route.equals("epg")) {
                // The short guide names its channel in the query; the full one in the path.
                boolean shortEpg = route.equals("epg");
                JSONObject channel = find("live", "stream_id", shortEpg ? query.get("stream_id") : id);
                if (channel == null) { error(ex, 404, "not_found"); return; }
                JSONObject guide = guide(channel, now(), shortEpg ? parseInt(query.get("limit"), 4) : 2);
                JSONArray listings = (JSONArray) guide.remove("listings");
                json(ex, 200, shortEpg ? new JSONObject().put("epg_listings", listings) : guide);
            } else if (route.matches("stream/(live|movie|series)/[^/]+")) {
                redirect(ex, route.split("/")[1], id, query.get("ext"));
            } else {
                error(ex, 404, "not_found");
            }
        } catch (Exception e) {
            try { error(ex, 500, "server_error"); } catch (Exception ignored) {}
        }
    }

    private void activate(HttpExchange ex) throws Exception {
        JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String code = body.optString("device_code").trim();
        if (code.isEmpty()) { error(ex, 400, "device_code_required"); return; }
        if (body.optInt("app_version_code", 0) < data.getInt("min_app_version_code")) { error(ex, 426, "app_update_required"); return; }
        JSONObject device = find("device_codes", "code", code);
        if (device == null) { error(ex, 404, "not_found"); return; }
        String token = UUID.randomUUID().toString();
        tokens.put(token, device);
        json(ex, 200, new JSONObject().put("token", token));
    }

    // The items of one kind, in one category when one is given, with only the contract's fields.
    private JSONArray list(HttpExchange ex, String kind, String category, String idKey, String imageKey, String... extra) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray items = data.getJSONArray(kind);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (category != null && !category.isEmpty() && !category.equals(item.getString("category_id"))) continue;
            String id = item.getString(idKey);
            JSONObject row = new JSONObject().put(idKey, id).put("name", item.getString("name"))
                    .put(imageKey, base(ex) + "/images/" + kind + "-" + id + ".png").put("category_id", item.getString("category_id"));
            for (String key : extra) row.put(key, item.optString(key));
            out.put(row);
        }
        return out;
    }

    private JSONObject find(String kind, String key, String value) throws Exception {
        JSONArray items = data.getJSONArray(kind);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(key).equals(value)) return items.getJSONObject(i);
        }
        return null;
    }

    // A channel's programmes start at the same UTC time ("HH:MM") every day. Gives now, next, the
    // progress through now in percent, and up to limit listings from now on.
    static JSONObject guide(JSONObject channel, long now, int limit) throws Exception {
        JSONArray programmes = channel.getJSONArray("programmes");
        List<Long> starts = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        long today = now - Math.floorMod(now, DAY);
        for (long day = today - DAY; day <= today + DAY; day += DAY) {
            for (int i = 0; i < programmes.length(); i++) {
                String[] hm = programmes.getJSONObject(i).getString("start").split(":");
                starts.add(day + Long.parseLong(hm[0]) * 3600 + Long.parseLong(hm[1]) * 60);
                titles.add(programmes.getJSONObject(i).getString("title"));
            }
        }
        JSONObject out = new JSONObject();
        JSONArray listings = new JSONArray();
        for (int i = 0; i + 1 < starts.size(); i++) {
            long start = starts.get(i), stop = starts.get(i + 1);
            if (stop <= now || listings.length() >= limit) continue;
            JSONObject programme = new JSONObject().put("title", titles.get(i)).put("start_ts", start).put("stop_ts", stop);
            if (listings.length() == 0) out.put("now", programme).put("progress_percent", (now - start) * 100 / (stop - start));
            else if (listings.length() == 1) out.put("next", programme);
            listings.put(programme);
        }
        return out.put("listings", listings);
    }

    private void redirect(HttpExchange ex, String type, String id, String ext) throws Exception {
        JSONObject item = item(type, id);
        if (item == null) { error(ex, 404, "not_found"); return; }
        String container = ext != null && !ext.isEmpty() ? ext : item.optString("container_extension", "ts");
        ex.getResponseHeaders().set("Location", base(ex) + "/media/" + type + "-" + id + "." + container);
        send(ex, 302, "text/plain", new byte[0]);
    }

    // A stream path's item: a live channel, a movie or a series episode.
    private JSONObject item(String type, String id) throws Exception {
        return type.equals("live") ? find("live", "stream_id", id) : type.equals("movie") ? find("vod", "stream_id", id) : episode(id);
    }

    private JSONObject episode(String id) throws Exception {
        JSONArray series = data.getJSONArray("series");
        for (int i = 0; i < series.length(); i++) {
            JSONArray episodes = series.getJSONObject(i).getJSONArray("episodes");
            for (int j = 0; j < episodes.length(); j++) {
                if (episodes.getJSONObject(j).getString("id").equals(id)) return episodes.getJSONObject(j);
            }
        }
        return null;
    }

    // ".wav": a 440 Hz tone; ".ac3": AC-3 sync frames with empty audio blocks; a live channel's
    // stream goes on until the player closes it. Any other container gets a line of text, as nothing
    // here encodes video. An item marked offline answers 503.
    private void media(HttpExchange ex, String name) throws Exception {
        int dash = name.indexOf('-'), dot = name.lastIndexOf('.');
        if (dash < 0 || dot < dash) { error(ex, 404, "not_found"); return; }
        String type = name.substring(0, dash), id = name.substring(dash + 1, dot), ext = name.substring(dot + 1);
        JSONObject item = item(type, id);
        if (item == null) { error(ex, 404, "not_found"); return; }
        if (item.optBoolean("offline")) { error(ex, 503, "stream_offline"); return; }
        if (!ext.equals("wav") && !ext.equals("ac3")) {
            send(ex, 200, "application/octet-stream", (item.optString("name", item.optString("title")) + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }
        boolean live = type.equals("live");
        ex.getResponseHeaders().set("Content-Type", ext.equals("wav") ? "audio/wav" : "audio/ac3");
        // One second of audio each round: 8000 16-bit samples, or 32 AC-3 frames of 128 bytes.
        byte[] second = ext.equals("wav") ? tone() : ac3();
        byte[] header = ext.equals("wav") ? wavHeader(live ? 0x7FFFFFF0 : 8 * second.length) : new byte[0];
        ex.sendResponseHeaders(200, live ? 0 : header.length + 8L * second.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(header);
            for (int i = 0; live || i < 8; i++) out.write(second);
        } catch (IOException closed) {
            // The player stopped reading.
        }
    }

    private static byte[] wavHeader(int dataBytes) {
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataBytes).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes).array();
    }

    private static byte[] tone() {
        ByteBuffer b = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 8000; i++) b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / 8000) * 8000));
        return b.array();
    }

    // 32 kbit/s stereo frames at 48 kHz: sync word, then fscod/frmsizecod 0, bsid 8, acmod 2.
    private static byte[] ac3() {
        byte[] out = new byte[128 * 32];
        for (int f = 0; f < out.length; f += 128) {
            out[f] = 0x0B; out[f + 1] = 0x77; out[f + 5] = 0x40; out[f + 6] = 0x40;
        }
        return out;
    }

    // A 32x32 PNG of one colour, taken from the file name.
    private static byte[] png(String name) throws Exception {
        int rgb = name.hashCode() | 0x404040;
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < 32; y++) {
                z.write(0);
                for (int x = 0; x < 32; x++) { z.write(rgb >> 16); z.write(rgb >> 8); z.write(rgb); }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(32).putInt(32).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws Exception {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(body);
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(typeBytes);
        out.write(body);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static int parseInt(String value, int fallback) {
        try { return Integer.parseInt(value); } catch (Exception e) { return fallback; }
    }

    private static String base(HttpExchange ex) { return "http://" + ex.getRequestHeaders().getFirst("Host"); }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void error(HttpExchange ex, int status, String code) throws Exception {
        json(ex, status, new JSONObject().put("error", code));
    }

    private static void json(HttpExchange ex, int status, Object body) throws Exception {
        send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
