/*
 * Fetches a user's public devices with a GET on a background AsyncTask, reading the reply with
 * org.json and each device entry with Gson. startGetCameraShareDeviceListTask passes limit, index
 * and the credentials to a new task. doInBackground fills statusCode, statusMSG and mShareDevice,
 * and onPostExecute notifies the listener on the UI thread. Read the getters after
 * onGetCameraShareDeviceListTaskFinish, since the worker thread writes those fields.
 */
package com.lorririx.magiceye.huzza;

import android.os.AsyncTask;

import com.elvefen.huzza.HuzzaDefine;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lorririx.entity.ShareDevice;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the devices a user has shared publicly from /v1/user/public_device.
 * Each entry of the "value" object in the response is parsed as a ShareDevice.
 */

public class GetCameraShareDeviceList {

	private GetCameraShareDeviceListListener mCameraShareSettingListener;
	/**
	 * Task in flight; reset to null when it finishes or is cancelled.
	 */
	private GetCameraShareDeviceListTask mGetCameraShareDeviceList = null;
	private String limit;
	private String index;
	private String api_key;
	private String api_token;
	private String time;
	private String user_id;

	private final String PUBLIC_DEVICE_LIST_URL = "/v1/user/public_device";

	private String statusCode = null;
	private String statusMSG = null;
	private ArrayList<ShareDevice> mShareDevice = null;

	public GetCameraShareDeviceList(
			GetCameraShareDeviceListListener CameraShareSettingListener,
			String limit, String index, String api_key, String api_token,
			String time, String user_id) {
		this.mCameraShareSettingListener = CameraShareSettingListener;
		this.limit = limit;
		this.index = index;
		this.api_key = api_key;
		this.api_token = api_token;
		this.time = time;
		this.user_id = user_id;
	}

	public void startGetCameraShareDeviceListTask() {
		try {
			mGetCameraShareDeviceList = new GetCameraShareDeviceListTask();
			// Argument order must match doInBackground: limit is params[0] and index is params[1],
			// up to user_id at params[5].
			mGetCameraShareDeviceList.execute(limit, index, api_key, api_token,
					time, user_id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Cancels the task in flight by calling its onCancelled; does nothing when no task is running.
	 */
	public void GetCameraShareDeviceListTask() {
		if (mGetCameraShareDeviceList != null)
			mGetCameraShareDeviceList.onCancelled();
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusMsg() {
		return statusMSG;
	}

	
	/**
	 * Null until a reply is parsed. After a successful run it holds one ShareDevice per entry of
	 * the reply's value object, possibly none.
	 */
	public ArrayList<ShareDevice> getShareDevice() {
		return mShareDevice;
	}
	
	public class GetCameraShareDeviceListTask extends
			AsyncTask<String, Void, Boolean> {
		private String limit;
		private String index;
		private String api_key;
		private String api_token;
		private String time;
		private String user_id;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			cancel(isCancelled());
			mGetCameraShareDeviceList = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@SuppressWarnings("null")
		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			limit = params[0];
			index = params[1];
			api_key = params[2];
			api_token = params[3];
			time = params[4];
			user_id = params[5];

			List<NameValuePair> p = new ArrayList<NameValuePair>();
			p.add(new BasicNameValuePair("limit", limit));
			p.add(new BasicNameValuePair("index", index));
			p.add(new BasicNameValuePair("api_key", api_key));
			p.add(new BasicNameValuePair("api_token", api_token));
			p.add(new BasicNameValuePair("time", time));
			p.add(new BasicNameValuePair("user_id", user_id));
			
			String url = HuzzaDefine.DATABASE_SERVER_IP
					+ PUBLIC_DEVICE_LIST_URL + "?"
					+ URLEncodedUtils.format(p, "UTF-8");

			try {
				HttpGet httpRequest = new HttpGet(url);
				HttpResponse httpResponse = HuzzaDefine.getNewHttpClient(
						HuzzaDefine.TIMEOUT).execute(httpRequest);

				// 400 and 500 replies are parsed too, for their status object; any other code
				// leaves result false and every field unchanged.
				if (httpResponse.getStatusLine().getStatusCode() == 200
						|| httpResponse.getStatusLine().getStatusCode() == 400
						|| httpResponse.getStatusLine().getStatusCode() == 500) {
					String response_json = EntityUtils.toString(httpResponse
							.getEntity());

					try {
						JSONObject jObj = new JSONObject(response_json);
						// A reply without a status or value object makes getJSONObject throw
						// JSONException, which falls to the outer Exception catch, so result stays
						// false. Because value is read before the status strings are stored,
						// statusCode and statusMSG then keep their previous values.
						JSONObject responseStatus = jObj
								.getJSONObject("status");
						JSONObject responseValue = jObj.getJSONObject("value");
						statusCode = responseStatus.getString("code");
						statusMSG = responseStatus.getString("message");

						// value is an object keyed by name rather than an array, so its keys are
						// listed and each entry is looked up. For example, {"a":{...},"b":{...}}
						// yields two devices. names() returns null for an empty object, and the
						// loop guard turns that into an empty list.
						JSONArray deviceNames = responseValue.names();
						// The list is replaced before the entries are parsed, so if one entry
						// throws, getShareDevice returns the devices parsed before it while result
						// is false.
						mShareDevice = new ArrayList<ShareDevice>();
						for (int i = 0; deviceNames != null && i < deviceNames.length(); i++) {
							// getString returns the nested object as JSON text, which Gson then
							// maps onto a ShareDevice.
							String item = responseValue
									.getString(deviceNames.getString(i));
							
							ShareDevice shareDevice = new Gson().fromJson(item,
									ShareDevice.class);
							mShareDevice.add(shareDevice);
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
			// Called on the UI thread; true means the reply was parsed, whatever status code the
			// server put in it.
			mCameraShareSettingListener
					.onGetCameraShareDeviceListTaskFinish(result);
			mGetCameraShareDeviceList = null;
		}
	}

	public interface GetCameraShareDeviceListListener {
		public void onGetCameraShareDeviceListTaskFinish(boolean isSuccess);
	}

}
