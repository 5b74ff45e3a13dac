/*
 * Receives an interleaved RTP stream over a TCP transport on its own thread and plays it through a
 * StreamingPlayer, optionally recording it at the same time. Each read goes into a PacketBuffer,
 * and the parsed packets are routed by interleaved channel. Video packets are merged into frames
 * by a NalBuffer. SPS and PPS frames update the stored parameters, while IDR and P slices go to
 * the player and the recorder. Audio packets are unpacked by an AudioHandler. Other threads
 * construct the object, call start(), and later call stopThread(), recording and mute methods,
 * which share state with the receive thread through volatile fields.
 */
package com.elvefen.gmplayer;

import android.util.Base64;
import android.view.Surface;

import br.com.voicetechnology.rtspclient.concepts.Transport;
import br.com.voicetechnology.rtspclient.transport.PlainTCP;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Registers itself as the StreamingPlayer's listener, so codec failures and the first displayed
 * frame come back through onForceStop and onStartPlaying.
 */
class LanVideoPlay extends Thread implements StreamingPlayer.Listener {
	private static final String LOG_TAG = "LanVideoPlay";

	private static final int RTP_BUFFER_SIZE = 4800;
	/**
	 * Each socket read takes at most half the packet buffer, which is 2400 bytes.
	 */
	private static final int RTP_RECEIVE_SIZE = RTP_BUFFER_SIZE / 2;
	private static final int NAL_UNIT_BUFFER_SIZE = 204800;
	/**
	 * On the data channels, packets with this payload type are skipped rather than decoded.
	 */
	private static final int RCTP_PAYLOAD_TYPE = 74;
	/**
	 * The four-byte Annex B start code, written in front of the SPS and PPS when they are
	 * prepended to a key frame.
	 */
	private static final byte[] NAL_START_CODE = {0x00, 0x00, 0x00, 0x01};

	/**
	 * These causes are passed to onStoppedUnexpectedly, except NORMAL, which triggers no callback.
	 */
	public static final int STOP_CAUSE_NORMAL = 0;
	public static final int STOP_CAUSE_SOCKET_CLOSED = 1;
	public static final int STOP_CAUSE_SOCKET_TIMEOUT = 2;
	public static final int STOP_CAUSE_SOCKET_EXCEPTION = 3;

	private String mUid;
	private String mGid;
	private VideoPlayListener mVideoPlayListener;

	private PlainTCP tcp_transport;
	private Surface mSurface;

	private boolean mAudioEnabled;
	private MediaDescriptor.VideoDescriptor mVideoDescriptor;
	private MediaDescriptor.AudioDescriptor mAudioDescriptor;
	private AudioHandler mAudioHandler;
	private StreamingPlayer mPlayer;

	private byte[] mSPS;
	private byte[] mPPS;
	private int mWidth;
	private int mHeight;

	/**
	 * Written by caller threads and read by the receive thread, so they are volatile.
	 */
	private volatile boolean mIsRecording = false;
	private volatile boolean mIsMute = false;
	private volatile VideoRecorder mRecorder;

	/**
	 * Set by stopThread from another thread or by the loop itself, and checked at the top of each
	 * receive iteration.
	 */
	private volatile boolean mStopThread = false;
	private boolean mPlayAudio = false;
	private int mStopCause = STOP_CAUSE_NORMAL;

	private long mReceivedVideoPacket = 0;
	private long mLostVideoPacket = 0;
	/**
	 * A value of -1 means no packet has been seen yet, so the first packet never counts as a loss.
	 */
	private int mPreviousVideoPacketSeq = -1;
	private long mReceivedAudioPacket = 0;
	private long mLostAudioPacket = 0;
	private int mPreviousAudioPacketSeq = -1;

	/**
	 * The most recent IDR frame, kept so that screenshot has a key frame to decode; it stays null
	 * until the first one arrives.
	 */
	private Frame mLastIFrame;

	private int mRecordingPreference;
	private int mBufferedTime;
	private int mExtendedBufferedTime;
	private int mMaxDelayTime;

	/**
	 * Windowed statistics that getRecentVideoInfo resets on each read.
	 */
	private volatile int mRecentFrameCount = 0;
	private volatile long mRecentDataCount = 0;
	private volatile int mRecentLostPacketCount = 0;

