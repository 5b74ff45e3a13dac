/*
 * Software H.264 decoding runs on a dedicated HandlerThread. Callers hand in frames, parameter-set
 * updates and a stop request, and each becomes a message, so codec work runs on that one thread in
 * queue order. Frames are ignored until the first IDR slice arrives. Each accepted frame goes into
 * a VideoQueue and posts one decode message, and the handler takes one frame per message. A
 * decoded image is shown through SurfaceDisplayer and kept as the latest image for getData.
 * initialize must run before any decode message is handled, since the codec is created there.
 */
package com.elvefen.gmplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import com.FFmpeg.ffmpeg;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class H264SoftwareDecoder {
	
	private static final String LOG_TAG = "H264SoftwareDecoder";
	private static final int MESSAGE_DECODE_FRAME = 0;
	private static final int MESSAGE_UPDATE_SPS = 1;
	private static final int MESSAGE_UPDATE_PPS = 2;
	private static final int MESSAGE_STOP = 4;
	
	private ffmpeg mH264Codec;
	private DecoderListener mListener;
	private VideoQueue mVideogQueue;
	private List<byte[]> mDecodeList;
	private SurfaceDisplayer mSurfaceDisplayer;
	private Handler mHandler;
	private HandlerThread mThread;
	
	/**
	 * Output buffer with two bytes per pixel, reallocated when the resolution changes; 640x480
	 * gives 614400 bytes.
	 */
	private byte[] mImagePixel;
	private byte mSPS[];
	private byte mPPS[];
	private int mWidth;
	private int mHeight;
	
	// For performance evaluation
	private int mReceivedFrame;
	private int mDisplayedImage;
	private boolean mGotFirstIDR;
	private boolean mFirstFrameDisplayed;
	
	public H264SoftwareDecoder(
			DecoderListener listener, 
			int width, 
			int height, 
			Surface surface,
			int fps) {
		mReceivedFrame = 0;
		mDisplayedImage = 0;
		mGotFirstIDR = false;
		mFirstFrameDisplayed = false;
		mListener = listener;
		mWidth = width;
		mHeight = height;
		mImagePixel = new byte[mWidth * mHeight * 2];
		mVideogQueue = new VideoQueue(fps);
		mDecodeList = new ArrayList<byte[]>();
		mSurfaceDisplayer = new SurfaceDisplayer(width, height, surface);
		
		mThread = new HandlerThread("SoftwareDecoder");
		mThread.start();
		// Every codec call made through messages runs on this looper thread, in the order the
		// messages were queued.
		mHandler = new Handler(mThread.getLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_DECODE_FRAME:
					Frame frame = mVideogQueue.get();
					if (frame != null)
						decodeData(frame);
					break;
				case MESSAGE_UPDATE_SPS:
					updateSPS((byte[])msg.obj, msg.arg1, msg.arg2);	
					break;
				case MESSAGE_UPDATE_PPS:
					updatePPS((byte[])msg.obj);	
					break;
				// Quitting the looper drops decode messages still queued, so this is the last
				// message-driven use of the codec and displayer.
				case MESSAGE_STOP:
					mThread.quit();
					mH264Codec.Destroy();
					mSurfaceDisplayer.stop();
					mSurfaceDisplayer = null;
					showDisplayedRate();
					break;
				}
			}
			
		};
	}
	
	/**
	 * Stores both parameter sets so updateSPS and updatePPS can replay them into a rebuilt codec;
	 * returns false only when Init reports -1, and in that case neither set is fed to the codec.
	 */
	public boolean initialize(byte SPS[], byte PPS[]) {
		mSPS = SPS;
		mPPS = PPS;
		boolean result = false;
		mH264Codec = new ffmpeg();
		int initFFmpeg = mH264Codec.Init(mWidth, mHeight);
		if (initFFmpeg == -1) {
			Log.e(LOG_TAG, "Initialize ffmpeg codec failed!");
		} else {
			result = true;
			putMetadata(mSPS);
			putMetadata(mPPS);
		}
		return result;
	}
	
	public void updateParameter(byte SPS[], int width, int height) {
		Message msg = Message.obtain();
		msg.what = MESSAGE_UPDATE_SPS;
		msg.obj = SPS;
		msg.arg1 = width;
		msg.arg2 = height;
		mHandler.sendMessage(msg);
	}
	
	public void updateParameter(byte PPS[]) {
		Message msg = Message.obtain();
		msg.what = MESSAGE_UPDATE_PPS;
		msg.obj = PPS;
		mHandler.sendMessage(msg);
	}
	
	public synchronized void putData(Frame frame) {
		// Type 0 is an IDR frame
		if (frame.type == Frame.FRAME_TYPE_IDR_SLICE) {
			mGotFirstIDR = true;
		}
		if (mGotFirstIDR) {
			mVideogQueue.put(frame);
			mReceivedFrame++;
			Message msg = Message.obtain();
			msg.what = MESSAGE_DECODE_FRAME;
			mHandler.sendMessage(msg);
		}
	}
	
	public synchronized ByteBuffer getData() {
		// Removing the entry means each decoded image is returned at most once; null means nothing
		// was decoded since the last call.
		return (mDecodeList.size() > 0) ? ByteBuffer.wrap(mDecodeList.remove(0)) : null;
	}
	
	public void stop() {
		Message msg = Message.obtain();
		msg.what = MESSAGE_STOP;
		// Posted at the front so the stop is handled before frames still waiting to be decoded.
		mHandler.sendMessageAtFrontOfQueue(msg);
	}
	
	private void putMetadata(byte b[]) {
		// A one-byte output buffer is enough here because the decode result is ignored.
		byte[] dummy = new byte[1];
		mH264Codec.DecoderNal(b, b.length, dummy);
	}
	
	private void decodeData(Frame frame) {
		int getSize;
		getSize = mH264Codec.DecoderNal(frame.data, frame.data.length, mImagePixel);
		// Only a positive size counts as a finished image; zero or a negative size leaves the
		// display and the counters untouched.
		if (getSize > 0) {
			storeData();
			boolean imageDisplayed = mSurfaceDisplayer.display(ByteBuffer.wrap(mImagePixel));
			if (imageDisplayed) {
				mDisplayedImage++;
				if (!mFirstFrameDisplayed){
					mFirstFrameDisplayed = true;
					mListener.onFirstFrameDisplayed(frame.time);
				}
			}
		}
	}
	
	private synchronized void storeData() {
		// Clearing first keeps at most one entry, the newest image.
		mDecodeList.clear();
		mDecodeList.add(mImagePixel);
	}
	
	private void updateSPS(byte SPS[], int width, int height) {
		mSPS = SPS;
		mWidth = width;
		mHeight = height;
		mSurfaceDisplayer.updateResolution(mWidth, mHeight);
		// The codec is rebuilt rather than resized: destroy it, init it at the new size, then
		// replay the stored SPS followed by the current PPS.
		mImagePixel = new byte[mWidth * mHeight * 2];
		mH264Codec.Destroy();
		mH264Codec = new ffmpeg();
		int initFFmpeg = mH264Codec.Init(mWidth, mHeight);
		if (initFFmpeg == -1) {
			mListener.onInitializeCodecFailed();
			Log.e(LOG_TAG, "Initialize ffmpeg codec failed!");
		} else {
			putMetadata(mSPS);
			putMetadata(mPPS);
		}
	}
	
	private void updatePPS(byte PPS[]) {
		mPPS = PPS;
		putMetadata(mPPS);
	}
	
	private void showDisplayedRate() {
		// If no frame was received, the float division gives NaN.
		Log.d(LOG_TAG, "frame received/displayed : " + mReceivedFrame + "/" + 
							mDisplayedImage + ", displayed rate = " + 
							(float)mDisplayedImage / mReceivedFrame);
	}
}
