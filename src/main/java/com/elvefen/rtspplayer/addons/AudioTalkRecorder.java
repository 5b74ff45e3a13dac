/*
 * Captures mono 16-bit microphone audio at 8000 Hz, passes each block through a PCMU encoder and
 * sends the encoded bytes to the peer identified by the gid. configure() must succeed first: it
 * creates the encoder and recorder, starts recording and starts a worker thread. stop() only
 * raises a flag. The worker then sends an end marker and releases the encoder and recorder itself,
 * so those objects belong to the thread once it starts.
 */
package com.elvefen.rtspplayer.addons;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.elvefen.rtspplayer.AudioEncoder;
import com.elvefen.rtspplayer.Log;

/**
 * Records microphone audio, encodes it and sends it to a peer.
 */
public class AudioTalkRecorder {

	private static int AUDIO_BUFFER_SIZE = 1000; // number of short variables

	private static final String LOG_TAG = "RtspPlayer-AudioTalkRecorder";

	private String mGid;
	private AudioRecord mAudioRecorder;
	private AudioEncoder mAudioEncoder;
	private Thread mThread;
	private boolean mStopThread = false;
	private boolean mConfigureSuccessfully = false;

	public AudioTalkRecorder(String gid) {
		mGid = gid;
	}

	/**
	 * Set up encoder and audio recorder, then start the sending thread
	 */

	public boolean configure() {
		String mime = "PCMU";
		int samplingrate = 8000;
		int channels = 1;
		int bitsPerSample = 16;

		// setup encoder
		mAudioEncoder = AudioEncoder.getInstance(mime);
		// An unsupported format returns false before any recorder exists, so nothing needs
		// releasing here.
		if (mAudioEncoder == null) {
			Log.e(LOG_TAG, "Unsupported audio format!");
			return false;
		}

		// setup audio recorder
		try {
			int audioChannelConfiguration = (channels == 1) ? AudioFormat.CHANNEL_IN_MONO
					: AudioFormat.CHANNEL_IN_STEREO;
			int audioEncoding = (bitsPerSample == 16) ? AudioFormat.ENCODING_PCM_16BIT
					: AudioFormat.ENCODING_PCM_8BIT;
			int audioBufferSize = AudioRecord.getMinBufferSize(samplingrate,
					audioChannelConfiguration, audioEncoding);
			// The recorder's internal buffer is five times the platform minimum for these
			// settings.
			mAudioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
					samplingrate, audioChannelConfiguration, audioEncoding,
					audioBufferSize * 5); // some random scaling
			mAudioRecorder.startRecording();
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "Initialize audio recorder failed!");
			e.printStackTrace();
			// The encoder was already created above, so it is stopped before reporting failure.
			mAudioEncoder.stop();
			return false;
		} catch (IllegalStateException e) {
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

		// Set only after the thread has started, so stop() never touches a null thread.
		mConfigureSuccessfully = true;

		return true;
	}

	public void stop() {

		if (mConfigureSuccessfully) {
			mStopThread = true;
			mThread.interrupt();
		}
	}

	private void threadLoop() {
		short[] buffer = new short[AUDIO_BUFFER_SIZE];

		int read = AUDIO_BUFFER_SIZE;
		while (!mStopThread) {
			// get data from audio recorder
			read = mAudioRecorder.read(buffer, 0, AUDIO_BUFFER_SIZE);
			// A failed read sends nothing, and the loop retries until the stop flag is seen.
			if (read == AudioRecord.ERROR_INVALID_OPERATION) {
				continue;
			}

			// input data into encoder
			mAudioEncoder.put((short[]) buffer);

			// get data to send
			byte[] output_buffer = mAudioEncoder.get();

			// send data
			EasyHuzzaManager.sendData(mGid, output_buffer);
		}

		// send EOF to mGid
		byte[] eof = new byte[4];

		// End marker: three fixed bytes and a fourth left at zero, sent once after the loop exits.
		eof[0] = 0x45;
		eof[1] = 0x4f;
		eof[2] = 0x46;

		EasyHuzzaManager.sendData(mGid, eof);

		release();
	}

	private void release() {
		// release encoder and audio recorder
		mAudioEncoder.stop();

		mAudioRecorder.stop();
		mAudioRecorder.release();
	}
}
