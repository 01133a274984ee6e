/*
 * Stores each snapshot in a static concurrent map under a new id and returns it by that id.
 * Entries are never removed, so the same id can be read more than once.
 */
package tv.norrevan.app;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands the listed items to PlayerActivity by id, so large lists never travel in intent extras.
 */
final class PlaybackQueue {
    static final class Snapshot {
        /**
         * Five arrays that share one index per playable item; the snapshot keeps the arrays
         * exactly as passed in.
         */
        final String[] titles, urls, streamIds, kinds, formats;

        Snapshot(String[] titles, String[] urls, String[] streamIds, String[] kinds, String[] formats) {
            this.titles = titles;
            this.urls = urls;
            this.streamIds = streamIds;
            this.kinds = kinds;
            this.formats = formats;
        }
    }

    private static final Map<String, Snapshot> snapshots = new ConcurrentHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger();

    private PlaybackQueue() {}

    static String put(Snapshot snapshot) {
        // incrementAndGet starts at 1, so ids run queue-1, queue-2 and so on, and stay unique
        // across threads within the process.
        String id = "queue-" + nextId.incrementAndGet();
        snapshots.put(id, snapshot);
        return id;
    }

    // PlayerActivity also calls this without a queue: a null or unknown id gives null.
    static Snapshot get(String id) { return id == null ? null : snapshots.get(id); }
}
