/*
 * Client for the device's CGI endpoints over HTTP. A caller sets the device IP once on the shared
 * instance, which fills the public URL fields, then passes one of those URLs with a request body
 * to a post method. getRequestJsonParamsJson sends JSON through the Apache client, while the
 * settingMoyan variants send a form-encoded body through HttpURLConnection with optional Basic
 * auth. Failures come back as null or 0 rather than as exceptions.
 */
package com.lorririx.utils;

import android.util.Base64;

import com.lorririx.log.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

/**
 * 
 * 调用mayEye设备上的方法和接口
 *
 */
public class GetAndSetMoyanUtils {

	private static final String TAG = GetAndSetMoyanUtils.class.getSimpleName();
	private static GetAndSetMoyanUtils instance = null;

	private String ipAddress = null;
	private int tryTimes;
	private JSONObject obj;
	private static final String APPLICATION_JSON = "application/json";
	private static final String CONTENT_TYPE_TEXT_JSON = "text/json";

	/**
	 * Endpoint URLs stay null until setIpAddress runs, and each call of it rebuilds every one for
	 * the new address.
	 */
	public String wifi_setting;
	public String wifi_site_survery;
	public String wifi_sta_profile;
	public String record_setting;
	public String snapshot;
	public String recording;
	public String recording_status;
	public String thumbnail_list;
	public String delete_file;
	public String get_file;
	public String remote_live_setting;
	public String sys;
	public String poweroff;
	public String reset;
	public String time;
	public String volume;
	// 设置网关绑定
	public String ipcam_binding;
	public String sta_hello;

	private GetAndSetMoyanUtils() {
		super();
	}

	public static GetAndSetMoyanUtils getInstance() {

		if (null == GetAndSetMoyanUtils.instance) {
			GetAndSetMoyanUtils.instance = new GetAndSetMoyanUtils();
		}

		return GetAndSetMoyanUtils.instance;
	}

	public void setIpAddress(String ip) {
		ipAddress = ip;
		wifi_setting = "http://" + ipAddress + "/cgi-bin/wifi_setting.cgi";
		wifi_site_survery = "http://" + ipAddress
				+ "/cgi-bin/wifi_site_survey.cgi";
		wifi_sta_profile = "http://" + ipAddress
				+ "/cgi-bin/wifi_sta_profile.cgi";
		record_setting = "http://" + ipAddress + "/cgi-bin/record_setting.cgi";
		snapshot = "http://" + ipAddress + "/cgi-bin/snapshot.cgi";
		recording = "http://" + ipAddress + "/cgi-bin/video_record.cgi";
		recording_status = "http://" + ipAddress
				+ "/cgi-bin/recording_status.cgi";
		thumbnail_list = "http://" + ipAddress + "/cgi-bin/thumbnail_list.cgi";
		delete_file = "http://" + ipAddress + "/cgi-bin/file_delete.cgi";
		get_file = "http://" + ipAddress + "/cgi-bin/file_get.cgi";
		remote_live_setting = "http://" + ipAddress
				+ "/cgi-bin/remote_live_setting.cgi";
		sys = "http://" + ipAddress + "/cgi-bin/sys.cgi";
		poweroff = "http://" + ipAddress
				+ "/cgi-bin/cgi_main.cgi?cgiName=poweroff.cgi";
		reset = "http://" + ipAddress
				+ "/cgi-bin/cgi_main.cgi?cgiName=reset.cgi";
		time = "http://" + ipAddress + "/cgi-bin/time.cgi";
		volume = "http://" + ipAddress + "/cgi-bin/volume.cgi";
		ipcam_binding = "http://" + ipAddress + "/cgi-bin/ipcam_binding.cgi";
		sta_hello = "http://" + ipAddress
				+ "/cgi-bin/cgi_main.cgi?cgiName=wifi_sta_hello.cgi";

	}

	/**
	 * 请求接口返回json数据
	 * 
	 * @param BASE_URL
	 * @param jsonStr
	 * @return result 结果
	 */

