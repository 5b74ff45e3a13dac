package com.lorririx.player.videoplayer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lorririx.player.DisInfo;

/**
 * The 360° view of a MediaPlayer's video (the players' screens): the player draws into the
 * decoder surface. A drag turns the view, a tap sends {@link #m_handleui} arg1 3 (show or hide the
 * controls), the first frame sends it arg1 1 (hide the loading dialog). While head tracking runs
 * and the gyroscope is on ({@link DisInfo#isGyro} 1), turning the phone turns the view.
 */
public class MediaPlayerView extends com.lorririx.player.rtsp.MediaPlayerView implements SensorEventListener {
	private static final float TAP = 10f;

	public static Handler m_handleui;
	private float mDownX, mDownY, mPrevX, mPrevY;

	public MediaPlayerView(Context context, AttributeSet attrs, MediaPlayer player) {
		super(context, attrs, true);
		player.setSurface(mDecoderSurface);
		startHeadtrack();
	}

	protected Handler uiHandler() {
		return m_handleui;
	}

	private void sendUi(int arg1) {
		Handler handler = uiHandler();
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(0, arg1, 0));
	}

	@Override
	protected void onFirstFrame() {
		sendUi(1);
	}

	public void startHeadtrack() {
		SensorManager sensors = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		Sensor gyro = sensors.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		if (gyro != null)
			sensors.registerListener(this, gyro, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stopHeadtrack() {
		((SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (DisInfo.isGyro == 1)
			setDelta(event.values[1], -event.values[0]);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX(), y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = x;
			mDownY = y;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1) {
			drag(x - mPrevX, y - mPrevY);
		} else if (event.getAction() == MotionEvent.ACTION_UP
				&& Math.abs(x - mDownX) < TAP && Math.abs(y - mDownY) < TAP) {
			sendUi(3);
		}
		mPrevX = x;
		mPrevY = y;
		return true;
	}

	/** A drag by (dx, dy) pixels. */
	protected void drag(float dx, float dy) {
		setDelta(-0.1f * dy, -0.1f * dx);
	}
}
