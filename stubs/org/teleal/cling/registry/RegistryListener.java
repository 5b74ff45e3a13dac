// Stand-in for the Cling 1.x UPnP stack (org.teleal.cling.registry.RegistryListener).
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.RemoteDevice;

public interface RegistryListener {
	void remoteDeviceAdded(Registry registry, RemoteDevice device);

	void remoteDeviceRemoved(Registry registry, RemoteDevice device);
}
