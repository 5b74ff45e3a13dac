/*
 * Starts the system package installer on the APK at path, handing it over as a content URI from
 * the app's FileProvider with read permission granted, in a new task so a non-activity context can
 * start it.
 */
package com.lorririx.updateapk.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.lorririx.constants.CommConst;

import java.io.File;

/**
 * 打开系统的安装界面安装下载好的 APK
 */
public class ApkPackageInstaller {
	public static void installApk(String path, Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setDataAndType(FileProvider.getUriForFile(context, CommConst.FILE_PROVIDER, new File(path)),
				"application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
