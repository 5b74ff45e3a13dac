/*
 * Part of the camera stand-in (standin.camera.Camera, standing in for the 360° camera): the short
 * H.264 stream it sends, made in code rather than encoded. SPS and PPS are real parameter sets for
 * the given size (Baseline, POC type 2); the IDR and P slices carry real slice headers followed by
 * filler bytes in place of macroblock data, which nothing here decodes.
 */
package standin.camera;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Bits packs each field most significant bit first and writes ue() as Exp-Golomb. nal() then
 * appends the filler, the stop bit and zero padding, and puts 0x03 after two zero bytes whenever a
 * byte up to 3 follows. frame(n) gives an IDR when n % GOP is 0, and a P slice with frame_num n %
 * GOP otherwise.
 */
final class H264 {
	static final int GOP = 10;
	private static final int IDR_SIZE = 4000, P_SIZE = 600;

	final byte[] sps, pps;

	H264(int width, int height) {
		sps = new Bits(0x67).u(8, 66).u(8, 0xC0).u(8, 30).ue(0).ue(0).ue(2).ue(1).u(1, 0)
				.ue(width / 16 - 1).ue(height / 16 - 1).u(1, 1).u(1, 1).u(1, 0).u(1, 0).nal(0);
		pps = new Bits(0x68).ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0)
				.ue(0).ue(0).ue(0).u(1, 1).u(1, 0).u(1, 0).nal(0);
	}

	/** The NAL units of frame n, without start codes: SPS, PPS and an IDR slice every GOP frames, else a P slice. */
	List<byte[]> frame(int n) {
		List<byte[]> nals = new ArrayList<byte[]>();
		int num = n % GOP;
		if (num == 0) {
			nals.add(sps);
			nals.add(pps);
			nals.add(new Bits(0x65).ue(0).ue(7).ue(0).u(4, 0).ue((n / GOP) & 0xFFFF).u(1, 0).u(1, 0).ue(0).ue(1).nal(IDR_SIZE));
		} else {
			nals.add(new Bits(0x41).ue(0).ue(5).ue(0).u(4, num).u(1, 0).u(1, 0).u(1, 0).ue(0).ue(1).nal(P_SIZE));
		}
		return nals;
	}

	/** One GOP as an Annex B elementary stream. */
	byte[] annexB() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int n = 0; n < GOP; n++) {
			for (byte[] nal : frame(n)) {
				out.write(0);
				out.write(0);
				out.write(0);
				out.write(1);
				out.write(nal, 0, nal.length);
			}
		}
		return out.toByteArray();
	}

	/** Writes an RBSP bit by bit after its NAL header; nal() ends it and adds emulation prevention. */
	private static final class Bits {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private int bits, count;

		Bits(int header) {
			out.write(header);
		}

		Bits u(int n, int value) {
			for (int i = n - 1; i >= 0; i--) {
				bits = bits << 1 | (value >> i & 1);
				if (++count == 8) {
					out.write(bits);
					bits = count = 0;
				}
			}
			return this;
		}

		Bits ue(int value) {
			int n = 32 - Integer.numberOfLeadingZeros(value + 1);
			return u(n - 1, 0).u(n, value + 1);
		}

		/** fill: bytes standing for the slice data before the stop bit. */
		byte[] nal(int fill) {
			for (int i = 0; i < fill; i++) {
				u(8, 1 + i % 254);
			}
			u(1, 1);
			while (count != 0) {
				u(1, 0);
			}
			byte[] rbsp = out.toByteArray();
			ByteArrayOutputStream nal = new ByteArrayOutputStream();
			int zeros = 0;
			for (byte b : rbsp) {
				if (zeros == 2 && (b & 0xFF) <= 3) {
					nal.write(3);
					zeros = 0;
				}
				nal.write(b);
				zeros = b == 0 ? zeros + 1 : 0;
			}
			return nal.toByteArray();
		}
	}
}
