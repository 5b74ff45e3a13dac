package com.elvefen.gmplayer.addons;

import static org.junit.Assert.*;

import android.graphics.Matrix;
import android.view.MotionEvent;

import com.elvefen.huzza.data.Connectivity;
import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.elvefen.huzza.plugin.CloudAgentCommand;
import com.lorririx.OnStandIns;
import com.lorririx.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.camera.Camera;

/** The player's addons as a caller uses them: PTZ and talk-back over P2P to the camera stand-in, the zoomable view. */
@RunWith(RobolectricTestRunner.class)
public class AddonsTest extends OnStandIns {
	private Camera camera;

	@Before
	public void setUp() throws Exception {
		camera = StandIns.camera;
	}

	@Test
	public void ptzCommandsReachTheCameraAndItsRepliesFreeTheController() throws Exception {
		EasyHuzzaManager.start(RuntimeEnvironment.getApplication());
		final PTZController ptz = new PTZController(camera.deviceId);
		final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
		// Passing each reply to ptz.response here is what lets the next send go out. The queue
		// only records peer and value for the assertions.
		EasyHuzzaManager.addCallback(new EasyHuzzaManager.Listener() {
			@Override
			public void onMessageReceived(String peerId, int type, Object message) {
				ptz.response(((CloudAgentCommand) message).val);
				replies.add(peerId + " " + ((CloudAgentCommand) message).val);
			}

			@Override
			public void onLogin(String token, boolean result, String message) {
			}

			@Override
			public void onConnectivityChanged(String peerId, Connectivity.Type type, Connectivity.Status status) {
			}
		});

		// each send is taken only once the reply to the one before has reached response()
		ptz.send(PTZController.ACTION_TYPE_ZOOM, 4);
		assertEquals(camera.deviceId + " {\"zoom\":\"4\"}", replies.poll(10, TimeUnit.SECONDS));
		// The reply names the moves rpan and rtilt, while the camera's stored state is read back
		// under pan and tilt.
		ptz.send(PTZController.ACTION_TYPE_PAN, 30, PTZController.ACTION_TYPE_TILT, -5);
		assertEquals(camera.deviceId + " {\"rpan\":\"30\", \"rtilt\":\"-5\"}", replies.poll(10, TimeUnit.SECONDS));
		assertEquals(30, camera.told("ptz").get("pan").getAsInt());
		assertEquals(-5, camera.told("ptz").get("tilt").getAsInt());
		// Home returns pan to 0 but leaves the zoom of 4 set earlier, so the two axes are checked
		// separately.
		ptz.send(PTZController.ACTION_TYPE_HOME_PT);
		assertNotNull(replies.poll(10, TimeUnit.SECONDS));
		assertEquals(0, camera.told("ptz").get("pan").getAsInt());
		assertEquals(4, camera.told("ptz").get("zoom").getAsInt());
	}

	@Test
	public void talkSendsTheMicrophoneAsPcmuEndingWithEof() throws Exception {
		// Each read fills the buffer with the constant sample 1000 and sleeps size / 8 ms. For
		// example, 160 samples take 20 ms, the pace of an 8 kHz microphone.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
				java.util.Arrays.fill(audio, offset, offset + size, (short) 1000);
				try {
					Thread.sleep(size / 8); // as fast as 8 kHz
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
		AudioTalkRecorder talk = new AudioTalkRecorder(camera.deviceId);
		assertTrue(talk.configure());
		// Waits up to 100 * 50 ms = 5 s for at least 2000 bytes to reach the camera, so stop is
		// tested on a stream that is already running.
		for (int i = 0; i < 100 && camera.talk().length < 2000; i++) {
			Thread.sleep(50);
		}
		talk.stop();
		for (int i = 0; i < 100 && !camera.talkEnded(); i++) {
			Thread.sleep(50);
		}
		assertTrue(camera.talkEnded());
		byte[] pcmu = camera.talk();
		// The camera must hold only whole 1000-byte blocks, with no partial block left at the end.
		assertEquals(0, pcmu.length % 1000);
		assertEquals((byte) 0xCE, pcmu[0]); // 1000 in mu-law
	}

	/**
	 * Builds a MotionEvent from x, y pairs, one pointer per pair with ids 0, 1, and so on; an odd
	 * trailing value is ignored.
	 */
	private static MotionEvent touch(int action, float... xy) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < coords.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, coords.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static float[] transform(ScalableVideoView view) {
		float[] values = new float[9];
		view.getTransform(null).getValues(values);
		return values;
	}

	@Test
	public void pinchZoomsAndPansWithinLimits() {
		ScalableVideoView view = new ScalableVideoView(RuntimeEnvironment.getApplication(), null);
		view.layout(0, 0, 400, 300);
		// Puts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
		// second finger.
		int pointer1 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 150));
		// Fingers 100 px apart move to 200 px apart, giving scale 2. The later spread to 4000 px
		// would give 40 and is clamped.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | pointer1, 150, 150, 250, 150));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 150, 300, 150));
		assertEquals(2f, transform(view)[Matrix.MSCALE_X], 0.01f);
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 150, 4000, 150));
		assertEquals(8f, transform(view)[Matrix.MSCALE_X], 0.01f); // at most 8x
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | pointer1, 0, 150, 4000, 150));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 150));

		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 150));
		// At 8x on a 400 x 300 view the content is 3200 x 2400. Translation therefore stays
		// between -(3200 - 400) = -2800 and 0 in x, and between -2100 and 0 in y, however far the
		// finger drags.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 9000, 150));
		assertEquals(0f, transform(view)[Matrix.MTRANS_X], 0.01f); // the left edge stays on the view
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -9000, -9000));
		assertEquals(-7 * 400f, transform(view)[Matrix.MTRANS_X], 0.01f);
		assertEquals(-7 * 300f, transform(view)[Matrix.MTRANS_Y], 0.01f);
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, -9000, -9000));

		view.resetScale();
		assertTrue(view.getTransform(null).isIdentity());
	}
}
