/*
 * Posts an edit request for a shared device with a token, a device id and credentials, then
 * reports through a listener. The constructor stores the values, and startEditShareDeviceTask runs
 * an AsyncTask that sends the form from a worker thread and parses the JSON status reply. The
 * status code and message are written into this object. They are meaningful only after
 * onEditShareDeviceTaskFinish runs on the UI thread.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class EditShareDevice
{
	/**
	 * Must be non-null; onPostExecute invokes it without a check.
	 */
	private EditShareDeviceListener mEditShareDeviceListener = null;
	private EditShareDeviceTask mEditShareDeviceTask = null;
	/**
	 * Written from the worker thread. It stays null until a status body parses and is unchanged
	 * after a failed call.
	 */
	private String statusCode = null;
	private String statusMSG = null;
	private final String EDIT_DEVICE_URL = "/v1/user/edit_share_device";	
	private String token;
	private String deviceID;
	private String apiKey;
	private String apiToken;
	private String time;
	private String deviceInfo;
	
	public interface EditShareDeviceListener
	{
		void onEditShareDeviceTaskFinish(boolean result);
	}
	
	/**
	 * Callers pass deviceID after time here, unlike EditDevice. The fields are assigned by name,
	 * so this order does not affect the execute order.
	 */
	public EditShareDevice(EditShareDeviceListener EditShareDeviceListener,
			String token, String apiKey, String apiToken, String time, String deviceID, String deviceInfo)
	{
		mEditShareDeviceListener = EditShareDeviceListener;	
		this.token = token;
		this.deviceID = deviceID;
		this.apiKey = apiKey;
		this.apiToken = apiToken;
		this.time = time;
		this.deviceInfo = deviceInfo;
	}
	
	/**
	 * A new task is built each time because an AsyncTask can execute only once.
	 */
	public void startEditShareDeviceTask()
	{
		try
		{
			mEditShareDeviceTask = new EditShareDeviceTask();
			// This order, not the constructor's, is the one doInBackground indexes: 0 token, 1
			// deviceID, 2 apiKey, 3 apiToken, 4 time, 5 deviceInfo.
			mEditShareDeviceTask.execute(token, deviceID, apiKey, apiToken, time, deviceInfo);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Invokes onCancelled directly to cancel and clear the field in one step.
	 */
	public void cancelEditShareDeviceTask()
	{
		if(mEditShareDeviceTask != null)
		{
			mEditShareDeviceTask.onCancelled();
		}
	}
	
	public String getStatusCode()
	{
		return statusCode;
	}

	public String getStatusMsg()
	{
		return statusMSG;
	}
	
	public class EditShareDeviceTask extends AsyncTask<String, Void, Boolean>
	{
		private String token, apiKey, apiToken, time, deviceID, deviceInfo;
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// On the first cancel this passes false, so an in-flight request is not interrupted.
			// AsyncTask will not run onPostExecute afterwards, so the listener is not called.
			cancel(isCancelled());
			// Clears the field without checking that it still refers to this task.
			mEditShareDeviceTask = null;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			// True means a status body parsed; whether the edit succeeded is in getStatusCode.
			boolean result = false;
			
			token = params[0];
			deviceID = params[1];
			apiKey = params[2];
			apiToken = params[3];
			time = params[4];
			deviceInfo = params[5];
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + EDIT_DEVICE_URL;

			HttpPost httpRequest = new HttpPost(url);

			List<NameValuePair> p = new ArrayList<NameValuePair>();
			
			p.add(new BasicNameValuePair("token", token));
			p.add(new BasicNameValuePair("api_key", apiKey));
			p.add(new BasicNameValuePair("api_token", apiToken));
			p.add(new BasicNameValuePair("time", time));		
			p.add(new BasicNameValuePair("device_id", deviceID));
			p.add(new BasicNameValuePair("device_info", deviceInfo));
			
			try
			{
				httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
				HttpClient client = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT);	
				HttpResponse httpResponse = client.execute(httpRequest);
				
				// Bodies of 400 and 500 replies are parsed as well. Any other code yields false
				// and leaves the fields untouched.
				if(httpResponse.getStatusLine().getStatusCode() == 200 ||
						httpResponse.getStatusLine().getStatusCode() == 400 ||
						httpResponse.getStatusLine().getStatusCode() == 500)
				{
					String response_json = EntityUtils.toString(httpResponse.getEntity());

					try
					{
						Gson gson = new Gson();
						// If the body is empty, Gson returns null; if it lacks "status", status is
						// null. The NullPointerException on the next line is caught, so result
						// stays false.
						response = gson.fromJson(response_json, new Response().getClass()); // JSON to Response
						statusCode = response.status.code;
						statusMSG = response.status.message;
						result = true;
					}
					catch(JsonSyntaxException e)
					{
						e.printStackTrace();
					}
					catch(NullPointerException e)
					{
						e.printStackTrace();
					}
				}
			}
			catch(ConnectTimeoutException e) /* timeout */
			{
				e.printStackTrace();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
				
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			// UI thread; it receives doInBackground's return value.
			mEditShareDeviceListener.onEditShareDeviceTaskFinish(result);
			mEditShareDeviceTask = null;
		}
	}
	
	private Response response;

	private class Response
	{
		Status status;
		
		private class Status
		{
			String code;
			String message;
		}
	}
}
