/*
 * Static helpers for the app: trimming the installed version name, formatting kilobyte counts,
 * finding and caching a local storage directory, building bitmap thumbnails from image or video
 * files, and deleting one file with retries. The only shared state is the cached save path, which
 * getSavePath fills on first use and reuses afterwards.
 */
package com.lorririx.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lorririx.constants.CommConst;
import com.lorririx.magiceye.StormApplication;

import java.io.File;
import java.text.DecimalFormat;

public class CommonUtils {

	private static String savePath = "";

	public CommonUtils() {
		super();
	}

	/**
	 * Returns the part of versionName before the first '-', e.g. "2.1.0-beta" gives "2.1.0"; a
	 * name without '-' gives an empty string, and a null context or a failed package lookup gives
	 * null.
	 */
	public static String getUserVersionCode(Context context) {

		String pkName;
		String versionName = null;

		if (null == context) {
			return null;
		} else {
			try {
				pkName = context.getPackageName();
				versionName = context.getPackageManager().getPackageInfo(
						pkName, 0).versionName;
				if (versionName.indexOf("-") == -1) {
					versionName = "";
				} else {
					versionName = versionName.substring(0,
							versionName.indexOf("-"));
				}

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		return versionName;
	}

	/**
	 * 转换 KB值为GB或MB值
	 * **/
	public static String convertKB2G(int KBvalue) {

		String resultstring = "";

		double smallCount = 1000.0;
		double bigCount = 1000000.0;
		double sizeCount = KBvalue;
		// 近似小数点后两位写法
		java.text.DecimalFormat df = new java.text.DecimalFormat("0.00");
		String dfString = "";

		if (sizeCount >= bigCount) {
			// 大于等于1000M
			dfString = df.format((sizeCount / bigCount)).replace(".00", "");
			resultstring += dfString + "GB";

		} else if (sizeCount >= smallCount) {
			// 大于等于1M

			dfString = df.format((sizeCount / smallCount)).replace(".00", "");
			resultstring += dfString + "MB";
		} else {
			resultstring += KBvalue + "KB";
		}
		return resultstring;

	}

	/**
	 * 获取Moyan设备的 app本地保存路径
	 **/
	public static String getSavePath() {

		String path;

		if (!TextUtils.isEmpty(savePath)) {

			path = savePath;

		} else {

			path = new SharedPreferencesUtil(
					StormApplication.getInstance()).getString("savepath", "");

			// A stored path is reused only if it still exists; otherwise mounted external storage
			// is preferred, else a folder under the data directory, and the directory is created.
			// The result is cached in the field, not written back to preferences.
			if (TextUtils.isEmpty(path) || !(new File(path).exists())) {

				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {

					String sdDir = Environment.getExternalStorageDirectory()
							.getAbsolutePath();

					path = sdDir + "/" + CommConst.APK_DOWNLOAD_PATH;
				} else {
					String romString = Environment.getDataDirectory()
							.getAbsolutePath();
					path = romString + "/moyan/"
							+ StormApplication.getInstance().getPackageName() + "/";
				}
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				savePath = path;
			} else {
				savePath = path;
			}

		}

		return path;

	}

	/*
	 * 获取图片缩略图
	 */
	public static Bitmap getImageThumbnail(String imagePath, int width,
			int height) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// 获取这个图片的宽和高，注意此处的bitmap为null
		bitmap = BitmapFactory.decodeFile(imagePath, options);
		options.inJustDecodeBounds = false; // 设为 false
		// 计算缩放比
		int h = options.outHeight;
		int w = options.outWidth;
		// The sample size is the smaller of the width and height ratios, raised to at least 1, so
		// neither side is decoded below the request: a 4000x3000 image for 200x200 gives ratios 20
		// and 15, so 15.
		int sampleSize = w / width;
		int heightRatio = h / height;
		if (sampleSize > heightRatio)
			sampleSize = heightRatio;
		if (sampleSize <= 0)
			sampleSize = 1;
		options.inSampleSize = sampleSize;
		// 重新读入图片，读取缩放后的bitmap，注意这次要把options.inJustDecodeBounds 设为 false
		bitmap = BitmapFactory.decodeFile(imagePath, options);
		// Crops and scales to exactly width x height; the recycle flag frees the intermediate
		// decoded bitmap.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

		return bitmap;
	}

	/*
	 * 获取视频缩略图
	 */
	public static Bitmap getVideoThumbnail(String videoPath, int width,
			int height, int kind) {

		Bitmap bitmap = null;
		bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind);

		if (bitmap != null) {
			bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		}
		return bitmap;
	}

	/**
	 * Only regular files are handled. Each pass waits one second before calling delete, and the
	 * loop ends when the file is gone or a delete call fails. Synchronized so concurrent calls run
	 * one at a time.
	 */
	public synchronized static void deleteFile(String filepath) {
		File fileOrDir = new File(filepath);
		if (fileOrDir.isFile()) {
			while (fileOrDir.exists()) {
				SystemClock.sleep(1000);
				if (!fileOrDir.delete())
					break;
			}
		}
	}

}
