/*
 * Posts feedback content with a token and API key, then reports through a listener whether a JSON
 * status reply was parsed. The constructor stores the values, and startFeedbackTask runs an
 * AsyncTask that sends the form on a worker thread. The parsed status code and message are stored
 * in this object, to be read after onFeedbackTaskFinish runs on the UI thread.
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

public class Feedback
{
	/**
	 * Must be non-null; onPostExecute calls it without a check.
	 */
	private FeedbackListener mFeedbackListener = null;
	private FeedbackTask mFeedbackTask = null;
	/**
	 * Set from the worker thread. It is null until a status body parses and unchanged by a failed
	 * call.
	 */
	private String statusCode = null;
	private String statusMSG = null;
	private final String FEEDBACK_URL = "/v1/user/feedback";
	private String token;
	private String apiKey;
	private String content;
	
	public interface FeedbackListener
	{
		void onFeedbackTaskFinish(boolean result);
	}
	
	public Feedback(FeedbackListener FeedbackListener,
			String token, String apiKey, String content)
	{
		mFeedbackListener = FeedbackListener;	
		this.token = token;
		this.apiKey = apiKey;
		this.content = content;
	}
	
	/**
	 * A new task is made each call because an AsyncTask can run only once. The execute order is
	 * token, apiKey, content, matching the indices in doInBackground.
	 */
	public void startFeedbackTask()
	{
		try
		{
			mFeedbackTask = new FeedbackTask();
			mFeedbackTask.execute(token, apiKey, content);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Calls onCancelled directly so the cancel flag and the field reset happen together.
	 */
	public void cancelFeedbackTask()
	{
		if(mFeedbackTask != null)
		{
			mFeedbackTask.onCancelled();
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
	
	public class FeedbackTask extends AsyncTask<String, Void, Boolean>
	{
		private String token, apiKey, content;
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// isCancelled() is false here on a first cancel, so the send is not interrupted.
			// AsyncTask then delivers no onPostExecute, so the listener is not called.
			cancel(isCancelled());
			// Clears the field without checking that it still refers to this task.
			mFeedbackTask = null;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			// True means a status body was parsed; whether the feedback was accepted is in
			// getStatusCode.
			boolean result = false;
			
			token = params[0];
			apiKey = params[1];
			content = params[2];
			
			String url = HuzzaDefine.DATABASE_SERVER_IP + FEEDBACK_URL;

			HttpPost httpRequest = new HttpPost(url);

			List<NameValuePair> p = new ArrayList<NameValuePair>();
			
			p.add(new BasicNameValuePair("token", token));
			p.add(new BasicNameValuePair("api_key", apiKey));
			p.add(new BasicNameValuePair("content", content));
			
			try
			{
				httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
				HttpClient client = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT);	
				HttpResponse httpResponse = client.execute(httpRequest);
				
				// Replies with 400 and 500 are parsed like 200. Other codes return false without
				// touching the status fields.
				if(httpResponse.getStatusLine().getStatusCode() == 200 ||
						httpResponse.getStatusLine().getStatusCode() == 400 ||
						httpResponse.getStatusLine().getStatusCode() == 500)
				{
					String response_json = EntityUtils.toString(httpResponse.getEntity());

					try
					{
						Gson gson = new Gson();
						// An empty body gives null from Gson, and a missing "status" leaves status
						// null. The resulting NullPointerException is caught, so result stays
						// false.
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
			// UI thread, after doInBackground completes.
			mFeedbackListener.onFeedbackTaskFinish(result);
			mFeedbackTask = null;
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
