/*
 * Shows the camera preview on a SurfaceView and tries to read a QR code from every preview frame.
 * The first frame that decodes ends the activity with RESULT_OK and the text as "pin_code". The
 * camera's life follows the surface: it is opened and started in surfaceCreated and released in
 * surfaceDestroyed. Frames without a code are ignored and scanning simply goes on.
 */
package com.lorririx.magiceye;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lorririx.log.Log;

/**
 * Scans a share code's QR image with the camera and returns its text as "pin_code".
 */
public class CodeScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private static final String TAG = CodeScanActivity.class.getSimpleName();

	private Camera mCamera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.res_code_scan);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Camera.open() opens the first back-facing camera and returns null when there is
			// none. Any failure here, including that null, ends in the catch and leaves the screen
			// without a preview.
			mCamera = Camera.open();
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.i(TAG, "no camera", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			// The callback is cleared before stopping and releasing, so no frame reaches
			// onPreviewFrame with a released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			// The frame is read as luminance from the buffer's start. In the default NV21 preview
			// format the first width×height bytes are the Y plane, so the crop is the whole frame,
			// (0, 0, width, height), with no mirroring.
			String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))))
					.getText();
			setResult(RESULT_OK, new Intent().putExtra("pin_code", code));
			finish();
		} catch (ReaderException e) {
			// no code in this frame
		}
	}
}
