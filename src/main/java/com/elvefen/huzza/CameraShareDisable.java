/*
 * Posts a camera share disable request for a device, optionally naming one user, on a background
 * AsyncTask, and collects both a status and a disable list. The constructor stores four values,
 * and startCameraShareDisableTask passes them to the task by position. doInBackground sends them
 * as a UTF-8 form. For a 200, 400 or 500 reply it parses the JSON into the status code, message
 * and disable_list on the outer object. onPostExecute then calls the listener twice on the main
 * thread, first with the list and then with the boolean outcome, before clearing the task
 * reference.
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

public class CameraShareDisable {
	private CameraShareDisableTask mCameraShareDisableTask = null;
	private CameraShareDisableListener mCameraShareDisableListener;
	private Response response;
	private String statusCode = null;
	private String statusMSG = null;
	/**
	 * Null until a reply is parsed; a reply that parses but has no disable_list key sets it back
	 * to null.
	 */
	private String[] mDisableList = null;
	private final String CAMERA_SHARE_DISABLE_URL = "/cvr/v1/cam_share_disable";
	private String token;
	private String api_key;
	private String device_id;
	private String user_id;

	public interface CameraShareDisableListener {
		public void onCameraShareDisableDataReceived(String[] disable_list);
		public void onCameraShareDisableTaskFinish(boolean result);
	}

	public CameraShareDisable(CameraShareDisableListener CameraShareDisableListener,
			String token, String api_key, String device_id, String user_id) {
		this.mCameraShareDisableListener = CameraShareDisableListener;
		this.token = token;
		this.api_key = api_key;
		this.device_id = device_id;
		this.user_id = user_id;
	}

	public void startCameraShareDisableTask() {
		try {
			mCameraShareDisableTask = new CameraShareDisableTask();
			// The order must match params[0] to params[3] in doInBackground: token, api_key,
			// device_id, user_id.
			mCameraShareDisableTask.execute(token, api_key, device_id, user_id);
		} catch( Exception e) {			
			e.printStackTrace();
		}		
	}

	public void cancelCameraShareDisableTask() {
		if (mCameraShareDisableTask != null) {
			mCameraShareDisableTask.onCancelled();
		}
	}

	public String getStatusCode() {
		return statusCode;
	}
	public String getStatusMsg() {
		return statusMSG;
	}
	public String[] getDisableList() {
		// Returns the stored array itself, so a caller's changes to its elements are seen by later
		// reads.
		return mDisableList;
	}

	public class CameraShareDisableTask extends AsyncTask<String, Void, Boolean> {
		
		private String token;
		private String api_key;
		private String device_id;
		private String user_id;
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(this.isCancelled());
			mCameraShareDisableTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			token = params[0];	
			api_key = params[1];
			device_id = params[2];
			user_id = params[3];
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + CAMERA_SHARE_DISABLE_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("token", token));	
			p.add(new BasicNameValuePair("api_key", api_key));
			p.add(new BasicNameValuePair("device_id", device_id));
			// When user_id is null the key is left out of the form entirely rather than sent
			// empty.
			if (user_id != null) {
				p.add(new BasicNameValuePair("user_id", user_id));
			}

			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);

				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK					
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					try {
						// Fields are assigned in order, so if status is missing, the
						// NullPointerException fires before mDisableList is touched and the list
						// from any earlier run survives.
						response = new Gson().fromJson(response_json, new Response().getClass());
						statusCode = response.status.code;
						statusMSG = response.status.message;
						// A reply without disable_list still counts as success and stores null
						// here.
						mDisableList = response.disable_list;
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
			// Called on every completed run, failures included, so the listener may receive null
			// or a list left from an earlier run; it always comes before
			// onCameraShareDisableTaskFinish.
			mCameraShareDisableListener.onCameraShareDisableDataReceived(mDisableList);
			mCameraShareDisableListener.onCameraShareDisableTaskFinish(result);
			mCameraShareDisableTask = null;			
		}

	}

	private class Response {
		Status status;
		/**
		 * Gson fills this from a JSON string array named disable_list that sits next to status.
		 */
		String[] disable_list;
		private class Status {
			String code;
			String message;
		}

	}
}
