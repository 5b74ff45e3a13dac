/*
 * Requests a camera share setting from the server and brings back a share code. Token, api_key and
 * device_id from the constructor, plus the fixed type "SHARE" and level "2", are sent as a UTF-8
 * form POST from an AsyncTask. The JSON reply fills the status code, the status message and a
 * top-level code, which the getters expose. The listener is told on the UI thread whether a reply
 * body was parsed. Read the getters after that callback, because the fields are written on the
 * background thread.
 */
package com.lorririx.magiceye.huzza;

import android.os.AsyncTask;

import com.elvefen.huzza.HuzzaDefine;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class CameraShareSetting {
	private CameraShareSettingTask mCameraShareSettingTask = null;
	private CameraShareSettingListener mCameraShareSettingListener;
	private String statusCode = null;
	private String statusMSG = null;
	/**
	 * The top-level "code" of the reply, which is kept apart from status.code (returned by
	 * getStatusCode).
	 */
	private String code = null;
	// 请求类的参数
	private String token;
	private String api_key;
	private String device_id;
	private String name;
	/**
	 * TYPE and LEVEL are the same for every request made by this class.
	 */
	private static final String TYPE = "SHARE";
	private static final String LEVEL = "2";
	private Response response;

	private final String CAMERA_SHARE_SETTING_URL = "/cvr/v2/cam_share_setting";

	/**
	 * 构造方法
	 * 
	 * @param CameraShareSettingListener
	 *            请求类监听器
	 */
	public CameraShareSetting(CameraShareSettingListener CameraShareSettingListener, String token, String api_key, String device_id) {
		mCameraShareSettingListener = CameraShareSettingListener;
		this.token = token;
		this.api_key = api_key;
		this.device_id = device_id;
	}

	/**
	 * 启动异步执行http请求
	 */
	public void startCameraShareSettingTask() {
		try {
			mCameraShareSettingTask = new CameraShareSettingTask();
			// The order here (token, api_key, device_id) must match the indices read in
			// doInBackground.
			mCameraShareSettingTask.execute(new String[] { token, api_key, device_id });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 停止异步执行http请求
	 */
	public void cancelCameraShareSettingTask() {
		// Calls the hook directly; onCancelled then cancels the task without interrupting it and
		// clears the field.
		if (mCameraShareSettingTask != null)
			mCameraShareSettingTask.onCancelled();
	}

	/**
	 * 获取服务器返回的状态码，未取得响应时为null.
	 * */
	public String getStatusCode() {
		return statusCode;
	}

	/**
	 * 获取服务器返回的状态信息，未取得响应时为null.
	 * */
	public String getStatusMsg() {
		return statusMSG;
	}

	/**
	 * 获取服务器返回的分享码。
	 */
	public String getCode() {
		return code;
	}

	public interface CameraShareSettingListener {
		public void onCameraShareSettingTaskFinish(boolean ifGet);
	}

	public class CameraShareSettingTask extends AsyncTask<String, Void, Boolean> {
		// 请求类的参数
		private String token;
		private String api_key;
		private String device_id;

		protected void onCancelled() {
			super.onCancelled();
			// Unlike the other request classes, nothing checks which task is current here, so the
			// field is cleared on every call. That includes the second call that AsyncTask's
			// default onCancelled(Result) makes after a cancel.
			cancel(this.isCancelled());
			mCameraShareSettingTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(String... params) {
			// A boxed Boolean that starts false, so the value returned is never null.
			Boolean ifGet = false;
			token = params[0];
			api_key = params[1];
			device_id = params[2];
			String url = HuzzaDefine.DATABASE_SERVER_IP + CAMERA_SHARE_SETTING_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			myParams.add(new BasicNameValuePair("token", token));
			myParams.add(new BasicNameValuePair("api_key", api_key));
			myParams.add(new BasicNameValuePair("device_id", device_id));
			myParams.add(new BasicNameValuePair("type", TYPE));
			myParams.add(new BasicNameValuePair("level", LEVEL));
			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(myParams, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);

				// Bodies sent with 200, 400 and 500 are parsed; any other HTTP status returns
				// false and leaves every stored field unchanged.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					try {
						response = new Gson().fromJson(response_json, Response.class);
						statusCode = response.status.code;
						statusMSG = response.status.message;
						// A reply without a top-level "code" sets this to null but still counts as
						// parsed, so ifGet can be true while getCode returns null.
						code = response.code;
						ifGet = true;
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}

			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return ifGet;
		}

		@Override
		protected void onPostExecute(Boolean ifGet) {
			super.onPostExecute(ifGet);
			// Skipped after a cancel, because AsyncTask then calls onCancelled in place of
			// onPostExecute.
			mCameraShareSettingListener.onCameraShareSettingTaskFinish(ifGet);
			mCameraShareSettingTask = null;
		}
	}

	/**
	 * Matches a reply like {"status":{"code":"…","message":"…"},"code":"…"}; Gson maps fields by
	 * name.
	 */
	private class Response {
		Status status;
		String code;

		private class Status {
			String code;
			String message;
		}

	}

}
