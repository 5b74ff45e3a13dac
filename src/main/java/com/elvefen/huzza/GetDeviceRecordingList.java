/*
 * Fetches a device's recording segments for a time range from the server. It passes them to a
 * listener on the main thread, together with the overall start and end time of the reply. The
 * constructors store the token, device id, end time, range and an attempt count, and
 * startGetDeviceRecordingListTask hands the first four to an AsyncTask. The task POSTs them as a
 * UTF-8 form and repeats the request, up to the attempt count, when it times out. It then parses
 * the JSON with Gson into this object's status, time and segment fields, which onPostExecute and
 * the getters read.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GetDeviceRecordingList {
	
	private static final String TAG = "GetDeviceRecordingList";	
	private final String GET_DEVICE_RECORDING_LIST_URL = "/cvr/v1/user/get_video_list";
	private GetDeviceRecordingListTask mGetDeviceRecordingListTask = null;
	private GetDeviceRecordingListListener mGetDeviceRecordingListListener;
	
	/**
	 * Null until a reply with a status object is parsed; the task sets it to an empty array when
	 * the reply has no device_list.
	 */
	private DeviceRecodringList[] mDeviceRecordingList = null;
	
	private Response response;
	private String statusCode = null;
	private String statusMSG = null;
	/**
	 * Overall start and end times from the reply's top-level start_time and end_time keys; they
	 * stay null if those keys are absent.
	 */
	private String mainStartTime = null;
	private String mainEndTime = null;
	
	private String token;
	private String device_id;
	private String end_time;
	private String rage;
	/**
	 * Number of attempts, not extra retries: 1 means a single request, and 0 or less means no
	 * request and a false result.
	 */
	private int m_retry_count;
	
	public interface GetDeviceRecordingListListener {		 
	    /**
	     * When task is completed, this method will be called
	     * @param result
	     */
		public void onGetDeviceRecordingListTaskFinish(boolean result);
		public void onGetDeviceRecordingListTaskDataReceived(String main_start_time, String main_endtime, DeviceRecodringList[] drl);
	 }
	
	public GetDeviceRecordingList(GetDeviceRecordingListListener GetDeviceRecordingListListener,
			                      String token, String device_id, String end_time, String range) {
		// Defaults to one attempt, so a timeout is not retried.
		this(GetDeviceRecordingListListener, 1, token, device_id, end_time, range);
	}
	
	public GetDeviceRecordingList(GetDeviceRecordingListListener GetDeviceRecordingListListener,
            					  int retry_count, String token, String device_id, String end_time, String range) {
		mGetDeviceRecordingListListener = GetDeviceRecordingListListener;
		m_retry_count = retry_count;
		this.token = token;
		this.device_id = device_id;
		this.end_time = end_time;
		this.rage = range;
	}
	
	public void startGetDeviceRecordingListTask() {
		try {
			mGetDeviceRecordingListTask = new GetDeviceRecordingListTask();
			// Passed in the order doInBackground reads them by index; the attempt count is read
			// from the outer field, not passed.
			mGetDeviceRecordingListTask.execute(token, device_id, end_time, rage);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public void cancelGetDeviceRecordingListTask() {
		if (mGetDeviceRecordingListTask != null) {
			mGetDeviceRecordingListTask.onCancelled();
		}
	}
	
	/**
	 * Gson target whose field names must match the JSON keys exactly.
	 */
	private class Response {
		Status status;
		class Status {
			String code;
			String message;
		}
		String start_time;
		String end_time;
		DeviceRecodringList[] device_list;
	}
	
	/**
	 * One recorded segment; times and length stay strings as received.
	 */
	public class DeviceRecodringList implements Serializable {
		public String start_time;
		public String end_time;
		public String length;
	}
	
	public String getStatusCode() {
		return statusCode;
	}
	
	public String getStatusMsg() {
		return statusMSG;
	}
	
	public String getMainStartTime() {
		return mainStartTime;
	}
	
	public String getMainEndTime() {
		return mainEndTime;
	}
	
	public DeviceRecodringList[] getDeviceRecordingList() {
		return mDeviceRecordingList;
	}
	
	public class GetDeviceRecordingListTask extends AsyncTask<String, Void, Boolean> {
		private String token;
		private String device_id;
		private String end_time;
		private String range;
		
		@Override
		protected void onCancelled() {
			super.onCancelled();    
		   	// isCancelled() is false on the first call, so cancel(false) is requested and a
		   	// request in progress is not interrupted; AsyncTask then skips onPostExecute, so no
		   	// listener callback follows.
		   	if (mGetDeviceRecordingListTask != null) {
		   		mGetDeviceRecordingListTask.cancel(isCancelled());
		   		mGetDeviceRecordingListTask = null;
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
			device_id = token_in[1];
			end_time = token_in[2];
			range = token_in[3];
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + GET_DEVICE_RECORDING_LIST_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("token", token));
			params.add(new BasicNameValuePair("device_id", device_id));
			params.add(new BasicNameValuePair("end_time", end_time));
			params.add(new BasicNameValuePair("range", range));
			
			// only a timeout leads to another attempt; every other outcome ends the loop
			for (int i = 0; i < m_retry_count; ++i) {
				try {
					httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
					HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
					// 400 and 500 bodies are parsed as well, so a server error still gives true
					// with its code and message; any other status is only logged and ends the
					// loop.
					if (httpResponse.getStatusLine().getStatusCode() == 200 ||
							httpResponse.getStatusLine().getStatusCode() == 400 ||
							httpResponse.getStatusLine().getStatusCode() == 500) {
						String response_json = EntityUtils.toString(httpResponse.getEntity());
						try {
							Gson gson = new Gson();
							response = gson.fromJson(response_json, new Response().getClass());
							// Without a status object this throws NullPointerException, caught
							// below, before the times and segments are replaced.
							statusCode   = response.status.code;
							mainStartTime = response.start_time;
							mainEndTime = response.end_time;
							statusMSG    = response.status.message;
							mDeviceRecordingList = response.device_list;
							if (mDeviceRecordingList == null) {
								Log.d("tester", "GetDeviceRecordingListTask :: mDeviceRecordingList is null");
								mDeviceRecordingList = new DeviceRecodringList[0];
							}
							result = true;	
						} catch (JsonSyntaxException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					} else {
						Log.d(TAG, "error code = " + httpResponse.getStatusLine().getStatusCode());
					}
				} catch (InterruptedIOException e) {
					e.printStackTrace();
					Log.d(TAG, "timeout, retry count = " + i);
					continue;
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				} 
				// Reached after a parsed reply, an unlisted status or a failure other than a
				// timeout.
				break;
			}
			
		    return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Data is sent before the finish flag, even on failure, when the values may be null.
			mGetDeviceRecordingListListener.onGetDeviceRecordingListTaskDataReceived(mainStartTime, mainEndTime, mDeviceRecordingList);
	        mGetDeviceRecordingListListener.onGetDeviceRecordingListTaskFinish(result);
	        mGetDeviceRecordingListTask = null;
		}	
	}
}
