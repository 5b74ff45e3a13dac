// Stand-in for the Cling 1.x UPnP stack (org.teleal.cling.model.meta.DeviceDetails): from the device description.
package org.teleal.cling.model.meta;

import java.net.URI;

public class DeviceDetails {
	private final String friendlyName;
	private final String serialNumber;
	private final URI presentationURI;

	public DeviceDetails(String friendlyName, String serialNumber, URI presentationURI) {
		this.friendlyName = friendlyName;
		this.serialNumber = serialNumber;
		this.presentationURI = presentationURI;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public URI getPresentationURI() {
		return presentationURI;
	}
}
