/*
 * Withdraws a camera share by posting a form to the server on a background AsyncTask and reporting
 * through CameraShareCancelListener. The caller's type chooses between the two cancel kinds, and
 * that choice sets the form key under which the user_id value travels. The reply's JSON status
 * code and message are stored on the outer object for the getters. onPostExecute hands the boolean
 * outcome to the listener on the main thread and clears the task reference.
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

public class CameraShareCancel {
	/**
	 * These are the two values type is compared against. They are instance fields, so a caller
	 * needs an instance to reach them, and the comparison uses equals, so matching is exact and
	 * case-sensitive.
	 */
	public final String CANCEL_SHARE = "cancel_share";
	public final String CANCEL_PENDING = "cancel_pending";
	
	private CameraShareCancelTask mCameraShareCancelTask = null;
	private CameraShareCancelListener mCameraShareCancelListener;
	private Response response;
	private String statusCode = null;
	private String statusMSG = null;
	private final String CAMERA_SHARE_CANCEL_URL = "/cvr/v1/cam_share_cancel";
	private String token;
	private String device_id;
	private String user_id;
	/**
	 * Must not be null, because doInBackground calls equals on it before any exception handling.
	 */
	private String type;
	private String api_key;

	public interface CameraShareCancelListener {
		public void onCameraShareCancelTaskFinish(boolean result);
	}

	public CameraShareCancel(CameraShareCancelListener CameraShareCancelListener,
			String token, String device_id, String user_id, String type, String api_key) {
		this.mCameraShareCancelListener = CameraShareCancelListener;
		this.token = token;
		this.device_id = device_id;
		this.user_id = user_id;
		this.type = type;
		this.api_key = api_key;
	}

	public void startCameraShareCancelTask() {
		try {
			mCameraShareCancelTask = new CameraShareCancelTask();
			// Positions 0 to 4 here are read back by the same indexes in doInBackground.
			mCameraShareCancelTask.execute(token, device_id, user_id, type, api_key);
		} catch( Exception e) {			
			e.printStackTrace();
		}		
	}

	public void cancelCameraShareCancelTask() {
		if (mCameraShareCancelTask != null) {
			mCameraShareCancelTask.onCancelled();
		}
	}

	public String getStatusCode() {
		return statusCode;

	}
	public String getStatusMsg() {
		return statusMSG;
	}

	public class CameraShareCancelTask extends AsyncTask<String, Void, Boolean> {
		private String token;
		private String device_id;
		private String user_id;
		private String type;
		private String api_key;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(this.isCancelled());
			mCameraShareCancelTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			token = params[0];	
			device_id = params[1];
			user_id = params[2];
			type = params[3];
			api_key = params[4];

			String url = HuzzaDefine.DATABASE_SERVER_IP + CAMERA_SHARE_CANCEL_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("token", token));	
			p.add(new BasicNameValuePair("device_id", device_id));
			// a pending share is identified by its share id, an accepted one by the user id
			if (type.equals(CANCEL_SHARE)) {
				p.add(new BasicNameValuePair("user_id", user_id));
			}
			if (type.equals(CANCEL_PENDING)) {
				p.add(new BasicNameValuePair("share_id", user_id));
			}
			p.add(new BasicNameValuePair("api_key", api_key));

			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);

				// A 400 or 500 reply with a readable status still gives true, so callers must
				// inspect getStatusCode for the server's verdict; other codes and network failures
				// give false.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK					
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					try {
						// An empty body or a missing status object causes a NullPointerException
						// on the next line, caught below, which leaves the previous status values
						// in place.
						response = new Gson().fromJson(response_json, new Response().getClass());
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
			// Not reached after a cancel, because AsyncTask then calls onCancelled instead, so the
			// listener only hears about runs that finished.
			mCameraShareCancelListener.onCameraShareCancelTaskFinish(result);
			mCameraShareCancelTask = null;			
		}

	}

	/**
	 * Gson target expecting a top-level status object with code and message strings.
	 */
	private class Response {
		Status status;

		private class Status {
			String code;
			String message;
		}

	}
}
