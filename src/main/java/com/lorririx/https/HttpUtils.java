/*
 * Thin wrappers over HttpURLConnection: a blocking GET that returns status and body, a variant
 * that turns failures into null, an asynchronous GET on the "http" pool, and a form POST. Every
 * path disconnects in finally and reads bodies fully as UTF-8.
 */
package com.lorririx.https;

import android.util.Base64;

import com.lorririx.entity.HttpResponse;
import com.lorririx.log.Log;
import com.lorririx.utils.StringUtils;
import com.lorririx.utils.ThreadPoolManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * HTTP请求。带密码的GET按设备CGI的要求使用Basic认证，用户名admin
 */
public class HttpUtils {

	private static final String TAG = HttpUtils.class.getSimpleName();

	/**
	 * 请求失败时返回null
	 */
	public static HttpResponse httpGet(String url, String pwd) {
		try {
			return httpGet(url, pwd, 0);
		} catch (IOException e) {
			Log.i(TAG, "httpGet " + url, e);
			return null;
		}
	}

	/**
	 * timeout为连接和读取的超时（毫秒），0为不限。错误状态码也返回结果，响应体为错误页的内容
	 */
	public static HttpResponse httpGet(String url, String pwd, int timeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// A timeout of 0 makes HttpURLConnection wait without limit.
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			if (!StringUtils.isEmpty(pwd)) {
				// NO_WRAP keeps the encoded credentials on one line, as a header value needs.
				conn.setRequestProperty("Authorization", "Basic "
						+ Base64.encodeToString(("admin:" + pwd).getBytes("UTF-8"), Base64.NO_WRAP));
			}
			int code = conn.getResponseCode();
			// Statuses of 400 and up read the error stream, which can be null when there is no
			// body; that case gives an empty string.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			return new HttpResponse(code, in == null ? "" : read(in));
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 在后台线程请求，结果（失败时为null）交给listener.onPostGet
	 */
	public static void httpGet(final String url, final HttpListener listener) {
		// onPreGet runs on the caller's thread before queueing; onPostGet runs on a pool thread.
		listener.onPreGet();
		ThreadPoolManager.getExecutor("http").execute(new Runnable() {
			@Override
			public void run() {
				// The cast selects the (String, String) overload, which catches IOException and
				// passes null on failure.
				listener.onPostGet(httpGet(url, (String) null));
			}
		});
	}

	/**
	 * 以表单提交params，返回响应体；失败时返回null
	 */
	public static String httpPostString(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Example: {a: "x y"} becomes a=x+y, with pairs joined by & in the map's iteration
				// order.
				body.append(body.length() == 0 ? "" : "&")
						.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// For an error status getInputStream throws, so the method returns null rather than an
			// error body.
			return read(conn.getInputStream());
		} catch (IOException e) {
			Log.i(TAG, "httpPostString " + url, e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		// The bytes are collected first and decoded once, so a multibyte character split across
		// two reads stays whole.
		return out.toString("UTF-8");
	}
}
