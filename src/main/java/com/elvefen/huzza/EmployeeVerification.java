/*
 * Posts an employee id with request credentials to a verification endpoint and tells a listener
 * whether the server answered with HTTP 200. The constructor stores the values, and
 * startEmployeeVerificationTask runs an AsyncTask that sends the form on a worker thread. Only the
 * HTTP status line decides the result; the response body is never read. The listener fires on the
 * UI thread when the task completes, but not after a cancel.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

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

public class EmployeeVerification
{
	/**
	 * Must be non-null, since onPostExecute calls it unchecked.
	 */
	private EmployeeVerificationListener mEmployeeVerificationListener = null;
	/**
	 * The running task, nulled on finish or cancel.
	 */
	private EmployeeVerificationTask mEmployeeVerificationTask = null;
	private String statusCode = null;
	private String statusMSG = null;
	/**
	 * Path only, prefixed in doInBackground with HuzzaDefine.DATABASE_SERVER_IP.
	 */
	private final String EMPLOYEE_VERIFICATION_URL = "/sigmu/v1/employee_verification";
	private String employee_id;
	private String apiKey;
	private String apiToken;
	private String time;
	
	public interface EmployeeVerificationListener
	{
		void onEmployeeVerificationTaskFinish(boolean result);
	}
	
	public EmployeeVerification(EmployeeVerificationListener EmployeeVerificationListener,
			String employee_id, String apiKey, String apiToken, String time)
	{
		mEmployeeVerificationListener = EmployeeVerificationListener;	
		this.employee_id = employee_id;
		this.apiKey = apiKey;
		this.apiToken = apiToken;
		this.time = time;
	}
	
	/**
	 * Creates a new task each call because an AsyncTask can execute only once.
	 */
	public void startEmployeeVerificationTask()
	{
		try
		{
			mEmployeeVerificationTask = new EmployeeVerificationTask();
			// doInBackground reads these by index: 0 employee_id, 1 apiKey, 2 apiToken, 3 time.
			mEmployeeVerificationTask.execute(employee_id, apiKey, apiToken, time);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void cancelEmployeeVerificationTask()
	{
		if(mEmployeeVerificationTask != null)
		{
			mEmployeeVerificationTask.onCancelled();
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
	
	public class EmployeeVerificationTask extends AsyncTask<String, Void, Boolean>
	{
		private String employee_id, apiKey, apiToken, time;
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// isCancelled() is false on the first call, so the request is not interrupted.
			// AsyncTask then skips onPostExecute.
			cancel(isCancelled());
			// Only clears the field if no newer task has replaced this one.
			if(mEmployeeVerificationTask == this)
			{
				mEmployeeVerificationTask = null;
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
			// Stays false on any exception, including a connect timeout, and on any status other
			// than 200.
			boolean result = false;
			
			employee_id = params[0];
			apiKey = params[1];
			apiToken = params[2];
			time = params[3];
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + EMPLOYEE_VERIFICATION_URL;

			HttpPost httpRequest = new HttpPost(url);

			List<NameValuePair> p = new ArrayList<NameValuePair>();
			
			p.add(new BasicNameValuePair("employee_id", employee_id));
			p.add(new BasicNameValuePair("api_key", apiKey));
			p.add(new BasicNameValuePair("api_token", apiToken));
			p.add(new BasicNameValuePair("time", time));
			
			try
			{
				httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
				HttpClient client = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT);	
				HttpResponse httpResponse = client.execute(httpRequest);
				
				// Unlike the other request classes here, 400 and 500 count as failure, and no
				// status code or message is parsed.
				if(httpResponse.getStatusLine().getStatusCode() == 200)
				{
					result = true;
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
			// Runs on the UI thread with the value doInBackground returned.
			mEmployeeVerificationListener.onEmployeeVerificationTaskFinish(result);
			mEmployeeVerificationTask = null;
		}
	}
	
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
