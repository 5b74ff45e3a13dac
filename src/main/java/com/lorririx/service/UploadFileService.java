/*
 * Uploads one local file to a socket server by splitting it into total byte ranges, each sent by
 * its own UploadThread over a separate connection, while a MonitorThread adds up per-chunk
 * progress for the listener. MulTUploadService records the target and launches both kinds of
 * thread. stop() and uploadFailed() raise the shared isPause flag that ends every loop, and
 * start() relaunches a paused upload from scratch. Progress per chunk lives in map, retry counts
 * in errorMaps, and successful chunks are counted in threadFinishCounts.
 */
package com.lorririx.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lorririx.entity.MagicEyeUser;
import com.lorririx.magiceye.manager.AccountManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;

public class UploadFileService extends Service {
	private String host = "127.0.0.1"; // 服务器IP地址
	private int port = 9999; // 服务器端口号
	/**
	 * Number of chunks and upload threads; chunk indexes run 1..total and serve as string keys in
	 * map and errorMaps.
	 */
	private int total = 3; // 线程数
	private String orignFullFileName = "f:/2.mp4"; // 输入源文件完整路径
	private String userId = "999"; // 用户ID
	private UploadFileListener listener;// 上传文件监听器
	private long time = 0; // 本次上传的时间戳，发送给服务器
	private long orignFileSize = 0; // 上传文件的总大小
	private String finalUrl; // 上传成功后服务器返回的路径
	/**
	 * Every upload loop and the monitor loop check this flag and return once it is true.
	 */
	private volatile boolean isPause; // 是否暂停线程
	private volatile int threadFinishCounts = 0; // 上传成功的线程数
	private boolean isRunning; // 是否在运行中
	/**
	 * Holds the bytes sent per chunk as a decimal string; a retried chunk overwrites its own
	 * entry.
	 */
	private HashMap<String, String> map = new HashMap<String, String>(); // 缓存每个线程已经上传成功的文件数据量
	private HashMap<String, Integer> errorMaps = new HashMap<String, Integer>(); // 缓存文件上传时错误次数
	private AccountManager manager;

	public void setUploadFileListener(UploadFileListener listener) {
		this.listener = listener;
	}

	public class MyBinder extends Binder {
		/**
		 * 获取当前Service的实例
		 * 
		 * @return
		 */
		public UploadFileService getService() {
			return UploadFileService.this;
		}
	}

	public IBinder binder = new MyBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * 文件上传监听器
	 * 
	 */
	public interface UploadFileListener {
		/**
		 * 更新文件上传进度监听器
		 * 
		 * @param current
		 *            当前上传总数据量
		 * @param total
		 *            整个文件上传成功的总数据量
		 */
		void updateUploadFileProgress(long current, long total);

		/**
		 * 文件上传完成监听器
		 * 
		 * @param url
		 *            上传成功后服务器返回的路径
		 */
		void finishUploadFile(String url);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 汇总各线程的上传进度，直到全部完成或暂停
	 */
	public class MonitorThread extends Thread {
		@Override
		public void run() {
			boolean flag = true;
			// Runs until every chunk reports success or isPause is raised; with no listener set,
			// finished is never checked, so only a pause ends it.
			while (flag && !isPause) {
				// read before the sum, so that the last report counts every finished chunk whole
				int finished = threadFinishCounts;
				int size = 0;
				for (int i = 1; i <= total; ++i) {
					if (map.containsKey("" + i)) {
						// Example: with chunks of 4, 4 and 2 bytes fully sent, size becomes 10.
						size += Integer.valueOf(map.get("" + i));
					}
				}
				if (listener != null) {
					listener.updateUploadFileProgress(size, orignFileSize);
					if (finished == total) {
						flag = false;
						// Reset so that a later upload counts its chunk successes from zero.
						threadFinishCounts = 0;
						isRunning = false;
						listener.finishUploadFile(finalUrl);
					}
				}
			}
		}
	}

