/*
 * Asks the server, in the background, to make a device public and returns the resulting
 * ShareDevice. The seven strings given to the constructor are passed positionally to an AsyncTask
 * and sent as a UTF-8 form POST to the public_device path. The JSON reply's status code and
 * message go into fields, and its "value" object goes into a ShareDevice, all read later through
 * the getters. The listener is told on the UI thread whether a reply body was parsed.
 */
package com.lorririx.magiceye.huzza;

import android.os.AsyncTask;

import com.elvefen.huzza.HuzzaDefine;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lorririx.entity.ShareDevice;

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

public class CameraShareToPublic {
	private CameraShareToPublicTask mCameraShareToPublicTask = null;
	private CameraShareToPublicListener mCameraShareSettingListener;
	private String statusCode = null;
	private String statusMSG = null;
	/**
	 * Left null until a reply has been parsed, and null again if that reply has no "value" object.
	 */
	private ShareDevice mShareDevice = null;
	// 请求类的参数
	private String token;
	private String device_id;
	/**
	 * expiration and time are sent exactly as the caller gives them; this class does not check
	 * their format.
	 */
	private String expiration;
	private String public_name;
	private String api_key;
	private String api_token;
	private String time;
	private Response response;

	private final String CAMERA_SHARE_TO_PUBLIC_URL = "/v1/user/public_device";

	/**
	 * 构造方法
	 * 
	 * @param CameraShareSettingListener
	 *            请求类监听器
	 */
	public CameraShareToPublic(CameraShareToPublicListener CameraShareSettingListener, String token, String device_id, String expiration, String public_name, String api_key, 
			String api_token,String time) {
		mCameraShareSettingListener = CameraShareSettingListener;
		this.token = token;
		this.device_id = device_id;
		this.expiration = expiration;
		this.public_name = public_name;
		this.api_key = api_key;
		this.api_token = api_token;
		this.time = time;
	}

	/**
	 * 启动异步执行http请求
	 */
	public void startCameraShareToPublicTask() {
		try {
			mCameraShareToPublicTask = new CameraShareToPublicTask();
			// The array order must match indices 0 to 6 in doInBackground. Swapping two entries
			// would send each value under the other's form name.
			mCameraShareToPublicTask.execute(new String[] { token, device_id, expiration, public_name, api_key, api_token,time });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 停止异步执行http请求
	 */
	public void cancelCameraShareSettingTask() {
		// Calls the hook directly. Because of its identity check, only the current task is
		// cancelled and its field cleared.
		if (mCameraShareToPublicTask != null)
			mCameraShareToPublicTask.onCancelled();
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
	 * 获取分享设备对象。
	 */
	public ShareDevice getShareDevice() {
		return mShareDevice;
	}

	public interface CameraShareToPublicListener {
		public void onCameraShareToPublicTaskFinish(boolean ifGet);
	}

	public class CameraShareToPublicTask extends AsyncTask<String, Void, Boolean> {
		// 请求类的参数
		private String token;
		private String device_id;
		private String expiration;
		private String public_name;
		private String api_key;
		private String api_token;
		private String time;

		protected void onCancelled() {
			super.onCancelled();
			// Guards the second onCancelled() call made by AsyncTask's default
			// onCancelled(Result). By then the field is already null, so nothing happens. The
			// first call's cancel(false) stops onPostExecute, so the listener is not notified.
			if (mCameraShareToPublicTask == this) {
				mCameraShareToPublicTask.cancel(this.isCancelled());
				mCameraShareToPublicTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean ifGet = false;
			token = params[0];
			device_id = params[1];
			expiration = params[2];
			public_name = params[3];
			api_key = params[4];
			api_token = params[5];
			// Each index matches the order used in startCameraShareToPublicTask. For example,
			// params[6] is the time given to the constructor.
			time = params[6];
			String url = HuzzaDefine.DATABASE_SERVER_IP + CAMERA_SHARE_TO_PUBLIC_URL;

			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> myParams = new ArrayList<NameValuePair>();
			myParams.add(new BasicNameValuePair("token", token));
			myParams.add(new BasicNameValuePair("device_id", device_id));
			myParams.add(new BasicNameValuePair("expiration", expiration));
			myParams.add(new BasicNameValuePair("public_name", public_name));
			myParams.add(new BasicNameValuePair("api_key", api_key));
			myParams.add(new BasicNameValuePair("api_token", api_token));
			myParams.add(new BasicNameValuePair("time", time));

			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(myParams, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);

				// Replies with 200, 400 or 500 all have their bodies parsed; for any other status
				// the method returns false with no fields changed.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK || httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					try {
						response = new Gson().fromJson(response_json, Response.class);
						statusCode = response.status.code;
						statusMSG = response.status.message;
						// Gson builds the ShareDevice from the reply's "value" object by field
						// name; a reply without "value" leaves it null while ifGet still becomes
						// true.
						mShareDevice = response.value;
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

			// True only after a reply body was parsed; failures are only printed and come back as
			// false.
			return ifGet;
		}

		@Override
		protected void onPostExecute(Boolean ifGet) {
			super.onPostExecute(ifGet);
			// Called on the UI thread, after which the getters hold the stored results. Once a
			// cancel has been requested, this is not reached.
			mCameraShareSettingListener.onCameraShareToPublicTaskFinish(ifGet);
			mCameraShareToPublicTask = null;
		}
	}

	/**
	 * Matches a reply like {"status":{"code":"…","message":"…"},"value":{…}}; the value object
	 * goes into a ShareDevice.
	 */
	private class Response {
		Status status;
		ShareDevice value;

		private class Status {
			String code;
			String message;
		}

	}

}
