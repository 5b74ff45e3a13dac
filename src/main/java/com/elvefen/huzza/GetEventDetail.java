/*
 * Loads the details of one event by id from the server in the background and reports them to a
 * listener on the main thread. The constructor keeps the token and event id, and
 * startGetEventDetailTask passes them to an AsyncTask. That task POSTs them as a UTF-8 form and
 * parses the JSON reply with Gson. It writes the status code, message and event to this object's
 * fields. onPostExecute hands those fields to the listener, data first, and the getters return
 * them.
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

public class GetEventDetail {
	
	private final String GET_EVENT_DETAIL_URL = "/cvr/v1/user/get_event_detail";
	private GetEventDetailTask mGetEventDetailTask = null;
	private GetEventDetailListener mGetEventDetailListener;
	
	/**
	 * Null until a reply with a status object is parsed; an empty EventDetail with all fields null
	 * stands in when the event key is missing.
	 */
	private EventDetail mEventDetail = null;
	
	private Response response;
	private String statusCode = null;
	private String statusMSG = null;
	
	private String token;
	private String event_id;
	
	public interface GetEventDetailListener {		 
	    /**
	     * When task is completed, this method will be called
	     * @param result
	     */
		public void onGetEventDetailTaskFinish(boolean result);
		public void onGetEventDetailTaskDataReceived(EventDetail eventDetail);
	 }
	
	public GetEventDetail(GetEventDetailListener getGetEventDetailListener,
			                    String token, String event_id) {
		mGetEventDetailListener = getGetEventDetailListener;
		this.token = token;
		this.event_id = event_id;
	}
	
	public void startGetEventDetailTask() {
		try {
			mGetEventDetailTask = new GetEventDetailTask();
			// doInBackground reads the token at index 0 and the id at index 1.
			mGetEventDetailTask.execute(token, event_id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Calls the task's onCancelled hook directly, which requests the cancel itself.
	 */
	public void cancelGetEventDetailTask() {
		if (mGetEventDetailTask != null) {
			mGetEventDetailTask.onCancelled();
		}
	}
	
	private class Response {
		Status status;
		class Status {
			String code;
			String message;
		}
		/**
		 * Filled by Gson from the event key.
		 */
		EventDetail event;
	}
	
	public class EventDetail {
		public String id;
		public String time;
		public String type;
		public String description;
		public String snapshot;
	}
	
	public String getStatusCode() {
		return statusCode;
	}
	
	public String getStatusMsg() {
		return statusMSG;
	}
	
	public EventDetail getEventDetail() {
		return mEventDetail;
	}
	
	public class GetEventDetailTask extends AsyncTask<String, Void, Boolean> {
		private String token;
		private String event_id;
		
		@Override
		protected void onCancelled() {
			super.onCancelled();    
		   	// Cancels this task even if it is no longer the current one; isCancelled() is false on
		   	// the first call, so a running request is not interrupted.
		   	cancel(isCancelled());
		   	// The reference is cleared only if no newer task has replaced it.
		   	if (mGetEventDetailTask == this) {
		   		mGetEventDetailTask = null;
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
			event_id = token_in[1];
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + GET_EVENT_DETAIL_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("token", token));
			// The server receives the event id under the key id.
			params.add(new BasicNameValuePair("id", event_id));
			
			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8")); 
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
				// 400 and 500 bodies are parsed as well, giving true with the server's code and
				// message; other statuses leave result false.
				if (httpResponse.getStatusLine().getStatusCode() == 200 ||
						httpResponse.getStatusLine().getStatusCode() == 400 ||
						httpResponse.getStatusLine().getStatusCode() == 500) {
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					try {
						Gson gson = new Gson();
						response = gson.fromJson(response_json, new Response().getClass());
						// A body without a status object throws NullPointerException here, caught
						// below, and mEventDetail keeps its earlier value.
						statusCode   = response.status.code;
						statusMSG    = response.status.message;
						mEventDetail = response.event;
						if (mEventDetail == null) {
							mEventDetail = new EventDetail();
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
			// Sent even when result is false, in which case the detail may be null.
			mGetEventDetailListener.onGetEventDetailTaskDataReceived(mEventDetail);
	        mGetEventDetailListener.onGetEventDetailTaskFinish(result);
	        mGetEventDetailTask = null;
		}	
	}
}
