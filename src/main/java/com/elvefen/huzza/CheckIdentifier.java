/*
 * Posts an identifier, api key, api token and time to the user/check_identifier path from a
 * background AsyncTask, then parses the JSON reply into a status code and a message. A caller
 * builds the object with a listener and calls startCheckIdentifierTask. After the listener
 * receives the success flag on the UI thread, the caller reads the two strings through the
 * getters.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class CheckIdentifier {

	private CheckIdentifierTask mCheckIdentifierTask = null;
	private CheckIdentifierListener mCheckIdentifierListener = null;
	private Response response = null;
	private String statusCode = null;
	private String statusMSG = null;
	private String identifier = null;
	private String apiKey = null;
	private String apiToken = null;
	private String time = null;

	private final String CHECK_IDENTIFIER_URL = "/v1/user/check_identifier";

	public CheckIdentifier(CheckIdentifierListener CheckIdentifierListener,
			String identifier, String apiKey, String apiToken, String time) {
		this.mCheckIdentifierListener = CheckIdentifierListener;
		this.identifier = identifier;
		this.apiKey = apiKey;
		this.apiToken = apiToken;
		this.time = time;
	}

	public void startCheckIdentifierTask() {
		try {
			// Each call makes a new task, since an AsyncTask runs only once. The argument order
			// must match the indices that doInBackground reads.
			mCheckIdentifierTask = new CheckIdentifierTask();
			mCheckIdentifierTask.execute(this.identifier, this.apiKey,
					this.apiToken, this.time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelCheckIdentifierTask() {
		if (this.mCheckIdentifierTask != null) {
			// Calls the onCancelled hook directly rather than AsyncTask.cancel; the hook does the
			// cancelling itself.
			this.mCheckIdentifierTask.onCancelled();
		}
	}

	public String getStatusCode() {
		return this.statusCode;
	}

	public String getStatusMsg() {
		return this.statusMSG;
	}

	public class CheckIdentifierTask extends
			AsyncTask<String, Void, Boolean> {
		private String apiKey;
		private String apiToken;
		private String identifier;
		private String time;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// isCancelled() is false on a first call, so this is cancel(false), which sets the
			// flag without interrupting the request. onPostExecute and the listener are then
			// skipped.
			cancel(isCancelled());
			// Clears the field only while it still refers to this task, so a task started later
			// keeps its reference.
			if (mCheckIdentifierTask == this) {
				mCheckIdentifierTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			identifier = params[0];
			apiKey = params[1];
			apiToken = params[2];
			time = params[3];

			boolean result = false;

			String url = HuzzaDefine.DATABASE_SERVER_IP
					+ CHECK_IDENTIFIER_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> p = new ArrayList<NameValuePair>();
			// All four values go into a UTF-8 form body in this order, and none of them is
			// optional.
			p.add(new BasicNameValuePair("identifier", this.identifier));
			p.add(new BasicNameValuePair("api_key", this.apiKey));
			p.add(new BasicNameValuePair("api_token", this.apiToken));
			p.add(new BasicNameValuePair("time", this.time));

			try {
				httpRequest.setEntity(new UrlEncodedFormEntity(p, HTTP.UTF_8));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(
						HuzzaDefine.TIMEOUT).execute(httpRequest);
				// Bodies of 200, 400 and 500 replies are parsed. Any other code returns false and
				// leaves the outer fields as they were.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST
						|| httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					String response_json = EntityUtils.toString(httpResponse
							.getEntity());
					try {

						// For {"status":{"code":"0","message":"ok"}} both strings are set and the
						// method returns true. A null parse or a missing status throws
						// NullPointerException before either string is set, and result stays
						// false.
						response = new Gson().fromJson(response_json,
								Response.class);

						statusCode = response.status.code;
						statusMSG = response.status.message;
						result = true;
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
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
			mCheckIdentifierListener.onCheckIdentifierTaskFinish(result);
			mCheckIdentifierTask = null;
		}
	}

	private class Response {
		Status status;

		private class Status {
			String code;
			String message;
		}
	}

	public interface CheckIdentifierListener {
		void onCheckIdentifierTaskFinish(boolean result);
	}

}
