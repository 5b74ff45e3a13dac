/*
 * Round-trips a tiny recording through the AVI writer and reader. A VideoContainer chosen for a
 * PCMU audio track writes a header, two video samples and one audio sample, then a trailer, to a
 * temporary file. AVIExtractor must then read back the track formats, the exact sample bytes, the
 * key-frame flags and a timestamp. The trailer step gets both an appending stream and a
 * RandomAccessFile on the same file.
 */
package com.elvefen.gmplayer;

import static org.junit.Assert.*;

import android.media.MediaCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AVIContainerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void recordingReadsBack() throws Exception {
		// The audio descriptor is configured by format code 0, and the assertions below expect it
		// to read back as PCMU at 8000 Hz.
		MediaDescriptor.AudioDescriptor pcmu = new MediaDescriptor().getAudio();
		pcmu.setEncodingParamsByFormat(0);
		byte[] idr = {0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, 0x3C, 0, 0, 0, 1, 0x65, 7, 7};
		byte[] p = {0, 0, 0, 1, 0x41, 5, 5, 5};
		// 160 bytes of audio whose only check is that they come back unchanged.
		byte[] audio = new byte[160];
		File file = folder.newFile("video.avi");

		// The 640×360 size given here must come back as the video track size below.
		VideoContainer container = VideoContainer.getInstance(640, 360, new byte[] {0x42}, new byte[] {0x3C}, pcmu, 1);
		assertTrue(container instanceof AVIContainer); // PCMU forces AVI
		// Header and samples go through a plain stream that is closed before the trailer step
		// opens the file again.
		FileOutputStream fos = new FileOutputStream(file);
		container.writeFileHeader(fos);
		container.writeSample(fos, idr, true, true);
		container.writeSample(fos, audio, false, true);
		container.writeSample(fos, p, true, false);
		fos.close();
		// try-with-resources closes both handles before the extractor opens the file.
		try (FileOutputStream append = new FileOutputStream(file, true); RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			container.writeFileTrailer(append, raf);
		}

		AVIExtractor extractor = new AVIExtractor(file.getPath());
		extractor.init();
		assertEquals(MimeType.VIDEO_H264, extractor.getVideoTrackInfo().mime);
		assertEquals(640, extractor.getVideoTrackInfo().width);
		assertEquals(360, extractor.getVideoTrackInfo().height);
		assertEquals(MimeType.AUDIO_PCMU, extractor.getAudioTrackInfo().mime);
		assertEquals(8000, extractor.getAudioTrackInfo().sampleRate);

		int v = extractor.getVideoTrack(), a = extractor.getAudioTrack();
		assertArrayEquals(idr, extractor.readSampleData(v));
		// The first video sample must come back flagged as a key frame, and the second, p, with no
		// flags.
		assertEquals(MediaCodec.BUFFER_FLAG_KEY_FRAME, extractor.getSampleFlags(v));
		extractor.advance(v);
		assertArrayEquals(p, extractor.readSampleData(v));
		assertEquals(0, extractor.getSampleFlags(v));
		// The second video sample must carry a positive timestamp.
		assertTrue(extractor.getSampleTime(v) > 0);
		extractor.advance(v);
		// After two advances the video track is exhausted and returns null. The audio track is
		// read independently and still yields its one sample.
		assertNull(extractor.readSampleData(v));
		assertArrayEquals(audio, extractor.readSampleData(a));
		extractor.release();
	}
}