	MediaState mMediaState = new MediaState();

	public interface VideoPlayListener {
		public void onStartPlaying(int width, int height);
		public void onStoppedUnexpectedly(int cause);
		public void onInitializeCodecFailed();
	}

	/**
	 * The transport must be a PlainTCP, or the cast throws. If Base64 decoding fails, the error is
	 * only logged and mSPS and mPPS stay unset.
	 */
	public LanVideoPlay(VideoPlayListener video_play_listener, Transport transport, String SPS, String PPS, MediaDescriptor sdp_media_desc, Surface surface, GMPlayer.Config config) {
		super(LOG_TAG);
		mVideoPlayListener = video_play_listener;
		mSurface = surface;
		tcp_transport = (PlainTCP) transport;
		tcp_transport.setSocketTimeout(config.timeout);
		mAudioDescriptor = sdp_media_desc.getAudio();
		mVideoDescriptor = sdp_media_desc.getVideo();
		mUid = config.user_name;
		mGid = config.device_name;
		mAudioEnabled = config.audio;
		mRecordingPreference = config.recording_preference;
		mBufferedTime = config.buffered_time;
		mExtendedBufferedTime = config.extended_buffered_time;
		mMaxDelayTime = config.max_delay_time;

		// Audio is played only when the described format is supported and the config enables it.
		mPlayAudio = mAudioDescriptor.matchSupportedMediaFormat() && mAudioEnabled;

		try {
			mSPS = Base64.decode(SPS, Base64.DEFAULT);
			mPPS = Base64.decode(PPS, Base64.DEFAULT);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Decode SPS and PPS failed!");
		}
	}

	@Override
	public void run() {
		byte[] rtp_packet_buffer = new byte[RTP_RECEIVE_SIZE];

		PacketBuffer packetBuffer = new PacketBuffer(RTP_BUFFER_SIZE, mVideoDescriptor, mAudioDescriptor);
		NalBuffer nalBuffer = new NalBuffer(NAL_UNIT_BUFFER_SIZE, mVideoDescriptor, mExtendedBufferedTime);

		// Element 0 is the width and element 1 the height, parsed from the SPS passed to the
		// constructor.
		int resolution[] = new SPSparser().getWidthAndHeight(mSPS);
		mWidth = resolution[0];
		mHeight = resolution[1];
		Log.d(LOG_TAG, "get resolution from sps, width = " + mWidth + ", height = " + mHeight);

		if (mPlayAudio)
			mAudioHandler = AudioHandler.getInstance(mAudioDescriptor, mExtendedBufferedTime);

		mPlayer = new StreamingPlayer(this, mSurface, mVideoDescriptor, (mPlayAudio? mAudioDescriptor: null), mWidth, mHeight, mBufferedTime, mExtendedBufferedTime, mMaxDelayTime);

		mPlayer.start();

		while (!mStopThread) {
			int read_len;
			try {
				// A return of -1 means the peer closed the connection, and a timeout throws
				// SocketTimeoutException after config.timeout.
				read_len = tcp_transport.receive(rtp_packet_buffer);
				Log.v(LOG_TAG, "received packet : " + read_len);
			} catch (SocketTimeoutException ste) {
				ste.printStackTrace();
				Log.w(LOG_TAG, "socket timeout");
				mStopThread = true;
				mStopCause = STOP_CAUSE_SOCKET_TIMEOUT;
				// Each exit path disconnects under the transport's lock, and only if it is still
				// connected.
				synchronized (tcp_transport) {
					if (tcp_transport.isConnected())
						tcp_transport.disconnect();
				}
				break;
			} catch (IOException tt) {
				tt.printStackTrace();
				Log.w(LOG_TAG, "socket exception (force closed)");
				mStopThread = true;
				mStopCause = STOP_CAUSE_SOCKET_EXCEPTION;
				synchronized (tcp_transport) {
					if (tcp_transport.isConnected())
						tcp_transport.disconnect();
				}
				break;
			}

			if (read_len == -1) {
				Log.w(LOG_TAG, "socket disconnected or closed");
				mStopThread = true;
				mStopCause = STOP_CAUSE_SOCKET_CLOSED;
				synchronized (tcp_transport) {
					if (tcp_transport.isConnected())
						tcp_transport.disconnect();
				}
				break;
			}

			// A TCP read need not hold exactly one packet, so bytes accumulate in packetBuffer and
			// only the packets it has assembled are handed back.
			packetBuffer.add(rtp_packet_buffer, read_len);

			ArrayList<RtpPacket> rtpPackets = packetBuffer.extractRtpPackets();
			for (int j = 0; j < rtpPackets.size(); j++) {
				RtpPacket packet = rtpPackets.get(j);
				// Channel 1 of each descriptor carries media and channel 2 carries RTCP, which is
				// ignored.
				if (packet.getChannel() == mVideoDescriptor.interleavedChannel1 ) {
					if (!(packet.getPayloadType() == RCTP_PAYLOAD_TYPE))
						handleVideo(nalBuffer, packet);
				} else if (packet.getChannel() == mVideoDescriptor.interleavedChannel2 ) {
					//RTCP not handled now
				} else if (packet.getChannel() == mAudioDescriptor.interleavedChannel1 ) {
					if (!(packet.getPayloadType() == RCTP_PAYLOAD_TYPE)) {
						// Audio arriving while audio is disabled is only logged.
						if (mPlayAudio)
							handleAudio(packet);
						else
							Log.w(LOG_TAG, "invalid cahnnel : " + packet.getChannel());
					}
				} else if (packet.getChannel() == mAudioDescriptor.interleavedChannel2 ) {
					//RTCP not handled now
				} else {
					Log.w(LOG_TAG, "undefined channel : " + packet.getChannel());
				}
			}
		}

		// free resources
		free();
	}

