/*
 * Launch screen that sets a full-screen window, records when it was created, calls
 * StormHuzzaManager.getInstance() and places a SplashFragment in frame_container. Each resume
 * compares the installed version name with the stored one to count upgrades, and it reports an
 * app-open event. The back key ends the whole process.
 */
package com.lorririx.magiceye;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.lorririx.fragment.SplashFragment;
import com.lorririx.log.Log;
import com.lorririx.magiceye.manager.StormHuzzaManager;
import com.lorririx.utils.SharedPreferencesUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class SplashActivity extends BaseFragmentActivity {

    /**
     * This is the tag for debugging activity lifecycle
     */
    private final static String TAG = SplashActivity.class.getSimpleName();

    private SplashFragment mSplashFragment;
    /**
     * Launch time in milliseconds. A value of 0 means unset, and resetCurrentTimeMillis returns it
     * to that state.
     */
    private long mcurrentTimeMillis = 0l;
    private SharedPreferencesUtil sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate begin");
        MobclickAgent.updateOnlineConfig(this);
        MobclickAgent.setDebugMode(true);

        // The window feature and flags are set before super.onCreate and setContentView, because a
        // window feature must be requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A new instance starts at 0, so this records the creation time each time the activity is
        // built.
        if (mcurrentTimeMillis == 0l) {
            mcurrentTimeMillis = System.currentTimeMillis();
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_frame_container);

        StormHuzzaManager.getInstance();

        sp = new SharedPreferencesUtil(this);

        mSplashFragment = new SplashFragment();
        FragmentManager sfm = getSupportFragmentManager();
        FragmentTransaction sftransaction = sfm.beginTransaction();

        sftransaction.replace(R.id.frame_container, mSplashFragment);
        sftransaction.commit();
    }


    /**
     * 版本升级的情况上传
     *
     * @param sp
     */
    private void reportUpdate(SharedPreferencesUtil sp) {
        // Counts an upgrade when the version name, read as a float, exceeds the stored value. With
        // the default 1.0 stored, version 1.2 stores 1.2 and fires update_success_times once; a
        // later resume at 1.2 only rewrites the same value, and a lower version changes nothing.
        // The names 1.10 and 1.1 parse to the same float and so count as equal.
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            String version = packageInfo.versionName;
            float lastVersion = sp.getFloat("versionname", Float.valueOf(1.0f));
            // A name that is not a single float, such as "1.2.3", records nothing.
            float currentVersion = Float.parseFloat(version);
            if (currentVersion == lastVersion) {
                sp.setFloat("versionname", lastVersion);
            } else if (currentVersion > lastVersion) {
                sp.setFloat("versionname", currentVersion);
                MobclickAgent.onEvent(getApplicationContext(), "update_success_times");
            }
        } catch (PackageManager.NameNotFoundException | NumberFormatException e) {
            e.printStackTrace();
        }

    }

    /**
     * 获得设备信息
     *
     * @param context
     * @return
     */
    public static String getDeviceInfo(Context context) {
        // Returns JSON holding mac and device_id. When device_id is empty it falls back to the MAC
        // address and then to ANDROID_ID. Any exception, such as a missing permission, makes the
        // method return null.
        try {
            JSONObject json = new JSONObject();
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String device_id = tm.getDeviceId();
            String macAddress = ((WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
            json.put("mac", macAddress);
            if (TextUtils.isEmpty(device_id)) {
                device_id = macAddress;
            }
            if (TextUtils.isEmpty(device_id)) {
                device_id = Settings.Secure.getString(
                        context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
            json.put("device_id", device_id);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back kills the process outright instead of finishing the activity. The super call is
        // reached only for other keys.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);
    }

    public void resetCurrentTimeMillis(){
        mcurrentTimeMillis = 0l;
    }

    public long getCurrentTimeMillis() {
        return mcurrentTimeMillis;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only the first, so the version check repeats but fires the
        // upgrade event only while the stored value is lower.
        reportUpdate(sp);

        MobclickAgent.onResume(this);
        MobclickAgent.onPageStart(TAG);
        MobclickAgent.onEvent(getApplication(),"openApp");
    }

    @Override
    protected void onPause() {
        super.onPause();

        MobclickAgent.onPause(this);
        MobclickAgent.onPageEnd(TAG);
    }

}
