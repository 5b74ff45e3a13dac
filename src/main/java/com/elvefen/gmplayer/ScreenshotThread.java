/*
 * Writes one bitmap to external storage as a JPEG on its own thread. A thumbnail goes to a shared
 * thumbnails folder under a name made from the device string, downscaled first when wide; a
 * screenshot goes to a per-user images folder under a timestamped name. The bitmap that gets
 * written is recycled afterwards, and for full-size screenshots and narrow thumbnails that is the
 * caller's own bitmap. Failures are logged, not thrown.
 */
package com.elvefen.gmplayer;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

class ScreenshotThread extends Thread {

	private static final String LOG_TAG = "ScreenshotThread";

	private static final String FOLDER_NAME_SCREENSHOT = "images";
	private static final String FOLDER_NAME_THUMBNAIL = "thumbnails";
	
	private Bitmap mBitmap;
	private boolean mIsThumbnail;
	private String mDeviceName;
	private String mUserName;
	
	public ScreenshotThread(Bitmap bitmap, boolean isThumbnail, String device, String user) {
		setName(LOG_TAG);

		mBitmap = bitmap;
		mIsThumbnail = isThumbnail;
		mDeviceName = device;
		mUserName = user;
	}
	
	@Override
	public void run() {
		save();
	}
	
	private void save() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				String folderName;
				String fileName;
				
				String SDcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
				
				if (mIsThumbnail) {
					folderName = new StringBuilder(SDcardPath).append(File.separator).append(GMPlayer.FOLDER_NAME).append(File.separator).append(FOLDER_NAME_THUMBNAIL).toString();
					// Each device has a single thumbnail file, overwritten on every save; a null
					// device string yields "null.jpg" through String.valueOf.
					fileName = new String(new StringBuilder(String.valueOf(mDeviceName)).append(".jpg").toString());
				} else {
					folderName = new StringBuilder(SDcardPath).append(File.separator).append(GMPlayer.FOLDER_NAME).append(File.separator).append(FOLDER_NAME_SCREENSHOT).append(File.separator).append(mUserName).toString();
					Calendar mCalendar = Calendar. getInstance();
					// Timestamps have second resolution, so two screenshots from one device within
					// the same second share a name, and the later one overwrites the earlier.
					SimpleDateFormat mDataFormat = new SimpleDateFormat ("yyyyMMddHHmmss");
					fileName = new String("pic_" + mDataFormat.format(mCalendar.getTime()) + "_" + mDeviceName + ".jpg");
				}
				File dir = new File(folderName);
				// If the directories cannot be made, opening the stream below throws and the catch
				// logs the failure.
				if (!dir.exists()) {
					dir.mkdirs();
				}
				
				File file = new File(dir, fileName);
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				
				// Downscaling runs after the file is opened and before compression, so only the
				// smaller bitmap is written.
				if (mIsThumbnail) {
					compressBitmap();
				}
				
				// compress
		        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
		        mBitmap.recycle();
		        
		        fileOutputStream.flush();
		        fileOutputStream.close();
	            Log.d(LOG_TAG, "file saved at: " + folderName + File.separator + fileName);
	            
			} catch (Exception e) {
				e.printStackTrace();
	            Log.e(LOG_TAG, "Can't store screenshot!");
			}
		} else {
            Log.e(LOG_TAG, "Can't find SDcard!");
		}
	}
	
	/**
	 * Quarters both sides at width 1280 or more and halves them at 640 or more; 1920x1080 becomes
	 * 480x270, 800x600 becomes 400x300, and narrower bitmaps are kept as they are.
	 */
	private void compressBitmap() {
		int width = mBitmap.getWidth();
		int height = mBitmap.getHeight();
		
		if (width >= 1280) {
			width = width / 4;
			height = height/ 4;
			mBitmap = ThumbnailUtils.extractThumbnail(mBitmap, width, height);
		} else if (width >= 640) {
			width = width / 2;
			height = height/ 2;
			mBitmap = ThumbnailUtils.extractThumbnail(mBitmap, width, height);
		}
	}
	
}
