/*
 * Bounded FIFO of audio units, filled by put and drained by get. When the queue is over capacity,
 * the oldest unit is discarded to make room.
 */
package com.elvefen.gmplayer;

import java.util.concurrent.ConcurrentLinkedQueue;

class AudioQueue {

    private static final String LOG_TAG = "AudioQueue";

    private static final int MAX_AUDIO_UNIT = 100;

    private ConcurrentLinkedQueue<AudioUnit> mQueue;
    private final int mMaxDuration;

    public AudioQueue() {
        this(3);
    }

    public AudioQueue(int maxDuration) {
        mQueue = new ConcurrentLinkedQueue<AudioUnit>();

        mMaxDuration = maxDuration;
    }

    public synchronized void put(AudioUnit val) {
        // Capacity is maxDuration × 100 units. With the default of 3, a drop happens once the size
        // exceeds 300, so at most 301 units are held after the offer.
        if (mQueue.size() > mMaxDuration * MAX_AUDIO_UNIT) {
            Log.v(LOG_TAG, "audio unit buffer size = " + mQueue.size() + ", drop one");
            mQueue.poll();
        }
        mQueue.offer(val);
    }

    public synchronized AudioUnit get() {
        return mQueue.poll();
    }

}
