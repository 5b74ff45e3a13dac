/*
 * Captures 8 kHz mono 16-bit microphone audio on a background thread, encodes each block with the
 * PCMU encoder and sends the encoded bytes to the gid through EasyHuzzaManager. configure() must
 * succeed before stop() does anything. stop() only sets the shared mStopThread flag and interrupts
 * the thread. The thread itself then sends an end marker and releases the encoder and recorder.
 */
package com.elvefen.gmplayer.addons;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import com.elvefen.gmplayer.AudioEncoder;
import com.elvefen.gmplayer.Log;
import com.elvefen.huzza.manager.EasyHuzzaManager;

public class AudioTalkRecorder {
    private static final String LOG_TAG = "AudioTalkRecorder";
    
    /**
     * Counts 16-bit samples, not bytes, so each read asks for up to 1000 samples, 125 ms of audio
     * at 8000 Hz.
     */
    private static int AUDIO_BUFFER_SIZE = 1000;
    
    private String mGid;
    
    private AudioEncoder mAudioEncoder;
    private AudioRecord mAudioRecorder;
    
    private Thread mThread;
    private boolean mStopThread = false;
    private boolean mConfigureSuccessfully = false;
    
    public AudioTalkRecorder(String gid) {
        mGid = gid;
    }
    
    public boolean configure() {
        boolean ret = true;
        
        mAudioEncoder = AudioEncoder.getInstance("PCMU");
        if (mAudioEncoder != null) {            
            try {
                int minSize, frequency = 8000;
                int channel = AudioFormat.CHANNEL_IN_MONO;
                int encoding = AudioFormat.ENCODING_PCM_16BIT;
                
                minSize = AudioRecord.getMinBufferSize(frequency, channel, encoding);
                
                // The recorder's internal buffer is five times the minimum size the platform
                // reports for these rate, channel and encoding settings.
                mAudioRecorder = new AudioRecord(AudioSource.MIC,
                                                 frequency, channel, encoding, minSize * 5);
                
                mAudioRecorder.startRecording();
            }catch (IllegalArgumentException e) {
                Log.e(LOG_TAG, "Initialize audio recorder failed!");
                e.printStackTrace();
                
                // On failure the encoder obtained above is stopped, no thread is started and
                // mConfigureSuccessfully stays false.
                mAudioEncoder.stop();
                
                return false;
            }catch (IllegalStateException e) {
                Log.e(LOG_TAG, "Initialize audio recorder failed!");
                e.printStackTrace();
                
                mAudioEncoder.stop();
                
                return false;
            }
            
            mThread = new Thread("AudioTalkRecorder") {
                @Override
                public void run() {
                    threadLoop();
                }
            };
            mThread.start();
            
            mConfigureSuccessfully = true;
        }
        else {
            Log.e(LOG_TAG, "Unsupported audio format!");
            ret = false;
        }
        
        return ret;
    }
    
    public void stop() {
        // Without a successful configure() mThread is still null, so this guard keeps stop() from
        // dereferencing it.
        if (mConfigureSuccessfully) {
            mStopThread = true;
            mThread.interrupt();
        }
    }
    
    private void threadLoop() {
        short[] audioBuffer = new short[AUDIO_BUFFER_SIZE];
        byte[] pcmuBuffer;
        
        while (mStopThread == false) {
            int status = mAudioRecorder.read(audioBuffer, 0, AUDIO_BUFFER_SIZE);
            // A read reporting ERROR_INVALID_OPERATION is not encoded or sent, and the loop
            // re-checks the stop flag before reading again.
            if (status == AudioRecord.ERROR_INVALID_OPERATION) {
                continue;
            }
            
            mAudioEncoder.put(audioBuffer);
            
            pcmuBuffer = mAudioEncoder.get();
            
            EasyHuzzaManager.sendData(mGid, pcmuBuffer);
        }
        
        // send END signal here
        byte[] endSignal = {'E', 'O', 'F', 0};
        // The end marker goes to the same gid after the last audio block.
        EasyHuzzaManager.sendData(mGid, endSignal);
        
        // Release runs on the recording thread after its final read, so the recorder is not
        // released while that thread is reading from it.
        release();
    }
    
    private void release() {
        mAudioEncoder.stop();
        mAudioRecorder.stop();
        mAudioRecorder.release();
    }
}
