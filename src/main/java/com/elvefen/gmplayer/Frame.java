/*
 * Holder for one video frame's bytes, type and time. The type is one of five constants covering
 * IDR slices, P slices that follow them, SPS, PPS and anything else.
 */
package com.elvefen.gmplayer;

public class Frame {

    public static final int FRAME_TYPE_IDR_SLICE = 0;
    public static final int FRAME_TYPE_P_SLICE_FOR_IDR_SERIES = 1;
    public static final int FRAME_TYPE_SPS = 2;
    public static final int FRAME_TYPE_PPS = 3;
    public static final int FRAME_TYPE_UNDEFINED = 4;

    public byte[] data;
    public long time;
    public int type;

    public Frame(byte[] data, int type, long time) {
        this.data = data;
        this.type = type;
        this.time = time;
    }
}
