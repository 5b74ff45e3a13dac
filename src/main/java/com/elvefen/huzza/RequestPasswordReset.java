/*
 * Sends a password-reset request to the server as a UTF-8 form POST on an AsyncTask and reports
 * the outcome to a listener. The caller constructs it with a listener, an optional username and an
 * email, then calls startRequestPasswordResetTask. The inner task posts the fields, parses the
 * JSON reply with Gson into the private Response shape and writes its code and message into the
 * outer fields. The listener's boolean only says a reply was read and parsed, so callers read
 * getStatusCode and getStatusMsg in the callback to learn the server's answer.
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

public class RequestPasswordReset 
{	
	/**
	 * Set by start and cleared when the task finishes or is cancelled, so cancel only acts on a
	 * task that is still held.
	 */
	private RequestPasswordResetTask mRequestPasswordResetTask = null;
	
	private String username;
	private String email;
	
	/**
	 * Written from the background thread when a reply parses; both stay null until then and keep
	 * their old values after a failed attempt.
	 */
	private String statusCode = null;
	private String statusMSG = null;
	
	private RequestPasswordResetListener mRequestPasswordResetListener;
	private final String REQUEST_PASSWORD_RESET_URL = "/v1/user/request_pwd_reset";
	private Response response;
	

	// -------------------------------------------------------------------------
	public interface RequestPasswordResetListener
	{
		/**
		 * True when a 200, 400, 401 or 500 reply parsed into a status; false on any other status,
		 * a network error or an unparseable body.
		 */
		public void onRequestPasswordResetTaskFinish(boolean result);
	}
	
	// --------------------------------------------------------------
	public RequestPasswordReset
		(RequestPasswordResetListener RequestPasswordResetListener, String username, String email)
	{
    	mRequestPasswordResetListener = RequestPasswordResetListener;
    	
    	// A null username is kept as null and later left out of the form.
    	if (username != null)
    	{
    		this.username = username.toLowerCase();
    	}
    	
    	this.email = email.toLowerCase();
	}

	// --------------------------------------------------------------
	public void startRequestPasswordResetTask()
	{
		try 
		{
			mRequestPasswordResetTask = new RequestPasswordResetTask();
			// Order matters: doInBackground reads arg[0] as the username and arg[1] as the email.
			mRequestPasswordResetTask.execute(username, email);
		} 
		catch (Exception e) 
		{
			// If starting fails, the exception is only printed and the listener is never called.
			e.printStackTrace();
		}
	}
	
	//--------------------------------------------------------------
	public void cancelRequestPasswordResetTask()
	{
		if(mRequestPasswordResetTask != null)
		{
			mRequestPasswordResetTask.onCancelled();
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
	public class RequestPasswordResetTask extends AsyncTask<String, Void, Boolean>
	{
		private String username_temp;
		private String email_temp;
		
	    @Override
		protected void onCancelled()
		{
			super.onCancelled();
			// AsyncTask calls onCancelled again after a cancelled doInBackground returns; by then
			// the field is null, so this check makes that second call do nothing.
			if(mRequestPasswordResetTask == this)
			{
				// isCancelled() is false on the first call, so cancel gets mayInterruptIfRunning
				// false: a request in flight runs on, but AsyncTask then skips onPostExecute and
				// the listener is not called.
				mRequestPasswordResetTask.cancel(isCancelled());
				mRequestPasswordResetTask = null;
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
	    	
	    	username_temp = arg[0];
	    	email_temp = arg[1];
	    	
	    	String url = HuzzaDefine.DATABASE_SERVER_IP + REQUEST_PASSWORD_RESET_URL;
	    	HttpPost httpRequest = new HttpPost(url);
	    	List<NameValuePair> params = new ArrayList<NameValuePair>();
	    	
	    	if (username_temp != null)
	    	{
	    		params.add(new BasicNameValuePair("username", username_temp));
	    	}
	    	
	    	params.add(new BasicNameValuePair("email", email_temp));
	    	
	    	//Execute the http posts
	        try 
	        {
	            httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
	                	            
	            HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
	            
	            // These statuses are read as carrying a JSON status body; any other status leaves
	            // result false and the status fields unchanged.
	            if(httpResponse.getStatusLine().getStatusCode() == 200 || //ok
	            	   httpResponse.getStatusLine().getStatusCode() == 400 || //error 
	            	   httpResponse.getStatusLine().getStatusCode() == 401 || //error
	            	   httpResponse.getStatusLine().getStatusCode() == 500)
	            {
	            	String response_json = EntityUtils.toString(httpResponse.getEntity());	            	
	            	
	            	try
	            	{
		            	Gson gson = new Gson();
		            	// An empty body makes Gson return null, and a body without a status object
		            	// leaves status null; both end in the NullPointerException catch with
		            	// result false.
		            	response = gson.fromJson(response_json, new Response().getClass());
		            	
		            	statusCode = response.status.code;
		            	statusMSG = response.status.message;
		            	// True means a status was read, whatever its code, not that the reset was
		            	// accepted.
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
	    	mRequestPasswordResetListener.onRequestPasswordResetTaskFinish(result);
	    	// Clearing the reference makes a later cancel call a no-op.
	    	mRequestPasswordResetTask = null;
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
