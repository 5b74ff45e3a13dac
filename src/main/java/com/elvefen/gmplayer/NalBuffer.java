package com.elvefen.gmplayer;

import java.util.ArrayList;

//Not thread safe
class NalBuffer {
	private static final byte[] NAL_START_CODE = new byte[] {0x00, 0x00, 0x00, 0x01};
	
	private static final String LOG_TAG = "NalBuffer"; 
	
	private byte[] 	mBuffer;
	private int 	mOffset;
	
	private long	mBaseTimestamp;
	
	private int		mTimeSacle;
	private long	mExtendedBufferedTimeUs;
	private long 	mPreviousPresentationTimeUs;
	
	private boolean mFrameBroken;
	private int 	mFrameType;
	private long 	mFrameTime;
	
	private ArrayList<Frame> mSliceQueue;
	
	/**
	 * The first 4 bytes always hold the Annex B start code and are never overwritten, so data is
	 * written from offset 4 on. The timestamp clock comes from the descriptor's sample rate, which
	 * must not be 0.
	 */
	public NalBuffer(int length, MediaDescriptor.VideoDescriptor descriptor, int extendedBufferedTimeMs) {
		mBuffer = new byte[length];
		mOffset = 4;
		
		System.arraycopy(NAL_START_CODE, 0, mBuffer, 0, 4);
		
		mTimeSacle = descriptor.sampleRate;
		mExtendedBufferedTimeUs = extendedBufferedTimeMs * 1000;
		mBaseTimestamp = -1;
		
		mPreviousPresentationTimeUs = 0;
		
		mFrameBroken = false;
		
		mFrameType = Frame.FRAME_TYPE_UNDEFINED;
		mFrameTime = 0L;
		
		mSliceQueue = new ArrayList<Frame>();
	}
	
	public Frame merge(RtpPacket rtpPacket) {
		Frame frame = null;

		// An oversized packet drops the NAL unit built so far and returns null.
		if(mOffset + rtpPacket.getPayloadLength() > mBuffer.length) {
			Log.e(LOG_TAG, "buffer will out of index, reset buffer");
			resetBuffer();
		} else if(rtpPacket.getPayloadLength() < 1) {
			Log.e(LOG_TAG, "invalid payload length : " + rtpPacket.getPayloadLength());
		} else {
			
			byte[] payload = rtpPacket.getPayload();
			
			// aggregation packets (STAP/MTAP) and FU-B are not supported
			if((payload[0] & 0x1F) == PacketizationMode.FU_A) {
				//Fragmentation Unit A
				//rtpPacket.getPayloadLength() should not less than 2
				if(rtpPacket.getPayloadLength() < 2) {
					Log.e(LOG_TAG, "invalid payload length : " + rtpPacket.getPayloadLength());
				} else {
					// Start bit of this NAL unit fragmentation
					if((payload[1] & 0xC0) == 0x80) {
						resetBuffer();
						
						byte nalUnitHeader = (byte)((payload[0] & 0x60) | (payload[1] & 0x1F));
						mBuffer[mOffset++] = nalUnitHeader;// add NAL unit header
						
						if((payload[1] & 0x1F) == 5) {
							// IDR (Instantaneous Decoder Refresh) slice
							mFrameType = Frame.FRAME_TYPE_IDR_SLICE;
							mFrameBroken = false; // It's the first slice of a series of slices, which are corresponding for one IDR image
						} else if((payload[1] & 0x1F) == 1) {
							mFrameType = Frame.FRAME_TYPE_P_SLICE_FOR_IDR_SERIES;
						} else if((payload[1] & 0x1F) == 7) {
							mFrameType = Frame.FRAME_TYPE_UNDEFINED;
						} else if((payload[1] & 0x1F) == 8){
							mFrameType = Frame.FRAME_TYPE_UNDEFINED;
						} else {
							mFrameType = Frame.FRAME_TYPE_UNDEFINED;
						}
						
						// get timestamp of new slice
						mFrameTime = getPresentationTime(rtpPacket);
					}
					
					// After setFrameBroken, fragments and slices are dropped until an IDR start
					// clears the flag.
					if(mFrameBroken == false) {
						System.arraycopy(payload, 2, mBuffer, mOffset, rtpPacket.getPayloadLength() - 2);
						mOffset += (rtpPacket.getPayloadLength() - 2);
						
						// End bit of this NAL unit fragmentation
						if((payload[1] & 0xC0) == 0x40) {
							frame = extractFrameFromBuffer(rtpPacket.hasMarker());
							resetBuffer();
						}
					}
				}
			} else if((payload[0] & 0x1F) < PacketizationMode.STAP_A) {
				//single NAL unit packet
				resetBuffer();
				
				if((payload[0] & 0x1F) == 5) {
					// IDR (Instantaneous Decoder Refresh) slice
					mFrameType = Frame.FRAME_TYPE_IDR_SLICE;
					mFrameBroken = false; // It's the first slice of a series of slices, which are corresponding for one IDR image
				} else if((payload[0] & 0x1F) == 1) {
					mFrameType = Frame.FRAME_TYPE_P_SLICE_FOR_IDR_SERIES;
				} else if((payload[0] & 0x1F) == 7) {
					mFrameType = Frame.FRAME_TYPE_SPS;
				} else if((payload[0] & 0x1F) == 8){
					mFrameType = Frame.FRAME_TYPE_PPS;
				} else {
					mFrameType = Frame.FRAME_TYPE_UNDEFINED;
				}
				
				// get timestamp of new slice
				mFrameTime = getPresentationTime(rtpPacket);
				
				if(mFrameBroken == false) {
					System.arraycopy(payload, 0, mBuffer, mOffset, rtpPacket.getPayloadLength());
					mOffset += rtpPacket.getPayloadLength();
					
					frame = extractFrameFromBuffer(rtpPacket.hasMarker());
					resetBuffer();
				}
				
			}
			
		}
		
		return frame;
	}
	