	public String getRequestJsonParamsJson(String BASE_URL, String jsonStr) {
		// Posts jsonStr as a UTF-8 entity with JSON content headers. Only a 200 response is read,
		// so any other status, or any exception (it is swallowed), yields null.
		String result = null;
		try {
			HttpPost request = new HttpPost(BASE_URL);
			DefaultHttpClient client = new DefaultHttpClient();

			request.addHeader("Content-Type", APPLICATION_JSON);
			StringEntity reqEntity = new StringEntity(jsonStr, HTTP.UTF_8);
			reqEntity.setContentType(CONTENT_TYPE_TEXT_JSON);
			reqEntity.setContentEncoding(new BasicHeader(
					HTTP.CONTENT_TYPE, APPLICATION_JSON));

			request.setEntity(reqEntity);
			HttpResponse response = client.execute(request);

			if (response.getStatusLine().getStatusCode() == 200) {

				InputStream in = response.getEntity().getContent();
				result = convertStreamToString(in);

			}

		} catch (Exception ex) {
		}

		return result;
	}

	/**
	 * 将流转换成string
	 * 
	 * @param is
	 */
	public String convertStreamToString(InputStream is) {
		// Reads every line and puts a "\n" after each, so "a\r\nb" becomes "a\nb\n". The stream is
		// closed in finally even if reading fails, and a read error returns what was read so far.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return sb.toString();
	}

	public String settingMoyan(String ADD_URL, String jsonStr, String passwd) {
		// Passes -1 as the timeout, which the four-argument version treats as leaving the read
		// timeout at its default.
		return settingMoyan(ADD_URL, jsonStr, passwd, -1);
	}

	/**
	 * Same request as settingMoyan but reports only success: 1 once the whole response has been
	 * read, 0 if any step throws. The body is discarded.
	 */
	public int settingMoyanStatus(String ADD_URL, String jsonStr, String passwd,
			int timeOut) {
		HttpURLConnection conn = null;
		StringBuffer sb = null;
		try {
			URL url = new URL(ADD_URL);
			conn = (HttpURLConnection) url.openConnection();

			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			if (timeOut > 0) {
				conn.setReadTimeout(timeOut);
			}

			conn.setInstanceFollowRedirects(true);
			// passwd must not be null. An empty one sends no Authorization header; otherwise the
			// user is fixed as "admin" and the pair is Base64-encoded without line wraps, as HTTP
			// Basic needs.
			if (!passwd.isEmpty()) {
				String auth = "Basic "
						+ Base64.encodeToString(("admin" + ":" + passwd)
								.getBytes(), Base64.NO_WRAP);
				conn.setRequestProperty("Authorization", auth);
			}

			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			conn.connect();

			DataOutputStream out = new DataOutputStream(
					conn.getOutputStream());
			// writeBytes keeps only the low byte of each char, so jsonStr should be ASCII, as
			// form-encoded data is.
			out.writeBytes(jsonStr);
			out.flush();
			out.close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String lines;
			sb = new StringBuffer("");
			// Response lines are joined with no separator, so line breaks in the body are dropped.
			while ((lines = reader.readLine()) != null) {
				lines = new String(lines.getBytes(), "utf-8");
				sb.append(lines);
			}
			reader.close();
			return sb != null ? 1 : 0;

		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "settingMoyan IOException ", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return 0;
	}

	/**
	 * Returns the whole response body, or null on a bad URL, an encoding error or any I/O failure,
	 * including an error status of 400 or above, since getInputStream throws then. timeOut is in
	 * milliseconds and applied only when positive.
	 */
	public String settingMoyan(String ADD_URL, String jsonStr, String passwd,
			int timeOut) {
		HttpURLConnection conn = null;
		StringBuffer sb = null;
		try {
			URL url = new URL(ADD_URL);
			conn = (HttpURLConnection) url.openConnection();

			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			if (timeOut > 0) {
				conn.setReadTimeout(timeOut);
			}

			conn.setInstanceFollowRedirects(true);
			if (!passwd.isEmpty()) {
				String auth = "Basic "
						+ Base64.encodeToString(("admin" + ":" + passwd)
								.getBytes(), Base64.NO_WRAP);
				conn.setRequestProperty("Authorization", auth);
			}

			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			conn.connect();

			DataOutputStream out = new DataOutputStream(
					conn.getOutputStream());
			out.writeBytes(jsonStr);
			out.flush();
			out.close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String lines;
			sb = new StringBuffer("");
			while ((lines = reader.readLine()) != null) {
				lines = new String(lines.getBytes(), "utf-8");
				sb.append(lines);
			}
			reader.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			Log.i(TAG, "settingMoyan MalformedURLException ", e);
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.i(TAG, "settingMoyan UnsupportedEncodingException ", e);
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			Log.i(TAG, "settingMoyan IOException ", e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return sb == null ? null : sb.toString();
	}

}
