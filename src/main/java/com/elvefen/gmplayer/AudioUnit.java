/*
 * Plain holder for one compressed audio chunk: its type, its presentation time, and whether it
 * follows the previous unit without loss.
 */
package com.elvefen.gmplayer;

public class AudioUnit {

    public static final int TYPE_PCMU_SMAPLE = 0;
    public static final int TYPE_AAC_FRAME = 1;

    public byte[] data; // PCMU : Sample, AAC : Frame
    public long time; // microsecond
    public int type;
    /**
     * False after a gap, which makes the renderer flush its track before playing this unit.
     */
    public boolean continuous;

    public AudioUnit(byte[] data, int type, long time, boolean continuous) {
        this.data = data;
        this.type = type;
        this.time = time;
        this.continuous = continuous;
    }

}
