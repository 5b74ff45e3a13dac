// Stand-in for the Cling 1.x UPnP stack (org.teleal.cling.android.AndroidUpnpServiceConfiguration).
// The SSDP search goes to the system property "upnp.search.address" (host:port), by default the
// standard multicast group 239.255.255.250:1900.
package org.teleal.cling.android;

import android.net.wifi.WifiManager;

import java.net.InetSocketAddress;

public class AndroidUpnpServiceConfiguration {
	/**
	 * The WifiManager is ignored, unlike in Cling, which uses it to pick the network interfaces.
	 */
	public AndroidUpnpServiceConfiguration(WifiManager wifiManager) {
	}

	public InetSocketAddress getSearchAddress() {
		String address = System.getProperty("upnp.search.address", "239.255.255.250:1900");
		int colon = address.lastIndexOf(':');
		return new InetSocketAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
	}
}
