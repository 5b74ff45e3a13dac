/*
 * Posts six string values (token, mac, email, API key, API token and time) as a UTF-8 form to the
 * share-vice-account endpoint on an AsyncTask and reports to a listener. startShareViceAccountTask
 * passes the stored values to the inner task. That task sends them, parses the JSON reply with
 * Gson into the private Response shape and writes its status code and message into the outer
 * fields. The listener's boolean only tells whether a reply was read and parsed, so getStatusCode
 * and getStatusMsg give the server's verdict and are read in the callback.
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ShareViceAccount 
{	
	private ShareViceAccountTask mShareViceAccountTask = null;
	
	/**
	 * Stored as given, with no case change or null check, and each is sent under its own form key.
	 */
	private String token;
	private String mac;
	private String email;
	private String apiKey;
	private String apiToken;
	private String time;
	
	/**
	 * Set only when a reply parses; null before the first such reply.
	 */
	private String statusCode = null;
	private String statusMSG = null;
	
	private ShareViceAccountListener mShareViceAccountListener;
	private final String SHARE_VICE_ACCOUNT_URL = "/sigmu/v1/share_vice_account";
	private Response response;

	// ------------------------------------------------
	public interface ShareViceAccountListener
	{
		/**
		 * True only when a 200, 400 or 500 reply parsed into a status; false for every other
		 * status, including 401, and on any exception.
		 */
		public void onShareViceAccountTaskFinish(boolean result);
	}
	
	// ------------------------------------------------
	public ShareViceAccount(ShareViceAccountListener ShareViceAccountListener, 
					        String token, String mac, String email, 
		                    String apiKey, String apiToken, String time)
	{
		this.mShareViceAccountListener = ShareViceAccountListener;
		
		this.token = token;
		this.mac = mac;
		this.email = email;
		this.apiKey = apiKey;
		this.apiToken = apiToken;
		this.time = time;
	}
	
	// ------------------------------------------------
	public void startShareViceAccountTask()
	{
		try 
		{
			mShareViceAccountTask = new ShareViceAccountTask();
			// The order must match the arg indexes in doInBackground, from 0 for token through 5
			// for time.
			mShareViceAccountTask.execute(token, mac, email, apiKey, apiToken, time);
		} 
		catch (Exception e) 
		{
			// On a start failure the exception is printed and the listener is not called.
			e.printStackTrace();
		}
	}
	
	// ------------------------------------------------
	public void cancelShareViceAccountTask()
	{
		if(mShareViceAccountTask != null)
		{
			// Routes through onCancelled, which asks AsyncTask to cancel and clears the reference.
			mShareViceAccountTask.onCancelled();
		}
	}
	
	// -------------------------------------
	public String getStatusCode()
	{
		return statusCode;
	}
	
	public String getStatusMsg()
	{
		return statusMSG;
	}

	// ----------------------------------------------------------------------------------------
	public class ShareViceAccountTask extends AsyncTask<String, Void, Boolean>
	{
		private String token_temp;
		private String mac_temp;
		private String email_temp;
		private String apiKey_temp;
		private String apiToken_temp;
		private String time_temp;
		
	    @Override
		protected void onCancelled()
		{
			super.onCancelled();
			// The identity check turns the repeat onCancelled call, which AsyncTask makes after a
			// cancelled doInBackground, into a no-op once the field is null.
			if(mShareViceAccountTask == this)
			{
				// On the first call isCancelled() is false, so the request is not interrupted;
				// AsyncTask then runs onCancelled instead of onPostExecute, and the listener hears
				// nothing.
				mShareViceAccountTask.cancel(isCancelled());
				mShareViceAccountTask = null;
			}
		}
	    
	    @Override
		protected void onPreExecute()
	    {
	    	super.onPreExecute();
	    }

	    @Override
		protected Boolean doInBackground(String... arg) 
	    {
	    	boolean result = false;
	    	
	    	token_temp = arg[0];
	    	mac_temp = arg[1];
	    	email_temp = arg[2];
	    	apiKey_temp = arg[3];
	    	apiToken_temp = arg[4];
	    	time_temp = arg[5];
	    	
	    	String url = HuzzaDefine.DATABASE_SERVER_IP + SHARE_VICE_ACCOUNT_URL;
	    	HttpPost httpRequest = new HttpPost(url);
	    	List<NameValuePair> params = new ArrayList<NameValuePair>();
	    	
	    	// Keys are snake case, so apiKey is sent as api_key and apiToken as api_token.
	    	params.add(new BasicNameValuePair("token", token_temp));
	    	params.add(new BasicNameValuePair("mac", mac_temp));
	    	params.add(new BasicNameValuePair("email", email_temp));
	    	params.add(new BasicNameValuePair("api_key", apiKey_temp));
	    	params.add(new BasicNameValuePair("api_token", apiToken_temp));
	    	params.add(new BasicNameValuePair("time", time_temp));
	    	
	    	//Execute the http posts
	        try 
	        {
	            httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
	                	            
	            HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
	            
	            // 401 and any other status skip parsing, leaving result false and the status
	            // fields unchanged.
	            if(httpResponse.getStatusLine().getStatusCode() == 200 || //ok
	            	   httpResponse.getStatusLine().getStatusCode() == 400 || //error 	            	   
	            	   httpResponse.getStatusLine().getStatusCode() == 500)
	            {
	            	String response_json = EntityUtils.toString(httpResponse.getEntity());	            	
	            	
	            	try
	            	{
		            	Gson gson = new Gson();
		            	// Expects a body shaped like {"status":{"code":...,"message":...}}; an
		            	// empty body gives a null response and ends in the NullPointerException
		            	// catch.
		            	response = gson.fromJson(response_json, new Response().getClass());
		            	
		            	statusCode = response.status.code;
		            	statusMSG = response.status.message;
		            	// Means a status was read, not that the sharing succeeded.
		            	result = true;
	            	}
	            	catch(JsonSyntaxException e)
	            	{
	            		e.printStackTrace();
	            	}
	                catch(NullPointerException e1)
	                {
	                	e1.printStackTrace();                    		
	                }
	            }	            
	        } 
	        catch (ConnectTimeoutException e) 
	        {
	        	e.printStackTrace();
	        } 
	        catch (Exception e) 
	        {
	        	e.printStackTrace();
	        }

	        return result;
	    }
	
		@Override
	    protected void onPostExecute(Boolean result) 
	    {
	    	super.onPostExecute(result);
	    	mShareViceAccountListener.onShareViceAccountTaskFinish(result);
	    	// Clears the reference so a later cancel does nothing.
	    	mShareViceAccountTask = null;
	    }
	}
	
	//-----------------------------------------------------------------//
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
