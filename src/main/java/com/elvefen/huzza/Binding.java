/*
 * Binds a device to a service by posting a form on a background AsyncTask and reporting the
 * outcome through BindingListener. The constructor stores seven values, and startBindingTask
 * passes them to BindingTask in a set order. doInBackground reads them back by position, adds a
 * fixed req_key and sends the form. For a 200, 400 or 500 reply, the JSON status code and message
 * are written to the outer object. getStatusCode and getStatusMsg read them there after the
 * listener fires on the main thread.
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

public class Binding {
	private BindingTask mBindingTask = null;
	private BindingListener mBindingListener;
	private Response response;
	private String statusCode = null;
	private String statusMSG = null;
	private final String BINDING_URL = "/sigmu/v1/binding";
	private String token; 
	private String serviceID;
	private String deviceID;
	private String apiKey;
	private String apiToken;
	private String time;
	private String deviceInfo;

	public interface BindingListener {
		public void onBindingTaskFinish(boolean result);
	}

	public Binding(BindingListener BindingListener,
			String token, String serviceID, String deviceID, String deviceInfo, 
			String apiKey, String apiToken, String time) {
		this.mBindingListener = BindingListener;
		this.token = token;
		this.serviceID = serviceID;
		this.deviceID = deviceID;
		this.apiKey = apiKey;
		this.apiToken = apiToken;
		this.time = time;
		this.deviceInfo = deviceInfo;
	}

	public void startBindingTask() {
		try {
			mBindingTask = new BindingTask();
			// This order differs from the field declarations but matches indexes 0 to 6 in
			// doInBackground, with serviceID second and deviceInfo fourth; changing one side
			// without the other mislabels the form fields.
			mBindingTask.execute(token, serviceID, deviceID, deviceInfo, apiKey, apiToken, time);
		} catch( Exception e) {			
			e.printStackTrace();
		}		
	}

	public void cancelBindingTask() {
		if (mBindingTask != null) {
			// Invokes the callback directly while isCancelled() is still false, so a running HTTP
			// call is not interrupted; the listener is then not called for this run.
			mBindingTask.onCancelled();
		}
	}

	public String getStatusCode() {
		return statusCode;

	}
	public String getStatusMsg() {
		return statusMSG;
	}

	public class BindingTask extends AsyncTask<String, Void, Boolean> {
		private String token;
		private String serviceID;
		private String deviceID;
		private String deviceInfo;
		private String apiKey;
		private String apiToken;
		private String time;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Cancels this task itself, so unlike a check on the outer reference it does not
			// depend on mBindingTask still pointing at it.
			this.cancel(this.isCancelled());
			mBindingTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			token = params[0];	
			serviceID = params[1];
			deviceID = params[2];
			deviceInfo = params[3];
			apiKey = params[4];
			apiToken = params[5];
			time = params[6];

			String url = HuzzaDefine.DATABASE_SERVER_IP + BINDING_URL;
			HttpPost httpRequest = new HttpPost(url);

			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("token", token));	
			p.add(new BasicNameValuePair("service_id", serviceID));
			p.add(new BasicNameValuePair("device_id", deviceID));
			p.add(new BasicNameValuePair("device_info", deviceInfo));
			p.add(new BasicNameValuePair("api_key", apiKey));
			p.add(new BasicNameValuePair("api_token", apiToken));
			p.add(new BasicNameValuePair("time", time));
			// Unlike the other values, req_key is not supplied by the caller; every binding
			// request sends the literal "true".
			p.add(new BasicNameValuePair("req_key", "true"));
			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);

				// Only these three codes have their body parsed; 400 and 500 replies still give
				// true when they carry a status, so the server's verdict is in getStatusCode.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK					
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					try {
						// A body that is not JSON throws JsonSyntaxException, and one without a
						// status object throws NullPointerException on the next line; both leave
						// result false and the earlier status values unchanged.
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
			// Reached only when the task was not cancelled; clearing the reference afterwards
			// makes cancelBindingTask do nothing once the result has been delivered.
			mBindingListener.onBindingTaskFinish(result);
			mBindingTask = null;		
		}
	}

	/**
	 * Mirrors the JSON body {"status":{"code":...,"message":...}}, which Gson fills by field name.
	 */
	private class Response {
		Status status;

		private class Status {
			String code;
			String message;
		}
	}
}
