/*
 * Sends a user registration form to the server on a background AsyncTask, parses the status from
 * the JSON reply with Gson, and reports a success flag through RegisterListener on the UI thread.
 * The constructor stores the form values, and startRegisterTask passes them to the task as a
 * positional string array. doInBackground turns them into URL-encoded POST fields, and the parsed
 * code and message stay on the outer object for the getters after the callback.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;
import android.util.Log;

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
import org.apache.http.util.EntityUtils;

public class Registration {
	private RegisterTask mRegisterTask = null;

	private String statusCode = null;
	private String statusMSG = null;
	private Response response;
	private final String REGISTRATION_URL = "/v1/user/registration";
	private RegisterListener mRegisterListener;
	private String registerType;
	private String username;
	private String password;
	private String email;
	private String service;
	private boolean sendMail;

	public interface RegisterListener {
		public abstract void onRegisterFinish(boolean success);
	}

	public Registration(RegisterListener registerListener, String registerType, String username, 
			String password, String email, String service, boolean sendMail) {
		this.mRegisterListener = registerListener;
		this.registerType = registerType;
		this.username = username;
		this.password = password;
		this.email = email;
		this.service = service;
		this.sendMail = sendMail;
	}
	
	/**
	 * Same as the full constructor with sendMail set to true.
	 */
	public Registration(RegisterListener registerListener, String registerType, 
			String username, String password, String email, String service) {
		this(registerListener, registerType, username, password, email, service, true);
	}

	public void startRegisterTask() {
		try {
			mRegisterTask = new RegisterTask();
			// Passes nine positional values. Slots 1, 2 and 5 are empty placeholders that
			// doInBackground never reads, and the boolean becomes the text "true" or "false" for
			// the send_mail field.
			mRegisterTask.execute(registerType, "", "", username, password, "", 
					email, service, sendMail ? "true" : "false");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelRegisterTask() {
		if (mRegisterTask != null) {
			// Interrupts the worker thread if it is running. The framework then calls onCancelled
			// on the UI thread in place of onPostExecute, so the listener is not notified.
			mRegisterTask.cancel(true);
		}
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusMsg() {
		return statusMSG;
	}

	public class RegisterTask extends AsyncTask<String, Void, Boolean> {
		private String registerType;
		private String countryCode;
		private String mobileNumber;
		private String userName;
		private String passWord;
		private String vdCode;
		private String email;
		private String service;
		private String sendMail;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Passes isCancelled() as the interrupt flag; the task is already cancelled when the
			// framework calls this, so the call has no further effect.
			if (mRegisterTask == this) {
				mRegisterTask.cancel(isCancelled());
				// Cleared only while this is still the current task, so a late callback from an
				// older task does not drop a newer one.
				mRegisterTask = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			// Reads indices 0, 3, 4, 6, 7 and 8 to match the order used in startRegisterTask.
			this.registerType = params[0];
			this.userName = params[3];
			this.passWord = params[4];
			this.email = params[6];
			this.service = params[7];
			this.sendMail = params[8];

			String url = HuzzaDefine.DATABASE_SERVER_IP + REGISTRATION_URL;
			HttpPost httpRequest = new HttpPost(url);
			List<NameValuePair> postParams = new ArrayList<NameValuePair>();

			postParams.add(new BasicNameValuePair("type", registerType));
			// The country code is always sent empty and genCert always "true", whatever the
			// constructor received.
			postParams.add(new BasicNameValuePair("cc", ""));
			postParams.add(new BasicNameValuePair("pw", passWord));
			postParams.add(new BasicNameValuePair("email", email));
			postParams.add(new BasicNameValuePair("username", userName));
			postParams.add(new BasicNameValuePair("genCert", "true"));
			postParams.add(new BasicNameValuePair("reg_service", service));
			postParams.add(new BasicNameValuePair("send_mail", sendMail));

			try {

				httpRequest.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));

				HttpResponse httpResponse = HuzzaDefine
						.getNewHttpClient(HuzzaDefine.TIMEOUT).execute(
								httpRequest);
				Log.d("huzza_dev", "RegisterService :: doInBackground HttpResponse = " + httpResponse.getStatusLine().getStatusCode());

				// 400 and 500 replies are parsed as well, so their status code and message reach
				// the getters. Any other HTTP code returns false with the status fields unchanged.
				if ((httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
						|| (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST)
						|| (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR)) {
					String response_json = EntityUtils.toString(httpResponse
							.getEntity());

					try {

						// An empty body makes Gson return null, and a body without status leaves
						// that member null. Both throw NullPointerException on the next line,
						// which is caught below, so result stays false.
						response = (new Gson().fromJson(response_json,
								new Response().getClass()));

						statusCode = response.status.code;
						statusMSG = response.status.message;
						// True only means a status was parsed; whether the registration was
						// accepted is read from getStatusCode.
						result = true;

					} catch (JsonSyntaxException e) {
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

			mRegisterListener.onRegisterFinish(result);
			mRegisterTask = null;
		}
	}

	private class Response {

		private class Status {
			String code;
			String message;
		}

		Status status;
	}
}
