/*
 * Posts a session token to the share-info endpoint on a background AsyncTask, parses the JSON
 * reply with Gson, and reports back through GetShareInfoListener on the UI thread. doInBackground
 * fills statusCode, statusMSG and mShareInfoList on the outer object. onPostExecute then hands the
 * list and a success flag to the listener, so the getters hold a run's values only once its finish
 * callback has run.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GetShareInfo {
	private GetShareInfoTask mGetShareInfoTask = null;

	private String statusCode = null;
	private String statusMSG = null;
	private Response response;
	private final String GET_SHARE_INFO_URL = "/cvr/v1/get_share_info";
	private GetShareInfoListener mGetShareInfoListener;
	/**
	 * Stays null until a reply with a status is parsed, and is set to null again by a reply that
	 * has a status but no share_info member.
	 */
	private ShareInfoList mShareInfoList = null;
	private String token;

	public interface GetShareInfoListener {
		public abstract void onGetShareInfoTaskDataReceived(ShareInfoList list);
		public abstract void onGetShareInfoTaskFinish(boolean success);
	}

	public GetShareInfo(GetShareInfoListener GetShareInfoListener,String token) {
		this.mGetShareInfoListener = GetShareInfoListener;
		this.token = token;
	}

	public void startGetShareInfoTask() {
		try {
			mGetShareInfoTask = new GetShareInfoTask();
			mGetShareInfoTask.execute(token);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelGetShareInfoTask() {
		if (mGetShareInfoTask != null) {
			// Invokes the callback directly instead of AsyncTask.cancel. At that point
			// isCancelled() is still false, so onCancelled requests cancel(false), which does not
			// interrupt a request already in flight.
			mGetShareInfoTask.onCancelled();
		}
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusMsg() {
		return statusMSG;
	}
	
	public ShareInfoList GetShareInfoList(){
		return mShareInfoList;
	}
	
	public class GetShareInfoTask extends AsyncTask<String, Void, Boolean> {
		private String token;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The identity check keeps a late callback from an older task from clearing a newer
			// task started since.
			if (mGetShareInfoTask == this) {
				mGetShareInfoTask.cancel(isCancelled());
				mGetShareInfoTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			this.token = params[0];

			String url = HuzzaDefine.DATABASE_SERVER_IP + GET_SHARE_INFO_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();

			postParams.add(new BasicNameValuePair("token", token));

			try {

				httpRequest.setEntity(new UrlEncodedFormEntity(postParams,
						"UTF-8"));

				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(
						HuzzaDefine.TIMEOUT).execute(httpRequest);

				// 400 and 500 replies are parsed as well, so their status code and message become
				// readable through the getters. Any other HTTP code leaves result false and the
				// status fields unchanged.
				if ((httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
						|| (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST)
						|| (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR)) {
					String response_json = EntityUtils.toString(httpResponse
							.getEntity());
					
					try{
						
						// Gson returns null for an empty body, and a body without a status object
						// leaves response.status null. Either case throws NullPointerException on
						// the next line, which is caught below, so result stays false.
						response = (new Gson().fromJson(response_json,new Response().getClass()));
						
						statusCode = response.status.code;
						statusMSG = response.status.message;
						
						mShareInfoList = response.share_info;
						
						result = true;
					
					}catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						// NMO Server Response Error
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
			
			// Always called before the finish callback, even on failure, so the listener can
			// receive null or a list left from an earlier successful run on this instance.
			mGetShareInfoListener.onGetShareInfoTaskDataReceived(mShareInfoList);
			mGetShareInfoListener.onGetShareInfoTaskFinish(result);
			mGetShareInfoTask = null;
		}
	}

	private class Response {

		private class Status {
			String code;
			String message;
		}

		Status status;
		ShareInfoList share_info;
	}
	public class ShareInfoList implements Serializable{
		public String doc_type;
		public String update_time;
		public ShareList[] share_list; 
	}
}
