/*
 * Holds the server address and API credentials in static fields shared by the REST wrappers, and
 * gives them an HTTP client factory and a SHA-1 hex helper.
 */
package com.elvefen.huzza;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Settings shared by the REST wrappers. DATABASE_SERVER_IP (base URL, no trailing "/") is set by
 * Huzza.setSMServerURL; API_KEY and API_SECRET by Huzza.setApiKeySecret.
 */
public class HuzzaDefine {
	public static String DATABASE_SERVER_IP;
	public static String API_KEY;
	public static String API_SECRET;

	// Connect and read timeout of the REST requests, in milliseconds
	public static final int TIMEOUT = 10 * 1000;

	/**
	 * Applies the same value, in milliseconds, to the connect timeout and the socket read timeout;
	 * 0 means no timeout.
	 */
	public static HttpClient getNewHttpClient(int timeout) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		return new DefaultHttpClient(params);
	}

	/**
	 * SHA-1 of the text's bytes as lowercase hex, e.g. the api_token of API_SECRET + "20240105".
	 */
	public static String sha1(String text) throws NoSuchAlgorithmException {
		StringBuilder hex = new StringBuilder();
		// getBytes() uses the platform's default charset; %02x prints each signed byte as two
		// unsigned hex digits, so the result is always 40 characters.
		for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes())) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
