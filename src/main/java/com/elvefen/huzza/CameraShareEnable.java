/*
 * Posts a token, api key, device id and optional user id to the cam_share_enable path from a
 * background AsyncTask, then parses the JSON reply into a status code, a message and a string
 * list. A caller builds the object with a listener and these values, then calls
 * startCameraShareEnableTask. On the UI thread the listener gets the list first and the success
 * flag second. The getters read fields that the worker thread writes, so they only mean something
 * once the listener has been called.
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

public class CameraShareEnable {
	
	private CameraShareEnableTask mCameraShareEnableTask = null;
	private CameraShareEnableListener mCameraShareEnableListener = null;
	private Response response = null;
	private String statusCode = null;
	private String statusMSG = null;
	private String[] mEnableList = null;
	private String token = null;
    private String api_key = null;
    private String device_id = null;
    private String user_id = null;
    
    private final String CAMERA_SHARE_ENABLE_URL = "/cvr/v1/cam_share_enable";

	public CameraShareEnable(CameraShareEnableListener CameraShareEnableListener,
			String token, String api_key, String device_id, String user_id) {
		this.mCameraShareEnableListener = CameraShareEnableListener;
		this.token = token;
		this.api_key = api_key;
		this.device_id = device_id;
		this.user_id = user_id;
	}
	
	/**
	 * A new task is built on each call because an AsyncTask instance can run only once. The
	 * argument order must match the indices that doInBackground reads.
	 */
	public void startCameraShareEnableTask() {
        try {
            mCameraShareEnableTask = new CameraShareEnableTask();
            mCameraShareEnableTask.execute(this.token, this.api_key, this.device_id, this.user_id);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Runs the task's onCancelled hook directly instead of AsyncTask.cancel. The hook sets the
     * cancelled flag without interrupting the worker and drops the reference, so a request in
     * flight still completes but onPostExecute is skipped.
     */
    public void cancelCameraShareEnableTask() {
        if (this.mCameraShareEnableTask != null) {
            this.mCameraShareEnableTask.onCancelled();
        }
    }
    
    public String getStatusCode() {
        return this.statusCode;
    }
    
    public String getStatusMsg() {
        return this.statusMSG;
    }
    
    public String[] getEnableList() {
        return this.mEnableList;
    }
    
    public class CameraShareEnableTask extends AsyncTask<String, Void, Boolean> {
        private String api_key;
        private String device_id;
        private String token;
        private String user_id;
    	
        @Override
        protected void onCancelled() {
            super.onCancelled();
            // isCancelled() is false on a first call, so this is cancel(false): the flag is set
            // and the worker thread is not interrupted.
            cancel(isCancelled());
            mCameraShareEnableTask = null;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

		@Override
		protected Boolean doInBackground(String... params) {
			// These assign the task's own fields, which shadow the outer fields of the same names.
			token = params[0];
			api_key = params[1];
			device_id = params[2];
			user_id = params[3];
			
			boolean result = false;
             
            String url = HuzzaDefine.DATABASE_SERVER_IP +
                    CAMERA_SHARE_ENABLE_URL;
            HttpPost httpRequest = new HttpPost(url);
            List<NameValuePair> p = new ArrayList<NameValuePair>();
            p.add(new BasicNameValuePair("token", token));
            p.add(new BasicNameValuePair("api_key", api_key));
            p.add(new BasicNameValuePair("device_id", device_id));
            // user_id is the only optional field; when it is null it is left out of the form
            // rather than sent.
            if(user_id != null)
            	p.add(new BasicNameValuePair("user_id", user_id));
            
            try {
                httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
                HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
                // Bodies of 400 and 500 replies are parsed as the same status JSON as 200. Any
                // other code leaves result false and the outer fields as they were.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ||
                        httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST ||
                        httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                    String response_json = EntityUtils.toString(httpResponse.getEntity());
                    try {
                    	// A null parse, or a reply without status, throws NullPointerException on
                    	// the next line; the catch keeps result false. For
                    	// {"status":{"code":"0","message":"ok"}} both strings are set, the list
                    	// stays null and the method returns true.
                    	response = new Gson().fromJson(response_json, Response.class);
                    	statusCode = response.status.code;
                    	statusMSG = response.status.message;
                        mEnableList = response.enable_list;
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
            // The list goes out before the flag, and even when result is false; in that case it
            // holds an earlier run's value or null.
            mCameraShareEnableListener.onCameraShareEnableDataReceived(mEnableList);
            mCameraShareEnableListener.onCameraShareEnableTaskFinish(result);
            mCameraShareEnableTask = null;
        }
	}
	
	private class Response {
        Status status;
        String[] enable_list;

        private class Status {
            String code;
            String message;
        }
    }
	
	public interface CameraShareEnableListener {
        void onCameraShareEnableDataReceived(String[] enableList);
        void onCameraShareEnableTaskFinish(boolean result);
    }

}
