/*
 * Runs the Cling UPnP stack as an Android service, building its configuration from the WifiManager
 * through an anonymous subclass that overrides nothing.
 */
package com.lorririx.service;

import android.net.wifi.WifiManager;

import org.teleal.cling.android.AndroidUpnpServiceConfiguration;
import org.teleal.cling.android.AndroidUpnpServiceImpl;

public class MagicEyeUpnpService extends AndroidUpnpServiceImpl {  
	  
    @Override  
    protected AndroidUpnpServiceConfiguration createConfiguration(  
                                                WifiManager wifiManager) {  
        return new AndroidUpnpServiceConfiguration(wifiManager) {  
  
        };  
    }  
}
