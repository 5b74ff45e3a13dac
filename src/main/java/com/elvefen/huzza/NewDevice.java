/*
 * Registers a device on a background AsyncTask by passing its mac, pwd and pin to a
 * RegisterClient, which authenticates with a PKCS12 client key store read from a stream. The task
 * loads that store with ca_pwd, sends the request, and parses the status from the JSON reply with
 * Gson. It then notifies NewDeviceListener on the UI thread, and getStatusCode and getStatusMsg
 * are meaningful once that callback has run.
 */
package com.elvefen.huzza;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

public class NewDevice {
	private NewDeviceTask mNewDeviceTask = null;

	private String statusCode = null;
	private String statusMSG = null;
	private Response response;
	private NewDeviceListener mNewDeviceListener;
	private String mac; 
	private String pwd; 
	private String pin; 
	/**
	 * Closed by loadKeyStore right after it is read.
	 */
	private InputStream mPocam;
	private String ca_pwd;
	
	public interface NewDeviceListener {
		public abstract void onNewDeviceTaskFinish(boolean success);
	}

	public NewDevice(NewDeviceListener newDeviceListener, String mac, String pwd, 
			String pin, String ca_pwd, InputStream pocam) {
		this.mNewDeviceListener = newDeviceListener;
		this.mac = mac; 
		this.pwd = pwd; 
		this.pin = pin;
		mPocam = pocam;
		this.ca_pwd = ca_pwd;
				
	}

	public void startNewDeviceTask() {
		try {
			mNewDeviceTask = new NewDeviceTask();
			// Order matters: doInBackground reads these four values by position 0 to 3.
			mNewDeviceTask.execute(mac, pwd, pin, ca_pwd);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void cancelNewDeviceTask() {
		if (mNewDeviceTask != null) {
			mNewDeviceTask.onCancelled();
		}
	}

	public String getStatusCode() {
		return statusCode;
	}

	public String getStatusMsg() {
		return statusMSG;
	}
	
	public class NewDeviceTask extends AsyncTask<String, Void, Boolean> {
		private String mac;
		private String pwd;
		private String pin;
		private String ca_pwd;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Clears mNewDeviceTask without checking which task is current. When reached through
			// cancelNewDeviceTask, isCancelled() is still false, so cancel(false) does not
			// interrupt a running request.
			cancel(isCancelled());
			mNewDeviceTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			this.mac = params[0]; 
			this.pwd = params[1]; 
			this.pin = params[2];
			this.ca_pwd = params[3];

			try {
				
				Map<String, String> parameters = new HashMap<String, String>();
				parameters.put("mac", mac);
				parameters.put("pwd", pwd);
				parameters.put("pin", pin);
				
				// A null ca_pwd throws here, and the generic catch below turns that into a false
				// result.
				RegisterClient client = new RegisterClient(loadKeyStore(ca_pwd.toCharArray()));

				String mResponse = client.registerService(parameters, pwd);
				
				// A null reply means failure. A non-null reply whose JSON lacks a status object
				// throws NullPointerException, which is also caught below as failure.
				if (mResponse != null) {
					response = (new Gson().fromJson(mResponse,
							new Response().getClass()));

					statusCode = response.status.code;
					statusMSG = response.status.message; 
					
					result = true;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			mNewDeviceListener.onNewDeviceTaskFinish(result);
			mNewDeviceTask = null;
		}
	}
	
	private KeyStore loadKeyStore(char[] passphase)
	{
		KeyStore UserKeyStore = null;
		
		try {
			// Requests the BC provider by name; if it is not installed, NoSuchProviderException is
			// printed and null is returned.
			UserKeyStore = KeyStore.getInstance("PKCS12", "BC");
			UserKeyStore.load(mPocam, passphase);
			mPocam.close();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Log.d("huzza_dev", "loadKeyStore e: "+e.toString());
		}
		
		return UserKeyStore;
	}

	private class Response {

		private class Status {
			String code;
			String message;
		}

		Status status;
	}

}
