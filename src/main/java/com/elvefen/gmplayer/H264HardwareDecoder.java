/*
 * Feeds H.264 data into an Android MediaCodec decoder that renders to a Surface. Callers set SPS,
 * PPS and size, then call initialize to start the codec and queue both parameter sets, then push
 * frames with putData. Frames wait in a VideoQueue and are fed to the codec one per message on a
 * private HandlerThread, and frames before the first IDR slice are dropped. getData polls for
 * output, renders it and reports the first displayed frame and the end of stream. stop stops and
 * releases the codec and quits the thread, while a failed input dequeue resets and reinitialises
 * the codec.
 */
package com.elvefen.gmplayer;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import java.nio.ByteBuffer;

@TargetApi(16)
class H264HardwareDecoder
{
	private static final String LOG_TAG_RICK = "H264HardwareDecoder";
	/**********************************************************
	 * Message
	 **********************************************************/
	private static final int MESSAGE_DECODE_FRAME    = 0;
	private static final int MESSAGE_UPDATE_SPS      = 1;
	private static final int MESSAGE_UPDATE_PPS      = 2;
	private static final int MESSAGE_STOP            = 3;

	/**********************************************************
	 * Other
	 **********************************************************/
	private static final long INPUT_QUEUE_CONFIG_WAITING_TIME = 5*1000000;
	/**
	 * Timeouts in microseconds, as MediaCodec expects them: 5 s for config buffers, 3 s for frames
	 * and end of stream, and 10 ms for output polling.
	 */
	private static final long INPUT_QUEUE_WAITING_TIME = 3*1000000;
	private static final long OUTPUT_QUEUE_WAITING_TIME = 10*1000;
	private HandlerThread                      mThread;
	/**
	 * Never changed after it is initialised, so end of stream is queued with time 0.
	 */
	private long presentationTimeUs = 0;
	private Handler                            mHandler;
	private DecoderListener                    mListener;
	private MediaCodec.BufferInfo              info = new MediaCodec.BufferInfo();
	/**
	 * Arrays from the older buffer API; the input array is refetched only by initialize, and the
	 * output array also when getData sees INFO_OUTPUT_BUFFERS_CHANGED.
	 */
	private ByteBuffer[]                       codecInputBuffers;
	private ByteBuffer[]                       codecOutputBuffers;

	private Surface                            mSurface;
	private MediaCodec                         codec;
	private VideoQueue                         mFrameDecodingQueue;
	private byte[]                             mPPS;
	private byte[]                             mSPS;
	private int                                mWidth;
	private int                                mHeight;
	/**
	 * Set once by putData and not cleared by _reset, so after a codec reset frames keep flowing
	 * without waiting for a new IDR.
	 */
	private boolean                            mGotFirstIDR = false;
	/**
	 * Makes onFirstFrameDisplayed fire at most once for each decoder object.
	 */
	private boolean                            mFirstFrameDisplayed = false;

