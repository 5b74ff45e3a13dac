package com.elvefen.gmplayer;

/**
 * One video access unit with its type, one of the FRAME_TYPE values, and its time.
 */
public class Frame {

    public static final int FRAME_TYPE_I = 0;
    public static final int FRAME_TYPE_P = 1;
    public static final int FRAME_TYPE_SPS = 2;
    public static final int FRAME_TYPE_PPS = 3;
    public static final int FRAME_TYPE_OTHERS = 4;

    public byte[] data;
    public long time;
    public int type;

    public Frame(byte[] data, int type, long time) {
        this.data = data;
        this.type = type;
        this.time = time;
    }
}
