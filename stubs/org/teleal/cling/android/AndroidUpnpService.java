// Stand-in for the Cling 1.x UPnP stack (org.teleal.cling.android.AndroidUpnpService): what a bound
// AndroidUpnpServiceImpl hands its clients.
package org.teleal.cling.android;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

public interface AndroidUpnpService {
	Registry getRegistry();

	ControlPoint getControlPoint();
}
