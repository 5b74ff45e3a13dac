/*
 * Plays decoded audio through an Android AudioTrack on its own handler thread, pacing each unit
 * against wall-clock time. configure must succeed first: it picks a decoder, starts a streaming
 * 16-bit track and creates the thread. Until then, start and stop do nothing. A start message
 * fixes a base time and primes the extractor, then a read message repeats every 10 ms. Each read
 * pulls one unit and drops it if it is too late or too far ahead. Otherwise it sleeps until the
 * unit is nearly due, decodes it and writes the PCM to the track. A stop message jumps the queue
 * and tears everything down.
 */
package com.elvefen.gmplayer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

class AudioTrackRenderer {

    private static final String LOG_TAG = "AudioTrackRenderer";

    private static final int MESSAGE_START = 0;
    private static final int MESSAGE_READ_SAMPLE = 1;
    private static final int MESSAGE_STOP = 2;

    /**
     * Latency allowed for the track's own buffer, 100 ms. Both the base time and the lateness
     * window account for it.
     */
    private static final int AUDIO_TRACK_DELAY_US = 100000;

    private AudioDecoder mAudioDecoder;
    private AudioTrack mAudioTrack;
    private AudioSampleExtractor mSampleExtractor;
    private HandlerThread mThread;
    private Handler mHandler;
    /**
     * Offset that turns wall-clock microseconds into stream presentation time; it stays -1 until
     * the start message is handled.
     */
    private long mBaseTimeUs;
    /**
     * Set only after the decoder, track and thread all exist; it gates start and stop.
     */
    private boolean mConfigureSuccessfully;

    public AudioTrackRenderer(AudioSampleExtractor sampleExtractor) {
        mBaseTimeUs = -1;
        mConfigureSuccessfully = false;

        mSampleExtractor = sampleExtractor;
    }

    public boolean configure(MediaDescriptor.AudioDescriptor audioDescriptior) {

        int sampleRate = audioDescriptior.sampleRate;
        int channelConfig = -1;
        if (audioDescriptior.audioChannel == MediaDescriptor.AUDIO_CHANNEL_MONO) {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        } else if (audioDescriptior.audioChannel == MediaDescriptor.AUDIO_CHANNEL_STEREO) {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        }

        mAudioDecoder = AudioDecoder.getInstance(audioDescriptior);
        // create otherwise return failed
        if (mAudioDecoder == null) {
            Log.e(LOG_TAG, "Unsupported audio format!");
            return false;
        } else {
            mAudioDecoder.init();
        }

        try {
            // Doubling the reported minimum lets more PCM sit in the track before a streaming
            // write has to block.
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT) * 2;
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "Initialize audio track failed!");
            e.printStackTrace();
            mAudioDecoder.stop();
            return false;
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "Initialize audio track failed!");
            e.printStackTrace();
            mAudioDecoder.stop();
            return false;
        }

        // All start, read and stop work runs serially on this thread, so after configure the
        // extractor, decoder and track are touched only there.
        mThread = new HandlerThread(LOG_TAG);
        mThread.start();

        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Start schedules the first read. Each read schedules the next, forming a
                    // polling loop that ends only when stop removes pending reads and quits the
                    // looper.
                    case MESSAGE_START:
                        _start((Long) msg.obj);
                        _schedule();
                        break;
                    case MESSAGE_READ_SAMPLE:
                        _read();
                        _schedule();
                        break;
                    case MESSAGE_STOP:
                        _stop();
                        break;
                }
            }
        };

        mConfigureSuccessfully = true;
        return true;
    }

    public void start(long firstVideoStartTime) {
        if (mConfigureSuccessfully == false) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MESSAGE_START;
        // Autoboxed to Long to match the cast in handleMessage.
        msg.obj = firstVideoStartTime;

        mHandler.sendMessage(msg);
    }

    public void stop() {
        if (mConfigureSuccessfully == false) {
            return;
        }

        Message msg = Message.obtain();
        msg.what = MESSAGE_STOP;
        // Sent to the front so stop runs before any read messages already queued.
        mHandler.sendMessageAtFrontOfQueue(msg);
    }

    private void _start(Long firstVideoStartTime) {
        // Example: with a first video time of 5,000,000 µs, base = nowUs − 5,100,000. So
        // playTimeUs in _read starts at 5,100,000, matching the point the extractor skips to.
        long systemTime = System.currentTimeMillis();
        // decrease audio track buffer time
        mBaseTimeUs = systemTime * 1000 - firstVideoStartTime - AUDIO_TRACK_DELAY_US;
        // init extractor with first video presentation
        mSampleExtractor.init(firstVideoStartTime + AUDIO_TRACK_DELAY_US);
    }

    private void _read() {
        AudioUnit unit = mSampleExtractor.read();
        if (unit == null) {
            return;
        }

        // Current position on the stream clock, so a positive lateness means the unit is early.
        long playTimeUs = System.currentTimeMillis() * 1000 - mBaseTimeUs;
        // lateness calculation need to consider about delay for audio track buffer time
        long latenessUs = unit.time - playTimeUs;

        // Units more than 100 ms behind are dropped; for example, lateness −150,000 µs is dropped.
        // Units more than 5 s ahead are dropped as incorrect.
        if (latenessUs < -AUDIO_TRACK_DELAY_US) {
            Log.v(LOG_TAG, "drop late audio");
            return;
        } else if (latenessUs > 5000000) {
            Log.w(LOG_TAG, "drop incorrect audio");
            return;
        }

        // After a loss the track is paused, flushed and restarted, so samples still buffered are
        // discarded before the new unit is written.
        if (unit.continuous == false) {
            Log.v("RtspPlayer", "audio discontinuous");
            try {
                mAudioTrack.pause();
                mAudioTrack.flush();
                mAudioTrack.play();
            } catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "Re-initialize audio track failed!");
                e.printStackTrace();
            }
        }

        // A unit more than 11 ms early waits until about 10 ms before it is due; for example,
        // lateness 50,000 µs sleeps 40 ms. The sleep also delays the next read. If interrupted,
        // the interrupt status is restored.
        if (latenessUs > 11000) {
            try {
                Thread.sleep((latenessUs - 10000) / 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        // A null decode writes nothing. A streaming write blocks until the samples fit in the
        // track buffer.
        short[] LPCM = mAudioDecoder.decode(unit.data);
        if (LPCM != null) {
            mAudioTrack.write(LPCM, 0, LPCM.length);
        }
    }

    /**
     * Pending reads are removed and the looper is told to quit before the decoder and track are
     * released. An error while stopping the track is only logged.
     */
    private void _stop() {
        mSampleExtractor.stop();

        mHandler.removeMessages(MESSAGE_READ_SAMPLE);
        mThread.quit();

        mAudioDecoder.stop();
        try {
            mAudioTrack.stop();
            mAudioTrack.release();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "Stop audio track failed!");
        }
    }

    /**
     * A fixed 10 ms gap follows the end of each start or read before the next read.
     */
    private void _schedule() {
        mHandler.sendEmptyMessageDelayed(MESSAGE_READ_SAMPLE, 10);
    }

}
