package com.lorririx.utils;

import com.lorririx.constants.UrlConst;
import com.lorririx.log.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * 与资源服务器（UrlConst.UPLOAD_URL:9999，上传服务所用的同一服务器和同一协议）的交互。
 * 查询播放地址的命令为 "3:资源地址"，服务器返回int 1和播放地址，否则为失败。
 * 会阻塞，须在后台线程调用。
 */
public class SocketUtils {

	private static final String TAG = SocketUtils.class.getSimpleName();
	private static final int PORT = 9999;
	private static final int TIMEOUT = 10000;
	private static SocketUtils sInstance;

	public static synchronized SocketUtils getInstance() {
		if (sInstance == null) {
			sInstance = new SocketUtils();
		}
		return sInstance;
	}

	/**
	 * 资源的播放（分享）地址；失败时返回null
	 */
	public String getResPlayUrl(String resUrl) {
		Socket socket = null;
		try {
			socket = new Socket(UrlConst.UPLOAD_URL, PORT);
			socket.setSoTimeout(TIMEOUT);
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.writeUTF("3:" + resUrl);
			out.flush();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			return in.readInt() == 1 ? in.readUTF() : null;
		} catch (IOException e) {
			Log.i(TAG, "getResPlayUrl " + resUrl, e);
			return null;
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
