/*
 * Holds a process-wide, thread-safe set of stream ids. Ids are only ever added, never removed, so
 * a mark lasts until the process ends.
 */
package tv.norrevan.app;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers, for this process, the live channels that ExoPlayer could not play, so a later zap to
 * one of them starts on the Full IJK player directly.
 */
final class PlaybackHints {
    private static final Set<String> ijkStreams = ConcurrentHashMap.newKeySet();

    private PlaybackHints() {}

    // Empty ids are ignored, so items without a stream id never share a hint.
    static void markNeedsIjk(String streamId) {
        if (streamId != null && !streamId.isEmpty()) ijkStreams.add(streamId);
    }

    /**
     * A null id reads false, and so does an empty id, since empty ids are never added.
     */
    static boolean needsIjk(String streamId) { return streamId != null && ijkStreams.contains(streamId); }
}
