/*
 * Caches decoded bitmaps by url and fetches cache misses on a pool of three threads. load first
 * tags the view with the url, then sets the cached bitmap or the placeholder, then queues a fetch.
 * The fetched bitmap is cached for every later load of that url. It is posted to the view only if
 * the view's tag still names that url.
 */
package tv.norrevan.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads logos and posters off the main thread. The view's tag holds the url it waits for, so a
 * recycled card never shows the image of the item it showed before.
 */
final class ImageLoader {
    /**
     * sizeOf is not overridden, so the LruCache counts entries: it holds at most 64 bitmaps of any
     * size.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<>(64);
    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    void load(ImageView view, String url, int placeholderRes) {
        // The tag is set before anything else, so a fetch still running for the view's old url
        // sees the tag has changed and drops its result.
        view.setTag(url);
        Bitmap cached = url == null || url.isEmpty() ? null : cache.get(url);
        if (cached != null) { view.setImageBitmap(cached); return; }
        view.setImageResource(placeholderRes);
        // An empty url keeps the placeholder.
        if (url == null || url.isEmpty()) return;
        executor.execute(() -> {
            Bitmap bitmap = fetch(url);
            // Failed fetches are not cached, so the next load of the same url tries again.
            if (bitmap == null) return;
            cache.put(url, bitmap);
            view.post(() -> { if (url.equals(view.getTag())) view.setImageBitmap(bitmap); });
        });
    }

    private Bitmap fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            // Any status other than 2xx counts as no image; for example, 404 / 100 gives 4.
            if (conn.getResponseCode() / 100 != 2) return null;
            try (InputStream in = conn.getInputStream()) { return BitmapFactory.decodeStream(in); }
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
