/*
 * Uploads one file to a socket server in total chunks, each sent by its own UploadThread over its
 * own connection. Clients bind through UploadBinder, set a ProcessUploadFileListener and call
 * MulTUploadService. Chunk threads record bytes sent per chunk in map, and a MonitorThread sums
 * them for the listener. Once every chunk is acknowledged, MonitorThread posts the server's file
 * URL and the saved description to UrlConst.NEW_ISSUE. Outcomes go into the shared preferences
 * flags isUploadFinish and uploadfailed. The volatile isPause flag, set by stop or uploadFailed,
 * makes all threads stop early.
 */
package com.lorririx.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.lorririx.constants.CommConst;
import com.lorririx.constants.UrlConst;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.https.HttpUtils;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.utils.SharedPreferencesUtil;
import com.lorririx.utils.ThreadPoolManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类为上传视频服务
 */
public class ProcessUploadFileService extends Service {
	private String host = "127.0.0.1";// 服务端ip
	private int port = 9999;// 服务端端口
	private int total = 3;//总分几片
	/**
	 * Read by every chunk thread on each buffer and by the monitor loop, hence volatile.
	 */
	private volatile boolean isPause;
	private String orignFullFileName = "f:/2.mp4";// 上传视频路径
	private ProcessUploadFileListener listener;// 上传文件更新进度listener
	private String userId = "999";//用户id
	private String finalUrl;// 上传接口返回视频链接
	/**
	 * One timestamp per upload, sent in every chunk header so all chunks of a run carry the same
	 * value.
	 */
	private long time = 0;
	private long orignFileSize = 0;// 文件大小
	/**
	 * Counts chunks the server has acknowledged; increments hold the service lock because ++ is
	 * not atomic.
	 */
	private volatile int threadFinishCounts = 0;// 已接受完的线程
	/**
	 * Chunk index string to bytes-sent string, written by chunk threads and summed by
	 * MonitorThread.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();
	private SharedPreferencesUtil sp;
	private AccountManager manager;
	private boolean isRunning;
	public IBinder binder = new UploadBinder();
	/**
	 * Chunk index string to failure count, read and bumped by retryOrFail.
	 */
	private HashMap<String, Integer> errorMaps = new HashMap<String, Integer>();

