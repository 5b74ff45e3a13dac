/*
 * Decodes one H.264 NAL unit with a fresh codec and writes the result as a JPEG on external
 * storage, either as a full-size screenshot or as a scaled thumbnail. run decodes first and saves
 * only if no exception was thrown while decoding. The codec is created and destroyed inside that
 * single decode.
 */
package com.elvefen.gmplayer;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;

import com.FFmpeg.ffmpeg;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class HardwareScreenshot {
	
	private static final String LOG_TAG = "HardwareScreenshot";
	private static final String FOLDER_NAME_SCREENSHOT = "images";
	private static final String FOLDER_NAME_THUMBNAIL = "thumbnails";
	private byte[] mImagePixel;
	private byte[] mNalUnit;
	private String mGid;
	private String mUid;
	private int mWidth;
	private int mHeight;
	private boolean mForThumbnail;
	private ffmpeg codec;
	
	public HardwareScreenshot (
			byte[] NalUnit, 
			int width, 
			int height, 
			boolean isThumbnail,
			String gid,
			String uid) {
		mNalUnit = NalUnit;
		mWidth = width;
		mHeight = height;
		mForThumbnail = isThumbnail;
		mGid = gid;
		mUid = uid;
	}
	
	public void run() {
		if (decodeIframe()) {
			save();
		}
	}
	
	private boolean decodeIframe() {
		boolean result = true;
		// Two bytes per pixel matches the RGB_565 bitmap that save fills from this buffer.
		mImagePixel = new byte[mWidth * mHeight * 2];
		try
		{
			codec = new ffmpeg();
			// The return codes of Init and DecoderNal are not checked; only an exception makes the
			// decode count as failed.
			codec.Init(mWidth, mHeight);
			codec.DecoderNal(mNalUnit, mNalUnit.length, mImagePixel);
			// The same unit is fed a second time, and save writes the buffer as it stands after
			// this call.
			codec.DecoderNal(mNalUnit, mNalUnit.length, mImagePixel);
			codec.Destroy();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Fail to decode current frame for screenshot!");
			result = false;
		}
		return result;
	}
	
	private void save() {
		// Check SDcard status
		String sdState = android.os.Environment.getExternalStorageState();
		if(sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
			try {
				Bitmap bitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
				bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(mImagePixel));
				File SDcardDirectory = Environment.getExternalStorageDirectory();
				String filepath;
				String filename;
				
				// Thumbnails go to the player folder under thumbnails as <gid>.jpg, so a newer one
				// for the same gid replaces the old. Screenshots go under images/<uid> as
				// pic_<yyyyMMddHHmmss>_<gid>.jpg.
				if (mForThumbnail) {
					filepath = new String(SDcardDirectory.getAbsolutePath() + File.separator
							+ GMPlayer.FOLDER_NAME + File.separator + FOLDER_NAME_THUMBNAIL);
					filename = new String(mGid + ".jpg");
				} else {
					filepath = new String(SDcardDirectory.getAbsolutePath() + File.separator
							+ GMPlayer.FOLDER_NAME + File.separator + FOLDER_NAME_SCREENSHOT
							+ File.separator + mUid);
					Calendar calendar = Calendar.getInstance();
					SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					filename = new String("pic_" + dataFormat.format(calendar.getTime()) 
							+ "_" + mGid + ".jpg");
				}
				
				File folder = new File(filepath);
				if(!folder.exists()) {
					folder.mkdirs();
				}
				
				File jpegFile = new File(folder, filename);
				// Any failure from here on, including opening the file or compressing, is caught
				// below and only logged.
				FileOutputStream fos = new FileOutputStream(jpegFile);
				if (mForThumbnail) {
					bitmap = getThumbnails(bitmap);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				}
				else {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				}
				bitmap.recycle();
				fos.flush();
				fos.close();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Can't store screenshot!");
			}
		} else {
			Log.e(LOG_TAG, "Can't find SDcard!");
		}
	}
	
	/**
	 * Scales by width alone: 1280x720 becomes 320x180, 800x600 becomes 400x300, and anything
	 * narrower than 640 keeps its size.
	 */
	private Bitmap getThumbnails(Bitmap bitmap) {
		int width;
		int height;
		if (mWidth >= 1280) {
			width = mWidth / 4;
			height = mHeight / 4;
		} else if (mWidth >= 640) {
			width = mWidth / 2;
			height = mHeight / 2;
		} else {
			width = mWidth;
			height = mHeight;
		}
		Bitmap thumbnails = ThumbnailUtils.extractThumbnail(bitmap, width, height);
		return thumbnails;
	}
}
