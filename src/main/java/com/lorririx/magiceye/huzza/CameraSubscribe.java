/*
 * Subscribes the given email to a shared camera with a GET on a background AsyncTask, and reports
 * whether a status reply could be parsed. The constructor stores the credentials and
 * startCameraSubscribeTask hands them to a new task. doInBackground builds the query and fills
 * statusCode and statusMSG, then onPostExecute calls the listener on the UI thread. Read the
 * status getters only after onCameraSubscribeTaskFinish, because the worker thread writes those
 * fields.
 */
package com.lorririx.magiceye.huzza;

import android.os.AsyncTask;

import com.elvefen.huzza.HuzzaDefine;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/*
 * Subscribes to a shared camera through /cvr/v2/cam_subscribe.
 */

public class CameraSubscribe {

	private CameraSubscribeListener mCameraSubscribeListener;
	/**
	 * Points at the task in flight and is reset to null when it finishes or is cancelled, so
	 * cancelCameraSubscribeTask does nothing once no task is running.
	 */
	private CameraSubscribeTask mCameraSubscribeTask = null;
	private String api_key;
	private String api_token;
	private String time;
	private String email;
	private String share_id;

	private final String CAMERA_SUBSCRIBLE_URL = "/cvr/v2/cam_subscribe";
	private String statusCode = null;
	private String statusMSG = null;
	private Response response;

	public CameraSubscribe(CameraSubscribeListener CameraSubscribeListener,
			String api_key, String api_token, String time, String email,
			String share_id) {
		this.mCameraSubscribeListener = CameraSubscribeListener;
		this.api_key = api_key;
		this.api_token = api_token;
		this.time = time;
		this.email = email;
		this.share_id = share_id;
	}

	public void startCameraSubscribeTask() {
		try {
			mCameraSubscribeTask = new CameraSubscribeTask();
			// The argument order must match the params indexes read in doInBackground: api_key is
			// params[0], and so on up to share_id at params[4].
			mCameraSubscribeTask.execute(api_key, api_token, time, email,
					share_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelCameraSubscribeTask() {
		if (mCameraSubscribeTask != null)
			mCameraSubscribeTask.onCancelled();
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusMsg() {
		return statusMSG;
	}

	/**
	 * Gson target for the reply; only status.code and status.message are read, and any other JSON
	 * fields are ignored.
	 */
	private class Response {
		Status status;
		private class Status {
			String code;
			String message;
		}
	}

	public class CameraSubscribeTask extends
			AsyncTask<String, Void, Boolean> {
		private String api_key;
		private String api_token;
		private String time;
		private String email;
		private String share_id;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(isCancelled());
			mCameraSubscribeTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			api_key = params[0];
			api_token = params[1];
			time = params[2];
			email = params[3];
			share_id = params[4];

			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("api_key", api_key));
			p.add(new BasicNameValuePair("api_token", api_token));
			p.add(new BasicNameValuePair("time", time));
			p.add(new BasicNameValuePair("email", email));
			p.add(new BasicNameValuePair("share_id", share_id));
			String url = HuzzaDefine.DATABASE_SERVER_IP + CAMERA_SUBSCRIBLE_URL
					+ "?" + URLEncodedUtils.format(p, "UTF-8");

			try {
				HttpGet httpRequest = new HttpGet(url);
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(
						HuzzaDefine.TIMEOUT).execute(httpRequest);

				// A 400 or 500 reply is still parsed because its status object carries the
				// server's code and message. Any other status, such as 404, leaves result false
				// and the status fields unchanged.
				if (httpResponse.getStatusLine().getStatusCode() == 200
						|| httpResponse.getStatusLine().getStatusCode() == 400
						|| httpResponse.getStatusLine().getStatusCode() == 500) {
					String response_json = EntityUtils.toString(httpResponse
							.getEntity());

					try {
						response = new Gson().fromJson(response_json,
								Response.class);
						// If the body has no status object, response.status is null and this line
						// throws NullPointerException, which is caught below, so result stays
						// false.
						statusCode = response.status.code;
						statusMSG = response.status.message;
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
			// result is true whenever a status reply was parsed, whatever code it holds, so
			// callers must check getStatusCode to learn whether the subscription went through.
			if (mCameraSubscribeListener != null)
				mCameraSubscribeListener.onCameraSubscribeTaskFinish(result);
			mCameraSubscribeTask = null;
		}
	}

	public interface CameraSubscribeListener {
		public void onCameraSubscribeTaskFinish(boolean isSuccess);
	}

}