	public void setUploadFileListener(ProcessUploadFileListener listener) {
		this.listener = listener;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class UploadBinder extends Binder {
		public ProcessUploadFileService getService() {
			return ProcessUploadFileService.this;
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 启动文件上传
	 * 
	 * @param orignFullFileName
	 *            文件路径
	 * @param host
	 *            服务端IP
	 * @param port
	 *            服务端端口
	 */
	public int MulTUploadService(String orignFullFileName, String host,
			int port) {
		// The size comes from available() on a fresh stream, which for a plain file is its length.
		// The listener gets this as the total.
		sp = new SharedPreferencesUtil(getBaseContext());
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
			FileInputStream fiss;
			fiss = new FileInputStream(f);
			this.orignFileSize = fiss.available();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		time = System.currentTimeMillis();
		// Chunks and the monitor start only when isRunning is false; both branches return 0.
		if (!isRunning) {
			isPause = false;
			threadFinishCounts = 0;
			sp.setBoolean("isUploadFinish", false);
			// Chunk indices run 1..total and each retry counter starts at 0.
			for (int i = 1; i <= total; i++) {
				UploadThread dt = new UploadThread(i);
				errorMaps.put("" + i, 0);
				dt.start();
			}
			MonitorThread mt = new MonitorThread();
			mt.start();
			return 0;
		} else {
			return 0;
		}
	}

	/*
	 * 发送完成后的Desc 文字
	 */
	protected void sendDescriptions(final String fileURL) {
		// Runs on the "upload" pool. A null reply, a non-success errCode or bad JSON all set
		// uploadfailed and clear isRunning.
		ThreadPoolManager.getExecutor("upload").execute(new Runnable() {
			@Override
			public void run() {
				Map<String, String> params = new HashMap<String, String>();
				AccountManager manager = AccountManager.getInstance();
				MagicEyeUser user = manager.getMagicEyeUser();
				String userid = user != null ? user.getUid() : null;
				if (userid != null) {
					params.put("userId", userid);

				}
				String description = sp.getString("words", "");
				if (!description.equals("")) {
					params.put("description", description);

				}

				params.put("url", fileURL);
				String response = HttpUtils.httpPostString(UrlConst.NEW_ISSUE,
						params);
				if (response == null) {
					sp.setBoolean("isUploadFinish", false);
					sp.setInt("uploadfailed", 1);
					isRunning = false;
				} else {
					try {
						JSONObject jsObject = new JSONObject(response);
						int errCode = jsObject.getInt("errCode");
						if (errCode == CommConst.AjaxStatusSuccess) {
							// Success clears the stored selection and paths before setting
							// isUploadFinish to true.
							clearUploadData();
							sp.setBoolean("isUploadFinish", true);
						} else {
							sp.setBoolean("isUploadFinish", false);
							sp.setInt("uploadfailed", 1);
							isRunning = false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						sp.setBoolean("isUploadFinish", false);
						sp.setInt("uploadfailed", 1);
						isRunning = false;
					}
				}
			}
		});

	}

	/**
	 * 数据恢复
	 */
	public void clearUploadData() {
		// Resets the stored thumbnail, resource path, duration and selection keys, and allows a
		// new upload to start.
		sp.setString("thumbnailpath", "");
		sp.setString("resourcepath", "");
		sp.setString("duration", "");
		sp.setInt("select_status", -1);
		sp.setInt("localupload", 0);
		sp.setString("resourcepath", "");
		isRunning = false;

	}

	/**
	 * 上传文件线程
	 */
	public class UploadThread extends Thread {
		/**
		 * One-based chunk number; it fixes both the byte range sent and the header field.
		 */
		private int indexId = 0;

		public UploadThread(int index) {
			this.indexId = index;
		}

		/**
		 * 从新开启该分片的上传（最多3次），之后记下上传失败
		 */
		private void retryOrFail() {
			// Counts start at 0, so a chunk gets three attempts: failures one and two each start a
			// fresh thread for the same index, and the third calls uploadFailed.
			int errorCounts = errorMaps.get(indexId + "") + 1;
			if (errorCounts < 3) {
				errorMaps.put(indexId + "", errorCounts);
				new UploadThread(indexId).start();
			} else {
				uploadFailed();
			}
		}

		@Override
		public void run() {
			Socket socket = null;
			try {
				
				// If connecting fails, socket stays null, so the body below is skipped after the
				// retry is scheduled.
				socket = new Socket(host, port);
			} catch (Exception e) {
				e.printStackTrace();
				retryOrFail();
			}
			DataOutputStream dos = null;
			DataInputStream dis = null;
			if (socket != null) {
				int action = 0;
				try {
					dis = new DataInputStream(socket.getInputStream());
					dos = new DataOutputStream(socket.getOutputStream());
					// 将文件名及长度传给服务器
					int slashIndex = orignFullFileName.lastIndexOf("/");
					int backslashIndex = orignFullFileName.lastIndexOf("\\");
					String res = null;
					// Takes the name after the last forward slash, else after the last backslash,
					// else the whole path: "/a/b.mp4" and "C:\v\b.mp4" both give "b.mp4".
					if (slashIndex == -1) {
						if (backslashIndex == -1) {
							res = orignFullFileName;
						} else {
							res = orignFullFileName.substring(backslashIndex + 1);
						}
					} else {
						res = orignFullFileName.substring(slashIndex + 1);
					}
					
					// The header has six colon-separated fields; for chunk 2 of 3 it reads
					// "1:b.mp4:999:2:3:<time>".
					dos.writeUTF("1" + ":" + res + ":" + userId + ":"
							+ indexId + ":" + total + ":" + time);
					File f = new File(orignFullFileName);
					FileInputStream fis = new FileInputStream(f);
					long size = fis.available();
					dos.writeLong(size);
					// 将文件按编号分片
					int per = (int) (size / total) + 1;
					// per is size/total + 1, so per*total always covers the file. With size 10 and
					// total 3, per is 4 and the ranges are 0..3, 4..7 and 8..11, the last clamped
					// to 8..9.
					int start = (indexId - 1) * per;
					int end = indexId * per - 1;
					if (end > (size - 1))
						end = (int) (size - 1);
					// 发送分片大小给服务器
					long curBlocksize = (end - start + 1);
					dos.writeLong(curBlocksize);
					byte[] buffer = new byte[8 * 1024]; // 每次最多读取8K
					byte[] bs = new byte[(int) curBlocksize];
					fis.skip(start);
					int curSize = 0;
					// A read may run past the chunk end; the overshoot is cut from n. With
					// curBlocksize 10000 and two reads of 8192, curSize reaches 16384, so n drops
					// to 1808.
					while (curSize < curBlocksize) {
						if (!isPause) {
							int n = fis.read(buffer);
							curSize += n;
							if (curSize > curBlocksize) {
								n -= curSize - (int) curBlocksize;
								curSize = (int) curBlocksize;
							}
							// Updated before the write, so progress counts bytes handed to the
							// socket.
							map.put(indexId + "", curSize + "");
							isRunning = true;
							dos.write(buffer, 0, n);
							dos.flush();
						} else {
							// A pause ends the thread with no retry; the finally block still
							// closes the streams and the socket.
							return;
						}
					}
					dos.flush();
					fis.close();
					// 尝试接受接受文件接受完成标志
					action = dis.readInt();
					// A reply of 1 means the server has the whole chunk; each acknowledged chunk
					// then overwrites finalUrl with the URL it reads.
					if (action == 1) {
						synchronized (ProcessUploadFileService.this) {
							threadFinishCounts++;
						}
						finalUrl = dis.readUTF();

					}
				} catch (Exception e) {
					e.printStackTrace();
					// 上传连接断开 从新开启上传连接（最多3次）
					if (action != 1) {
						retryOrFail();
					}
				} finally {
					if (dis != null)
						try {
							dis.close();
						} catch (IOException e) {
						}
					if (dos != null)
						try {
							dos.close();
						} catch (IOException e) {
						}
					if (socket != null)
						try {
							socket.close();
						} catch (IOException e) {
						}
				}
			}
		}
	}

	/**
	 * 分片重试3次仍失败：停止监听线程和其余分片线程，记下上传失败
	 */
	private synchronized void uploadFailed() {
		// Synchronized, and it returns early when already paused, so only the first chunk to fail
		// records the failure. Setting isPause also stops the monitor and makes the other chunks
		// return.
		if (isPause)
			return;
		isPause = true;
		isRunning = false;
		sp.setBoolean("isUploadFinish", false);
		sp.setInt("uploadfailed", 1);
	}

	/**
	 * 上传进度监听线程
	 */
	public class MonitorThread extends Thread {
		@Override
		public void run() {
			boolean flag = true;
			while (flag && !isPause) {
				// read before the sum, so that the last report counts every finished chunk whole
				int finished = threadFinishCounts;
				// Sums the per-chunk counters; chunks that have not yet written anything add
				// nothing.
				int size = 0;
				for (int i = 1; i <= total; i++) {
					if (map.containsKey(i + "")) {
						size += Integer.valueOf(map.get(i + "")).intValue();
					}
				}
				if (listener != null) {
					listener.updateUploadFileProgress(size, orignFileSize);

					// Completion is only checked while a listener is set; the counter is reset
					// before the finish callback and the description post.
					if (finished == total) {
						flag = false;
						threadFinishCounts = 0;
						listener.finishUploadFile(finalUrl);
						if (finalUrl != null)
							sendDescriptions(finalUrl);
						else {
							sp.setBoolean("isUploadFinish", false);
							sp.setInt("uploadfailed", 1);
							isRunning = false;
						}
					}
				}
			}
		}
	}

	public ProcessUploadFileService getService() {
		return ProcessUploadFileService.this;
	}

	/**
	 * 文件上传监听
	 */
	public interface ProcessUploadFileListener {
		/**
		 * uploadedSize is the summed chunk counters and totalSize the size found in
		 * MulTUploadService, both in bytes.
		 */
		public void updateUploadFileProgress(final long uploadedSize,
				final long totalSize);

		public void finishUploadFile(final String resURL);
	}

	public String removeExtName(String fileName) {
		// Cuts at the last dot only: "a.b.mp4" gives "a.b", and a name without a dot comes back
		// unchanged.
		int locate = fileName.lastIndexOf(".");
		String fn;
		if (locate != -1) {
			fn = fileName.substring(0, locate);
		} else {
			fn = fileName;
		}
		return fn;
	}

	/**
	 * 暂停上传
	 */
	public void stop() {
		// Chunk threads return at their next buffer and the monitor loop exits; unlike
		// uploadFailed, no failure flags are written.
		isPause = true;
		isRunning = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
