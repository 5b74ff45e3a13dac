/*
 * Fetches the account's device list by POSTing form-encoded credentials on a background AsyncTask
 * and parsing the JSON reply with Gson. startGetDeviceListTask hands the token and keys to a new
 * task, and doInBackground fills statusCode, statusMSG and mDeviceList. On the UI thread,
 * onPostExecute first passes the array to onGetDeviceListTaskDataReceived and then calls
 * onGetDeviceListTaskFinish.
 */
package com.lorririx.magiceye.huzza;

import android.os.AsyncTask;

import com.elvefen.huzza.DeviceList;
import com.elvefen.huzza.HuzzaDefine;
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
import org.apache.http.util.EntityUtils;

/*
 * getting device list
 */

public class GetDeviceList1 {
	private GetDeviceListListener mGetDeviceListListener;
	private GetDeviceListTask mGetDeviceListTask = null;
	private String token;
	private String apiKey;
	private String apiToken;
	private String time;

	private final String GET_DEVICE_LIST_URL = "/v1/user/get_device_list";
	private String statusCode = null;
	private String statusMSG = null;
	private Response response;
	/**
	 * Null until a run succeeds. A successful run stores the reply's array, or an empty array when
	 * the reply has none, so after a success it is not null.
	 */
	private DeviceList[] mDeviceList = null;

	public GetDeviceList1(GetDeviceListListener GetDeviceListListener,
			String token, String apiKey, String apiToken, String time) {
		this.mGetDeviceListListener = GetDeviceListListener;
		this.token = token;
		this.apiKey = apiKey;
		this.apiToken = apiToken;
		this.time = time;
	}

	public void startGetDeviceListTask() {
		try {
			mGetDeviceListTask = new GetDeviceListTask();
			// Order must match doInBackground: token is params[0], apiKey params[1], apiToken
			// params[2] and time params[3].
			mGetDeviceListTask.execute(token, apiKey, apiToken, time);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelGetDeviceListTask() {
		if (mGetDeviceListTask != null)
			mGetDeviceListTask.onCancelled();
	}

	public DeviceList[] getDeviceList() {
		return mDeviceList;
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusMsg() {
		return statusMSG;
	}

	private class Response {
		Status status;
		/**
		 * Filled by Gson from the reply's device_list array; left null when the reply has no such
		 * field.
		 */
		DeviceList[] device_list;

		private class Status {
			String code;
			String message;
		}
	}

	public class GetDeviceListTask extends AsyncTask<String, Void, Boolean> {
		private String token;
		private String apiKey;
		private String apiToken;
		private String time;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(isCancelled());
			mGetDeviceListTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			token = params[0];
			apiKey = params[1];
			apiToken = params[2];
			time = params[3];

			String url = HuzzaDefine.DATABASE_SERVER_IP + GET_DEVICE_LIST_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("token", token));
			p.add(new BasicNameValuePair("api_key", apiKey));
			p.add(new BasicNameValuePair("api_token", apiToken));
			p.add(new BasicNameValuePair("time", time));

			try {
				// The parameters travel in a UTF-8 form body rather than the URL. This sits inside
				// the try because UrlEncodedFormEntity declares UnsupportedEncodingException.
				httpRequest.setEntity(new UrlEncodedFormEntity(p, "UTF-8"));
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(
						HuzzaDefine.TIMEOUT).execute(httpRequest);

				// 400 and 500 replies are parsed too, for their status object; other codes leave
				// result false.
				if (httpResponse.getStatusLine().getStatusCode() == 200
						|| httpResponse.getStatusLine().getStatusCode() == 400
						|| httpResponse.getStatusLine().getStatusCode() == 500) {
					String response_json = EntityUtils.toString(httpResponse
							.getEntity());

					try {
						response = new Gson().fromJson(response_json,
								Response.class);
						// A reply without status throws NullPointerException here, before
						// mDeviceList is assigned, so the array keeps its previous value.
						statusCode = response.status.code;
						statusMSG = response.status.message;
						mDeviceList = response.device_list;
						if (mDeviceList == null) {
							mDeviceList = new DeviceList[0];
						}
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
			// Called even when the run failed, so the array handed over may be null or left over
			// from an earlier run.
			mGetDeviceListListener.onGetDeviceListTaskDataReceived(mDeviceList);
			mGetDeviceListListener.onGetDeviceListTaskFinish(result);
			mGetDeviceListTask = null;
		}

	}

	public interface GetDeviceListListener {
		public void onGetDeviceListTaskFinish(boolean isSuccess);

		public void onGetDeviceListTaskDataReceived(
				DeviceList[] device_list_data);
	}

}
