/*
 * Builds an HTTPS client from a keystore and posts registration forms with it: the constructor
 * derives a PEM CA from the keystore's first alias and hands it, with the keystore, to
 * HTTPSClient, and registerService sends the form and returns the reply as a string.
 */
package com.elvefen.huzza;

import android.util.Base64;

import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Registers a device with the cloud over mutual TLS (see NewDevice). The client key comes from the
 * device's keystore; the CA trusted is the last certificate of that key's chain.
 */
public class RegisterClient extends HTTPSClient {
	private static final String REGISTER_SERVICE_URL = "/v1/device/register_service";

	public RegisterClient(KeyStore keystore) throws Exception {
		super(keystore, caPem(keystore));
	}

	private static String caPem(KeyStore keystore) throws Exception {
		// Only the first alias is used; it must name an entry with a certificate chain, and the
		// chain's last certificate is taken as the CA.
		Certificate[] chain = keystore.getCertificateChain(keystore.aliases().nextElement());
		// Base64.DEFAULT breaks lines at 76 characters and ends with a newline, so the END marker
		// starts its own line.
		return "-----BEGIN CERTIFICATE-----\n"
				+ Base64.encodeToString(chain[chain.length - 1].getEncoded(), Base64.DEFAULT)
				+ "-----END CERTIFICATE-----\n";
	}

	/**
	 * Posts the parameters as a form to DATABASE_SERVER_IP (https, its port or 443), unlocking the
	 * client key with pwd, and returns the reply body.
	 */
	public String registerService(Map<String, String> parameters, String pwd) throws Exception {
		URL url = new URL(HuzzaDefine.DATABASE_SERVER_IP + REGISTER_SERVICE_URL);
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		for (Map.Entry<String, String> e : parameters.entrySet()) {
			p.add(new BasicNameValuePair(e.getKey(), e.getValue()));
		}
		HttpPost httpRequest = new HttpPost(url.toString());
		httpRequest.setEntity(new UrlEncodedFormEntity(p, "UTF-8"));
		// URL.getPort() is -1 when the address names no port, which falls back to 443.
		int port = url.getPort() < 0 ? 443 : url.getPort();
		return EntityUtils.toString(getHTTPSClient(port, pwd).execute(httpRequest).getEntity());
	}
}