	/**
	 * Only sets the flag and interrupts. The loop exits once the current receive returns or times
	 * out, and then free() runs on the receive thread.
	 */
	public void stopThread() {
		mStopThread = true;
		interrupt();
	}

	/**
	 * Runs synchronously on the caller's thread, and does nothing before the first IDR frame.
	 */
	public void screenshot(boolean isThumbnail) {
		if (mLastIFrame == null)
			return;
		byte[] frameWithParameters = addParametersToFrame(mLastIFrame.data);
		HardwareScreenshot screenshot = new HardwareScreenshot(frameWithParameters, mWidth, mHeight, isThumbnail, mGid, mUid);
		screenshot.run();
	}

	/**
	 * The recorder is built with the current SPS, PPS and size, and it is assigned before the flag
	 * is raised, so the receive thread never sees the flag without a recorder.
	 */
	public void startRecording() {
		MediaDescriptor.AudioDescriptor audioDescriptor = mPlayAudio? mAudioDescriptor: null;
		mRecorder = new VideoRecorder(mWidth, mHeight, mSPS, mPPS, audioDescriptor, mUid, mGid, mRecordingPreference);
		mIsRecording = true;
	}

	/**
	 * The flag is cleared first so the receive thread stops feeding frames before the recorder is
	 * stopped and dropped.
	 */
	public void stopRecording() {
		mIsRecording = false;
		if (mRecorder != null) {
			mRecorder.stop();
			mRecorder = null;
		}
	}

	public void mute(boolean mute) {
		mIsMute = mute;
	}

	/**
	 * Returns the counts since the previous call, then zeroes them.
	 */
	public GMPlayer.RecentVideoInfo getRecentVideoInfo() {
		GMPlayer.RecentVideoInfo videoInfo = new GMPlayer.RecentVideoInfo(mRecentFrameCount, mRecentDataCount, mRecentLostPacketCount);
		mRecentFrameCount = 0;
		mRecentDataCount = 0;
		mRecentLostPacketCount = 0;
		return videoInfo;
	}

	public void showLossRate() {
		Log.d(LOG_TAG, "video packet total/lossed : " + (mReceivedVideoPacket + mLostVideoPacket) + "/" + mLostVideoPacket + ", loss rate = " + (float) mLostVideoPacket / (mReceivedVideoPacket + mLostVideoPacket));
		Log.d(LOG_TAG, "audio packet total/lossed : " + (mReceivedAudioPacket + mLostAudioPacket) + "/" + mLostAudioPacket + ", loss rate = " + (float) mLostAudioPacket / (mReceivedAudioPacket + mLostAudioPacket));
	}

