// Stand-in for the Cling 1.x UPnP stack (org.teleal.cling.android.AndroidUpnpServiceImpl): a bound service
// holding a registry of remote devices and a control point that finds them by SSDP search.
package org.teleal.cling.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.registry.Registry;

/**
 * Nothing is shut down when this service is destroyed, unlike Cling's, which stops its UPnP stack
 * then.
 */
public class AndroidUpnpServiceImpl extends Service {
	protected Registry registry;
	protected ControlPoint controlPoint;
	protected Binder binder = new Binder();

	@Override
	public void onCreate() {
		super.onCreate();
		AndroidUpnpServiceConfiguration configuration = createConfiguration(
				(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE));
		registry = new Registry();
		controlPoint = new ControlPoint(configuration, registry);
	}

	protected AndroidUpnpServiceConfiguration createConfiguration(WifiManager wifiManager) {
		return new AndroidUpnpServiceConfiguration(wifiManager);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	protected class Binder extends android.os.Binder implements AndroidUpnpService {
		@Override
		public Registry getRegistry() {
			return registry;
		}

		@Override
		public ControlPoint getControlPoint() {
			return controlPoint;
		}
	}
}