	/**
	 * Called on loss: drops queued slices and the partial NAL unit until the next IDR.
	 */
	public void setFrameBroken() {
		mFrameBroken = true;
		mSliceQueue.clear();
		resetBuffer();
	}
	
	
	/**
	 * The first packet fixes the base timestamp and gets time 0. Example at 90000 Hz: a 9000-tick
	 * gap gives 100000 us. A later timestamp smaller than the base goes negative.
	 */
	private long getPresentationTime(RtpPacket rtpPacket) {
		
		long presentaionTime = 0L;
		
		if(mBaseTimestamp == -1) {
			mBaseTimestamp = rtpPacket.getTimestamp();
		} else {
			presentaionTime = (rtpPacket.getTimestamp() - mBaseTimestamp) * 1000000L / mTimeSacle;
		}
		
		// a jump of more than 30 seconds keeps the previous time
		long diff = presentaionTime - mPreviousPresentationTimeUs;
		if(diff > 1000000 * 30) {
			Log.w(LOG_TAG, "diff is too large : " + diff);
			presentaionTime = mPreviousPresentationTimeUs;
			// The jump is still added to the reference, so the next packet is measured from the
			// new position.
			mPreviousPresentationTimeUs += diff;
		} else {
			//update
			mPreviousPresentationTimeUs = presentaionTime;
		}
		
		// Example with 2 s extended time: 1 s becomes 2 s, 3 s becomes 5 s, so early frames are
		// spread out to fill the buffer.
		if(mExtendedBufferedTimeUs > 0) {
			if(presentaionTime < mExtendedBufferedTimeUs) {
				// Increase the frame rate temporally
				presentaionTime *= 2;
			} else {
				presentaionTime += mExtendedBufferedTimeUs;
			}
		}
		
		return presentaionTime;
	}
	
	/**
	 * Slices without the RTP marker are queued and null is returned; the marker slice joins all
	 * queued slices of the same type into one frame with the last slice's time.
	 */
	private Frame extractFrameFromBuffer(boolean hasMarker) {
		Frame frame = null;
		
		byte[] data = new byte[mOffset];
		System.arraycopy(mBuffer, 0, data, 0, mOffset);
		
		//format a frame here
		frame = new Frame(data, mFrameType, mFrameTime);
		// SPS, PPS are single-slice, which have to sent regardless of missing slices
		if(frame.type == Frame.FRAME_TYPE_SPS || frame.type == Frame.FRAME_TYPE_PPS || frame.type == Frame.FRAME_TYPE_UNDEFINED) {
			//put frame to queue is not necessary
			mSliceQueue.clear();
		} else {
			if(hasMarker) {
				if(mSliceQueue.isEmpty() == false) {
					mSliceQueue.add(frame);
					
					Log.v(LOG_TAG, mSliceQueue.size() + " slices in a frame");
					
					int frameLengthToAlloc = 0;
					
					for(int i = 0; i < mSliceQueue.size(); i++) {
						Frame currentFrame = mSliceQueue.get(i);
						
						if(currentFrame.type == mFrameType) {
							frameLengthToAlloc += currentFrame.data.length;
						}
					}
					
					//create and fill a newly frame
					byte[] frameData = new byte[frameLengthToAlloc];
					
					int destPos = 0;
					for(int i = 0; i < mSliceQueue.size(); i++) {
						Frame currentFrame = mSliceQueue.get(i);
						
						if(currentFrame.type == mFrameType) {
							System.arraycopy(currentFrame.data, 0, frameData, destPos, currentFrame.data.length);
							destPos += currentFrame.data.length;
						}
					}
					
					//reset after a newly frame is created
					mSliceQueue.clear();
					
					//reset frame, update data using a newly frame
					frame = new Frame(frameData, mFrameType, mFrameTime);
				}
			} else {
				// check overflow
				if(mSliceQueue.size() >= 15) {
					Log.w(LOG_TAG, "too many slices in queue : " + mSliceQueue.size());
					mSliceQueue.clear();
				}
				
				mSliceQueue.add(frame);
				frame = null;
			}
		}
		
		return frame;
	}
	
	/**
	 * Keeps the start code; only the write position and frame fields reset.
	 */
	private void resetBuffer() {
		mOffset = 4;
		
		mFrameType = Frame.FRAME_TYPE_UNDEFINED;
		mFrameTime = 0L;
	}
}
