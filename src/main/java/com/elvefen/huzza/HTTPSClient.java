/*
 * Builds an Apache HttpClient for HTTPS with mutual authentication. The server is trusted only
 * through one CA certificate supplied as PEM text, and the client presents keys from the given
 * KeyStore. getHTTPSClient first obtains the trust store from getTrustStore, then wraps both
 * stores in an SSLSocketFactory registered for the https scheme on the chosen port. Either step
 * logs a failure and yields null instead of throwing.
 */
package com.elvefen.huzza;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class HTTPSClient {
	private final String TAG = "org.elvefen.HttpsClient";
	private final String OMNINMO_CA = "omninmo ca";

	private KeyStore keystore = null;
	/**
	 * Holds the PEM text of the CA certificate, not a file path; it is parsed again on every
	 * getTrustStore call.
	 */
	private String ca_pem_contain = null;


	public HTTPSClient(KeyStore keystore, String CA_pem_file) {
		this.keystore = keystore;
		ca_pem_contain = CA_pem_file;
	}

	private KeyStore getTrustStore() {

		KeyStore mTrustStore = null; 

		try {

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			InputStream caInput = new BufferedInputStream(new ByteArrayInputStream(ca_pem_contain.getBytes())); 
			// generateCertificate reads only the first certificate in the stream, so any further
			// certificates in the same PEM text are not added.
			Certificate ca = cf.generateCertificate(caInput);
			String keyStoreType = KeyStore.getDefaultType();
			mTrustStore = KeyStore.getInstance(keyStoreType);
			// Loading with null initializes an empty in-memory store; setCertificateEntry throws
			// KeyStoreException on a KeyStore that was never loaded.
			mTrustStore.load(null, null);

			mTrustStore.setCertificateEntry(OMNINMO_CA, ca);

			if (caInput != null) {
				caInput.close();
			}

		} catch (java.security.cert.CertificateException e) {
			Log.e(TAG, "CertificateException:" + e.getMessage());
		} catch (KeyStoreException e) {
			Log.e(TAG, "KeyStoreException:" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "NoSuchAlgorithmException:" + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "IOException:" + e.getMessage());
		}

		return mTrustStore;
	}

	@SuppressWarnings("deprecation")
	protected DefaultHttpClient getHTTPSClient(int https_port, String key)
	{

		DefaultHttpClient httpclient = null;
		try {

			// key is the password for the client key entries; no client is built when the CA
			// trust store could not be created.
			KeyStore trustStore = getTrustStore();
			if (trustStore == null) {
				return null;
			}
			SSLSocketFactory sf = new SSLSocketFactory(keystore, key,
					trustStore);

			// Strict verification requires the server certificate's name to match the requested
			// host, with a wildcard covering only a single subdomain level.
			sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();

			SchemeRegistry registry = new SchemeRegistry();
			// Only https is registered, so a plain http URL sent through this client fails for
			// lack of a scheme.
			registry.register(new Scheme("https", sf, https_port));

			// The thread-safe manager lets one client run requests from several threads at once.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			httpclient = new DefaultHttpClient(ccm, params);

		} catch (KeyManagementException e) {
			Log.e(TAG, "KeyManagementException:" + e.getMessage());
		} catch (UnrecoverableKeyException e) {
			Log.e(TAG, "NoSuchAlgorithmException:" + e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "NoSuchAlgorithmException:" + e.getMessage());
		} catch (KeyStoreException e) {
			Log.e(TAG, "KeyStoreException:" + e.getMessage());
		}

		return httpclient;

	}

}
