package com.elvefen.huzza;

import static org.junit.Assert.*;

import com.elvefen.huzza.manager.EasyHuzzaManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** NewDevice → RegisterClient → HTTPSClient: the device registers with its client key over mutual TLS. */
@RunWith(RobolectricTestRunner.class)
public class NewDeviceTest {
	/**
	 * One 256-bit EC generator is reused for every key pair.
	 */
	private final KeyPairGenerator keys;

	public NewDeviceTest() throws Exception {
		keys = KeyPairGenerator.getInstance("EC");
		keys.initialize(256);
	}

	@Test
	public void registersWithTheDeviceKeyOverMutualTls() throws Exception {
		Cloud.start();
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider()); // Android has it built in
		}
		KeyPair ca = keys.generateKeyPair(), server = keys.generateKeyPair();
		X509Certificate caCert = cert("CN=Cloud CA", ca.getPublic(), ca.getPrivate(), true);
		KeyStore serverKeys = KeyStore.getInstance("PKCS12");
		serverKeys.load(null, null);
		// The server presents its own certificate followed by the CA's, under key password pw.
		serverKeys.setKeyEntry("server", server.getPrivate(), "pw".toCharArray(),
				new Certificate[] { cert("CN=localhost", server.getPublic(), ca.getPrivate(), false), caCert });
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		// Holds only the CA certificate, the anchor passed to startHttps for client certificates.
		trust.setCertificateEntry("ca", caCert);
		Cloud.server.startHttps(serverKeys, "pw".toCharArray(), trust);
		EasyHuzzaManager.setSMServerURL(Cloud.server.httpsBase());

		// Passes the MAC, the key password devpw, the PIN 4321 and the store password capw,
		// matching what pocam writes.
		NewDevice device = new NewDevice(Cloud.listener(NewDevice.NewDeviceListener.class), "00:11:22:33:44:55",
				"devpw", "4321", "capw", pocam(ca.getPrivate(), caCert));
		device.startNewDeviceTask();
		assertTrue(Cloud.finished());
		assertEquals("200", device.getStatusCode());
		assertEquals("4321", Cloud.server.device("00:11:22:33:44:55").pin);

		// a device whose CA is another one trusts no certificate of this server
		KeyPair other = keys.generateKeyPair();
		new NewDevice(Cloud.listener(NewDevice.NewDeviceListener.class), "66:77:88:99:AA:BB", "devpw", "1", "capw",
				pocam(other.getPrivate(), cert("CN=Other CA", other.getPublic(), other.getPrivate(), true))).startNewDeviceTask();
		assertFalse(Cloud.finished());
		assertEquals(1, Cloud.server.registrations.size());
	}

	/** The device's PKCS12 keystore as NewDevice reads it: its key (password devpw) and the chain up to the CA. */
	private ByteArrayInputStream pocam(PrivateKey caKey, X509Certificate caCert) throws Exception {
		KeyPair device = keys.generateKeyPair();
		// Created with the BC provider, which is why the test registers BouncyCastle first when
		// the JVM lacks it.
		KeyStore store = KeyStore.getInstance("PKCS12", "BC");
		store.load(null, null);
		store.setKeyEntry("device", device.getPrivate(), "devpw".toCharArray(), new Certificate[] {
				cert("CN=device", device.getPublic(), caKey, false), caCert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		store.store(out, "capw".toCharArray());
		return new ByteArrayInputStream(out.toByteArray());
	}

	/**
	 * A certificate for key signed by the CA key (self-signed for a CA); the server's names the server's
	 * address and localhost (the client checks the name it finds for the address).
	 */
	private static X509Certificate cert(String subject, PublicKey key, PrivateKey caKey, boolean isCa) throws Exception {
		X500Name issuer = new X500Name(isCa ? subject : "CN=Cloud CA");
		Date now = new Date();
		// The serial is the current time in milliseconds. Validity starts a minute back and lasts
		// an hour, covering small clock differences during the test.
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(now.getTime()),
				new Date(now.getTime() - 60000), new Date(now.getTime() + 3600000), new X500Name(subject), key);
		// The basic-constraints extension, marked critical, says whether the certificate may sign
		// others.
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
		if (subject.equals("CN=localhost")) {
			b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
					new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, Cloud.server.host) }));
		}
		// Signed with SHA256withECDSA by caKey, which for a CA is its own key.
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(caKey)));
	}
}
