package com.elvefen.gmplayer;

import java.util.concurrent.ConcurrentLinkedQueue;

class VideoQueue {
	private static final String LOG_TAG = "VideoQueue";
	private static final int MAX_FRAME = 30;
	
	private final int mFrameRate;
	private final int mMaxDuration;
	private ConcurrentLinkedQueue<Frame> mQueue = new ConcurrentLinkedQueue<Frame>();
	
	public VideoQueue(int frameRate) {
		this(frameRate, 3);
	}
	
	/**
	 * Frame rates above 30, zero or negative are all taken as 30, so the capacity is at most 30
	 * frames per second of duration.
	 */
	public VideoQueue(int frameRate, int maxDurationSeconds) {
		if (frameRate > MAX_FRAME) {
			mFrameRate = MAX_FRAME;
		} else if (frameRate > 0){
			mFrameRate = frameRate;
		} else {
			mFrameRate = MAX_FRAME;
		}
		
		mMaxDuration = maxDurationSeconds;
	}
	
	synchronized public void put(Frame frame) {
		// if full, drop the head
		if (mQueue.size() > mFrameRate * mMaxDuration) {
			// for preventing mQueue.poll a null item
			Frame fe = mQueue.peek();
			
			// drop the IDR frame (type 0) at the head
			if (fe != null) {
				// Type 0 is dropped only from the head; the loop below then drops type 1 frames
				// until the next IDR, so the queue always restarts at a decodable frame.
				if (fe.type == Frame.FRAME_TYPE_IDR_SLICE) {
					Log.v(LOG_TAG, "audio unit buffer size = " + mQueue.size() + ", drop one");
					mQueue.poll();
				}
			}
			
			// drop the following non-IDR video frames (type 1)
			for (fe = mQueue.peek(); fe != null && fe.type == Frame.FRAME_TYPE_P_SLICE_FOR_IDR_SERIES; fe = mQueue.peek()) {
				Log.v(LOG_TAG, "audio unit buffer size = " + mQueue.size() + ", drop one");
				mQueue.poll();
			}
		}
		
		// The new frame is always added, so the queue may pass capacity by one frame and more if
		// the head is not type 0 or 1.
		mQueue.offer(frame);
	}
	
	/**
	 * return null when the queue is empty
	 */
	synchronized public Frame get() {
		return mQueue.poll();
	}
}
