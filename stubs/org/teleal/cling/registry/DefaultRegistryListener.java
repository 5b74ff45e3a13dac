// Stand-in for the Cling 1.x UPnP stack (org.teleal.cling.registry.DefaultRegistryListener): passes the
// remote device callbacks on to deviceAdded/deviceRemoved.
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.RemoteDevice;

public class DefaultRegistryListener implements RegistryListener {
	@Override
	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
		deviceAdded(registry, device);
	}

	@Override
	public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
		deviceRemoved(registry, device);
	}

	public void deviceAdded(Registry registry, Device device) {
	}

	public void deviceRemoved(Registry registry, Device device) {
	}
}
