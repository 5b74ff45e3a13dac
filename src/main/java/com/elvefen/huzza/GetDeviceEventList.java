/*
 * Fetches a device's event list from the server in the background and hands it to a listener on
 * the main thread. The constructor stores the token, device id, time window, range and detail
 * values, and startGetDeviceEventListTask passes them to an AsyncTask. That task POSTs them as a
 * UTF-8 form, parses the JSON reply with Gson, and writes the status code, message and event array
 * into this object's fields. onPostExecute then calls the listener's data callback before its
 * finish callback. The getters read the same fields, so they hold results only once the task has
 * run.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GetDeviceEventList {
	
	/**
	 * Path only; the task prefixes it with HuzzaDefine.DATABASE_SERVER_IP to form the request URL.
	 */
	private final String GET_DEVICE_EVENT_LIST_URL = "/cvr/v1/user/get_event_list";
	/**
	 * Holds the running task so cancel can reach it; it is cleared after the task finishes or is
	 * cancelled.
	 */
	private GetDeviceEventListTask mGetDeviceEventListTask = null;
	private GetDeviceEventListListener mGetDeviceEventListListener;
	
	/**
	 * Written by the background task and read on the main thread, both in onPostExecute and
	 * through getDeviceRecordingList.
	 */
	private DeviceEventList[] mDeviceEventList = null;
	
	private Response response;
	private String statusCode = null;
	private String statusMSG = null;
	
	private String token;
	private String device_id;
	private String start_time;
	private String end_time;
	private String range;
	private String detail;
	
	/**
	 * Both methods run on the main thread from onPostExecute, data first and finish second, and
	 * neither runs if the task is cancelled before it completes.
	 */
	public interface GetDeviceEventListListener {		 
	    /**
	     * When task is completed, this method will be called
	     * @param result
	     */
		public void onGetDeviceEventListTaskFinish(boolean result);
		/**
		 * Receives the shared event array, which may be null if no reply was parsed.
		 */
		public void onGetDeviceEventListTaskDataReceived(DeviceEventList[] eventList);
	 }
	
	public GetDeviceEventList(GetDeviceEventListListener GetGetDeviceEventListListener,
			                    String token, String device_id, String start_time, String end_time, String range, String detail) {
		mGetDeviceEventListListener = GetGetDeviceEventListListener;
		this.token = token;
		this.device_id = device_id;
		this.start_time = start_time;
		this.end_time = end_time;
		this.range = range;
		this.detail = detail;
	}
	
	/**
	 * Each call creates a fresh task, since an AsyncTask instance may execute only once; the six
	 * values are passed in the order doInBackground reads them by index.
	 */
	public void startGetDeviceEventListTask() {
		try {
			mGetDeviceEventListTask = new GetDeviceEventListTask();
			mGetDeviceEventListTask.execute(token, device_id, start_time, end_time, range, detail);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Calls the task's onCancelled hook directly rather than cancel; that override then cancels
	 * the task and drops the reference.
	 */
	public void cancelGetDeviceRecordingListTask() {
		if (mGetDeviceEventListTask != null) {
			mGetDeviceEventListTask.onCancelled();
		}
	}
	
	/**
	 * Gson target whose field names must match the JSON keys status, code, message and event_list
	 * exactly.
	 */
	private class Response {
		Status status;
		class Status {
			String code;
			String message;
		}
		DeviceEventList[] event_list;
	}
	
	/**
	 * One event as sent by the server; all fields are kept as strings with no parsing.
	 */
	public class DeviceEventList implements Serializable {
		public String id;
		public String time;
		public String type;
		public String description;
		public String snapshot;
		public String clip;
	}
	
	public String getStatusCode() {
		return statusCode;
	}
	
	public String getStatusMsg() {
		return statusMSG;
	}
	
	public DeviceEventList[] getDeviceRecordingList() {
		return mDeviceEventList;
	}
	
	public class GetDeviceEventListTask extends AsyncTask<String, Void, Boolean> {
		private String token;
		private String device_id;
		private String start_time;
		private String end_time;
		private String range;
		private String detail;
		
		@Override
		protected void onCancelled() {
			super.onCancelled();    
		   	// isCancelled() is still false on the first call, so cancel(false) is requested and an
		   	// HTTP request in progress is not interrupted; once cancelled, AsyncTask skips
		   	// onPostExecute, so the listener gets no callback.
		   	if (mGetDeviceEventListTask != null) {
		   		mGetDeviceEventListTask.cancel(isCancelled());
		   		mGetDeviceEventListTask = null;
		   	}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(String... token_in) {
			// Stays false unless a reply arrives with status 200, 400 or 500 and parses with a
			// status object.
			boolean result = false;
			token = token_in[0];
			device_id = token_in[1];
			start_time = token_in[2];
			end_time = token_in[3];
			range = token_in[4];
			detail = token_in[5];
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + GET_DEVICE_EVENT_LIST_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("device_id", device_id));
			params.add(new BasicNameValuePair("start_time", start_time));
			params.add(new BasicNameValuePair("end_time", end_time));
			params.add(new BasicNameValuePair("range", range));
			params.add(new BasicNameValuePair("detail", detail));
			
			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				// 400 and 500 bodies are parsed too, so a server error still yields true, with its
				// code and message in statusCode and statusMSG; any other status leaves result
				// false and the fields as they were.
				if (httpResponse.getStatusLine().getStatusCode() == 200 ||
						httpResponse.getStatusLine().getStatusCode() == 400 ||
						httpResponse.getStatusLine().getStatusCode() == 500) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					try {
						Gson gson = new Gson();
						response = gson.fromJson(response_json, new Response().getClass());
						// A body without a status object makes this throw NullPointerException,
						// caught below, before the event list is replaced.
						statusCode   = response.status.code;
						statusMSG    = response.status.message;
						mDeviceEventList = response.event_list;
						// An empty array lets listeners iterate without a null check when the
						// server sent no events.
						if (mDeviceEventList == null) {
							mDeviceEventList = new DeviceEventList[0];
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
			// Both callbacks fire even on failure, when the array may be null or left over from an
			// earlier run.
			mGetDeviceEventListListener.onGetDeviceEventListTaskDataReceived(mDeviceEventList);
	        mGetDeviceEventListListener.onGetDeviceEventListTaskFinish(result);
	        // Clearing the reference makes a later cancel call do nothing.
	        mGetDeviceEventListTask = null;
		}	
	}
}
