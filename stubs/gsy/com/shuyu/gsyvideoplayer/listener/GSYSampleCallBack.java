// Stand-in for GSYVideoPlayer's GSYSampleCallBack, which no registry here serves: the player
// callbacks that PlayerActivity overrides, doing nothing by default.
package com.shuyu.gsyvideoplayer.listener;

/**
 * The library's class implements VideoAllCallBack with many more empty callbacks; only these three
 * are here.
 */
public class GSYSampleCallBack {
    public void onPrepared(String url, Object... objects) {}
    public void onPlayError(String url, Object... objects) {}
    public void onAutoComplete(String url, Object... objects) {}
}
