/*
 * Wraps the EasyHuzzaManager cloud SDK in one process-wide instance. The constructor starts the
 * SDK, registers this object for its events, and sets the API key, secret and server URL. login
 * passes credentials to the SDK. The SDK then calls onLogin, which records the result, builds the
 * CloudUser, starts a device list fetch and reports 1 or 0 to the registered ICustomCallBack. When
 * the fetch ends, onGetDeviceListTaskFinish replaces the SDK's devices with the fetched ones and
 * connects to each. A separate local ShareDevice list is also kept, with peerId values unique
 * within it.
 */
package com.lorririx.magiceye.manager;

import android.content.Context;
import android.widget.Toast;

import com.elvefen.huzza.DeviceList;
import com.elvefen.huzza.GetDeviceList;
import com.elvefen.huzza.HuzzaDefine;
import com.elvefen.huzza.data.Connectivity;
import com.elvefen.huzza.data.HuzzaDevice;
import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.lorririx.entity.CloudUser;
import com.lorririx.entity.ShareDevice;
import com.lorririx.fragment.interfaces.ICustomCallBack;
import com.lorririx.log.Log;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.magiceye.huzza.entity.StormHuzzaDevice;
import com.lorririx.utils.SharedPreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StormHuzzaManager implements EasyHuzzaManager.Listener, GetDeviceList.GetDeviceListListener {
    private static final String TAG = StormHuzzaManager.class.getSimpleName();

    /**
     * The magiceye.cloud_server system property overrides the server URL; without it the literal
     * default is used.
     */
    private final String SERVER_DOMAIN = System.getProperty("magiceye.cloud_server", "https://api.camera-cloud.example");
    private final String DEV_API_KEY = "YOUR_API_KEY";
    private final String DEV_API_SECRET = "YOUR_API_SECRET";

    // msg
    private static final int MSG_LOGIN = 0x1000;
    private static final int MSG_GET_DEVICE_LIST = MSG_LOGIN + 1;

    /**
     * Stays null until a successful onLogin or a call to setCloudUser.
     */
    private CloudUser mCloudUser = null;
    private Context mContext;
    private boolean mForceLogout;
    /**
     * Holds the last onLogin result; logout clears it and setLoginSuccessFlag can overwrite it.
     */
    private boolean mLoginSuccessFlag;
    private ICustomCallBack mICustomCallBack;
    private boolean mIsUpdateCamera;

    private SharedPreferencesUtil spUtils;
    private static StormHuzzaManager mInstance;
    /**
     * Kept apart from the devices held by EasyHuzzaManager; addDevice rejects a repeated peerId
     * here.
     */
    private List<ShareDevice> sDeviceList;

    public boolean isLoginSuccess() {
        return mLoginSuccessFlag;
    }

    /**
     * The first call runs the constructor, which reads StormApplication's base context, so the
     * application instance must already exist.
     */
    public synchronized static StormHuzzaManager getInstance() {
        synchronized (AccountManager.class) {
            if (mInstance == null) {
                mInstance = new StormHuzzaManager();
            }
            return mInstance;
        }
    }

    public void setLoginSuccessFlag(boolean mLoginSuccessFlag) {
        this.mLoginSuccessFlag = mLoginSuccessFlag;
    }

    private StormHuzzaManager() {
        mContext = StormApplication.getInstance().getBaseContext();
        mForceLogout = true;
        mLoginSuccessFlag = false;

        sDeviceList = new ArrayList<ShareDevice>();

        initEasyHuzzaManager();
    }

    private void initEasyHuzzaManager() {
        EasyHuzzaManager.start(mContext);
        // Registering here routes the SDK's onLogin, onConnectivityChanged and onMessageReceived
        // events to the methods below.
        EasyHuzzaManager.addCallback(this);

        EasyHuzzaManager.setAPIKeySecret(DEV_API_KEY, DEV_API_SECRET);
        EasyHuzzaManager.setSMServerURL(SERVER_DOMAIN);

        spUtils = new SharedPreferencesUtil(mContext);
    }

    @Override
    public void onConnectivityChanged(String peerId, Connectivity.Type type, Connectivity.Status newStatus) {
        Log.i(TAG, "onConnectivityChanged peerId = " + peerId + " type = "
                + type + " newStatus = " + newStatus);
        // EasyHuzzaManager may not hold a device for peerId, e.g. while the list is rebuilt;
        // the status is then not stored.
        HuzzaDevice device = EasyHuzzaManager.getDevice(peerId);
        if (device != null) {
            device.cvrStatus = newStatus;
        }
    }

    @Override
    public void onLogin(String loginPeerId, boolean success, String errorMessage) {
        Log.i(TAG, "onLogin loginPeerId = " + loginPeerId + " success = "
                + success + " errorMessage = " + errorMessage);
        try {
            // The flag is set before branching, so it holds the result even if the later steps
            // throw.
            mLoginSuccessFlag = success;
            if (success) {
                mCloudUser = new CloudUser();
                mCloudUser.setUid(EasyHuzzaManager.getUid());
                mCloudUser.setPid(loginPeerId);
                mCloudUser.setToken(EasyHuzzaManager.getToken());
                // The fetch starts before the caller hears of success. getDeviceList catches its
                // own exceptions, so onResult(1) still runs if the fetch fails to start.
                getDeviceList();
                if (mICustomCallBack != null) {
                    mICustomCallBack.onResult(1, null);
                }
            } else {
                if (mICustomCallBack != null) {
                    mICustomCallBack.onResult(0, null);
                }
                // On failure the callback fires first, then the SDK session is logged out.
                EasyHuzzaManager.logout();
            }
        } catch (Exception e) {
            Log.i(TAG, "onLogin Exception", e);
            e.printStackTrace();

            // Any exception reports failure (0), although mLoginSuccessFlag may already be true.
            if (mICustomCallBack != null) {
                mICustomCallBack.onResult(0, null);
            }
        }
    }

    @Override
    public void onMessageReceived(String peerId, int type, Object obj) {
        // Incoming messages are only logged.
        Log.i(TAG, "onMessageReceived peerId = " + peerId + " type = " + type
                + " obj = " + obj);
    }

    public void login(String id, String pwd) {
        Log.i(TAG, "cloud login id = " + id);
        EasyHuzzaManager.setMobileInfo(mContext);
        // The id is lowercased, so "User@Mail" and "user@mail" give the same login. A null id
        // throws here. The result arrives later through onLogin.
        EasyHuzzaManager.login(id.toLowerCase(), pwd);
    }

    public void logout() {
        Log.i(TAG, "logout");
        EasyHuzzaManager.logout();
        // Only the flag is cleared; mCloudUser keeps its last value.
        mLoginSuccessFlag = false;
    }

    public CloudUser getCloudUser() {
        return mCloudUser;
    }

    public void setCloudUser(CloudUser cloudUser) {
        mCloudUser = cloudUser;
    }

    private GetDeviceList mGetDeviceListTask;

    /**
     * Runs asynchronously and reports through onGetDeviceListTaskFinish. The signature is the
     * SHA-1 of API_SECRET followed by today's date as eight yyyyMMdd digits. The same date string
     * is also passed on its own.
     */
    public void getDeviceList() {
        Log.i(TAG, "getDeviceList begin");
        try {
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
            Calendar c = Calendar.getInstance();
            String time = df.format(c.getTime());
            mGetDeviceListTask = new GetDeviceList(this,
                    EasyHuzzaManager.getToken(), HuzzaDefine.API_KEY,
                    HuzzaDefine.sha1(HuzzaDefine.API_SECRET + time), time,
                    true);
            mGetDeviceListTask.startGetDeviceListTask();
        } catch (Exception e) {
            // The exception is only printed; no callback fires.
            e.printStackTrace();
        }
    }

    @Override
    public void onGetDeviceListTaskFinish(boolean result) {
        Log.i(TAG, "onGetDeviceListTaskFinish response "
                + mGetDeviceListTask.getResponse());
        // A false result only shows a toast, and the SDK's current devices stay as they were.
        if (result == false) {
            Toast.makeText(mContext, "Get DeviceList Fail !!", Toast.LENGTH_LONG)
            .show();
        } else {
            try {
                // The SDK's devices are cleared and rebuilt only when the status code equals
                // "1232". Any other code keeps the old devices and only logs.
                if (mGetDeviceListTask.getStatusCode().equals("1232")) {
                EasyHuzzaManager.removeAllDevices();
                DeviceList[] newDeviceList = mGetDeviceListTask
                        .getDeviceList();

                for (int i = 0; i < newDeviceList.length; i++) {
                    final DeviceList newDevice = newDeviceList[i];
                    // Only a status exactly equal to "shared-off" is skipped; a null status counts
                    // as active.
                    if (newDevice.status == null
                            || !newDevice.status.equals("shared-off")) {
                        try {
                            // Re-encodes the name as ISO-8859-1 and decodes the bytes as UTF-8.
                            // This recovers UTF-8 text that was read as Latin-1; for example "Ã©"
                            // (bytes C3 A9) becomes "é". A null name throws and falls back to the
                            // fixed name below.
                            newDevice.name = new String(
                                    newDevice.name
                                            .getBytes("ISO-8859-1"),
                                    "UTF-8");
                        } catch (Exception e) {
                            newDevice.name = "暴风魔眼";
                        }
                        Log.i(TAG, "camera name is " + newDevice.name);

                        StormHuzzaDevice device = new StormHuzzaDevice(newDevice.gid,
                                newDevice.mac, newDevice.level,
                                newDevice.status, newDevice.time,
                                newDevice.type, newDevice.name,
                                newDevice.owner_id, newDevice.owner_email,
                                newDevice.isOwner, newDevice.profile);
                        // Each kept device is added first and then connected by gid. Status
                        // changes for it later arrive in onConnectivityChanged.
                        EasyHuzzaManager.addDevice(device);
                        EasyHuzzaManager
                                .connectToDevice(newDevice.gid);
                    }
                }
                } else {
                    Log.e(TAG, "Add device invalid!");
                }
            } catch (Exception e) {
                // Removal has already happened, so an exception partway through leaves only the
                // devices added before it.
                e.printStackTrace();
                Log.e(TAG, "Add device Exception");
            }
        }
    }

    @Override
    public void onGetDeviceListTaskDataReceived(DeviceList[] deviceList) {
        // Partial data is only logged; devices are handled when the task finishes.
        Log.i(TAG, "onGetDeviceListTaskDataReceived");
    }

    public void setmICustomCallBack(ICustomCallBack mICustomCallBack) {
        Log.i(TAG, "setmICustomCallBack");
        this.mICustomCallBack = mICustomCallBack;
    }

    public void unregisterReceiver() {
    }

    public boolean isUpdateCamera() {
        return mIsUpdateCamera;
    }

    public void setIsUpdateCamera(boolean mIsAddCamera) {
        this.mIsUpdateCamera = mIsAddCamera;
    }

    /**
     * Returns false, adding nothing, if an entry has the same peerId; otherwise it appends the
     * device and returns true. A stored entry with a null peerId makes equals throw.
     */
    public boolean addDevice(final ShareDevice device) {
        synchronized (sDeviceList) {
            for (int i = 0; i < sDeviceList.size(); i++) {
                if (sDeviceList.get(i).peerId.equals(device.peerId)) {
                    return false;
                }
            }
        }

        sDeviceList.add(device);

        return true;
    }

    public void removeAllDevices() {
        // Clears only the local share list, not the SDK's devices.
        sDeviceList.clear();
    }

    public List<ShareDevice> getLocalShareDeviceList() {
        // Returns the field itself, so callers' changes alter this manager's list.
        return sDeviceList;
    }

}