	/**
	 * Any sequence gap marks the frame being assembled as broken before this packet is merged into
	 * it.
	 */
	private void handleVideo(NalBuffer nalBuffer, RtpPacket packet) {
		mRecentDataCount += packet.getPayloadLength();
		if (checkLostVideoPacket(packet.getSequenceNumber()) > 0)
			nalBuffer.setFrameBroken();

		Frame frame = nalBuffer.merge(packet);
		if (frame != null)
			dispatchVideoFrame(frame);
	}

	/**
	 * Frame types other than these four are dropped.
	 */
	private void dispatchVideoFrame(Frame frame) {
		Log.v(LOG_TAG, "dispatch frame : " + frame.type);
		switch (frame.type) {
		case Frame.FRAME_TYPE_SPS:
			updateSPS(frame);
			break;
		case Frame.FRAME_TYPE_PPS:
			updatePPS(frame);
			break;
		case Frame.FRAME_TYPE_IDR_SLICE:
			mLastIFrame = frame;
			mRecentFrameCount++;
			processVideoFrame(frame);
			recordVideoFrame(frame);
			break;
		case Frame.FRAME_TYPE_P_SLICE_FOR_IDR_SERIES:
			mRecentFrameCount++;
			processVideoFrame(frame);
			recordVideoFrame(frame);
			break;
		}
	}

	/**
	 * The volatile field is copied once, so a concurrent stopRecording that nulls it cannot cause
	 * a failure between the check and the call.
	 */
	private void recordVideoFrame(Frame frame) {
		VideoRecorder recorder = mRecorder;
		if (mIsRecording && recorder != null)
			recorder.record(frame);
	}

	private void processVideoFrame(Frame frame) {
		// Every key frame gets the current SPS and PPS in front of it, so the decoder always has
		// parameters that match the latest in-band update.
		if (frame.type == Frame.FRAME_TYPE_IDR_SLICE) {
			frame.data = addParametersToFrame(frame.data);
		}
		mPlayer.putVideo(frame);
	}

	private void handleAudio(RtpPacket packet) {
		// A gap before this packet tells the handler to drop data.
		boolean drop = (checkLostAudioPacket(packet.getSequenceNumber()) > 0);
		AudioUnit[] audioUnits = mAudioHandler.extract(packet, drop);
		if (audioUnits != null)
			for (int i = 0; i < audioUnits.length; i++)
				dispatchAudioUnit(audioUnits[i]);
	}

	private void dispatchAudioUnit(AudioUnit audioUnit) {
		Log.v(LOG_TAG, "dispatch audio");
		// Muting only skips playback, so the recording still receives the audio.
		if (!mIsMute)
			processAudioUnit(audioUnit);
		VideoRecorder recorder = mRecorder;
		if (mIsRecording && recorder != null)
			recorder.record(audioUnit);
	}

	private void processAudioUnit(AudioUnit audioUnit) {
		mPlayer.putAudio(audioUnit);
	}

	/**
	 * The incoming parameter set is compared without its start code. Only a change replaces mSPS
	 * and re-parses the resolution, and the method returns true only then.
	 */
	private boolean updateSPS(Frame frame) {
		byte[] tempSPS = removeStartCodeFromFrame(frame.data);
		if (!Arrays.equals(tempSPS, mSPS)) {
			mSPS = tempSPS.clone();
			int resolution[] = new SPSparser().getWidthAndHeight(mSPS);
			mWidth = resolution[0];
			mHeight = resolution[1];

			String s = "";
			for (int ii = 0; ii < mSPS.length; ii++) {
				s += (0xFF & mSPS[ii]) + " ";
			}
			Log.d(LOG_TAG, "updated SPS = " + s + ", width = " + mWidth + ", height = " + mHeight);
			return true;
		}
		return false;
	}

	private boolean updatePPS(Frame frame) {
		byte[] tempPPS = removeStartCodeFromFrame(frame.data);
		if (!Arrays.equals(tempPPS, mPPS)) {
			mPPS = tempPPS.clone();

			String s = "";
			for (int ii = 0; ii < tempPPS.length; ii++) {
				s += (0xFF & tempPPS[ii]) + " ";
			}
			Log.d(LOG_TAG, "updated PPS = " + s);
			return true;
		}
		return false;
	}

