/*
 * Sends a device-removal request on a background AsyncTask, posting the session token, device id,
 * API key, API token and time as a URL-encoded form. The JSON status in the reply is parsed with
 * Gson into the outer object's statusCode and statusMSG. onPostExecute then reports a success flag
 * to RemoveDeviceListener on the UI thread, after which the getters hold that run's status.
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
import org.apache.http.util.EntityUtils;

public class RemoveDevice {
	/**
	 * Holds the current task or null; onPostExecute and onCancelled clear it so
	 * startRemoveDeviceTask can build a fresh one.
	 */
	private RemoveDeviceTask mRemoveDeviceTask = null;

	private String statusCode = null;
	private String statusMSG = null;
	private Response response;
	private final String RMOVE_DEVICE_URL = "/v1/user/rm_device";
	private RemoveDeviceListener mRemoveDeviceListener;
	private String token; 
	private String deviceID; 
	private String apiKey; 
	private String apiToken;
	private String time;

	public interface RemoveDeviceListener {
		public abstract void onRemoveDeviceTaskFinish(boolean success);
	}

	public RemoveDevice(RemoveDeviceListener removeDeviceListener, String token, String deviceID, 
			String apiKey, String apiToken, String time) {
		this.mRemoveDeviceListener = removeDeviceListener;
		this.token = token; 
		this.deviceID = deviceID;
		this.apiKey = apiKey;
		this.apiToken = apiToken;
		this.time = time;
	}

	public void startRemoveDeviceTask() {
		try {
			mRemoveDeviceTask = new RemoveDeviceTask();
			// Position matters: doInBackground reads token, deviceID, apiKey, apiToken and time
			// from indices 0 to 4.
			mRemoveDeviceTask.execute(token, deviceID, apiKey, apiToken, time);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelRemoveDeviceTask() {
		if (mRemoveDeviceTask != null) {
			// Invokes the callback directly. isCancelled() is still false there, so the task is
			// cancelled without interrupting a request already sent.
			mRemoveDeviceTask.onCancelled();
		}
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusMsg() {
		return statusMSG;
	}
	
	public class RemoveDeviceTask extends AsyncTask<String, Void, Boolean> {
		private String token;
		private String deviceID;
		private String apiKey;
		private String apiToken;
		private String time; 

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Clears the field only for the current task, so a late callback from an older task
			// leaves a newer one in place.
			if (mRemoveDeviceTask == this) {
				mRemoveDeviceTask.cancel(isCancelled());
				mRemoveDeviceTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			this.token = params[0]; 
			this.deviceID = params[1];
			this.apiKey = params[2];
			this.apiToken = params[3];
			this.time = params[4];

			String url = HuzzaDefine.DATABASE_SERVER_IP + RMOVE_DEVICE_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();

			postParams.add(new BasicNameValuePair("token", token));
			postParams.add(new BasicNameValuePair("device_id", deviceID));
			postParams.add(new BasicNameValuePair("api_key", apiKey));
			postParams.add(new BasicNameValuePair("api_token", apiToken));
			postParams.add(new BasicNameValuePair("time", time));

			try {

				httpRequest.setEntity(new UrlEncodedFormEntity(postParams,
						"UTF-8"));

				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(
						HuzzaDefine.TIMEOUT).execute(httpRequest);

				// 400 and 500 replies are parsed too, so their status reaches the getters. Other
				// HTTP codes return false without touching the status fields.
				if ((httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
						|| (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST)
						|| (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR)) {
					String response_json = EntityUtils.toString(httpResponse
							.getEntity());
					
					try{
						
						// Gson returns null for an empty body. That, or a body without a status
						// object, throws NullPointerException on the next line, which is caught
						// below, so result stays false.
						response = (new Gson().fromJson(response_json,new Response().getClass()));
						
						statusCode = response.status.code;
						statusMSG = response.status.message;
						
						// True once a status was parsed, whether or not the server actually
						// removed the device.
						result = true;
					
					}catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						// NMO Server Response Error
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
			
			// Only a boolean is passed; callers read the server's own code through getStatusCode.
			mRemoveDeviceListener.onRemoveDeviceTaskFinish(result);
			mRemoveDeviceTask = null;
		}
	}

	private class Response {

		private class Status {
			String code;
			String message;
		}

		Status status;
	}
}
