// Stand-in for GSYVideoPlayer's IjkPlayerManager, which no registry here serves: it only keeps the
// log level, as no IJK library is loaded.
package com.shuyu.gsyvideoplayer.player;

public class IjkPlayerManager {
    private static int logLevel;

    public static void setLogLevel(int level) { logLevel = level; }
}
