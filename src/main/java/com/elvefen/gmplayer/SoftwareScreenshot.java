/*
 * Turns a buffer of decoded RGB565 pixels into a bitmap and saves it as a JPEG on external
 * storage. It does not extend Thread, so run does the whole save on the calling thread. Paths
 * follow one scheme: a thumbnail is named after the gid in a shared thumbnails folder, a
 * screenshot goes to a folder per uid with a timestamped name. Failures, including a pixel buffer
 * too small for the given size, are logged rather than thrown.
 */
package com.elvefen.gmplayer;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class SoftwareScreenshot {

	private static final String LOG_TAG = "SoftwareScreenshot";
	
	private static final String FOLDER_NAME_SCREENSHOT = "images";
	private static final String FOLDER_NAME_THUMBNAIL = "thumbnails";
	
	private ByteBuffer mDecodedData;	
	private int mWidth;
	private int mHeight;

	private boolean mForThumbnail;

	private String mGid;
	private String mUid;
	
	public SoftwareScreenshot(ByteBuffer decodedData, int width, int height, boolean isThumbnail, String gid, String uid) {
		
		mDecodedData = decodedData;
		mWidth = width;
		mHeight = height;

		mForThumbnail = isThumbnail;

		mGid = gid;
		mUid = uid;
	}
	
	public void run() {
		save();
	}
	
	private void save() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	        // Rewinding lets the copy start at the first byte whatever the buffer's position after
	        // earlier use.
	        mDecodedData.rewind();
			try {
				// RGB_565 uses two bytes per pixel, so a 1280x720 frame needs 1,843,200 bytes in
				// the buffer.
				Bitmap mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
				mBitmap.copyPixelsFromBuffer(mDecodedData);

				File mFile = null;
				String mFileDirPath = null;
				String mFileName = null;
				
				File SDcard = Environment.getExternalStorageDirectory();

				if (mForThumbnail) {
					mFileDirPath = new StringBuilder(SDcard.getAbsolutePath()).append(File.separator).append(GMPlayer.FOLDER_NAME).append(File.separator).append(FOLDER_NAME_THUMBNAIL).toString();
					mFileName = new String(new StringBuilder(String.valueOf(mGid)).append(".jpg").toString());
				} else {
					mFileDirPath = new StringBuilder(SDcard.getAbsolutePath()).append(File.separator).append(GMPlayer.FOLDER_NAME).append(File.separator).append(FOLDER_NAME_SCREENSHOT).append(File.separator).append(mUid).toString();
					Calendar mCalendar = Calendar.getInstance();
					SimpleDateFormat mDataFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					// Timestamps have second resolution, so saves from one gid within the same
					// second overwrite each other.
					mFileName = new String("pic_" + mDataFormat.format(mCalendar.getTime()) + "_" + mGid + ".jpg");
				}
				
				File mFileDir = new File(mFileDirPath);
				if (!mFileDir.exists()) {
					mFileDir.mkdirs();
				}
				
				mFile = new File(mFileDir, mFileName);
				FileOutputStream mFileOutputStream = new FileOutputStream(mFile);
				
				if (mForThumbnail) {
					mBitmap = getThumbnails(mBitmap);
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, mFileOutputStream);
				} else {
			        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, mFileOutputStream);
				}
				
		        mBitmap.recycle();
	            
		        mFileOutputStream.flush();
		        mFileOutputStream.close();
			} catch (Exception e) {
	            Log.e(LOG_TAG, "Can't store screenshot!");
			}
		} else {
            Log.e(LOG_TAG, "Can't find SDcard!");
		}
	}
	
	/**
	 * Sizes come from the stored frame size, which matches the bitmap made from it: 1280x720 gives
	 * 320x180, 800x600 gives 400x300, and widths under 640 keep their full size.
	 */
	private Bitmap getThumbnails(Bitmap bitmap) {
		int mThumbWidth = 0;
		int mThumbHeigt = 0;
		
		if (mWidth >= 1280) {
			mThumbWidth = mWidth / 4;
			mThumbHeigt = mHeight / 4;
		} else if (mWidth >= 640) {
			mThumbWidth = mWidth / 2;
			mThumbHeigt = mHeight / 2;
		} else {
			mThumbWidth = mWidth;
			mThumbHeigt = mHeight;
		}
		
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, mThumbWidth, mThumbHeigt);
		return bitmap;
	}	
}
