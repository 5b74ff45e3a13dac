// Stand-in for the Cling 1.x UPnP stack (org.teleal.cling.registry.Registry): the remote devices found,
// by UDN, and the listeners told of each one added or removed.
package org.teleal.cling.registry;

import org.teleal.cling.model.meta.RemoteDevice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Registry {
	private final List<RegistryListener> listeners = new CopyOnWriteArrayList<RegistryListener>();
	private final Map<String, RemoteDevice> devices = new LinkedHashMap<String, RemoteDevice>();

	public void addListener(RegistryListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(RegistryListener listener) {
		listeners.remove(listener);
	}

	public void addDevice(RemoteDevice device) {
		synchronized (devices) {
			if (devices.containsKey(device.getUdn())) {
				return;
			}
			devices.put(device.getUdn(), device);
		}
		// Listeners are called on the caller's thread (the ssdp-search thread during a search)
		// rather than on an executor as in Cling, so UI work must be passed to the main thread.
		for (RegistryListener listener : listeners) {
			listener.remoteDeviceAdded(this, device);
		}
	}

	public void removeAllRemoteDevices() {
		List<RemoteDevice> removed;
		synchronized (devices) {
			removed = new ArrayList<RemoteDevice>(devices.values());
			devices.clear();
		}
		for (RemoteDevice device : removed) {
			for (RegistryListener listener : listeners) {
				listener.remoteDeviceRemoved(this, device);
			}
		}
	}
}
