// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer view, which no registry here serves. It
// renders nothing: startPlayLogic opens the url given to setUp with the manager's options and, on
// the main thread, reports onPrepared and the view's size on a 2xx answer, onPlayError otherwise.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;

public class StandardGSYVideoPlayer extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TextView titleTextView;
    private final ImageView backButton;
    private final ImageView fullscreenButton;
    private GSYSampleCallBack callBack;
    private String url;
    private long seekOnStart;
    private boolean touchWidget = true;
    private boolean needShowWifiTip = true;
    private boolean showPauseCover = true;

    public StandardGSYVideoPlayer(Context context) { this(context, null); }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        titleTextView = new TextView(context);
        backButton = new ImageView(context);
        fullscreenButton = new ImageView(context);
        addView(titleTextView);
        addView(backButton);
        addView(fullscreenButton);
    }

    public TextView getTitleTextView() { return titleTextView; }
    public ImageView getBackButton() { return backButton; }
    public ImageView getFullscreenButton() { return fullscreenButton; }
    /**
     * These three flags are stored and never read, so the gestures, mobile-data warning and pause
     * cover that the library's player drives with them never appear here.
     */
    public void setIsTouchWiget(boolean touchWidget) { this.touchWidget = touchWidget; }
    public void setNeedShowWifiTip(boolean needShowWifiTip) { this.needShowWifiTip = needShowWifiTip; }
    public void setShowPauseCover(boolean showPauseCover) { this.showPauseCover = showPauseCover; }
    public void setVideoAllCallBack(GSYSampleCallBack callBack) { this.callBack = callBack; }
    public void setSeekOnStart(long seekOnStart) { this.seekOnStart = seekOnStart; }
    public GSYVideoManager getGSYVideoManager() { return GSYVideoManager.instance(); }
    public StandardGSYVideoPlayer getCurrentPlayer() { return this; }
    public long getCurrentPositionWhenPlaying() { return getGSYVideoManager().getCurrentPosition(); }
    // Nothing is decoded, so the duration stays unknown.
    public long getDuration() { return 0; }

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        titleTextView.setText(title);
        return true;
    }

    public void startPlayLogic() {
        GSYVideoManager manager = getGSYVideoManager();
        int session = manager.startSession(seekOnStart);
        String playUrl = url;
        GSYSampleCallBack listener = callBack;
        new Thread(() -> {
            boolean reachable = manager.open(playUrl);
            mainHandler.post(() -> {
                // A release or a later startPlayLogic changes the session while the request runs,
                // so a stale answer reaches no callback.
                if (!manager.isSession(session) || listener == null) return;
                if (!reachable) { listener.onPlayError(playUrl, titleTextView.getText()); return; }
                listener.onPrepared(playUrl, titleTextView.getText());
                onVideoSizeChanged(getWidth(), getHeight());
            });
        }).start();
    }

    public void onVideoSizeChanged(int width, int height) {}

    public void release() { GSYVideoManager.releaseAllVideos(); }

    // Nothing plays, so pausing and resuming only keep the position where it is.
    public void onVideoPause() {}
    public void onVideoResume(boolean seek) {}
}
