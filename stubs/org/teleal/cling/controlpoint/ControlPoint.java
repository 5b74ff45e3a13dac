// Stand-in for the Cling 1.x UPnP stack (org.teleal.cling.controlpoint.ControlPoint): search() sends an
// SSDP M-SEARCH for all devices over UDP, reads the answers for MX seconds, fetches each device's
// description XML from its LOCATION and adds the device to the registry.
package org.teleal.cling.controlpoint;

import android.util.Log;

import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

public class ControlPoint {
	private static final String TAG = "ControlPoint";
	private static final int MX = 3;
	private final AndroidUpnpServiceConfiguration configuration;
	private final Registry registry;

	public ControlPoint(AndroidUpnpServiceConfiguration configuration, Registry registry) {
		this.configuration = configuration;
		this.registry = registry;
	}

	/**
	 * Every call sends a new search on its own thread, and the devices found stay until
	 * removeAllRemoteDevices, whereas Cling drops a device once its max-age runs out.
	 */
	public void search() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				searchNow();
			}
		}, "ssdp-search").start();
	}

	private void searchNow() {
		InetSocketAddress target = configuration.getSearchAddress();
		String request = "M-SEARCH * HTTP/1.1\r\nHOST: " + target.getHostString() + ":" + target.getPort()
				+ "\r\nMAN: \"ssdp:discover\"\r\nMX: " + MX + "\r\nST: ssdp:all\r\n\r\n";
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			byte[] out = request.getBytes("US-ASCII");
			socket.send(new DatagramPacket(out, out.length, target));
			// After this window nothing more is heard, whereas Cling keeps listening and also adds
			// devices that announce themselves later by NOTIFY.
			long end = System.currentTimeMillis() + MX * 1000;
			byte[] buf = new byte[2048];
			for (long left = MX * 1000; left > 0; left = end - System.currentTimeMillis()) {
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				socket.setSoTimeout((int) left);
				socket.receive(in);
				String location = header(new String(in.getData(), 0, in.getLength(), "UTF-8"), "LOCATION");
				if (location != null) {
					try {
						addDevice(location);
					} catch (Exception e) {
						Log.w(TAG, "description " + location + ": " + e);
					}
				}
			}
		} catch (SocketTimeoutException e) {
			// the search window is over
		} catch (Exception e) {
			Log.w(TAG, "search: " + e);
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}

	private static String header(String message, String name) {
		for (String line : message.split("\r\n")) {
			int colon = line.indexOf(':');
			if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
				return line.substring(colon + 1).trim();
			}
		}
		return null;
	}

	private void addDevice(String location) throws Exception {
		InputStream in = new URL(location).openStream();
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
		String presentation = text(doc, "presentationURL");
		DeviceDetails details = new DeviceDetails(text(doc, "friendlyName"), text(doc, "serialNumber"),
				presentation == null ? null : URI.create(location).resolve(presentation));
		registry.addDevice(new RemoteDevice(text(doc, "UDN"), details));
	}

	private static String text(Document doc, String tag) {
		NodeList nodes = doc.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}
}
