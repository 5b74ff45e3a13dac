/*
 * Builds one audio pipeline. Live streams fill an AudioQueue through putData, while file playback
 * reads samples straight from the AVI extractor. Either source feeds an AudioTrackRenderer
 * configured from the descriptor, and start and stop are passed through to it.
 */
package com.elvefen.gmplayer;

class AudioPlayer {

    private static final String LOG_TAG = "AudioPlayer";

    private AudioTrackRenderer mRenderer;
    private AudioQueue mAudioQueue;

    AudioPlayer(MediaDescriptor.AudioDescriptor descriptor, AVIExtractor aviExtractor, int maxRtpJitterMs,
            int extendedDelayMs) {
        AudioSampleExtractor sampleExtractor = null;
        if (aviExtractor == null) {
            // Queue length is in whole seconds, and integer division drops remainders. For
            // example, 2000 ms jitter plus 1000 ms delay gives 3000 / 1000 + 3 = 6.
            int queueableDuration = (maxRtpJitterMs + extendedDelayMs) / 1000 + 3;
            mAudioQueue = new AudioQueue(queueableDuration);
            sampleExtractor = new AudioQueueExtractor(mAudioQueue);
        } else {
            sampleExtractor = new AVIAudioSampleExtractor(aviExtractor);
        }
        mRenderer = new AudioTrackRenderer(sampleExtractor);
        mRenderer.configure(descriptor);
    }

    void start(long firstVideoStartTime) {
        mRenderer.start(firstVideoStartTime);
    }

    void stop() {
        mRenderer.stop();
    }

    /**
     * Ignored for file playback, because no queue exists there.
     */
    void putData(AudioUnit unit) {
        if (mAudioQueue != null) {
            mAudioQueue.put(unit);
        }
    }
}
