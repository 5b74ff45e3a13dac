// Stand-in for the Cling 1.x UPnP stack (org.teleal.cling.model.meta.RemoteDevice): a device found on the network.
package org.teleal.cling.model.meta;

public class RemoteDevice extends Device {
	public RemoteDevice(String udn, DeviceDetails details) {
		super(udn, details);
	}
}
