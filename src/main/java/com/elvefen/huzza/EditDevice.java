/*
 * Posts a device-edit request carrying a token, a device id and request credentials, then reports
 * back through a listener. The constructor stores the values, and startEditDeviceTask runs an
 * AsyncTask that sends the form on a worker thread and parses the JSON status from the body. That
 * status lands in statusCode and statusMSG, which callers should read only after
 * onEditDeviceTaskFinish fires on the UI thread.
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

public class EditDevice
{
	/**
	 * Must be non-null; onPostExecute calls it unchecked.
	 */
	private EditDeviceListener mEditDeviceListener = null;
	/**
	 * Current task, or null once it has finished or been cancelled.
	 */
	private EditDeviceTask mEditDeviceTask = null;
	/**
	 * Set from the worker thread. It stays null until a status body parses and keeps the old value
	 * after a failed call.
	 */
	private String statusCode = null;
	private String statusMSG = null;
	private final String EDIT_DEVICE_URL = "/v1/user/edit_device";	
	private String token;
	private String deviceID;
	private String apiKey;
	private String apiToken;
	private String time;
	private String deviceInfo;
	
	public interface EditDeviceListener
	{
		void onEditDeviceTaskFinish(boolean result);
	}
	
	public EditDevice(EditDeviceListener editDeviceListener,
			String token, String deviceID, String apiKey, String apiToken, String time, String deviceInfo)
	{
		mEditDeviceListener = editDeviceListener;	
		this.token = token;
		this.deviceID = deviceID;
		this.apiKey = apiKey;
		this.apiToken = apiToken;
		this.time = time;
		this.deviceInfo = deviceInfo;
	}
	
	/**
	 * Builds a new task on each call, since an AsyncTask runs once. The execute argument order
	 * must match the indices read in doInBackground.
	 */
	public void startEditDeviceTask()
	{
		try
		{
			mEditDeviceTask = new EditDeviceTask();
			mEditDeviceTask.execute(token, deviceID, apiKey, apiToken, time, deviceInfo);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Routes through the task's onCancelled so that the cancel flag and the field reset happen
	 * together.
	 */
	public void cancelEditDeviceTask()
	{
		if(mEditDeviceTask != null)
		{
			mEditDeviceTask.onCancelled();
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
	
	public class EditDeviceTask extends AsyncTask<String, Void, Boolean>
	{
		private String token, deviceID, apiKey, apiToken, time, deviceInfo;
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// On a first cancel isCancelled() is false, so the running request is not interrupted.
			// AsyncTask then skips onPostExecute, so the listener is not notified.
			cancel(isCancelled());
			// The identity check keeps a newer task's reference intact.
			if(mEditDeviceTask == this)
				mEditDeviceTask = null;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			// True only when a status body parsed; the server's verdict is in getStatusCode.
			boolean result = false;
			
			// 0 token, 1 deviceID, 2 apiKey, 3 apiToken, 4 time, 5 deviceInfo, as passed by
			// startEditDeviceTask.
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
			p.add(new BasicNameValuePair("device_id", deviceID));
			p.add(new BasicNameValuePair("api_key", apiKey));
			p.add(new BasicNameValuePair("api_token", apiToken));
			p.add(new BasicNameValuePair("time", time));
			p.add(new BasicNameValuePair("device_info", deviceInfo));
			
			try
			{
				httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
				HttpClient client = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT);	
				HttpResponse httpResponse = client.execute(httpRequest);
				
				// Error codes 400 and 500 are parsed like 200. Other codes return false without
				// reading the body.
				if(httpResponse.getStatusLine().getStatusCode() == 200 ||
						httpResponse.getStatusLine().getStatusCode() == 400 ||
						httpResponse.getStatusLine().getStatusCode() == 500)
				{
					String response_json = EntityUtils.toString(httpResponse.getEntity());

					try
					{
						Gson gson = new Gson();
						// An empty body makes Gson return null, and a missing "status" leaves
						// status null. Both throw NullPointerException on the next line and are
						// caught, so result stays false.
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
			mEditDeviceListener.onEditDeviceTaskFinish(result);
			mEditDeviceTask = null;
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
