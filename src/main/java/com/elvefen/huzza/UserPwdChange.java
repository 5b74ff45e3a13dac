/*
 * Changes a user's password on the server over HTTP basic authentication on an AsyncTask and
 * reports to a listener. The username and old password are not sent in the body but given to
 * HttpClient as credentials for the endpoint's host and port, while only new_pwd goes in the UTF-8
 * form body. The inner task parses 200, 400 and 500 replies with Gson into the private Response
 * shape and turns a 401 into status code "401" with the raw body as the message, writing both into
 * the outer fields. The listener's boolean only says a reply was handled, and getStatusCode and
 * getStatusMsg hold the outcome.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class UserPwdChange 
{	
	private UserPwdChangeTask mUserPwdChangeTask = null;
	
	/**
	 * Passed to the task as given, with no case change.
	 */
	private String user_name;
	private String old_pwd;
	private String new_pwd;
	
	private String statusCode = null;
	private String statusMSG = null;
	
	private UserPwdChangeListener mUserPwdChangeListener;
	private String USER_PWD_CHANGE = "/v1/user/pwd_change";
	private Response response;

	// -------------------------------------------------------------------------
	public interface UserPwdChangeListener
	{
		/**
		 * True for a parsed 200, 400 or 500 reply and for any 401; false for other statuses, parse
		 * failures and exceptions.
		 */
		public void onUserPwdChangeTaskFinish(boolean result);
	}
	
	// --------------------------------------------------------------
	public UserPwdChange(UserPwdChangeListener UserPwdChangeListener,
						 String user_name, String old_pwd, String new_pwd)
	{
		this.mUserPwdChangeListener = UserPwdChangeListener;
		this.user_name = user_name;
		this.old_pwd = old_pwd;
		this.new_pwd = new_pwd;
	}
	
	//---------------------------------------------------------------
	public void startUserPwdChangeTask()
	{
		try 
		{
			mUserPwdChangeTask = new UserPwdChangeTask();
			// Order must match doInBackground: arg[0] is the user name, arg[1] the old password
			// and arg[2] the new password.
			mUserPwdChangeTask.execute(user_name, old_pwd, new_pwd);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	// -------------------------------------------------------------
	public void cancelUserPwdChangeTask()
	{
		if(mUserPwdChangeTask != null)
		{
			mUserPwdChangeTask.onCancelled();
		}
	}
	
	// --------------------------------------------------------------
	public String getStatusCode()
	{
		return statusCode;
	}
	
	public String getStatusMsg()
	{
		return statusMSG;
	}

	// -------------------------------------------------------------------------
	public class UserPwdChangeTask extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * These shadow the outer fields of the same names, so the code below reads the task's own
		 * copies.
		 */
		private String user_name;
		private String old_pwd;
		private String new_pwd;
		
	    @Override
		protected void onCancelled()
		{
			super.onCancelled();
			// AsyncTask calls onCancelled again after a cancelled doInBackground; the identity
			// check skips cancel then, and the field is cleared either way.
			if(mUserPwdChangeTask == this)
			{
				// The first time, isCancelled() is false, so the request is not interrupted, but
				// onPostExecute is skipped and the listener is not called.
				mUserPwdChangeTask.cancel(isCancelled());
			}
			mUserPwdChangeTask = null;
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
	    	
	    	user_name = arg[0];
	    	old_pwd = arg[1];
	    	new_pwd = arg[2];
	    	
	    	String url = HuzzaDefine.DATABASE_SERVER_IP + USER_PWD_CHANGE;
	    	HttpPost httpRequest = new HttpPost(url);
	    	List<NameValuePair> params = new ArrayList<NameValuePair>();
	    	
	    	// Only the new password goes in the form; the old one travels as the credential below.
	    	params.add(new BasicNameValuePair("new_pwd", new_pwd));
	    	
	    	//Execute the http posts
	        try 
	        {	        	
	        	// auth header
	        	URL urlObj = new URL(url);
	        	
	        	// When the URL names no port, getPort returns -1, which HttpHost reads as the
	        	// scheme's default port and AuthScope reads as any port.
	        	HttpHost targetHost = new HttpHost(urlObj.getHost(), urlObj.getPort(), urlObj.getProtocol());  
	        	AuthScope scope = new AuthScope(urlObj.getHost(), urlObj.getPort());
	        	// Pairs user_name with old_pwd, so the server checks the old password through the
	        	// Authorization header.
	        	UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user_name, old_pwd);
	        	
	        	CredentialsProvider cp = new BasicCredentialsProvider();  
	        	cp.setCredentials(scope, creds);  
	        	  
	        	HttpContext credContext = new BasicHttpContext();  
	        	// The provider reaches the client only through this context, so the same context
	        	// must be passed to execute.
	        	credContext.setAttribute(ClientContext.CREDS_PROVIDER, cp);  
	            	        	  
	        	httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
	                	            
	            // When the server answers with an auth challenge, HttpClient retries with these
	            // credentials; a 401 that still comes back means they were rejected.
	            HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(targetHost, httpRequest, credContext);
	            
	            // 401 is left out here because its body is kept as raw text in the branch below.
	            if(httpResponse.getStatusLine().getStatusCode() == 200 || //ok
	            	   httpResponse.getStatusLine().getStatusCode() == 400 || //bad request
	            	   httpResponse.getStatusLine().getStatusCode() == 500) //internal error
	            {
	            	String response_json = EntityUtils.toString(httpResponse.getEntity());	            	
	            	
	            	try
	            	{
		            	Gson gson = new Gson();
		            	// An empty body gives a null response and a missing status leaves status
		            	// null; both reach the NullPointerException catch with result false.
		            	response = gson.fromJson(response_json, new Response().getClass());
		            	
		            	statusCode = response.status.code;
		            	statusMSG = response.status.message;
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
	            else if(httpResponse.getStatusLine().getStatusCode() == 401) //unauthorized
	            {
	            	// The code is set by hand because the 401 body is not parsed as JSON; the
	            	// message is the body text as sent.
	            	statusCode = "401";
	            	statusMSG = EntityUtils.toString(httpResponse.getEntity());
	            	// A rejected old password still counts as a handled reply, so the listener
	            	// gets true.
	            	result = true;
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
	    	mUserPwdChangeListener.onUserPwdChangeTaskFinish(result);
	    	// Clears the reference so a later cancel does nothing.
	    	mUserPwdChangeTask = null;
	    }
	}
	
	//-----------------------------------------------------------------//
	private class Response
	{
		Status status;
		String docId;
		private class Status 
		{
			String code;
			String message;
		}
	}
}
