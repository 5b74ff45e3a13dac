/*
 * Checks the two ways MediaPlayerView tells its host to start the stream. byMessage sends message
 * codes to a main-looper handler that records them, and byListener calls the Host activity's
 * startRTSP, counted in starts. Both views go into the host's window and the looper is run, so
 * surface callbacks and frame notices are delivered before the asserts.
 */
package com.lorririx.player.rtsp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The live screens start their stream from what the view tells them: surface there, first frame. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerViewTest {
	public static class Host extends Activity implements MediaPlayerView.OnStartRTSPListener {
		int starts;

		@Override
		public void startRTSP() {
			starts++;
		}
	}

	@Test
	public void tellsTheHostWhenItsSurfaceIsOnScreenAndWhenTheFirstFrameComes() {
		List<Integer> messages = new ArrayList<Integer>();
		Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(m.what));
		Host host = Robolectric.setupActivity(Host.class);
		MediaPlayerView byMessage = new MediaPlayerView(host, host.getApplication(), null, new MediaPlayer(), true, handler);
		MediaPlayerView byListener = new MediaPlayerView(host, host.getApplication(), null, new MediaPlayer(), false, handler, true);
		// The decoder surface exists from construction, before the view is on screen.
		assertTrue(byMessage.mDecoderSurface.isValid());

		host.setContentView(byMessage);
		host.addContentView(byListener, new android.view.ViewGroup.LayoutParams(10, 10));
		byMessage.onFrameAvailable(null);
		// A second frame sends nothing more: PLAY_SUCCESS comes only for the first frame, after
		// WAIT_SURFACE_VIEW.
		byMessage.onFrameAvailable(null);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList(MediaPlayerView.WAIT_SURFACE_VIEW, MediaPlayerView.PLAY_SUCCESS), messages);
		// The listener view asks its host to start the stream exactly once, when its surface is on
		// screen.
		assertEquals(1, host.starts);
	}
}
