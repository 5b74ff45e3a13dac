/*
 * Callbacks that report the first displayed frame's timestamp or a failure to initialise the
 * codec.
 */
package com.elvefen.gmplayer;

interface DecoderListener {
    void onFirstFrameDisplayed(long timestamp);
    void onInitializeCodecFailed();
}
