/*
 * Asks the camera server, in the background, to cancel a camera share. The four credentials given
 * to the constructor are sent as a UTF-8 form POST to the server base address plus the cancel
 * path. The JSON reply's status code and message are stored in fields that the getters read. When
 * the task ends, the listener gets a flag that is true only if a reply body was parsed. Callers
 * should start the task on the UI thread and read the getters only after the listener has fired.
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

public class CameraShareCancel {
	/**
	 * Points at the running task and is set back to null when the task finishes or is cancelled.
	 */
	private CameraShareCancelTask mCameraShareCancelTask = null;
	private CameraShareCancelListener mCameraShareCancelListener;
	/**
	 * Written on the background thread and read through the getters; a failed request leaves the
	 * values from any earlier request in place.
	 */
	private String statusCode = null;
	private String statusMSG = null;
	// 请求类的参数
	private String token;
	private String user_id;
	private String device_id;
	private String apiKey;
	private Response response;

	private final String CAMERA_SHARE_CANCEL_URL = "/cvr/v2/cam_share_cancel";

	/**
	 * 构造方法
	 * 
	 * @param cameraShareCancelListener
	 *            请求类监听器
	 */
	public CameraShareCancel(CameraShareCancelListener cameraShareCancelListener, String token, String user_id, String device_id, String apiKey) {
		mCameraShareCancelListener = cameraShareCancelListener;
		this.token = token;
		this.user_id = user_id;
		this.device_id = device_id;
		this.apiKey = apiKey;
	}

	/**
	 * 启动异步执行http请求
	 */
	public void startCameraShareCancelTask() {
		try {
			mCameraShareCancelTask = new CameraShareCancelTask();
			// Any exception thrown here is only printed, and in that case the listener is never
			// called.
			mCameraShareCancelTask.execute(new String[] { token, user_id, device_id, apiKey });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 停止异步执行http请求
	 */
	public void cancelGetDeviceListTask() {
		// Calls the task's onCancelled hook directly, and that hook is what calls
		// AsyncTask.cancel.
		if (mCameraShareCancelTask != null)
			mCameraShareCancelTask.onCancelled();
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

	public interface CameraShareCancelListener {
		public void onCameraShareCancelTaskFinish(boolean ifGet);
	}

	public class CameraShareCancelTask extends AsyncTask<String, Void, Boolean> {
		// 请求类的参数
		private String token;
		private String user_id;
		private String device_id;
		private String api_key;

		protected void onCancelled() {
			super.onCancelled();
			// The identity check matters because AsyncTask's default onCancelled(Result) calls
			// onCancelled() again after a cancel. By then the field is null, so the second pass
			// does nothing. isCancelled() is still false on the first pass, so this is
			// cancel(false): the running request is not interrupted, but onPostExecute and the
			// listener are skipped.
			if (mCameraShareCancelTask == this) {
				mCameraShareCancelTask.cancel(this.isCancelled());
				mCameraShareCancelTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Becomes true only once a reply body has been parsed, which is not the same as the
			// server accepting the cancel.
			boolean ifGet = false;
			token = params[0];
			user_id = params[1];
			device_id = params[2];
			api_key = params[3];
			String url = HuzzaDefine.DATABASE_SERVER_IP + CAMERA_SHARE_CANCEL_URL;

			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			myParams.add(new BasicNameValuePair("token", token));
			myParams.add(new BasicNameValuePair("user_id", user_id));
			myParams.add(new BasicNameValuePair("device_id", device_id));
			myParams.add(new BasicNameValuePair("api_key", api_key));
			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(myParams, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);

				// Bodies sent with 400 and 500 are parsed as well, so server error messages still
				// reach getStatusMsg. Any other HTTP status leaves ifGet false.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					try {
						// If the body is empty, Gson returns null; if it has no "status" object,
						// status is null. Both cases throw NullPointerException before the fields
						// are set, and it is caught, so ifGet stays false.
						response = new Gson().fromJson(response_json, new Response().getClass());
						statusCode = response.status.code;
						statusMSG = response.status.message;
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

			// False after a timeout, any other I/O error, an unlisted HTTP status or a body that
			// cannot be parsed.
			return ifGet;
		}

		@Override
		protected void onPostExecute(Boolean ifGet) {
			super.onPostExecute(ifGet);
			// Runs on the UI thread; the listener set in the constructor must not be null. The
			// task field is cleared only after the listener returns.
			mCameraShareCancelListener.onCameraShareCancelTaskFinish(ifGet);
			mCameraShareCancelTask = null;
		}
	}

	/**
	 * Gson fills the fields by name from a reply shaped like
	 * {"status":{"code":"…","message":"…"}}.
	 */
	private class Response {
		Status status;

		private class Status {
			String code;
			String message;
		}

	}

}