	/**
	 * Counts the packets missing before seq, modulo 65536. For example, previous 65535 and seq 3
	 * gives expected 0, so lost is 3. Previous 65534 and seq 1 gives 1 - 65535 = -65534, which is
	 * then wrapped to 2. A late or duplicate packet (previous 10, seq 8) gives -1. Each call
	 * records seq as the new previous value.
	 */
	private int checkLostVideoPacket(int seq) {
		int lost = 0;
		if (mPreviousVideoPacketSeq != -1) {
			int preSeq = (mPreviousVideoPacketSeq + 1) % 65536;
			lost = seq - preSeq;
			// gaps beyond half the 16-bit range are treated as reordering or wrap-around
			if (lost >= 32768)
				lost = -1;
			else if (lost < 0) {
				if (lost < -32768)
					lost += 65536;
				else
					lost = -1;
			}
			if (lost > 0) {
				mLostVideoPacket += lost;
				mRecentLostPacketCount += lost;
				Log.w(LOG_TAG, "video lost packets = " + lost + ", exp = " + preSeq + ", cur = " + seq);
			}
		}
		mPreviousVideoPacketSeq = seq;
		mReceivedVideoPacket++;
		return lost;
	}

	/**
	 * Uses the same arithmetic as the video check, but the losses are not added to the recent-info
	 * counter.
	 */
	private int checkLostAudioPacket(int seq) {
		int lost = 0;
		if (mPreviousAudioPacketSeq != -1) {
			int preSeq = (mPreviousAudioPacketSeq + 1) % 65536;
			lost = seq - preSeq;
			// gaps beyond half the 16-bit range are treated as reordering or wrap-around
			if (lost >= 32768)
				lost = -1;
			else if (lost < 0) {
				if (lost < -32768)
					lost += 65536;
				else
					lost = -1;
			}
			if (lost > 0) {
				mLostAudioPacket += lost;
				Log.w(LOG_TAG, "audio lost packets = " + lost + ", exp = " + preSeq + ", cur = " + seq);
			}
		}
		mPreviousAudioPacketSeq = seq;
		mReceivedAudioPacket++;
		return lost;
	}

	/**
	 * Assumes the data starts with a four-byte start code. Input shorter than 4 bytes throws
	 * NegativeArraySizeException.
	 */
	private byte[] removeStartCodeFromFrame(byte[] frame) {
		int len = frame.length - 4;
		byte[] frameWithoutStartCode = new byte[len];
		System.arraycopy(frame, 4, frameWithoutStartCode, 0, frame.length - 4);
		return frameWithoutStartCode;
	}

	/**
	 * With a 10-byte SPS, a 4-byte PPS and a 100-byte frame, the result is 122 bytes: start code
	 * at 0–3, SPS at 4–13, start code at 14–17, PPS at 18–21, and the frame from 22.
	 */
	private byte[] addParametersToFrame(byte[] frame) {
		byte[] frameWithParameters = new byte[frame.length + mSPS.length + mPPS.length + 8];
		System.arraycopy(NAL_START_CODE, 0, frameWithParameters, 0, 4);
		System.arraycopy(mSPS, 0, frameWithParameters, 4, mSPS.length);
		System.arraycopy(NAL_START_CODE, 0, frameWithParameters, mSPS.length + 4, 4);
		System.arraycopy(mPPS, 0, frameWithParameters, mSPS.length + 8, mPPS.length);
		System.arraycopy(frame, 0, frameWithParameters, mSPS.length + mPPS.length + 8, frame.length);
		return frameWithParameters;
	}

	private void free() {
		Log.d(LOG_TAG, "free resources");

		// The player is stopped and the recording is closed before any unexpected stop is reported
		// to the listener.
		mPlayer.stop();
		showLossRate();
		stopRecording();

		if (mStopCause != STOP_CAUSE_NORMAL)
			mVideoPlayListener.onStoppedUnexpectedly(mStopCause);
	}

	/**
	 * The code is ignored. Any forced stop by the player is reported as a codec initialization
	 * failure and ends the receive loop.
	 */
	@Override
	public void onForceStop(int code) {
		mVideoPlayListener.onInitializeCodecFailed();
		stopThread();
	}

	@Override
	public void onStartPlaying(int surface_width, int surface_height) {
		mVideoPlayListener.onStartPlaying(mWidth, mHeight);
	}

	@Override
	public void onFinishPlaying() { }
}
