// Stand-in for GSYVideoPlayer's GSYVideoType, which no registry here serves: it keeps the decoding
// switches; nothing is decoded.
package com.shuyu.gsyvideoplayer.utils;

public class GSYVideoType {
    private static boolean mediaCodec;
    private static boolean mediaCodecTexture;

    public static void enableMediaCodec() { mediaCodec = true; }
    public static void disableMediaCodec() { mediaCodec = false; }
    public static void enableMediaCodecTexture() { mediaCodecTexture = true; }
    public static void disableMediaCodecTexture() { mediaCodecTexture = false; }
}
