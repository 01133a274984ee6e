/*
 * Extends the GSY standard player only to pass each video size report on to a single listener. The
 * listener is optional, and each call to setVideoOutputListener replaces it; passing null stops
 * the callbacks.
 */
package tv.norrevan.app;

import android.content.Context;
import android.util.AttributeSet;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

/**
 * The Full IJK player view, telling PlayerActivity when the player reports a video size.
 */
public class NorrevanIjkPlayerView extends StandardGSYVideoPlayer {
    public interface VideoOutputListener { void onVideoOutput(int width, int height); }

    private VideoOutputListener videoOutputListener;

    public NorrevanIjkPlayerView(Context context) { super(context); }
    public NorrevanIjkPlayerView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setVideoOutputListener(VideoOutputListener listener) { videoOutputListener = listener; }

    @Override public void onVideoSizeChanged(int width, int height) {
        // The player's own handling runs before the listener is told the new width and height.
        super.onVideoSizeChanged(width, height);
        if (videoOutputListener != null) videoOutputListener.onVideoOutput(width, height);
    }
}
