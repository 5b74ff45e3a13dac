/*
 * Fetches share information for a token from the server on a background thread and reports the
 * outcome to a listener on the UI thread. startGetShareInfoTask launches a GetShareInfoTask. Its
 * doInBackground posts the token as a form field and parses the JSON reply into the outer object's
 * statusCode, statusMSG and mShareInfo fields. The listener receives only a success flag, so
 * callers read those fields through the getters after onGetShareInfoTaskFinish fires. The running
 * task is tracked in mGetShareInfoTask, which is cleared when the task finishes or is cancelled.
 */
package com.lorririx.magiceye.huzza;

import android.os.AsyncTask;

import com.elvefen.huzza.HuzzaDefine;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lorririx.entity.ShareInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class GetShareInfo {

	private final static String GET_SHARE_INFO_URL = "/cvr/v1/get_share_info";
	private GetShareInfoListener mGetShareInfoListener;
	/**
	 * Set to null both on completion and on cancel, so a non-null value means a task may still be
	 * running.
	 */
	private GetShareInfoTask mGetShareInfoTask = null;
	private Response response;
	/**
	 * Not reset when a request fails, so after a false result it may still hold data from an
	 * earlier successful call.
	 */
	private ShareInfo mShareInfo = null;
	private String statusCode = null;
	private String statusMSG = null;
	private String token;

	public GetShareInfo(GetShareInfoListener GetDeviceListListener, String token) {
		super();
		this.mGetShareInfoListener = GetDeviceListListener;
		this.token = token;
	}

	public void startGetShareInfoTask() {
		try {
			mGetShareInfoTask = new GetShareInfoTask();
			mGetShareInfoTask.execute(token);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// interface back to UI
	public interface GetShareInfoListener {
		public void onGetShareInfoTaskFinish(boolean success);
	}

	public class GetShareInfoTask extends AsyncTask<String, Void, Boolean> {

		private String token;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// The identity check makes the body run once. cancelGetShareInfoTask calls this
			// directly, then the framework calls it again after doInBackground for a cancelled
			// task, and by then the field is already null.
			if (mGetShareInfoTask == this) {
				// isCancelled() is still false here, so this is cancel(false): the running request
				// is not interrupted, but onPostExecute, and with it the listener, is skipped.
				mGetShareInfoTask.cancel(isCancelled());
				mGetShareInfoTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... argv) {
			boolean success = false;
			token = argv[0];
			// The request path is appended to the server base address defined in HuzzaDefine.
			String url = HuzzaDefine.DATABASE_SERVER_IP + GET_SHARE_INFO_URL;
			HttpPost httpRequest = new HttpPost(url);
			// Create Parameter
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("token", token));
			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

				org.apache.http.client.HttpClient httpClient = HuzzaDefine.getNewHttpClient(HuzzaDefine.TIMEOUT);
				org.apache.http.HttpResponse httpResponse = httpClient.execute(httpRequest);
				// Get Response
				if (httpResponse.getStatusLine().getStatusCode() != 200 && httpResponse.getStatusLine().getStatusCode() != 400 && httpResponse.getStatusLine().getStatusCode() != 500) {
				} else {
					// Only 200, 400 and 500 replies are read; any other status leaves success
					// false. A 400 or 500 whose body parses still counts as success, so true means
					// the reply was parsed, and the server's own verdict is in statusCode.
					String response_json = EntityUtils.toString(httpResponse.getEntity());
					try {
						Gson gs = new Gson();
						response = gs.fromJson(response_json, new Response().getClass());
						// A reply without a status object, or an empty body that parses to null,
						// throws NullPointerException here; it is caught below and success stays
						// false.
						statusCode = response.status.code;
						statusMSG = response.status.message;
						mShareInfo = response.share_info;
						// A missing share_info becomes an empty ShareInfo, so getShareInfo returns
						// a non-null value after any successful call.
						if (mShareInfo == null) {
							mShareInfo = new ShareInfo();
						}
						success = true;
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
			} catch (ConnectTimeoutException ex) {
				ex.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any network or I/O error ends in the catches above and yields false.
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			// Runs on the UI thread; the listener is called before the task reference is cleared.
			mGetShareInfoListener.onGetShareInfoTaskFinish(success);
			mGetShareInfoTask = null;
		}

	}

	/**
	 * Gson target mirroring the reply shape: status.code, status.message and share_info.
	 */
	private class Response {
		private class Status {
			String code;
			String message;
		}

		Status status;
		ShareInfo share_info;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusMsg() {
		return statusMSG;
	}

	/**
	 * Does nothing when no task is tracked; otherwise cancels it, so the listener is not called
	 * for that task.
	 */
	public void cancelGetShareInfoTask() {
		if (null != mGetShareInfoTask) {
			mGetShareInfoTask.onCancelled();
		}
	}

	public ShareInfo getShareInfo() {
		return mShareInfo;
	}

}
