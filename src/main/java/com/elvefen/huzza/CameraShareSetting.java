/*
 * Posts a token, api key, device id, email, name and type to the cam_share_setting path from a
 * background AsyncTask, then parses the JSON reply into a status code, a message and a desc
 * string. A caller builds the object with a listener and these values and calls
 * startCameraShareSettingTask. Once the listener reports the success flag on the UI thread, the
 * caller reads the three strings through the getters. Cancelling drops the task reference at once,
 * and onPostExecute also clears it when a run finishes.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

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
	private CameraShareSettingListener mCameraShareSettingListener = null;
	private Response response = null;
	private String statusCode = null;
	private String statusMSG = null;
	private String desc = null;
	private String token = null;
	private String api_key = null;
	private String device_id = null;
	private String name = null;
	private String email = null;
	private String type = null;

	private final String CAMERA_SHARE_SETTING_URL = "/cvr/v1/cam_share_setting";

	public CameraShareSetting(CameraShareSettingListener CameraShareSettingListener,
			String token, String api_key, String device_id, String email, String name, String type) {
		this.mCameraShareSettingListener = CameraShareSettingListener;
		this.token = token;
		this.api_key = api_key;
		this.device_id = device_id;
		this.email = email;
		this.name = name;
		this.type = type;
	}

	/**
	 * Each call makes a new task, since an AsyncTask runs only once. The six arguments must stay
	 * in the order that doInBackground reads them.
	 */
	public void startCameraShareSettingTask() {
		try {
			mCameraShareSettingTask = new CameraShareSettingTask();
			mCameraShareSettingTask.execute(this.token, this.api_key, this.device_id, this.email, this.name, this.type);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelCameraShareSettingTask() {
		if (this.mCameraShareSettingTask != null) {
			// cancel(false) sets the cancelled flag without interrupting the request. A cancelled
			// task gets onCancelled instead of onPostExecute, so the listener is never called for
			// it.
			this.mCameraShareSettingTask.cancel(false);
			this.mCameraShareSettingTask = null;
		}
	}

	public String getStatusCode() {
		return this.statusCode;
	}

	public String getStatusMsg() {
		return this.statusMSG;
	}

	public String getDesc() {
		return this.desc;
	}

	public class CameraShareSettingTask extends
			AsyncTask<String, Void, Boolean> {
		private String api_key;
		private String device_id;
		private String email;
		private String name;
		private String token;
		private String type;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The field is cleared only if it still refers to this task, so a newer task is kept.
			if (mCameraShareSettingTask == this) {
				mCameraShareSettingTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			token = params[0];
			api_key = params[1];
			device_id = params[2];
			email = params[3];
			name = params[4];
			type = params[5];

			boolean result = false;

			String url = HuzzaDefine.DATABASE_SERVER_IP
					+ CAMERA_SHARE_SETTING_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("token", this.token));
			p.add(new BasicNameValuePair("api_key", this.api_key));
			// All six fields are sent in this order and none is optional, unlike the user_id check
			// in CameraShareEnable.
			p.add(new BasicNameValuePair("device_id", this.device_id));
			p.add(new BasicNameValuePair("email", this.email));
			p.add(new BasicNameValuePair("name", this.name));
			p.add(new BasicNameValuePair("type", this.type));

			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(
						HuzzaDefine.TIMEOUT).execute(httpRequest);
				// Bodies of 200, 400 and 500 replies are all parsed as status JSON. Any other code
				// returns false without touching the outer fields.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					String response_json = EntityUtils.toString(httpResponse
							.getEntity());
					try {

						// For {"status":{"code":"0","message":"ok"},"desc":"d"} all three strings
						// are set and result is true. A missing desc just leaves desc null. A null
						// parse or a missing status throws NullPointerException, which is caught.
						response = new Gson().fromJson(response_json,
								Response.class);

						statusCode = response.status.code;
						statusMSG = response.status.message;
						desc = response.desc;
						result = true;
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

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Only the flag is passed, so the listener must read code, message and desc through
			// the getters.
			mCameraShareSettingListener.onCameraShareSettingTaskFinish(result);
			mCameraShareSettingTask = null;
		}
	}

	private class Response {
		Status status;
		String desc;

		private class Status {
			String code;
			String message;
		}
	}

	public interface CameraShareSettingListener {
		void onCameraShareSettingTaskFinish(boolean result);
	}

}