	/**
	 * Takes the user id from AccountManager when a user is present, and launches total
	 * UploadThreads plus one MonitorThread unless isRunning is already true; always returns 0.
	 */
	public int MulTUploadService(String orignFullFileName, String host,
			int port) {
		manager = AccountManager.getInstance();
		this.orignFullFileName = orignFullFileName;
		File f = new File(orignFullFileName);
		MagicEyeUser user = manager.getMagicEyeUser();
		if (user != null) {
			this.userId = user.getUid();
		}
		this.host = host;
		this.port = port;

		try {
			FileInputStream fis = new FileInputStream(f);
			// On an exception, orignFileSize keeps its previous value.
			orignFileSize = fis.available(); // 获取文件大小
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		time = System.currentTimeMillis();
		if (!isRunning) {
			for (int i = 1; i <= total; ++i) {
				UploadThread uploadThread = new UploadThread(i);
				// Each launch resets the retry budget of every chunk.
				errorMaps.put("" + i, 0);
				uploadThread.start();
			}
			MonitorThread monitorThread = new MonitorThread();
			monitorThread.start();
		}
		return 0;
	}

	/**
	 * 去除文件后缀名
	 * 
	 * @param fileName
	 *            文件名
	 * @return 去除后缀名后的文件名
	 */
	public String removeExtName(String fileName) {
		// Example: "clip.v1.mp4" yields "clip.v1".
		int locate = fileName.lastIndexOf(".");
		String fn = null;
		if (locate != -1) {
			fn = fileName.substring(0, locate);
		} else {
			fn = fileName;
		}
		return fn;
	}	
	
	/**
	 * 上传文件中的一个分块
	 */
	public class UploadThread extends Thread {
		private int indexId = 0; // 线程编号，范围从1到total

		public UploadThread(int indexId) {
			this.indexId = indexId;
		}

		/**
		 * Each chunk gets a fresh thread on failure, and after the third error the upload stops
		 * and is reported as failed.
		 */
		private void retryOrFail() {
			// Each chunk gets three attempts: the first two failures give counts 1 and 2 and a
			// retry, and the third reaches 3 and ends the whole upload.
			int errorCounts = errorMaps.get("" + indexId) + 1; // 限制每个分块的重试次数，超过后停止该分块的上传
			if (errorCounts >= 3) {
				uploadFailed();
				return;
			}
			errorMaps.put("" + indexId, errorCounts);
			new UploadThread(indexId).start();
		}

		@Override
		public void run() {
			Socket socket = null;
			try {
				socket = new Socket(host, port); // 初始化socket
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (socket == null) {
				retryOrFail(); // 连接失败同样重试，最多3次
				return;
			}
			DataInputStream dis = null;
			DataOutputStream ous = null;
			boolean flag = false;
			try {
				dis = new DataInputStream(socket.getInputStream());
				ous = new DataOutputStream(socket.getOutputStream());
				// Keeps the part after the last '/', or else after the last '\\', so that only the
				// bare name goes into the header.
				int slashIndex = orignFullFileName.lastIndexOf("/");
				int backslashIndex = orignFullFileName.lastIndexOf("\\");
				String fileName = null;
				if (slashIndex == -1) {
					if (backslashIndex == -1) {
						fileName = orignFullFileName;
					} else {
						fileName = orignFullFileName.substring(backslashIndex + 1);
					}
				} else {
					fileName = orignFullFileName.substring(slashIndex + 1);
				}
				// Colon-separated header: a fixed 2, file name, user id, chunk index, chunk count
				// and timestamp.
				ous.writeUTF("2:" + fileName + ":" + userId + ":"
						+ this.indexId + ":" + total + ":" + time);
				File file = new File(orignFullFileName); // 输入源文件
				FileInputStream fis = new FileInputStream(file);

				long size = fis.available(); // 获取文件大小
				ous.writeLong(size); // 输出文件大小

				// Chunks are avg + 1 bytes each, and the last chunk takes the remainder. Example:
				// size 10 and total 3 give avg 3, so the ranges are 0..3, 4..7 and 8..11, with the
				// last clamped to 8..9.
				int avg = (int) (size / total); // 平均数
				int start = (this.indexId - 1) * (avg + 1);
				int end = (this.indexId) * (avg + 1) - 1;
				if (end > size - 1) {
					end = (int) size - 1; // 最后一块不超出文件末尾
				}

				long length = end - start + 1; // 该线程所要传输的数据总数
				ous.writeLong(length);// 输出该线程的数据量

				byte[] data = new byte[(int) length];
				fis.skip(start); // 跳过前i-1个线程的数据

				byte[] buffer = new byte[8192];
				int len = 0, current = 0;

				while (current < length) {
					// A pause ends this thread outright; start() launches the chunks again.
					if (isPause) { // 暂停线程
						return;
					}
					len = fis.read(buffer);
					current += len;

					// A read can run past the chunk end into the next chunk's bytes. Example:
					// length 4 and a 10-byte read make current 10, so len is cut to 4 and current
					// to 4.
					if (current > length) {
						len -= current - length;
						current = (int) (length);
					} 
					// 每上传一个字节流到服务器，就把线程号标记，以及该线程已经上传成功的字节数简单缓存到map中，用以界面实时进度更新
					map.put("" + indexId, "" + current);
					// Blocks MulTUploadService from launching a second set of threads, and lets
					// start() relaunch after a pause.
					isRunning = true;
					ous.write(buffer, 0, len);
					ous.flush();
				}

				ous.flush();
				fis.close();
				// Blocks until the server replies; a 1 counts this chunk as done and is followed
				// by the path.
				int cmd = dis.readInt(); // 服务器返回1表示该线程上传成功
				if (cmd == 1) {
					// The increment is locked because several chunk threads can finish at once.
					synchronized (UploadFileService.this) {
						threadFinishCounts++;
					}
					flag = true;
					// 读取服务器返回的路径
					finalUrl = dis.readUTF();
				}
			} catch (Exception e) {
				e.printStackTrace();
				isRunning = false;
				// flag is true once the server has confirmed the chunk, so an error while reading
				// the path does not resend it.
				if (!flag) {
					retryOrFail();
				}
			} finally {
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException e) {
					}
				}
				if (ous != null) {
					try {
						ous.close();
					} catch (IOException e) {
					}
				}
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
	
	/**
	 * 分块重试3次仍失败：停止监听线程和其余分块，以空路径告知上传失败
	 */
	private synchronized void uploadFailed() {
		// Only the first caller per pause reports; setting isPause also stops the monitor and the
		// other chunks.
		if (isPause)
			return;
		isPause = true;
		isRunning = false;
		// A null url tells the listener that the upload failed.
		if (listener != null)
			listener.finishUploadFile(null);
	}

	/**
	 * 暂停线程
	 * 
	 */
	public void stop() {
		// Each chunk thread returns at its next loop check, so start() later resends every chunk
		// from its first byte.
		isPause = true;
	}
	
	/**
	 * 开启暂停的线程：暂停时各分块线程已退出，中途暂停的上传重新开启（分块从头再传）
	 */
	public void start() {
		// isPause is cleared before relaunching because the new threads would otherwise exit at
		// once, and isRunning is cleared so the launch guard passes.
		if (isPause && isRunning) {
			isRunning = false;
			threadFinishCounts = 0;
			isPause = false;
			MulTUploadService(orignFullFileName, host, port);
		}
		isPause = false;
	}
}
