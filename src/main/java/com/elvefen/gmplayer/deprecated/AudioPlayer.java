package com.elvefen.gmplayer.deprecated;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.elvefen.gmplayer.AudioDecoder;
import com.elvefen.gmplayer.AudioUnit;
import com.elvefen.gmplayer.Log;
import com.elvefen.gmplayer.MediaDescriptor;

/**
 * Plays decoded audio on a private handler thread; put() and stop() do nothing until configure()
 * has returned true.
 */
class AudioPlayer
{

    private static final String LOG_TAG = "AudioPlayer";

    private static final int MESSAGE_DECODE_AUDIO = 0;
    private static final int MESSAGE_STOP = 1;

    private boolean mConfigureSuccessfully = false;

    private AudioDecoder mAudioDecoder;
    private AudioTrack mAudioTrack;



    private HandlerThread mThread;
    private Handler mHandler;



    public boolean configure(MediaDescriptor.AudioDescriptor audioDescriptor)
    {
        int sampleRate = audioDescriptor.sampleRate;
        // Stays -1 for any channel count other than 1 or 2, which makes getMinBufferSize or the
        // AudioTrack constructor fail into the catch below.
        int channelConfig = -1;
        if (audioDescriptor.audioChannel == MediaDescriptor.AUDIO_CHANNEL_MONO)
        {
            channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        }
        else if (audioDescriptor.audioChannel == MediaDescriptor.AUDIO_CHANNEL_STEREO)
        {
            channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
        }

        if ((mAudioDecoder = AudioDecoder.getInstance(audioDescriptor)) == null)
        {
            Log.e(LOG_TAG, "Unsupported audio format!");
            return false;
        }
        else
        {
            mAudioDecoder.init();
        }

        try
        {
            // The track gets twice the minimum buffer size, giving the decode thread some slack
            // between writes.
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
                    channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize * 2, AudioTrack.MODE_STREAM);
            mAudioTrack.play();
        }
        catch (IllegalArgumentException | IllegalStateException e)
        {
            Log.e(LOG_TAG, "Initialize audio track failed!");
            // The decoder was already initialised, so it is stopped here to release it when the
            // track cannot be created.
            mAudioDecoder.stop();
            return false;
        }

        mThread = new HandlerThread("AudioPlayer");
        mThread.start();
        mHandler = new Handler(mThread.getLooper())
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case MESSAGE_DECODE_AUDIO:
                        _put((AudioUnit)msg.obj);
                        break;
                    case MESSAGE_STOP:
                        _stop();
                        break;
                }
            }
        };

        // Set only after the handler exists, so put() and stop() never reach a null mHandler.
        mConfigureSuccessfully = true;
        return true;
    }


/**
     * Play audio
     * @param audio AudioUnit from audio decoder, as input of decoder
     * @note Audio decode is resource consuming process, we put audio decode process in
     *  another thread to avoid blocking the caller, audio decode is not time critical
     *  process.
 */

    public void put(final AudioUnit audio)
    {
        if (mConfigureSuccessfully)
        {
            Message msg = Message.obtain();
            msg.what = MESSAGE_DECODE_AUDIO;
            msg.obj = audio;
            mHandler.sendMessage(msg);
        }

    }



    /**
     * Stop audio player
     * @note If we call stop method, any data which hasn't been play will be abandoned!
     *  We send stop command to the front of the handler thread message queue, in
     *  order to avoid some audio data waiting a long time in the queue and then be
     *  output to the stopped AudioTrack.
     */
    public void stop()
    {
        if (mConfigureSuccessfully)
        {
            Message msg = Message.obtain();
            msg.what = MESSAGE_STOP;
            mHandler.sendMessageAtFrontOfQueue(msg);
        }
    }



    private void _put(AudioUnit audio)
    {
        // A null result means nothing was decoded for this unit, and nothing is written.
        short[] LPCM = mAudioDecoder.decode(audio.data);
        if (LPCM != null)
        {
            mAudioTrack.write(LPCM, 0, LPCM.length);
        }
    }

    private void _stop()
    {
        // quit() discards messages still queued, so no decode runs after the track is released;
        // the rest of this message still completes.
        mThread.quit();
        mAudioDecoder.stop();
        try {
            mAudioTrack.stop();
            mAudioTrack.release();
        } catch (IllegalStateException e) {
            Log.e(LOG_TAG, "Stop audio track failed!");
        }
    }

}
