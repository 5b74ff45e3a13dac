/*
 * Sends a form-encoded POST that asks the server to create a vice account linked to a main email,
 * and reports the outcome through a listener. The constructor stores the request values, and
 * startCreateViceAccountTask passes them to an AsyncTask. Its doInBackground posts them on a
 * worker thread and parses the JSON status. The parsed code and message go into this object's
 * fields, so read getStatusCode and getStatusMsg only after onCreateViceAccountTaskFinish runs on
 * the UI thread.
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

public class CreateViceAccount
{
	/**
	 * Must be non-null, because onPostExecute calls it without a check.
	 */
	private CreateViceAccountListener mCreateViceAccountListener = null;
	/**
	 * Holds the task in flight. It is replaced on each start and cleared when the task finishes or
	 * is cancelled.
	 */
	private CreateViceAccountTask mCreateViceAccountTask = null;
	/**
	 * Written by the worker thread from the response body. It stays null until a parseable body
	 * arrives, and a later failed call leaves the old value in place.
	 */
	private String statusCode = null;
	private String statusMSG = null;
	/**
	 * Path only; doInBackground prefixes it with HuzzaDefine.DATABASE_SERVER_IP.
	 */
	private final String CREATE_VICE_ACCOUNT_URL = "/sigmu/v1/create_vice_account";
	private String main_email;
	private String email;
	private String password;
	private String code;
	private String apiKey;
	private String apiToken;
	private String time;
	private String device_info;
	
	public interface CreateViceAccountListener
	{
		void onCreateViceAccountTaskFinish(boolean result);
	}
	
	public CreateViceAccount(CreateViceAccountListener CreateViceAccountListener,
			String main_email, String email, String password, String code, String apiKey,
			String apiToken, String time, String device_info)
	{
		mCreateViceAccountListener = CreateViceAccountListener;	
		this.main_email = main_email;
		this.email = email;
		this.password = password;
		this.code = code;
		this.apiKey = apiKey;
		this.apiToken = apiToken;
		this.time = time;
		this.device_info = device_info;
	}
	
	/**
	 * Builds a new task on every call because an AsyncTask instance can be executed only once. The
	 * argument order here is the index order that doInBackground reads, so the two must change
	 * together.
	 */
	public void startCreateViceAccountTask()
	{
		try
		{
			mCreateViceAccountTask = new CreateViceAccountTask();
			mCreateViceAccountTask.execute(main_email, email, password, code, apiKey, apiToken, time, device_info);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void cancelCreateViceAccountTask()
	{
		if(mCreateViceAccountTask != null)
		{
			mCreateViceAccountTask.onCancelled();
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
	
	public class CreateViceAccountTask extends AsyncTask<String, Void, Boolean>
	{
		private String main_email, password, email, code, apiKey, apiToken, time, device_info;
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// isCancelled() is false on a first cancel, so false is passed as the interrupt flag:
			// a request already sent keeps running, but AsyncTask then skips onPostExecute and the
			// listener is never called.
			cancel(isCancelled());
			// Clears the field only if it still points to this task, so a newer task started
			// afterwards is kept.
			if(mCreateViceAccountTask == this)
			{
				mCreateViceAccountTask = null;
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			// True means a status body was parsed, not that the server accepted the request;
			// getStatusCode tells that.
			boolean result = false;
			
			// Indices follow the execute call: 0 main_email, 1 email, 2 password, through 7
			// device_info.
			main_email = params[0];
			email = params[1];
			password = params[2];
			code = params[3];
			apiKey = params[4];
			apiToken = params[5];
			time = params[6];
			device_info = params[7];
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + CREATE_VICE_ACCOUNT_URL;

			HttpPost httpRequest = new HttpPost(url);

			List<NameValuePair> p = new ArrayList<NameValuePair>();
			
			p.add(new BasicNameValuePair("main_email", main_email));
			p.add(new BasicNameValuePair("password", password));
			p.add(new BasicNameValuePair("email", email));
			p.add(new BasicNameValuePair("code", code));
			p.add(new BasicNameValuePair("api_key", apiKey));
			p.add(new BasicNameValuePair("api_token", apiToken));
			p.add(new BasicNameValuePair("time", time));
			p.add(new BasicNameValuePair("device_info", device_info));
			
			try
			{
				httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
				HttpClient client = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT);	
				HttpResponse httpResponse = client.execute(httpRequest);
				
				// 400 and 500 are parsed too, since their bodies are read as a status. Any other
				// code, e.g. 404, leaves result false and the status fields unchanged.
				if(httpResponse.getStatusLine().getStatusCode() == 200 ||
						httpResponse.getStatusLine().getStatusCode() == 400 ||
						httpResponse.getStatusLine().getStatusCode() == 500)
				{
					String response_json = EntityUtils.toString(httpResponse.getEntity());

					try
					{
						Gson gson = new Gson();
						// Gson returns null for an empty body, and a body without "status" leaves
						// status null. Either way the next line throws NullPointerException, which
						// is caught below, so result stays false.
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
			// Runs on the UI thread with doInBackground's return value.
			mCreateViceAccountListener.onCreateViceAccountTaskFinish(result);
			mCreateViceAccountTask = null;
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
