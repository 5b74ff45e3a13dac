/*
 * Uploads purchase details to the billing endpoint as a JSON POST on an AsyncTask and reports to a
 * listener. The constructor stores user, device, supplier, API key, API token, time and a
 * purchase_data string that must hold a JSON object. startUploadPurchaseTask passes these to the
 * inner task, which builds the JSON body, sends it, keeps the raw reply and parses its status with
 * Gson. The outer fields statusCode, statusMSG and jsonResponse are written on the background
 * thread and are read after the listener's callback, whose boolean only says a reply was parsed.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class UploadPurchase 
{	
	private UploadPurchaseTask mUploadPurchaseTask = null;
	
	private String UserID;	
	private String DeviceID;	
	private String Supplier;	
	private String APIKey;	
	private String APIToken;	
	private String time;	
	private String purchase_data;	
	
	private String statusCode = null;
	private String statusMSG = null;
	/**
	 * Holds the raw reply body once a 200, 400 or 500 reply is read, even if that body then fails
	 * to parse.
	 */
	private String jsonResponse = "";
	
	private UploadPurchaseListener mUploadPurchaseListener;
	private final String UploadPurchase_URL = "/billing/v1/android/upload_purchase_info";
	private Response response;
	
	// ------------------------------------------------
	public interface UploadPurchaseListener
	{
		/**
		 * True only when a 200, 400 or 500 reply parsed into a status; false otherwise, including
		 * when purchase_data is not valid JSON.
		 */
		public void onUploadPurchaseTaskFinish(boolean result);
	}

	// ------------------------------------------------
	public UploadPurchase(UploadPurchaseListener uploadPurchaseListener, 
						  String userID, String deviceID, String supplier, 
						  String apiKey, String apiToken, String time, 
						  String purchase_data)
	{
		this.mUploadPurchaseListener = uploadPurchaseListener;
		
		UserID = userID;	
		DeviceID = deviceID;	
		Supplier = supplier;	
		APIKey = apiKey;	
		APIToken = apiToken;	
		this.time = time;	
		this.purchase_data = purchase_data;		
	}
	
	//------------------------------------------------
	public void startUploadPurchaseTask()
	{
		try 
		{
			mUploadPurchaseTask = new UploadPurchaseTask();
			// Order must match arg[0] to arg[6] in doInBackground, with purchase_data last.
			mUploadPurchaseTask.execute(UserID, DeviceID, Supplier, APIKey, APIToken, time, purchase_data);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	//------------------------------------------------
	public void cancelUploadPurchaseTask()
	{
		if(mUploadPurchaseTask != null)
		{
			// Goes through onCancelled, which asks AsyncTask to cancel and clears the reference.
			mUploadPurchaseTask.onCancelled();
		}
	}
	
	// ------------------------------------------------
	public String getStatusCode()
	{
		return statusCode;
	}
	
	public String getStatusMsg()
	{
		return statusMSG;
	}
	
	public String getJsonResponse()
	{
		return jsonResponse;
	}

	// ------------------------------------------------
	public class UploadPurchaseTask extends AsyncTask<String, Void, Boolean>
	{
		private String UserID_temp;	
		private String DeviceID_temp;	
		private String Supplier_temp;	
		private String APIKey_temp;	
		private String APIToken_temp;	
		private String time_temp;	
		private String purchase_data_temp ;	
		
	    @Override
		protected void onCancelled()
		{
			super.onCancelled();
			// Only a null check guards here; when AsyncTask calls onCancelled again after a
			// cancelled doInBackground, the field is already null and is just set to null again.
			if(mUploadPurchaseTask != null)
			{
				// isCancelled() is false on the first call, so an upload in flight is not
				// interrupted, but AsyncTask then skips onPostExecute and the listener is not
				// called.
				mUploadPurchaseTask.cancel(isCancelled());
			}
			mUploadPurchaseTask = null;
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
	    	
	    	UserID_temp	= arg[0];
	    	DeviceID_temp	= arg[1];
	    	Supplier_temp	= arg[2];
	    	APIKey_temp	= arg[3];
	    	APIToken_temp	= arg[4];
	    	time_temp	= arg[5];
	    	purchase_data_temp	= arg[6]	;
	    	
	    	String url = HuzzaDefine.DATABASE_SERVER_IP + UploadPurchase_URL;
	    	HttpPost httpRequest = new HttpPost(url);
	    	
	        try 
	        {
	        	// Builds a body such as
	        	// {"user_id":"u1","device_id":"d1",...,"purchase_data":{...}}, with keys in snake
	        	// case.
	        	JSONObject jsonPost = new JSONObject();
	            jsonPost.put("user_id", UserID_temp);
	            jsonPost.put("device_id", DeviceID_temp);
	            jsonPost.put("supplier", Supplier_temp);
	            jsonPost.put("api_key", APIKey_temp);
	            jsonPost.put("api_token", APIToken_temp);
	            jsonPost.put("time", time_temp);	           
	            // purchase_data is nested as an object, not as a string; text that is not a JSON
	            // object throws JSONException, the generic catch prints it, and no request is
	            // sent.
	            jsonPost.put("purchase_data", new JSONObject(purchase_data_temp));
	            
	            //Execute the http posts
	            httpRequest.addHeader("content-type","application/json");
	            httpRequest.setEntity(new StringEntity(jsonPost.toString()));
	            	                	            
	            HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(httpRequest);
	            
	            if(httpResponse.getStatusLine().getStatusCode() == 200 || //ok
	            	   httpResponse.getStatusLine().getStatusCode() == 400 || //error 	            	   
	            	   httpResponse.getStatusLine().getStatusCode() == 500)
	            {
	            	String response_json = EntityUtils.toString(httpResponse.getEntity());	            		            	
	            	// Stored before parsing so the raw body stays available even when Gson fails.
	            	jsonResponse = response_json;
	            	
	            	try
	            	{
		            	Gson gson = new Gson();
		            	// An empty body gives a null response and a body without status leaves
		            	// status null; both reach the NullPointerException catch with result
		            	// false.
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
	    	mUploadPurchaseListener.onUploadPurchaseTaskFinish(result);
	    	// Clears the reference so a later cancel does nothing.
	    	mUploadPurchaseTask = null;
	    }
	}

	//-----------------------------------------------
	private class Response
	{
		/**
		 * Only the status object of the reply is mapped; Gson ignores other keys.
		 */
		Status status;
		private class Status 
		{
			String code;
			String message;
		}
	}
}
