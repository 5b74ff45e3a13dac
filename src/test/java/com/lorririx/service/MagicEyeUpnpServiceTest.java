/*
 * Checks that the UPnP service finds a device through an SSDP search sent to the address in the
 * upnp.search.address property. A thread on a loopback datagram socket answers the first search
 * with a LOCATION pointing at a local HTTP description, which the control point fetches before its
 * registry reports the device. The test binds the service, listens for deviceAdded, searches, and
 * then checks both the parsed description and the search message received.
 */
package com.lorririx.service;

import static org.junit.Assert.*;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MagicEyeUpnpServiceTest {
	private DatagramSocket ssdp;
	private HttpServer http;

	@After
	public void tearDown() {
		// The property is process-wide, so it is cleared for other tests; closing the socket ends
		// the responder thread if it is still waiting.
		System.clearProperty("upnp.search.address");
		ssdp.close();
		http.stop(0);
	}

	@Test
	public void searchFindsDeviceAnsweringOnLoopback() throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A minimal root description: name, serial number, UDN and a presentation URL whose host
		// the test checks.
		final String xml = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
				+ "<friendlyName>MoYan-360</friendlyName><serialNumber>MoYan_ABC</serialNumber>"
				+ "<UDN>uuid:cam-1</UDN><presentationURL>http://127.0.0.9:80/</presentationURL></device></root>";
		http.createContext("/desc.xml", exchange -> {
			byte[] body = xml.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		final String location = "http://127.0.0.1:" + http.getAddress().getPort() + "/desc.xml";
		// Port 0 on loopback gives a free port, which is put in the property below.
		ssdp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		final BlockingQueue<String> searches = new ArrayBlockingQueue<String>(4);
		// Answers only the first search and then ends; later searches get no reply.
		new Thread(() -> {
			try {
				byte[] buf = new byte[1024];
				DatagramPacket in = new DatagramPacket(buf, buf.length);
				ssdp.receive(in);
				searches.add(new String(in.getData(), 0, in.getLength(), "US-ASCII"));
				// The uuid in the USN matches the description's UDN, so both name the same device.
				byte[] out = ("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\nUSN: uuid:cam-1::upnp:rootdevice\r\nLOCATION: "
						+ location + "\r\n\r\n").getBytes("US-ASCII");
				ssdp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
			} catch (Exception e) {
				// closed by tearDown
			}
		}).start();
		// Set before the service is created and the search sent.
		System.setProperty("upnp.search.address", "127.0.0.1:" + ssdp.getLocalPort());

		MagicEyeUpnpService service = Robolectric.setupService(MagicEyeUpnpService.class);
		AndroidUpnpService upnp = (AndroidUpnpService) service.onBind(new Intent());
		final BlockingQueue<Device> found = new ArrayBlockingQueue<Device>(4);
		upnp.getRegistry().addListener(new DefaultRegistryListener() {
			@Override
			public void deviceAdded(Registry registry, Device device) {
				found.add(device);
			}
		});
		upnp.getControlPoint().search();

		// The description is fetched on other threads, so up to 10 s is allowed for the device to
		// appear.
		Device device = found.poll(10, TimeUnit.SECONDS);
		assertNotNull(device);
		assertEquals("MoYan-360", device.getDetails().getFriendlyName());
		assertEquals("MoYan_ABC", device.getDetails().getSerialNumber());
		assertEquals("127.0.0.9", device.getDetails().getPresentationURI().getHost());
		String search = searches.poll(1, TimeUnit.SECONDS);
		// What the responder received must be a standard SSDP discovery request.
		assertTrue(search.startsWith("M-SEARCH * HTTP/1.1\r\n"));
		assertTrue(search.contains("MAN: \"ssdp:discover\""));
	}
}
