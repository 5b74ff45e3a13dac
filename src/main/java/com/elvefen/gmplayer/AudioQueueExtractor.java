/*
 * Lets the renderer pull live audio from an AudioQueue through the sample-extractor interface.
 */
package com.elvefen.gmplayer;

public class AudioQueueExtractor implements AudioSampleExtractor {

    private AudioQueue mAudioQueue;

    public AudioQueueExtractor(AudioQueue audioQueue) {
        mAudioQueue = audioQueue;
    }

    @Override
    public void init(Long starTimeUs) {
        AudioUnit unit;
        // Discards queued units older than the start time. Because the loop polls before it
        // checks, the first unit at or after the start time is consumed too.
        do {
            unit = mAudioQueue.get();
        } while (unit != null && unit.time < starTimeUs);
    }

    @Override
    public AudioUnit read() {
        return mAudioQueue.get();
    }

    @Override
    public void stop() {
        // nothing to do
    }
}
