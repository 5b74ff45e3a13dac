/*
 * Registers a device with a user account by posting a form to the server on a background AsyncTask
 * and reporting back through AddDeviceListener. The constructor stores eight request values, and
 * startAddDeviceTask passes them to the task in a fixed order. doInBackground reads them back by
 * the same positions, builds a UTF-8 form and sends it. For a 200, 400 or 500 reply it parses the
 * JSON and writes the status code and message to the outer object. onPostExecute then runs on the
 * main thread, hands the boolean outcome to the listener and clears the task reference.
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

public class AddDevice {
	/**
	 * Null before start, after delivery and after cancellation; cancelAddDeviceTask uses this to
	 * decide whether there is anything to cancel.
	 */
	private AddDeviceTask mAddDeviceTask = null;
	private AddDeviceListener mAddDeviceListener;
	private Response response;
	/**
	 * Both status fields stay null until a reply has been parsed, and afterwards keep the last
	 * parsed values until another reply replaces them.
	 */
	private String statusCode = null;
	private String statusMSG = null;
	private final String ADD_DEVICE_URL = "/v1/user/add_device";
	private String token; 
	private String deviceID;
	private String pin;
	private String apiKey;
	private String apiToken;
	private String time;
	private String deviceInfo;
	private String reqKey;

	public interface AddDeviceListener {
		public void onAddDeviceTaskFinish(boolean result);
	}

	public AddDevice(AddDeviceListener addDeviceListener,
			String token, String deviceID, String pin, 
			String apiKey, String apiToken, String time, String deviceInfo,
			String reqKey) {
		this.mAddDeviceListener = addDeviceListener;
		this.token = token;
		this.deviceID = deviceID;
		this.pin = pin;
		this.apiKey = apiKey;
		this.apiToken = apiToken;
		this.time = time;
		this.deviceInfo = deviceInfo;
		this.reqKey = reqKey;
	}

	public void startAddDeviceTask() {
		try {
			mAddDeviceTask = new AddDeviceTask();
			// The argument order must match the params indexes read in doInBackground; swapping
			// two values would send each one under the wrong form key.
			mAddDeviceTask.execute(token, deviceID, pin, apiKey, apiToken, time, deviceInfo, reqKey);
		} catch( Exception e) {			
			e.printStackTrace();
		}		
	}

	public void cancelAddDeviceTask() {
		if (mAddDeviceTask != null) {
			// Calls the callback directly while isCancelled() is still false, so cancel is asked
			// with false and an HTTP call already in flight is not interrupted; if the task was
			// still running, onPostExecute is skipped and the listener gets no callback.
			mAddDeviceTask.onCancelled();
		}
	}

	public String getStatusCode() {
		return statusCode;

	}
	public String getStatusMsg() {
		return statusMSG;
	}

	public class AddDeviceTask extends AsyncTask<String, Void, Boolean> {
		private String token;
		private String deviceID;		
		private String pin;
		private String apiKey;
		private String apiToken;
		private String time;
		private String deviceInfo;
		private String reqKey;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mAddDeviceTask != null) {
				mAddDeviceTask.cancel(this.isCancelled());
				mAddDeviceTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			token = params[0];	
			deviceID = params[1];
			pin = params[2];
			apiKey = params[3];
			apiToken = params[4];
			time = params[5];
			deviceInfo = params[6];
			reqKey = params[7];

			String url = HuzzaDefine.DATABASE_SERVER_IP + ADD_DEVICE_URL;
			HttpPost httpRequest = new HttpPost(url);

			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("token", token));	
			p.add(new BasicNameValuePair("device_id", deviceID));
			p.add(new BasicNameValuePair("pin", pin));
			p.add(new BasicNameValuePair("api_key", apiKey));
			p.add(new BasicNameValuePair("api_token", apiToken));
			p.add(new BasicNameValuePair("time", time));
			p.add(new BasicNameValuePair("device_info", deviceInfo));
			p.add(new BasicNameValuePair("req_key", reqKey));
			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);

				// A 400 or 500 body is parsed just like a 200 one, so true means a status object
				// was read, not that the server accepted the device, and callers must check
				// getStatusCode. Any other HTTP status leaves result false.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK					
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					try {
						// An empty body makes Gson return null, and a body without a status object
						// leaves status null; either way the next line throws
						// NullPointerException, which is caught below, so result stays false and
						// the earlier status values are kept.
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
			// Runs on the main thread, and when result is true the status getters already hold
			// this run's values.
			mAddDeviceListener.onAddDeviceTaskFinish(result);
			mAddDeviceTask = null;			
		}

	}
	/**
	 * Gson target for a body shaped like {"status":{"code":...,"message":...}}; any other
	 * top-level keys are ignored.
	 */
	private class Response {
		Status status;

		private class Status {
			String code;
			String message;
		}
	}

}
