package com.lorririx.updateapk.utils;

import com.lorririx.constants.CommConst;
import com.lorririx.utils.ThreadPoolManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载新版本 APK 到 CommConst.APK_DOWNLOAD_PATH：addTask 加入任务，execute 开始下载加入的任务
 */
public class APKDownloadUtils {
	private static APKDownloadUtils instance;
	private List<Task> tasks = new ArrayList<Task>();

	public static synchronized APKDownloadUtils getInstance() {
		if (instance == null) {
			instance = new APKDownloadUtils();
		}
		return instance;
	}

	public synchronized void addTask(String url, DownloadListener listener) {
		tasks.add(new Task(url, listener));
	}

	public synchronized void execute() {
		for (Task task : tasks) {
			ThreadPoolManager.getExecutor("apkdownload").execute(task);
		}
		tasks.clear();
	}

	/**
	 * 下载地址对应的本地 APK 路径
	 */
	public String getAPKDownloadPath(String url) {
		return CommConst.APK_DOWNLOAD_PATH + "/" + url.substring(url.lastIndexOf("/") + 1);
	}

	private class Task implements Runnable {
		private String url;
		private DownloadListener listener;

		Task(String url, DownloadListener listener) {
			this.url = url;
			this.listener = listener;
		}

		@Override
		public void run() {
			listener.onDownloadStart();
			File file = new File(getAPKDownloadPath(url));
			try {
				file.getParentFile().mkdirs();
				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				int code = conn.getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					listener.onFailure(new IOException("HTTP " + code), code, conn.getResponseMessage());
					return;
				}
				long total = conn.getContentLength();
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				long current = 0;
				long percent = -1;
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					current += len;
					// 进度每变化 1% 通知一次
					if (total > 0 && current * 100 / total != percent) {
						percent = current * 100 / total;
						listener.onLoading(total, current);
					}
				}
				out.close();
				in.close();
				listener.onSuccess(file);
			} catch (IOException e) {
				listener.onFailure(e, 0, e.getMessage());
			}
		}
	}

	public interface DownloadListener {
		void onPause(long current);

		void onDownloadStart();

		void onLoading(long total, long current);

		void onRestart(long position);

		void onSuccess(File file);

		void onFailure(Throwable error, int errorNo, String strMsg);
	}
}
