// Stand-in for GSYVideoPlayer's GSYVideoManager, which no registry here serves. It keeps the IJK
// options, the play position and the current session, and opens a stream over HTTP to tell
// whether it can be reached; it decodes nothing.
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.model.VideoOptionModel;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class GSYVideoManager {
    private static final GSYVideoManager INSTANCE = new GSYVideoManager();
    private volatile List<VideoOptionModel> optionModelList = new ArrayList<>();
    private volatile long currentPosition;
    private volatile int session;

    public static GSYVideoManager instance() { return INSTANCE; }

    /**
     * The library's releaseAllVideos tells the current listener it completed and releases the
     * media player; this one only ends the session and zeroes the position.
     */
    public static void releaseAllVideos() {
        INSTANCE.session++;
        INSTANCE.currentPosition = 0;
    }

    public void setOptionModelList(List<VideoOptionModel> optionModelList) {
        this.optionModelList = new ArrayList<>(optionModelList);
    }

    public void seekTo(long position) { currentPosition = Math.max(0, position); }

    public long getCurrentPosition() { return currentPosition; }

    /** Starts a session at the given position; a release ends it. */
    public int startSession(long position) {
        currentPosition = Math.max(0, position);
        return ++session;
    }

    public boolean isSession(int id) { return session == id; }

    /** Requests the url with the user_agent and headers options; true on a 2xx answer. */
    public boolean open(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(45000);
            for (VideoOptionModel option : optionModelList) {
                if ("user_agent".equals(option.getName())) conn.setRequestProperty("User-Agent", option.getValueString());
                if (!"headers".equals(option.getName())) continue;
                for (String line : option.getValueString().split("\r\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0) conn.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
