/*
 * Builds a stream of interleaved RTP packets by hand, splits it with PacketBuffer and feeds each
 * packet to NalBuffer, whose merge returns a Frame once a NAL unit is complete. A loss is
 * simulated by calling setFrameBroken just before a chosen sequence number, and the tests check
 * which frames still come out.
 */
package com.elvefen.gmplayer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NalBufferTest {
	private static final byte[] SPS = {0x67, 0x42, 0x00, 0x1E}, PPS = {0x68, (byte) 0xCE, 0x38}, IDR = {0x65, 1, 2, 3, 4, 5, 6};
	private static final byte[] P = {0x41, 9, 8};
	/**
	 * Sequence number of the next packet; its timestamp is seq * 3000, so at the 90 kHz rate set
	 * in frames() packets are 1/30 s apart.
	 */
	private int seq = 0;

	// interleaved RTP on channel 0: FU-A splits IDR in three (indicator 0x7C, header S|E + type 5)
	private byte[] stream() {
		seq = 0;
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		rtp(s, false, SPS);
		rtp(s, false, PPS);
		// The expected IDR header 0x65 is (0x7C & 0xE0) | 5: the indicator's top three bits joined
		// to the type carried in the fragment headers.
		rtp(s, false, 0x7C, 0x85, 1, 2);
		rtp(s, false, 0x7C, 0x05, 3, 4);
		rtp(s, true, 0x7C, 0x45, 5, 6);
		rtp(s, true, P);
		rtp(s, true, P); // held back by PacketBuffer until a packet follows
		return s.toByteArray();
	}

	private void rtp(ByteArrayOutputStream s, boolean marker, int... payload) {
		byte[] b = new byte[payload.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) payload[i];
		rtp(s, marker, b);
	}

	/**
	 * The length goes in one byte, and sequence and timestamp only in their low bytes, so payloads
	 * must stay under 244 bytes and seq * 3000 under 65536; the seven packets here reach at most
	 * 18000.
	 */
	private void rtp(ByteArrayOutputStream s, boolean marker, byte[] payload) {
		int len = 12 + payload.length;
		s.write(new byte[] {0x24, 0, 0, (byte) len, (byte) 0x80, (byte) (marker ? 0xE0 : 0x60), 0, (byte) seq, 0, 0, (byte) (seq * 3000 >> 8), (byte) (seq * 3000), 0, 0, 0, 1}, 0, 16);
		s.write(payload, 0, payload.length);
		seq++;
	}

	/**
	 * A lossBefore of -1 matches no sequence number and so means no loss.
	 */
	private List<Frame> frames(int lossBefore) {
		MediaDescriptor descriptor = new MediaDescriptor();
		descriptor.getVideo().sampleRate = 90000;
		descriptor.getVideo().interleavedChannel1 = 0;
		descriptor.getVideo().interleavedChannel2 = 1;
		PacketBuffer packetBuffer = new PacketBuffer(4800, descriptor.getVideo(), descriptor.getAudio());
		NalBuffer nalBuffer = new NalBuffer(204800, descriptor.getVideo(), 0);
		byte[] data = stream();
		packetBuffer.add(data, data.length);
		List<Frame> frames = new ArrayList<>();
		for (RtpPacket packet : packetBuffer.extractRtpPackets()) {
			if (packet.getSequenceNumber() == lossBefore) nalBuffer.setFrameBroken(); // as LanVideoPlay does on a sequence gap
			Frame frame = nalBuffer.merge(packet);
			if (frame != null) frames.add(frame);
		}
		return frames;
	}

	/**
	 * Prepends the four-byte start code 00 00 00 01.
	 */
	private static byte[] annexB(byte[] nal) {
		byte[] b = new byte[nal.length + 4];
		b[3] = 1;
		System.arraycopy(nal, 0, b, 4, nal.length);
		return b;
	}

	/**
	 * Seven packets give four frames because the last P is held back. The P at sequence 5 has
	 * timestamp 15000, so its time is 15000 * 1000000 / 90000 = 166666 after integer division.
	 */
	@Test
	public void rebuildsSingleNalAndFragmentedFrames() {
		List<Frame> frames = frames(-1);
		assertEquals(4, frames.size());
		assertEquals(Frame.FRAME_TYPE_SPS, frames.get(0).type);
		assertArrayEquals(annexB(SPS), frames.get(0).data);
		assertEquals(Frame.FRAME_TYPE_PPS, frames.get(1).type);
		assertEquals(Frame.FRAME_TYPE_IDR_SLICE, frames.get(2).type);
		assertArrayEquals(annexB(IDR), frames.get(2).data);
		assertEquals(Frame.FRAME_TYPE_P_SLICE_FOR_IDR_SERIES, frames.get(3).type);
		assertArrayEquals(annexB(P), frames.get(3).data);
		assertEquals(5 * 3000 * 1000000L / 90000, frames.get(3).time);
	}

	/**
	 * A break before sequence 0 also drops SPS and PPS, while a break before sequence 5 keeps them
	 * and the IDR but drops the P.
	 */
	@Test
	public void lossDropsFramesUntilTheNextIdr() {
		assertArrayEquals(new int[] {Frame.FRAME_TYPE_IDR_SLICE, Frame.FRAME_TYPE_P_SLICE_FOR_IDR_SERIES}, types(frames(0)));
		assertArrayEquals(new int[] {Frame.FRAME_TYPE_SPS, Frame.FRAME_TYPE_PPS, Frame.FRAME_TYPE_IDR_SLICE}, types(frames(5)));
	}

	@Test
	public void anotherCamerasSdpAndAnInterlacedSpsAreRead() {
		// AAC parameters written "; Name=value" and a frame rate that is not a number
		MediaDescriptor d = new SDPparser().parse("m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=framerate:auto\r\n"
				+ "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 mpeg4-generic/16000/1\r\n"
				+ "a=fmtp:97 streamtype=5; mode=AAC-hbr; config=1408; SizeLength=13; IndexLength=3; IndexDeltaLength=3\r\n");
		assertEquals("AAC-hbr", d.getAudio().mode);
		assertEquals(0x1408, d.getAudio().config);
		assertArrayEquals(new int[] { 13, 3, 3 }, new int[] { d.getAudio().sizeLength, d.getAudio().indexLength, d.getAudio().indexDeltaLength });
		// 720x576 as fields: frame_mbs_only_flag 0, so each map unit is two macroblock rows
		byte[] sps = { 0x67, 0x4D, 0x00, 0x1E, (byte) 0xF4, 0x05, (byte) 0xA1, 0x22, (byte) 0x80 };
		assertArrayEquals(new int[] { 720, 576 }, new SPSparser().getWidthAndHeight(sps));
	}

	private static int[] types(List<Frame> frames) {
		return frames.stream().mapToInt(f -> f.type).toArray();
	}
}
