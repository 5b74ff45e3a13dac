/*
 * Records the device's connectivity each time a connectivity-change broadcast arrives, judged from
 * the active network of whatever type it is. It sets the "wifi_status_change" flag in shared
 * preferences and stores a code under "wifistate". The same code is kept in status for getStatus,
 * which returns -1 until this instance has handled such a broadcast.
 */
package com.lorririx.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorririx.utils.SharedPreferencesUtil;

public class WifiStateReceiver extends BroadcastReceiver {

    public static final String WIFI_STATE_CHANGED = "android.net.wifi.WIFI_STATE_CHANGED";
    public static final String STATE_CHANGED = "android.net.wifi.supplicant.STATE_CHANGE";
    public static final String sssss = "";

    private SharedPreferencesUtil sp;

    /**
     * Codes written to "wifistate" and status: 0 when there is no active network, 1 when it is
     * connected, 2 when an active network is in any other state.
     */
    int ERROR_CODE = 0;
    int SUCCESS = 1;
    int ERROR = 2;
    private int status =-1;

    /*
     * <ul> <li>UNKNOWN</li> <li>TYPE_MOBILE</li> <li>TYPE_WIFI</li>
	 * <li>TYPE_WIMAX</li> <li>TYPE_ETHERNET</li> <li>TYPE_BLUETOOTH</li>
	 * <li>TYPE_DUMMY</li> </ul>
	 */
    private ConnectivityManager connManager;
    @Override
    public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The preferences helper and the connectivity manager are created on first use from
            // the receiving context and reused on later broadcasts to this instance.
            if(sp == null){
                sp = new SharedPreferencesUtil(context);
            }

            // Broadcasts with any other action leave both the preferences and status untouched.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                sp.setBoolean("wifi_status_change",true);
                if(connManager == null){
                    connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                }
                NetworkInfo info = connManager.getActiveNetworkInfo();
                if(info == null){
                    sp.setInt("wifistate", ERROR_CODE);
                    status = ERROR_CODE;
                } else {
                    NetworkInfo.State state = info.getState();
                    // The state is matched by its enum name, so CONNECTING or DISCONNECTED, for
                    // example, store 2.
                    if(state!=null&&state.toString().equals("CONNECTED")){
                        sp.setInt("wifistate", SUCCESS);
                        status = SUCCESS;
                    } else {
                        sp.setInt("wifistate", ERROR);
                        status = ERROR;
                    }
                }

            }
    }

    public int getStatus() {
        return status;
    }
}
