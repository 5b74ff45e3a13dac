/*
 * Requests the user's device list from the server in the background and reports it to a listener
 * on the main thread. The constructors store the token, API key and token, time, and a profile
 * flag turned into the string "true" or "false". startGetDeviceListTask passes these to an
 * AsyncTask that POSTs them as a UTF-8 form. The task writes the raw reply body, the parsed status
 * code and message, and the device array to this object's fields. The getters return those fields,
 * and onPostExecute hands them to the listener, data callback first.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GetDeviceList {
	
	/**
	 * Path only; the task joins it to HuzzaDefine.DATABASE_SERVER_IP.
	 */
	private final String GET_DEVICE_LIST_URL = "/v1/user/get_device_list";
	private GetDeviceListTask mGetDeviceListTask = null;
	private GetDeviceListListener mGetDeviceListListener;
	
	private DeviceList[] mDeviceList = null;
	/**
	 * Raw JSON body of the last 200, 400 or 500 reply, kept even when parsing fails; returned by
	 * getResponse.
	 */
	private String response_string = null;
	
	private Response response;
	private String statusCode = null;
	private String statusMSG = null;
	
	private String token;
	private String apiKey;
	private String apiToken;
	private String time;
	private String profile;
	
	public interface GetDeviceListListener {		 
	    /**
	     * When task is completed, this method will be called
	     * @param result
	     */
		public void onGetDeviceListTaskFinish(boolean result);
		public void onGetDeviceListTaskDataReceived(DeviceList[] DeviceList);
	 }
	
	/**
	 * The boolean is stored as a string because every task argument travels through execute as a
	 * String.
	 */
	public GetDeviceList(GetDeviceListListener GetDeviceListListener, String token, String apiKey, String apiToken, String time, boolean profile) {
		mGetDeviceListListener = GetDeviceListListener;
		this.token = token;
		this.apiKey = apiKey;
		this.apiToken = apiToken;
		this.time = time;
		if (profile) {
			this.profile = "true";
		} else {
			this.profile = "false";
		}
	}
	
	/**
	 * Leaves profile as "false".
	 */
	public GetDeviceList(GetDeviceListListener GetDeviceListListener, String token, String apiKey, String apiToken, String time) {
		this(GetDeviceListListener, token, apiKey, apiToken, time, false);
	}
	
	public void startGetDeviceListTask() {
		try {
			mGetDeviceListTask = new GetDeviceListTask();
			// Order matters: doInBackground reads these five values by index 0 to 4.
			mGetDeviceListTask.execute(token, apiKey, apiToken, time, profile);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Invokes the task's onCancelled hook, which cancels only if this is still the current task.
	 */
	public void cancelGetDeviceListTask() {
		if (mGetDeviceListTask != null) {
			mGetDeviceListTask.onCancelled();
		}
	}
	
	private class Response {
		Status status;
		class Status {
			String code;
			String message;
		}
		/**
		 * Filled by Gson from the device_list key.
		 */
		DeviceList[] device_list;
	}
	
	public String getStatusCode() {
		return statusCode;
	}
	
	public String getStatusMsg() {
		return statusMSG;
	}
	
	public String getResponse() {
		return response_string;
	}
	
	public DeviceList[] getDeviceList() {
		return mDeviceList;
	}
	
	public class GetDeviceListTask extends AsyncTask<String, Void, Boolean> {
		private String token;
		private String apiKey;
		private String apiToken;
		private String time;
		private String porfile;
		
		@Override
		protected void onCancelled() {
			super.onCancelled();    
		   	// Comparing to this keeps a stale task from cancelling or clearing a newer one started
		   	// later; isCancelled() is false on the first call, so cancel(false) leaves a running
		   	// request uninterrupted.
		   	if (mGetDeviceListTask == this) {
		   		mGetDeviceListTask.cancel(isCancelled());
		   		mGetDeviceListTask = null;
		   	}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... token_in) {
			boolean result = false;
			token = token_in[0];
			apiKey = token_in[1];
			apiToken = token_in[2];
			time = token_in[3];
			// profile here is the outer field, since the task's own field is spelled porfile; it
			// receives the same value it already held.
			profile = token_in[4];
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + GET_DEVICE_LIST_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("api_key", apiKey));
			params.add(new BasicNameValuePair("api_token", apiToken));
			params.add(new BasicNameValuePair("time", time));
			params.add(new BasicNameValuePair("profile", profile));
			
			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				// 400 and 500 bodies are also parsed, so the server's error code and message reach
				// statusCode and statusMSG with result true; other statuses leave result false.
				if (httpResponse.getStatusLine().getStatusCode() == 200 ||
						httpResponse.getStatusLine().getStatusCode() == 400 ||
						httpResponse.getStatusLine().getStatusCode() == 500) {
					response_string = EntityUtils.toString(httpResponse.getEntity());
					try {
						Gson gson = new Gson();
						response = gson.fromJson(response_string, new Response().getClass());
						// If the body has no status object this throws NullPointerException,
						// caught below, and the device array keeps its earlier value.
						statusCode   = response.status.code;
						statusMSG    = response.status.message;
						mDeviceList = response.device_list;
						// An empty array, not null, signals a parsed reply with no devices.
						if (mDeviceList == null) {
							mDeviceList = new DeviceList[0];
						}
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
			// Both callbacks fire even when result is false; the array is then null or left over
			// from an earlier run.
			mGetDeviceListListener.onGetDeviceListTaskDataReceived(mDeviceList);
	        mGetDeviceListListener.onGetDeviceListTaskFinish(result);
	        mGetDeviceListTask = null;
		}	
	}
}
