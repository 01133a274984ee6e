// Stand-in for IJK's IjkMediaPlayer, which no registry here serves: the constants the app uses.
package tv.danmaku.ijk.media.player;

/**
 * Only these constants, with IJK's values; the real class also plays media through native methods,
 * which this stub lacks.
 */
public class IjkMediaPlayer {
    public static final int IJK_LOG_WARN = 5;
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_PLAYER = 4;
}