	/**********************************************************
	 * Constructor
	 **********************************************************/
	public H264HardwareDecoder(DecoderListener listener, Surface surface, int frameQueueSize)
	{
		mListener = listener;
		mSurface = surface;
		mFrameDecodingQueue =  new VideoQueue(frameQueueSize);
		mThread = new HandlerThread("FrameDispatcher");
		mThread.start();
		mHandler = new Handler(mThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MESSAGE_DECODE_FRAME:
						// Each message takes at most one frame from the queue, and a null frame is
						// skipped.
						Frame frame = mFrameDecodingQueue.get();
						if(frame != null)
						{
							_putData(frame);
						}
						break;
					case MESSAGE_UPDATE_SPS:
						// Replaces the stored SPS and size before queuing it, so a later _reset
						// reconfigures the codec with the newest values.
						mSPS = (byte[])msg.obj;
						mWidth = msg.arg1;
						mHeight = msg.arg2;
						_putConfiguration(mSPS);
						break;					
					case MESSAGE_UPDATE_PPS:
						mPPS = (byte[])msg.obj;
						_putConfiguration(mPPS);
						break;						  
					case MESSAGE_STOP:
						// Stop and destroy run together on the decoder thread, so the codec is
						// released before the looper quits.
						_stop();
						_destroy();
						break;
				}
			}
		};
	}

	/**********************************************************
	 * Public method
	 **********************************************************/
	public void setConfigurations(byte[] SPS, byte[] PPS, int width, int height)
	{
		// Must be called before initialize, which builds the format from mWidth and mHeight and
		// queues both arrays.
		mSPS = SPS;
		mPPS = PPS;
		mWidth = width;
		mHeight = height;
	}

	/**
	 * Runs on the caller's thread the first time and on the decoder thread when called from
	 * _reset. Any exception stops and releases the codec and quits the decoder thread before false
	 * is returned.
	 */
	public boolean initialize()
	{
		boolean result = false;
		try
		{
			MediaFormat format = MediaFormat.createVideoFormat("video/avc", mWidth, mHeight);
			String mime = format.getString(MediaFormat.KEY_MIME);
			Log.d(LOG_TAG_RICK,"mime = "+mime+", width = "+mWidth+", height = "+mHeight);
			codec = MediaCodec.createDecoderByType(mime);
			codec.configure(format, mSurface, null, 0);
			codec.start();

			codecInputBuffers = codec.getInputBuffers();
			codecOutputBuffers = codec.getOutputBuffers();
			/* Put SPS configuration */
			_putConfiguration(mSPS);
			/* Put PPS configuration */
			_putConfiguration(mPPS);
			result = true;
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG_RICK,"Initialize media codec failed!");
			_stop();
			_destroy();
		}
		return result;
	}

	/**
	 * Handing the update to the decoder thread keeps configuration changes in order with the
	 * frames already queued.
	 */
	public void putConfiguration(byte[] SPS, int width, int height)
	{
		Message msg = Message.obtain();
		msg.what = MESSAGE_UPDATE_SPS;
		msg.obj = SPS;
		msg.arg1 = width;
		msg.arg2 = height;
		mHandler.sendMessage(msg);
	}
	
	public void putConfiguration(byte[] PPS)
	{
		Message msg = Message.obtain();
		msg.what = MESSAGE_UPDATE_PPS;
		msg.obj = PPS;
		mHandler.sendMessage(msg);
	}
	public void putData(Frame frame)
	{
		
		/* Type 0 marks an IDR frame; decoding starts from the first one */
		if( frame.type == Frame.FRAME_TYPE_IDR_SLICE )
		{
			mGotFirstIDR = true;
		}
		
		// Frames that arrive before the first IDR are dropped without entering the queue.
		if(mGotFirstIDR)
		{
			mFrameDecodingQueue.put(frame);
			Message msg = Message.obtain();
			msg.what = MESSAGE_DECODE_FRAME;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Returns true only when a decoded buffer was rendered. A format change, a buffer change, a
	 * timeout or an error all return false, and a dequeue or release exception returns false at
	 * once. Sets endOfMedia on the caller's mediaState when the rendered buffer carries the
	 * end-of-stream flag.
	 */
	public boolean getData(MediaState mediaState)
	{
		boolean result = true;
		int state;
		
		try
		{
			state = codec.dequeueOutputBuffer(info, OUTPUT_QUEUE_WAITING_TIME);
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG_RICK, "Dequeue outputBuffer failed!");
			return false;
		}

		if(state >= 0)
		{
			int outputBufferIndex = state;
			try
			{
				// Passing true renders the buffer to the configured surface.
				codec.releaseOutputBuffer(outputBufferIndex, true);
			}
			catch(Exception e)
			{
				Log.e(LOG_TAG_RICK, "Release outputBuffer failed!");
				return false;
			}

			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
			{
				mediaState.endOfMedia = true;
			}
			
			if(!mFirstFrameDisplayed)
			{
				mFirstFrameDisplayed = true;
				mListener.onFirstFrameDisplayed(info.presentationTimeUs);
			}
		}
		else if(state == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
		{
			result = false;
			try
			{
				codecOutputBuffers = codec.getOutputBuffers();
				Log.d(LOG_TAG_RICK,"output buffer length = "+codecOutputBuffers.length);
			}
			catch(Exception e)
			{
				Log.e(LOG_TAG_RICK, "Update output buffers failed!");
			}
		}
		else if(state == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
		{
			result = false;
			try
			{
				MediaFormat format = codec.getOutputFormat();
				Log.d(LOG_TAG_RICK, "output format : " + format);
			}
			catch(Exception e)
			{
				Log.e(LOG_TAG_RICK, "Update output format failed!");
			}
		}
		else
		{
			result = false;
		}
		return result;
	}
	
	/**
	 * Posted at the front of the queue, so pending frame messages are not handled before the codec
	 * is released.
	 */
	public void stop()
	{
		Message msg = Message.obtain();
		msg.what = MESSAGE_STOP;
		mHandler.sendMessageAtFrontOfQueue(msg);
	}
	
	public void notifyEndOfStream()
	{
		// Runs on the decoder's thread, after the frames already queued, where the codec is used and
		// reset; after stop the thread has quit and nothing runs.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try
				{
					int inputBufIndex = codec.dequeueInputBuffer(INPUT_QUEUE_WAITING_TIME);
					if (inputBufIndex >= 0) {
						codec.queueInputBuffer(inputBufIndex, 0, 0, presentationTimeUs,
								MediaCodec.BUFFER_FLAG_END_OF_STREAM);
					}
				}
				catch(Exception e)
				{
					Log.e(LOG_TAG_RICK, "Queue end of stream failed!");
				}
			}
		});
	}

	/**********************************************************
	 * Private method
	 **********************************************************/
	private void _putConfiguration(byte[] configuration)
	{
		// Queues SPS or PPS with the codec-config flag and time 0; if no input buffer frees up
		// within 5 s, the data is skipped with no retry.
		int inputBufferIndex;
		try
		{
			inputBufferIndex = codec.dequeueInputBuffer(INPUT_QUEUE_CONFIG_WAITING_TIME);
		}
		catch(Exception e)
		{
			inputBufferIndex = -1;
			Log.e(LOG_TAG_RICK, "Dequeue inputBuffer failed!");
		}
		if(inputBufferIndex >= 0)
		{
			ByteBuffer sampleBuffer = codecInputBuffers[inputBufferIndex];
			sampleBuffer.clear();
			sampleBuffer.put(configuration);

			int sampleSize = configuration.length;
			try
			{
				codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
			}
			catch(Exception e)
			{
				Log.e(LOG_TAG_RICK, "Queue inputBuffer failed!");
			}
		}
	}

	private void _putData(Frame frame)
	{
		_putData(frame, 0, frame.data.length);
	}

	/**
	 * Fills one input buffer and stamps it with frame.time. An exception while dequeuing triggers
	 * _reset, while a timeout, shown as a negative index, just drops the frame.
	 */
	private void _putData(Frame frame, int offset, int length )
	{
		int inputBufferIndex;
		try
		{
			inputBufferIndex = codec.dequeueInputBuffer(INPUT_QUEUE_WAITING_TIME);
		}
		catch(Exception e)
		{
			inputBufferIndex = -1;

			Log.e(LOG_TAG_RICK, "Dequeue inputBuffer failed!");
			_reset();
		}
		
		if(inputBufferIndex >= 0)
		{
			ByteBuffer sampleBuffer = codecInputBuffers[inputBufferIndex];
			sampleBuffer.clear();
			sampleBuffer.put(frame.data, offset, length);
			int sampleSize = frame.data.length;
			try
			{
				int flag = 0;
				codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, frame.time, flag);
			}
			catch(Exception e)
			{
				Log.e(LOG_TAG_RICK, "Queue inputBuffer failed!");
			}
		}
	}

	private void _stop()
	{
		try
		{
			codec.stop();
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG_RICK, "Stop media codec failed!");
		}
		// released even when stop fails, as in an error state
		try
		{
			codec.release();
		}
		catch(Exception e)
		{
			Log.e(LOG_TAG_RICK, "Release media codec failed!");
		}
	}


	private void _destroy()
	{
		mThread.quit();
	}

	private void _reset()
	{
		// Clears pending decode messages, releases the codec and runs initialize again with the
		// stored SPS, PPS and size; this is reached on the decoder thread from _putData.
		mHandler.removeMessages(MESSAGE_DECODE_FRAME);	
				
		_stop();
		boolean initializeSuccess = initialize();
		if(!initializeSuccess)
		{
			mListener.onInitializeCodecFailed();
		}
	}
}
