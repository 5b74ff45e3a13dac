/*
 * Encodes text as a QR code with ZXing and shows it as a black-on-white bitmap in the ImageView
 * given at construction. The bitmap's side follows the view's current width, so a call made after
 * layout gives a code that fills the view. A call made before layout uses a fixed size instead.
 */
package com.lorririx.utils.zxing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lorririx.log.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 把文字编码成二维码显示在ImageView中
 */
public class CreateQRImage {

	private static final String TAG = CreateQRImage.class.getSimpleName();
	/** ImageView还没有尺寸时二维码的边长（像素） */
	private static final int DEFAULT_SIZE = 300;

	private ImageView mImageView;

	public CreateQRImage(ImageView imageView) {
		mImageView = imageView;
	}

	public void createQRImage(String content) {
		// Before the view is laid out its width is 0, hence the fallback to DEFAULT_SIZE.
		int size = mImageView.getWidth() > 0 ? mImageView.getWidth() : DEFAULT_SIZE;
		Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
		// Non-ASCII text such as Chinese is encoded as UTF-8 bytes rather than in the library's
		// default character set.
		hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
		try {
			BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
			int width = matrix.getWidth(), height = matrix.getHeight();
			// Row-major order: pixel (x, y) lands at y * width + x, the layout that
			// Bitmap.createBitmap reads.
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Set modules become opaque black and the rest opaque white, so the code does
					// not depend on the view's background.
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			mImageView.setImageBitmap(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888));
		} catch (WriterException e) {
			// An encode failure is only logged, and the ImageView keeps whatever image it had
			// before.
			Log.i(TAG, "createQRImage " + content, e);
		}
	}
}
