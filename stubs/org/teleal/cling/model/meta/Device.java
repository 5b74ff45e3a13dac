// Stand-in for the Cling 1.x UPnP stack (org.teleal.cling.model.meta.Device).
package org.teleal.cling.model.meta;

public class Device {
	private final String udn;
	private final DeviceDetails details;

	public Device(String udn, DeviceDetails details) {
		this.udn = udn;
		this.details = details;
	}

	public String getUdn() {
		return udn;
	}

	public DeviceDetails getDetails() {
		return details;
	}
}
