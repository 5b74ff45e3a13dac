/*
 * Sends an email, share id and api key as a query string in a GET to the cam_subscribe path from a
 * background AsyncTask, then parses the JSON reply into a status code and a message. A caller
 * builds the object with a listener and calls startCameraSubscribeTask. After the listener gets
 * the success flag on the UI thread, the caller reads the two strings through the getters.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class CameraSubscribe {
	
	private CameraSubscribeTask mCameraSubscribeTask = null;
	private CameraSubscribeListener mCameraSubscribeListener = null;
	private Response response = null;
	private String statusCode = null;
	private String statusMSG = null;
	private String email = null;
	private String share_id = null;
	private String api_key = null;

	private final String CAMERA_SUBSCRIBLE_URL = "/cvr/v1/cam_subscribe";

	public CameraSubscribe(CameraSubscribeListener CameraSubscribeListener,
			String email, String share_id, String api_key) {
		this.mCameraSubscribeListener = CameraSubscribeListener;
		this.email = email;
		this.api_key = api_key;
		this.share_id = share_id;
	}

	public void startCameraSubscribeTask() {
		try {
			mCameraSubscribeTask = new CameraSubscribeTask();
			// This order (email, share_id, api_key) must match the indices in doInBackground. It
			// differs from the order the query sends them in.
			mCameraSubscribeTask.execute(this.email, this.share_id, this.api_key);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelCameraSubscribeTask() {
		if (this.mCameraSubscribeTask != null) {
			// Calls the onCancelled hook directly, which sets the cancelled flag without
			// interrupting the request and drops the reference. onPostExecute and the listener are
			// then skipped.
			this.mCameraSubscribeTask.onCancelled();
		}
	}

	public String getStatusCode() {
		return this.statusCode;
	}

	public String getStatusMsg() {
		return this.statusMSG;
	}

	public class CameraSubscribeTask extends
			AsyncTask<String, Void, Boolean> {
		private String api_key;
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
			email = params[0];
			share_id = params[1];
			api_key = params[2];

			boolean result = false;

			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("email", email));
			p.add(new BasicNameValuePair("api_key", api_key));
			p.add(new BasicNameValuePair("share_id", share_id));
			
			String url = HuzzaDefine.DATABASE_SERVER_IP
					+ CAMERA_SUBSCRIBLE_URL + "?" + URLEncodedUtils.format(p, HTTP.UTF_8);

			try {
				HttpGet httpRequest = new HttpGet(url);
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(
						HuzzaDefine.TIMEOUT).execute(httpRequest);
				// Bodies of 200, 400 and 500 replies are parsed; any other code returns false.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					String response_json = EntityUtils.toString(httpResponse
							.getEntity());
					try {
						// A null parse, or a reply without status, throws NullPointerException
						// before either string is set, and the catch keeps result false.
						response = new Gson().fromJson(response_json,
								Response.class);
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
			mCameraSubscribeListener.onCameraSubscribeTaskFinish(result);
			// Clears the reference so that cancelCameraSubscribeTask does nothing once a run has
			// ended.
			mCameraSubscribeTask = null;
		}
	}

	private class Response {
		Status status;

		private class Status {
			String code;
			String message;
		}
	}

	public interface CameraSubscribeListener {
		void onCameraSubscribeTaskFinish(boolean result);
	}

}
