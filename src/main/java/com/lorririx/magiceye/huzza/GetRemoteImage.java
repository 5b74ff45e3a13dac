/*
 * Requests a URL for a camera event file with a GET on a background AsyncTask.
 * startGetRemoteImageTask passes the device id, token and file name to a new task. doInBackground
 * reads the status and the URL into statusCode, statusMSG and mCloudImageUrl, and onPostExecute
 * reports to the listener on the UI thread. Read the getters after onRemoteImageTaskFinish, since
 * the worker thread writes those fields.
 */
package com.lorririx.magiceye.huzza;

import android.os.AsyncTask;

import com.elvefen.huzza.HuzzaDefine;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Requests a temporary download URL for a camera event file from
 * /cam/v1/event_download.
 */

public class GetRemoteImage {

	private GetRemoteImageListener mRemoteImageListener;
	private GetRemoteImageTask mGetRemoteImageTask = null;
	private String device_id;
	private String api_token;
	private String file_name;

	private final String EVENT_DOWNLOAD_URL = "/cam/v1/event_download";

	private String statusCode = null;
	private String statusMSG = null;
	/**
	 * Null until a reply containing temperial_url is parsed.
	 */
	private String mCloudImageUrl = null;

	public GetRemoteImage(GetRemoteImageListener getRemoteImageListener,
			String deviceId, String api_token, String fileName) {
		this.mRemoteImageListener = getRemoteImageListener;
		this.device_id = deviceId;
		this.api_token = api_token;
		this.file_name = fileName;
	}

	public void startGetRemoteImageTask() {
		try {
			mGetRemoteImageTask = new GetRemoteImageTask();
			// Order must match doInBackground: device_id is params[0], api_token params[1] and
			// file_name params[2].
			mGetRemoteImageTask.execute(device_id, api_token, file_name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels the task in flight by calling its onCancelled; a no-op when none is running.
	 */
	public void GetCameraShareDeviceListTask() {
		if (mGetRemoteImageTask != null)
			mGetRemoteImageTask.onCancelled();
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusMsg() {
		return statusMSG;
	}

	public String getCloudImageUrl() {
		return mCloudImageUrl;
	}

	public class GetRemoteImageTask extends AsyncTask<String, Void, Boolean> {
		private String device_id;
		private String api_token;
		private String file_name;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(isCancelled());
			mGetRemoteImageTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressWarnings("null")
		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			device_id = params[0];
			api_token = params[1];
			file_name = params[2];

			List<NameValuePair> p = new ArrayList<NameValuePair>();
			// The query names differ from the fields: device_id is sent as dev, api_token as token
			// and file_name as file.
			p.add(new BasicNameValuePair("dev", device_id));
			p.add(new BasicNameValuePair("token", api_token));
			p.add(new BasicNameValuePair("file", file_name));

			String url = HuzzaDefine.DATABASE_SERVER_IP
					+ EVENT_DOWNLOAD_URL + "?"
					+ URLEncodedUtils.format(p, "UTF-8");

			try {
				HttpGet httpRequest = new HttpGet(url);
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(
						HuzzaDefine.TIMEOUT).execute(httpRequest);

				// 400 and 500 replies are parsed too, for their status; any other code leaves
				// result false and every field unchanged.
				if (httpResponse.getStatusLine().getStatusCode() == 200
						|| httpResponse.getStatusLine().getStatusCode() == 400
						|| httpResponse.getStatusLine().getStatusCode() == 500) {
					String response_json = EntityUtils.toString(httpResponse
							.getEntity());
					try {
						JSONObject jObj = new JSONObject(response_json);
						JSONObject responseStatus = jObj
								.getJSONObject("status");
						statusCode = responseStatus.getString("code");
						statusMSG = responseStatus.getString("message");
						// temperial_url is read from the top level, not from status. When it is
						// missing, getString throws JSONException, caught by the outer Exception
						// handler, so result is false even though statusCode and statusMSG were
						// already updated.
						mCloudImageUrl = jObj.getString("temperial_url");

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
			// Runs on the UI thread; true means the status and the URL were both read, whatever
			// the status code says.
			mRemoteImageListener.onRemoteImageTaskFinish(result);
			mGetRemoteImageTask = null;
		}
	}

	public interface GetRemoteImageListener {
		public void onRemoteImageTaskFinish(boolean isSuccess);
	}

}
