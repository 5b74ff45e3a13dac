/*
 * Guides the user through joining a device's own Wi-Fi access point, giving that device a home
 * network's SSID and password, finding the device again on that network, and binding it to the
 * logged-in account. Every step runs as a numbered Message posted to mHandler and acted on in
 * handleMessage; ThreadPoolManager workers and two Timers do the blocking HTTP and polling work,
 * and they report back only by posting messages. Progress is shared through SharedPreferencesUtil
 * keys ("wifi_name", "moyanpsd"+ssid, "my"+ssid, "ipaddress", "ConnectMoyanWifi") and through
 * MagicEyeBindManager's mode, state and bind step. The intent extra "status", kept in sts, picks
 * the entry path: 101 starts or resumes the access point search, and 100 jumps to the home network
 * list when the state is CONNECT_NET. Views must be looked up in onCreateView and initView before
 * any handler message touches them.
 */
package com.lorririx.fragment;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvefen.huzza.Huzza;
import com.elvefen.huzza.data.HuzzaDevice;
import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lorririx.constants.CommConst;
import com.lorririx.entity.HttpResponse;
import com.lorririx.entity.MagicEyeMode;
import com.lorririx.entity.MagicEyeState;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.entity.MyScanResult;
import com.lorririx.entity.SystemInfo;
import com.lorririx.fragment.adapter.MyWIFIListAdapter;
import com.lorririx.fragment.adapter.WIFIListAdapter;
import com.lorririx.fragment.controller.MagicEyeController;
import com.lorririx.fragment.interfaces.ICustomCallBack;
import com.lorririx.https.HttpUtils;
import com.lorririx.log.Log;
import com.lorririx.magiceye.MagicEyeActivity;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.magiceye.UseMagicEyeActivity;
import com.lorririx.magiceye.huzza.entity.StormHuzzaDevice;
import com.lorririx.magiceye.manager.AccountHttpManager;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.magiceye.manager.MagicEyeBindManager;
import com.lorririx.magiceye.manager.StormHuzzaManager;
import com.lorririx.service.MagicEyeUpnpService;
import com.lorririx.utils.GetAndSetMoyanUtils;
import com.lorririx.utils.SharedPreferencesUtil;
import com.lorririx.utils.StringUtils;
import com.lorririx.utils.ThreadPoolManager;
import com.lorririx.utils.WifiUtils;
import com.lorririx.widget.dialog.ConnectWifiDialog;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

/**
 * mHandler, mContext, mContainer and mBaseFragmentActivity are used here but declared in
 * AbsBaseFragment; handleMessage is the override that acts on the what codes this class posts to
 * mHandler from the main thread, timers and worker threads.
 */
public class MagicEyeFragment extends AbsBaseFragment implements
        View.OnClickListener {

    private static final String TAG = MagicEyeFragment.class.getSimpleName();

    /**
     * Start value of mTotalCountDownSeconds; connectToNetError resets the count to it so a retry
     * starts again from 90.
     */
    private static final int TOTAL_COUNT_DOWN = 90; // 总的倒计时秒数
    private Button connectNet, cancelConnectNet;
    private LinearLayout connectBtnLayout;
    private LinearLayout connectFailedLL;
    private RelativeLayout rlConnectAndSearch, rlSearchMoyan,
            rlSearchMoyanFailed, rlConnectingMoyan;
    private RelativeLayout downTimeRL;
    private RelativeLayout connectSuccessRL;
    private Button reSearchBtn;
    private Button refreshSearchWifi;
    private RelativeLayout connectNetInclude, connectingNetInclude;
    private RelativeLayout bindMagicEyeInclude, bind_magic_eye_success_hint_layout,
            bind_magic_eye_hint_layout;
    private Button cancelOperation, bingMagicEyeBtn, cancel_bind_operation,
            re_connecting_magic_eye, connecting_cancel_operation;
    private Button bing_magic_eye_btn, bing_magic_eye_finish;
    private WifiUtils instance;
    private ListView lvWifiList;
    private TextView connecting_to_count_down, bind_magic_eye_finish_hint,
            bind_magic_eye_hint;
    private ImageView connect_success_icon, count_down_timer_bg,
            connect_success_left_icon, connect_success_right_icon;
    private ImageView successConnectIcon, connect_fail_icon;
    private TextView connecting_to_net_hint, ssid_show_txt;
    private ImageView bind_process_anim, bind_success_icon;
    private RelativeLayout rlTitle;
    private ImageView imgTitle;
    private TextView searchTips, searTips;
    private ProgressBar searchProgressBar;
    private ListView moyanWifi;
    private ImageView titleInfo;
    private TextView connectSuccessInfo;
    private View line;
    private ImageView connectSuccessMoyan, connectingMoyan, moyanTrue;

    /**
     * Encryption type from getType (0, 1 or 2) for the last SSID looked up; passed to
     * WifiUtils.addNetworkAndConnect and keeps its old value when a lookup finds no matching scan
     * result.
     */
    private int type;
    /**
     * Home network SSID the user picked; set in setMagicEyeToStationMode.
     */
    private String ssid = null;
    private SharedPreferencesUtil spUtils;

    private AndroidUpnpService upnpService;
    private RegistryListener registryListener = new RegistryListener();
    private String mMagicEyeSN = "";
    /**
     * Copy of the intent extra "status"; 101 makes a verified access point post 2006 (next-step
     * screen) instead of 2005 (finish screen), and the re-connect button sets it to 0.
     */
    private int sts;
    /**
     * Last status passed to changeUI; the cancel button checks it for 4 to rescan instead of
     * closing the activity.
     */
    private int stat;
    /**
     * Timer that polls the phone's Wi-Fi status after joining the device access point; null when
     * none runs, because startTimer only creates a new one while this is null and stopTimer
     * cancels and clears it.
     */
    private Timer recWifiStat;
    /**
     * Scan results from WifiUtils.getMoyanWifis; searched by SSID to read capabilities for
     * getType.
     */
    private List<ScanResult> moyanWifis;
    /**
     * Home network scan results; the row position in lvWifiList indexes straight into this list,
     * which is also the list given to that list view's adapter.
     */
    private List<ScanResult> wifis = new ArrayList<ScanResult>();
    /**
     * Rows of the device list: scan results first, then every upnps entry; the index arithmetic in
     * the row click handler depends on this order.
     */
    private List<MyScanResult> list;
    /**
     * Devices already reachable on the current network, each with SSID, ipAddress, level 0 and
     * capabilities "WEP"; filled from the peer list, from the UPnP registry or from the
     * EasyHuzzaManager device list.
     */
    private List<MyScanResult> upnps;
    /**
     * True when the chosen device row came from upnps; connectAutoMoyanWifi then checks the
     * password over HTTP at the stored IP instead of joining the device access point.
     */
    private boolean isUpnpWifi;
    /**
     * Device IP on the home network once found; also loaded from "ipaddress" when the bind button
     * is pressed.
     */
    private String moyanIp;
    /**
     * Set when message 263 is handled; after that, queued 278 messages no longer call
     * getIpAddress.
     */
    private boolean hasGetMoyanIP;
    /**
     * Read from the activity intent on every onResume; 1 makes the finish button open
     * UseMagicEyeActivity.
     */
    private int convertStatus;
    private MagicEyeActivity mMagicEyeActivity;
    private MagicEyeController mMagicEyeControllser;
    /**
     * Device password read from "moyanpsd" plus the stored "wifi_name"; sent with the home network
     * settings and the system info request.
     */
    private String mMagicEyepwd;
    /**
     * Daemon timer that fires mMagicEyeConnectToNetTimeTask once a second while the device joins
     * the home network.
     */
    private Timer mMagicEyeConnectToNetTimer;
    /**
     * Set true as soon as the UPnP registry reports any device; message 6 then skips the
     * EasyHuzzaManager fallback.
     */
    private boolean isUpnpWorking = false;
    /**
     * Seconds since the epoch when a home network row is tapped; the bind click reports the time
     * since then.
     */
    private long initTime;
    private long secondTime;
    /**
     * Seconds since the epoch when a device row is tapped; the "下一步" click reports the time since
     * then.
     */
    private long startTime;
    private Context mSubContext;
    private Dialog dialog;
    /**
     * True while UPnP finds should only fill upnps for the device list; startUPNP sets it false so
     * a find posts 263 and starts the station checks.
     */
    private boolean conUpnpFirst;
    /**
     * Counts getIpAddress passes with no peers and peers skipped for a type other than "ipcam"; it
     * is only ever incremented.
     */
    private int searEaryHuzzarTimes = 0;

    /**
     * Binding callback for MagicEyeUpnpService; the binder is cast to AndroidUpnpService, so the
     * service must return that type.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected( ComponentName name) {
            upnpService = null;
        }

        @Override
        public void onServiceConnected( ComponentName name, IBinder service) {
            Log.i(TAG, "onServiceConnected");
            upnpService = (AndroidUpnpService) service;
            // The listener is added before search() so that devices answering this search reach
            // RegistryListener.deviceAdded.
            upnpService.getRegistry().addListener(registryListener);
            upnpService.getControlPoint().search();
            // Cleared on every new connection so message 6 uses the EasyHuzzaManager fallback
            // until a UPnP device is reported.
            isUpnpWorking = false;
        }
    };

    public static final int SUCCESS = 1;
    /**
     * What code posted by the startTimer poll; handleMessage reads its "ssid" and "error" bundle
     * entries.
     */
    public static final int ERROR = 2;
    public static final int ERROR_CODE = 0;

    /**
     * Blocking HTTP check of the device password at ip, so it is only called from a worker thread.
     * A null response, a body containing "<html>" or a body Gson cannot turn into SystemInfo all
     * post 2002 with the SSID, which reopens the password dialog. On success it stores the SSID,
     * password and IP, marks the access point as joined, stops the poll timer, sets BIND_STEP2 and
     * posts 2006 when sts is 101, otherwise 2005.
     */
    public void checkPsdValid(final int sts, final String psd,
                                 final String ssid, final String ip) {
        GetAndSetMoyanUtils util = GetAndSetMoyanUtils.getInstance();
        util.setIpAddress(ip);
        HttpResponse response = HttpUtils.httpGet(util.sys, psd);
        if (response != null) {
            final String jsonStr = response.getResponseBody();
            // A body containing an HTML page, not JSON, counts as a rejected password.
            if (jsonStr.contains("<html>")) {
                Message msg = Message.obtain();
                msg.what = 2002;
                msg.obj = ssid;
                mHandler.sendMessage(msg);
            } else {
                Gson gson = new Gson();
                Type type = new TypeToken<SystemInfo>() {
                }.getType();
                SystemInfo infos = null;
                // A parse failure leaves infos null, which takes the same path as a rejected
                // password.
                try {
                    infos = gson.fromJson(jsonStr, type);
                } catch (JsonParseException e) {
                }
                if (infos != null) {
                    // "my"+ssid together with "moyanpsd"+ssid lets a later tap on this SSID
                    // connect with the saved password without showing the dialog.
                    spUtils.setString("my" + ssid, ssid);
                    spUtils.setString("moyanpsd" + ssid, psd);
                    spUtils.setString("wifi_name", ssid);
                    spUtils.setBoolean("ConnectMoyanWifi", true);
                    spUtils.setString("ipaddress", ip);
                    // The poll timer may still be running, so it is stopped only once the password
                    // is known to work.
                    stopTimer();
                    MagicEyeBindManager.getInstance(mContext)
                            .setMagicEyeBindStep(MagicEyeState.BIND_STEP2);
                    if (sts == 101) {
                        mHandler.sendEmptyMessage(2006);
                    } else {
                        mHandler.sendEmptyMessage(2005);
                    }
                } else {
                    Message msg = Message.obtain();
                    msg.what = 2002;
                    msg.obj = ssid;
                    mHandler.sendMessage(msg);
                }
            }
        } else {
            Message msg = Message.obtain();
            msg.what = 2002;
            msg.obj = ssid;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Log.i(TAG, "handleMessage what = " + msg.what);
        // Posted two seconds after changeUI(1); scans for device access points, which leads to
        // changeUI(2) or changeUI(3).
        if (msg.what == 1) {
            searchMoyanWifi();
        } else if (msg.what == ERROR) {
            Bundle bundle = msg.getData();
            final String ssid = bundle.getString("ssid");
            final String status = bundle.getString("error");

            if (status.equals("1")) {

                // checkPsdValid does a blocking HTTP request, so it runs on the executor rather
                // than in the handler.
                ThreadPoolManager.getExecutor("MagicEyeFragment").execute(
                        new Runnable() {
                            @Override
                            public void run() {
                                String psd = spUtils.getString("moyanpsd"
                                        + ssid, "");
                                String IP = spUtils.getString("ipaddress",
                                        "0.0.0.0");
                                checkPsdValid(sts, psd, ssid, IP);
                            }
                        });
            } else if (status.equals("0")) {
                changeUI(2);
                inputPasswordConnectWifi(ssid);
            } else {
                changeUI(3);
            }
            // Runs for every status value, so the poll timer reference is cleared after each
            // result.
            stopTimer();

        } else if (msg.what == 275) {
            Log.i(TAG, "MSG_CLOUD_USER_LOGIN_FINISH");
            startUPNP();
        } else if (msg.what == 263) {
            mHandler.removeMessages(278);
            hasGetMoyanIP = true;
            stationHello(moyanIp);
            String ssid = spUtils.getString("wifi_name", "");
            mMagicEyepwd = spUtils.getString("moyanpsd" + ssid, "");
            Log.i(TAG, "get moyan ip success ip = " + moyanIp + " ,pwd = "
                    + mMagicEyepwd);
            GetAndSetMoyanUtils util = GetAndSetMoyanUtils.getInstance();
            util.setIpAddress(moyanIp);

            MagicEyeBindManager.getInstance(mContext).getMoyanSys(
                    new ICustomCallBack() {

                        @Override
                        public void onResult(int code, Object resultObj) {
                            // Only code 1 with a non-null result counts as success; the result
                            // object is cast to SystemInfo.
                            if (code == 1
                                    && resultObj != null) {
                                // 服务器端请求获取SYS信息成功，则表示一切验证成功，进行下一步跳转操作
                                // 首先,设置MagicEyeManager的eyeMode为STATION_MODE
                                SystemInfo info = (SystemInfo) resultObj;
                                MagicEyeBindManager
                                        .getInstance(mContext)
                                        .setmMagicEyeMode(
                                                MagicEyeMode.STATION_MODE);
                                // 其次，设置MagicEyeManager的magicEyeBindStep为BIND_STEP3
                                MagicEyeBindManager.getInstance(mContext)
                                        .setMagicEyeBindStep(
                                                MagicEyeState.BIND_STEP3);
                                mHandler.sendEmptyMessage(276);

                            } else {
                                mHandler.sendEmptyMessage(277);
                            }
                        }
                    }, util.sys, mMagicEyepwd);

        } else if (msg.what == 264) {
            String errorInfo = String.valueOf(msg.obj);
            bindMagicEyeFinish(true, errorInfo);
        } else if (msg.what == 265) {
            String errorInfo = String.valueOf(msg.obj);
            bindMagicEyeFinish(false, errorInfo);
        } else if (msg.what == 5) {
            changeUI(5);
        } else if (msg.what == 6) {
            if (!isUpnpWorking) {
                List<HuzzaDevice> deviceList = EasyHuzzaManager.getDeviceList();
                if (deviceList != null && deviceList.size() > 0) {
                    StormHuzzaDevice item = (StormHuzzaDevice) deviceList.get(0);
                    String ip = item.profile.local_ip;
                    String ssid = item.profile.ssid;
                    if (upnps != null) {
                        upnps.clear();
                    }
                    upnps = new ArrayList<MyScanResult>();
                    MyScanResult result = new MyScanResult();
                    result.SSID = ssid;
                    result.level = 0;
                    result.capabilities = "WEP";
                    result.ipAddress = ip;
                    upnps.add(result);
                }
            }
        } else if (msg.what == 273) {

            try {
                if (mTotalCountDownSeconds < 0) { // 连接网络失败
                    String failHint = getResources().getString(
                            R.string.wait_connect_fail);
                    connectToNetError(failHint);
                } else {
                    // The countdown background is shown again on the first tick after
                    // connectToNetError hid it.
                    if (count_down_timer_bg.getVisibility() == View.INVISIBLE
                            || count_down_timer_bg.getVisibility() == View.GONE) {
                        count_down_timer_bg.setVisibility(View.VISIBLE);
                    }
                    int count = msg.arg1;
                    connecting_to_count_down.setText(count + "");
                }
            } catch (Exception e) {

                e.printStackTrace();
                Log.i(TAG, e.toString(), e);
            }

        } else if (msg.what == 274) {
            Log.i(TAG, "MSG_MOBILE_CONNECT_WIFI_FINISH");
            spUtils.setBoolean("ConnectMoyanWifi", false);
            connect_success_icon.setVisibility(View.VISIBLE);
            connect_success_left_icon
                    .setImageResource(R.drawable.wifi_connect_finish_bg);
            checkCloudUserLogin();
        } else if (msg.what == 26) {
            Log.i(TAG, "Say Hello Success");
        } else if (msg.what == 276) {
            removeTimerAndReset();
            spUtils.setBoolean("ConnectMoyanWifi", true);
            if (!StringUtils.isEmpty(moyanIp)) {
                spUtils.setString("ipaddress", moyanIp);
            }
            if (MagicEyeBindManager.getInstance(mContext).getmMagicEyeState() == MagicEyeState.CONNECT_NET) {
                connectingNetInclude.setVisibility(View.VISIBLE);
                connectFailedLL.setVisibility(View.INVISIBLE);
                downTimeRL.setVisibility(View.INVISIBLE);
                connectSuccessRL.setVisibility(View.VISIBLE);
                re_connecting_magic_eye.setVisibility(View.GONE);
                connecting_cancel_operation.setVisibility(View.VISIBLE);
                successConnectIcon.setVisibility(View.VISIBLE);
                connect_success_icon.setVisibility(View.VISIBLE);
                connecting_cancel_operation.setText("完成");
            } else {
                startBindMagicEye();
            }

        } else if (msg.what == 277
                || msg.what == 27
                || msg.what == 262
                || msg.what == 279) {
            Log.i(TAG,
                    "绑定过程中失败 message what = " + msg.what);
            if (msg.obj == null) {
                String failHint = getResources().getString(
                        R.string.wait_connect_fail);
                connectToNetError(failHint);
            } else {
                String errorInfo = String.valueOf(msg.obj);
                connectToNetError(errorInfo);
            }
        } else if (msg.what == 278) {
            Log.i(TAG, "ssssss:MSG_UPNP_SEARCH_DEVICE");
            if (!hasGetMoyanIP) {
                getIpAddress();
            }
        } else if (msg.what == 2001) {
            changeUI(1);
        } else if (msg.what == 2002) {
            changeUI(2);
            String ssid = (String) msg.obj;
            inputPasswordConnectWifi(ssid);
        } else if (msg.what == 2003) {
            changeUI(3);
        } else if (msg.what == 2004) {
            changeUI(4);
        } else if (msg.what == 2005) {
            changeUI(5);
        } else if (msg.what == 2006) {
            changeUI(6);
        }
    }

    /**
     * One polling pass over the EasyHuzzaManager peer list. Peers of a type other than "ipcam" are
     * skipped; a peer whose name equals the stored "wifi_name" is checked on a worker with the
     * stored password. For example, an "ipcam" peer named like the saved access point with a saved
     * password starts the three-argument checkPsdValid against that peer's IP. The pass always
     * queues another 278 three seconds later, and a later success removes it.
     */
    private void getIpAddress() {
        Log.i(TAG, "getIpAddress");
        String ip, ssid, type = "";
        List<Huzza.Peer> peerList = EasyHuzzaManager.getPeerList();
        Log.i(TAG,
                "getIpAddress peerList size = "
                        + (peerList == null ? 0 : peerList.size()));
        if (peerList != null && peerList.size() > 0) {
            for (int i = 0; i < peerList.size(); i++) {
                ip = peerList.get(i).getIp();
                ssid = peerList.get(i).getName();
                peerList.get(i).getId();
                type = peerList.get(i).getType();
                Log.i(TAG, "ip= " + ip + ",ssid= " + ssid + ",type = " + type
                        + ",wifi_name=" + spUtils.getString("wifi_name", ""));
                if (!type.equals("ipcam")) {
                    searEaryHuzzarTimes++;
                    continue;
                }
                if (spUtils.getString("wifi_name", "").equals(ssid)) {
                    final String peerIp = ip;
                    GetAndSetMoyanUtils util = GetAndSetMoyanUtils.getInstance();
                    util.setIpAddress(peerIp);
                    final String name = ssid;
                    final String psd = spUtils
                            .getString("moyanpsd" + ssid, "");
                    ThreadPoolManager.getExecutor("magiceye_fragment")
                            .execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Without a stored password no check is made; the queued 278
                                    // retries the pass.
                                    if (peerIp != null && name != null
                                            && !psd.equals("")) {
                                        checkPsdValid(psd, name, peerIp);
                                    }
                                }
                            });
                }
            }

            mHandler.sendEmptyMessageDelayed(278, 3000);

        } else {
            searEaryHuzzarTimes++;
            mHandler.sendEmptyMessageDelayed(278, 3000);
        }

    }

    /**
     * Worker-side check of a peer found by getIpAddress. Success saves ip as moyanIp and posts
     * 263; a null response or unparseable JSON requeues 278 three seconds later. A body containing
     * "<html>" posts nothing and leaves the 278 queued by getIpAddress to continue the polling.
     */
    public void checkPsdValid(String psd, final String ssid, final String ip) {
        GetAndSetMoyanUtils util = GetAndSetMoyanUtils.getInstance();
        util.setIpAddress(ip);
        HttpResponse response = HttpUtils.httpGet(util.sys, psd);
        if (response != null) {
            String jsonStr = response.getResponseBody();
            if (!jsonStr.contains("<html>")) {
                Gson gson = new Gson();
                Type type = new TypeToken<SystemInfo>() {
                }.getType();
                SystemInfo infos = null;
                try {
                    infos = gson.fromJson(jsonStr, type);
                } catch (JsonParseException e) {
                }
                if (infos != null) {
                    // Pending polls are dropped before 263 so getIpAddress does not start another
                    // round of checks once the IP is known.
                    mHandler.removeMessages(278);
                    moyanIp = ip;

                    mHandler.sendEmptyMessage(263);

                } else {
                    // Removing before resending keeps just one 278 pending instead of stacking a
                    // new one on each failed check.
                    mHandler.removeMessages(278);
                    mHandler.sendEmptyMessageDelayed(278, 3000);
                }
            }
        } else {
            mHandler.removeMessages(278);
            mHandler.sendEmptyMessageDelayed(278, 3000);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated begin");
        super.onActivityCreated(savedInstanceState);
        // Starts the application's location client; onDestroy stops it, and the location it fills
        // is sent to the device with the home network settings.
        StormApplication.getInstance().mLocationClient.start();

        getArguments();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate begin");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume begin");
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        // Read again on every resume, so a new intent extra takes effect when the fragment
        // returns.
        convertStatus = getActivity().getIntent().getIntExtra("convert_status",
                0);
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause begin");
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy begin");
        StormApplication.getInstance().mLocationClient.stop();
        super.onDestroy();
    }

    /**
     * Returns null when there is no container. The view tree and its fields are built only when
     * mContainer is still null, so later calls reuse them, but the preference and Wi-Fi helpers,
     * initView and the entry path are redone on each call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView begin");
        if (container == null) {
            return null;
        }
        if (mContainer == null) {
            Log.i(TAG, "onCreateView mContainer is null");
            // The host activity must be a MagicEyeActivity; the cast throws otherwise.
            mMagicEyeActivity = (MagicEyeActivity) getActivity();
            mSubContext = mMagicEyeActivity.getBaseContext();
            mContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(
                    R.layout.magic_eye_frame, null);
            // The controller gets mHandler so it can post into the same handleMessage flow.
            mMagicEyeControllser = new MagicEyeController(mSubContext, mHandler);
            connectNetInclude = (RelativeLayout) mContainer
                    .findViewById(R.id.connect_net_include);
            connectingNetInclude = (RelativeLayout) mContainer
                    .findViewById(R.id.connecting_net_include);
            bindMagicEyeInclude = (RelativeLayout) mContainer
                    .findViewById(R.id.bind_magic_eye_include);
            bind_magic_eye_success_hint_layout = (RelativeLayout) mContainer
                    .findViewById(R.id.bind_magic_eye_success_hint_layout);
            bind_magic_eye_hint_layout = (RelativeLayout) mContainer
                    .findViewById(R.id.bind_magic_eye_hint_layout);
            connectBtnLayout = (LinearLayout) mContainer
                    .findViewById(R.id.connect_btn_layout);
            cancelOperation = (Button) mContainer
                    .findViewById(R.id.cancel_operation);
            bingMagicEyeBtn = (Button) mContainer
                    .findViewById(R.id.bing_magic_eye_btn);
            cancel_bind_operation = (Button) mContainer
                    .findViewById(R.id.cancel_bind_operation);
            re_connecting_magic_eye = (Button) mContainer
                    .findViewById(R.id.re_connecting_magic_eye);
            connecting_cancel_operation = (Button) mContainer
                    .findViewById(R.id.connecting_cancel_operation);
            lvWifiList = (ListView) mContainer.findViewById(R.id.lv_wifi_list);
            lvWifiList.setOnItemClickListener(wifiOnItemClickListener);
            connecting_to_count_down = (TextView) mContainer
                    .findViewById(R.id.connecting_to_count_down);

            refreshSearchWifi = (Button) mContainer.findViewById(R.id.refresh_search_wifi);

            connect_success_icon = (ImageView) mContainer
                    .findViewById(R.id.connect_success_icon);
            count_down_timer_bg = (ImageView) mContainer
                    .findViewById(R.id.count_down_timer_bg);
            connect_success_left_icon = (ImageView) mContainer
                    .findViewById(R.id.connect_success_left_icon);
            connect_success_right_icon = (ImageView) mContainer
                    .findViewById(R.id.connect_success_right_icon);
            connect_fail_icon = (ImageView) mContainer
                    .findViewById(R.id.connect_fail_icon);
            connecting_to_net_hint = (TextView) mContainer
                    .findViewById(R.id.connecting_to_net_hint);
            ssid_show_txt = (TextView) mContainer
                    .findViewById(R.id.ssid_show_txt);
            bind_process_anim = (ImageView) mContainer
                    .findViewById(R.id.bind_process_anim);
            bind_success_icon = (ImageView) mContainer
                    .findViewById(R.id.bind_success_icon);
            bind_magic_eye_hint = (TextView) mContainer
                    .findViewById(R.id.bind_magic_eye_hint);
            bind_magic_eye_finish_hint = (TextView) mContainer
                    .findViewById(R.id.bind_magic_eye_finish_hint);
            bing_magic_eye_btn = (Button) mContainer
                    .findViewById(R.id.bing_magic_eye_btn);
            bing_magic_eye_finish = (Button) mContainer
                    .findViewById(R.id.bing_magic_eye_finish);

            bing_magic_eye_finish.setOnClickListener(this);
            bing_magic_eye_btn.setOnClickListener(this);
            refreshSearchWifi.setOnClickListener(this);
            cancelOperation.setOnClickListener(this);
            bingMagicEyeBtn.setOnClickListener(this);
            cancel_bind_operation.setOnClickListener(this);
            re_connecting_magic_eye.setOnClickListener(this);
            connecting_cancel_operation.setOnClickListener(this);
            // Focus lets the container receive key events.
            mContainer.setFocusableInTouchMode(true);
            mContainer.requestFocus();
            connectFailedLL = (LinearLayout) mContainer
                    .findViewById(R.id.connecting_to_net_title_layout);
            connectSuccessRL = (RelativeLayout) mContainer
                    .findViewById(R.id.connect_wifi_success);
            downTimeRL = (RelativeLayout) mContainer
                    .findViewById(R.id.connecting_to_net_count_down);
            successConnectIcon = (ImageView) mContainer
                    .findViewById(R.id.connect_wifi_true);
            searTips = (TextView) mContainer
                    .findViewById(R.id.tv_search_info);
            connectSuccessMoyan = (ImageView) mContainer.findViewById(R.id.connect_moyan_success_icon);
            connectingMoyan = (ImageView) mContainer.findViewById(R.id.connect_moyan_status);
            moyanTrue = (ImageView) mContainer.findViewById(R.id.connect_moyan_true);

        }

        spUtils = SharedPreferencesUtil.getInstance();
        instance = WifiUtils.getInstance(getActivity());
        // initView must run before setClickListener and before any changeUI call, since those use
        // the views it finds.
        initView();

        getArguments();
        // With status 101, BIND_STEP2 resumes at the next-step screen (2006), BIND_STEP3 goes
        // straight to the station result (276), and any other step starts a new search with
        // changeUI(1).
        sts = mMagicEyeActivity.getIntent().getIntExtra("status", 0);
        if (sts == 101) {
            if (MagicEyeBindManager.getInstance(mMagicEyeActivity)
                    .getMagicEyeBindStep() == MagicEyeState.BIND_STEP2) {
                Message.obtain();
                mHandler.sendEmptyMessage(2006);
            } else if (MagicEyeBindManager.getInstance(mMagicEyeActivity)
                    .getMagicEyeBindStep() == MagicEyeState.BIND_STEP3) {
                mHandler.sendEmptyMessage(276);
            } else {
                changeTitleBG(1);
                changeUI(1);
            }

        } else if (sts == 100) {
            if (MagicEyeBindManager.getInstance(mMagicEyeActivity)
                    .getmMagicEyeState() == MagicEyeState.CONNECT_NET) {
                magicEyeConnectToNet();
            }
        }
        setClickListener();
        // Fills upnps from the peers known right now so they can appear in the device list built
        // by the next scan.
        searchMoyanInNet();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Starts EasyHuzzaManager with the application and reads its peer list right away. When the
     * list has entries, upnps is replaced by one row per "ipcam" peer (possibly none); a null or
     * empty peer list leaves upnps as it was.
     */
    protected void searchMoyanInNet() {
        List<Huzza.Peer> peerList = null;
        EasyHuzzaManager.start(StormApplication.getInstance());
        peerList = EasyHuzzaManager.getPeerList();
        if (peerList != null && peerList.size() > 0) {
            if (upnps != null) {
                upnps.clear();
            }
            upnps = new ArrayList<MyScanResult>();
            for (int i = 0; i < peerList.size(); i++) {
                String ip = peerList.get(i).getIp();
                String ssid = peerList.get(i).getName();
                peerList.get(i).getId();
                if (peerList.get(i).getType().equals("ipcam")) {
                    MyScanResult result = new MyScanResult();
                    result.SSID = ssid;
                    result.level = 0;
                    result.capabilities = "WEP";
                    result.ipAddress = ip;
                    upnps.add(result);
                }
            }
        }
    }

    private void searchMoyan() {
        conUpnpFirst = true;
        for (int i = 0; i < 5; i++) {
            Intent intent = new Intent(getActivity(),
                    MagicEyeUpnpService.class);
            StormApplication.getInstance().getBaseContext()
                    .bindService(intent, connection, Context.BIND_AUTO_CREATE);

        }
        mHandler.sendEmptyMessageDelayed(6, 5000);
    }

    private void changeTitleBG(int status) {
        if (status == 1) {
            rlTitle.setBackgroundResource(R.drawable.network_moyan_connect_1);
            imgTitle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Cancels and clears the poll timer so the next startTimer can create a new one; does nothing
     * if none is running.
     */
    private void stopTimer() {
        if (recWifiStat != null) {
            recWifiStat.cancel();
            recWifiStat = null;
        }
    }

    /**
     * Polls the phone's Wi-Fi status every two seconds from time zero after joining a device
     * access point; does nothing if a poll is already running. Tick counts 0 and 1 only read the
     * status; counts 2 to 8 (about 4 to 16 seconds) post ERROR with status 1 as soon as it
     * appears; count 9 (about 18 seconds) posts ERROR with whatever status it reads. Either post
     * cancels the timer.
     */
    private void startTimer(final String ssid, final String password) {
        if (recWifiStat == null) {
            final Timer timer = new Timer();
            recWifiStat = timer;
            TimerTask task = new TimerTask() {
                int times = 0;
                private boolean isConnectMoyan = false;

                @Override
                public void run() {
                    // Ticks are skipped while the base class has no handler.
                    if (mHandler != null) {
                        if (times == 9 && !isConnectMoyan) {
                            int status = instance.getWifiConnectStatus();
                            Message msg = Message.obtain();
                            msg.what = ERROR;
                            Bundle bundle = new Bundle();
                            bundle.putString("ssid", ssid);
                            bundle.putString("error", status + "");
                            msg.setData(bundle);
                            mHandler.sendMessage(msg);
                            // The timer is cancelled here, but recWifiStat stays set until the
                            // ERROR handler calls stopTimer, so a startTimer call in between does
                            // nothing.
                            timer.cancel();
                        }
                        if (times >= 2 && times <= 8) {
                            int status = instance.getWifiConnectStatus();
                            if (status == 1) {
                                isConnectMoyan = true;
                                Message msg = Message.obtain();
                                msg.what = ERROR;
                                Bundle bundle = new Bundle();
                                bundle.putString("ssid", ssid);
                                bundle.putString("error", status + "");
                                msg.setData(bundle);
                                mHandler.sendMessage(msg);
                                timer.cancel();
                                // Counting restarts after a connected result, though the timer is
                                // already cancelled at this point.
                                times = 0;
                            }
                            times++;
                        } else {
                            times++;
                            instance.getWifiConnectStatus();
                        }
                    }
                }
            };
            recWifiStat.scheduleAtFixedRate(task, 0, 2000);
        }
    }

    /**
     * Needs the buttons found by initView, so it runs after initView in onCreateView.
     */
    private void setClickListener() {
        connectNet.setOnClickListener(this);
        cancelConnectNet.setOnClickListener(this);
        reSearchBtn.setOnClickListener(this);
    }

    /**
     * Finds the views used by the device access point screens; imgTitle and titleInfo refer to the
     * same view id.
     */
    private void initView() {
        rlTitle = (RelativeLayout) mContainer.findViewById(R.id.relativeLayout1);
        imgTitle = (ImageView) mContainer.findViewById(R.id.connect_magic_eye_iv);
        titleInfo = (ImageView) mContainer.findViewById(R.id.connect_magic_eye_iv);
        searchTips = (TextView) mContainer.findViewById(R.id.connect_magic_eye_hint);
        connectNet = (Button) mContainer.findViewById(R.id.connect_direct);
        cancelConnectNet = (Button) mContainer.findViewById(R.id.connect_cancel);
        searchProgressBar = (ProgressBar) mContainer.findViewById(R.id.moyan_progress_frame);
        rlConnectAndSearch = (RelativeLayout) mContainer.findViewById(R.id.connect_magic_eye_middle);
        reSearchBtn = (Button) mContainer.findViewById(R.id.refresh_searchMoyan);
        rlSearchMoyan = (RelativeLayout) mContainer.findViewById(R.id.rl_search_moyan);
        rlSearchMoyanFailed = (RelativeLayout) mContainer.findViewById(R.id.rl_connect_moyan_failed);
        rlConnectingMoyan = (RelativeLayout) mContainer.findViewById(R.id.rl_connecting_moyan_wifi);
        connectSuccessInfo = (TextView) mContainer.findViewById(R.id.tv_connect_success_info);
        line = mContainer.findViewById(R.id.connect_success_under_line);
    }

    /**
     * Dispatches button clicks; connect_direct and connect_cancel choose their action by their
     * current label, which changeUI sets.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connect_direct:
                // Matches only when R.string.next_step, set by changeUI(6), shows exactly this
                // text; the other label restarts the search.
                if (connectNet.getText().equals("下一步")) {
                    magicEyeConnectToNet();
                    MobclickAgent.onEvent(mMagicEyeActivity,
                            "home_connect_eye_success");
                    HashMap<String, String> map = new HashMap<String, String>();
                    // Seconds from the device row tap (startTime) to this click, sent as the
                    // "duration" of the analytics event.
                    long result = System.currentTimeMillis() / 1000 - startTime;
                    map.put("duration", result + "");
                    MobclickAgent.onEvent(mMagicEyeActivity,
                            "home_single_eye_success_time", map);
                } else {
                    changeUI(1);
                }
                break;

            case R.id.connect_cancel:
                // Matches only when R.string.finish, set by changeUI(5), shows exactly this text.
                // That path stops the UPnP service, marks the access point as joined, opens
                // UseMagicEyeActivity when convertStatus is 1, posts a notification with the
                // stored IP and password, and closes the activity.
                if (cancelConnectNet.getText().equals("完成")) {
                    MobclickAgent.onEvent(mMagicEyeActivity,
                            "connect_magiceye_success");
                    Intent intent = new Intent(mSubContext,
                            MagicEyeUpnpService.class);
                    mSubContext.stopService(intent);
                    spUtils.setBoolean("ConnectMoyanWifi", true);

                    if (convertStatus == 1) {
                        Intent intent1 = new Intent(getActivity(),
                                UseMagicEyeActivity.class);
                        intent1.putExtra("ipaddress",
                                spUtils.getString("ipaddress", "0.0.0.0"));
                        startActivity(intent1);
                    }

                    String ssid = spUtils.getString("wifi_name", "");
                    String psd = spUtils.getString("moyanpsd" + ssid, "");
                    mBaseFragmentActivity.showNotification(
                            spUtils.getString("ipaddress", "0.0.0.0"), psd);
                    getActivity().finish();
                } else {
                    // On the connecting screen (stat 4) cancel rescans and stays; on any other
                    // screen it stops the poll and closes the activity.
                    if (stat == 4) {
                        searchMoyanWifi();
                        stopTimer();
                    } else {
                        stopTimer();
                        mMagicEyeActivity.finish();
                    }
                }
                break;
            case R.id.refresh_searchMoyan:
                // Peers are read first so the rescan's device list includes them.
                searchMoyanInNet();
                searchMoyanWifi();
                break;
            case R.id.cancel_operation:
            case R.id.connecting_cancel_operation:
            case R.id.cancel_bind_operation:
                stopTimer();
                mMagicEyeActivity.finish();
                break;
            case R.id.refresh_search_wifi:
                scanWifi();
                break;
            case R.id.bing_magic_eye_btn:
                secondTime = System.currentTimeMillis() / 1000;
                // Uses the IP saved by the earlier steps; bindMagicEye does nothing when it is
                // empty.
                moyanIp = spUtils.getString("ipaddress", "");
                bindMagicEye(moyanIp);
                MobclickAgent.onEvent(mMagicEyeActivity,
                        "home_wifi_success");
                // Seconds from the home network row tap (initTime) to this click, for the
                // analytics event.
                long result = System.currentTimeMillis() / 1000
                        - initTime;
                Map<String, String> map = new HashMap<String, String>();
                map.put("duration", result + "");
                MobclickAgent.onEvent(mMagicEyeActivity,
                        "home_single_wifi_success_time", map);
                break;
            // Goes back to the starting screen; setting sts to 0 makes a later verified access
            // point post 2005 rather than 2006.
            case R.id.re_connecting_magic_eye:
                connectingNetInclude.setVisibility(View.GONE);
                rlTitle.setBackgroundResource(R.drawable.magic_eye_connect_bg);
                imgTitle.setBackgroundResource(R.drawable.connect_magic_eye_iv_bg);
                imgTitle.setVisibility(View.VISIBLE);
                rlConnectAndSearch.setVisibility(View.VISIBLE);
                connectNet.setVisibility(View.VISIBLE);
                reSearchBtn.setVisibility(View.GONE);
                connectBtnLayout.setVisibility(View.VISIBLE);
                sts = 0;
                break;
            case R.id.bing_magic_eye_finish:
                mMagicEyeActivity.gotoCommonActivity();
                break;
        }
    }

    /**
     * Row positions index into wifis, the same list scanWifi gave to the adapter; the size check
     * covers a null or empty scan.
     */
    private AdapterView.OnItemClickListener wifiOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            initTime = System.currentTimeMillis() / 1000;

            if (wifis != null && wifis.size() > 0) {
                setMagicEyeToStationMode(wifis.get(position).SSID);
            }

        }
    };
    private int mTotalCountDownSeconds = TOTAL_COUNT_DOWN; // 设置倒计时90秒
    /**
     * A TimerTask can be scheduled only once and scheduling a cancelled task throws
     * IllegalStateException, so connectToNetError and removeTimerAndReset cancel this field and
     * replace it with a new task of the same body.
     */
    private TimerTask mMagicEyeConnectToNetTimeTask = new TimerTask() {
        @Override
        public void run() {
            // 秒数减一秒，回调界面更新UI
            Message msg = Message.obtain();
            msg.what = 273;
            msg.arg1 = mTotalCountDownSeconds;
            mHandler.sendMessage(msg);
            mTotalCountDownSeconds--;
        }
    };

    /**
     * Switches the device access point screens and records the status in stat. 1 shows the search
     * progress and posts 1 after two seconds; 2 shows the device list built from list; 3 shows the
     * failed screen; 4 shows connecting; 5 shows success with the finish button; 6 shows success
     * with next-step and cancel buttons.
     */
    private void changeUI(int status) {
        Log.i(TAG, "changeUI status = " + status);
        stat = status;
        if (status == 1) {
            rlConnectAndSearch.setVisibility(View.VISIBLE);
            connectNet.setVisibility(View.GONE);
            searchProgressBar.setVisibility(View.VISIBLE);
            searchTips.setText(getResources().getString(R.string.progress_tip));
            searchTips.setTextSize(12);
            mHandler.sendEmptyMessageDelayed(1, 2000);
        } else if (status == 2) {
            rlConnectAndSearch.setVisibility(View.GONE);
            rlSearchMoyan.setVisibility(View.VISIBLE);
            reSearchBtn.setVisibility(View.VISIBLE);
            rlSearchMoyanFailed.setVisibility(View.GONE);
            rlConnectingMoyan.setVisibility(View.GONE);
            // list must already be filled by addDataInList; its size appears in green in the tip
            // text through Html.fromHtml.
            moyanWifi = (ListView) mContainer.findViewById(R.id.lv_search_moyan);
            String tips1 = getResources().getString(R.string.search_moyan_tips1);
            String tips2 = getResources().getString(R.string.search_moyan_tips2);
            StringBuilder sb = new StringBuilder();
            sb.append(tips1).append("<font color=\"#00ce18\">").append(list.size()).append("</font>").append(tips2);
            searTips.setText(Html.fromHtml(sb.toString()));
            MyWIFIListAdapter adapter = new MyWIFIListAdapter(getActivity(), list);
            moyanWifi.setAdapter(adapter);
            moyanWifi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                   // Records when a device was picked, for the "下一步" analytics duration.
                   startTime = System.currentTimeMillis() / 1000;
                    if (upnps != null && upnps.size() > 0) {
                        int length = list.size();
                        int len = upnps.size();
                        // Rows after the scan results are upnps rows. For example, with 5 rows and
                        // 2 upnps entries, positions 3 and 4 exceed 5 - 2 - 1 = 2, so they are
                        // upnps rows and their IP is saved; when the two sizes are equal, every
                        // row is a upnps row.
                        if (length > len) {
                            if (position > length - len - 1) {
                                isUpnpWifi = true;
                                spUtils.setString("ipaddress", list.get(position).ipAddress + "");
                            }
                        } else if (length == len) {
                            isUpnpWifi = true;
                            spUtils.setString("ipaddress", list.get(position).ipAddress + "");
                        }
                    } else {
                        isUpnpWifi = false;
                    }
                    if (list != null || list.size() > 0) {
                        final String moyanSSID = list.get(position).SSID;
                        // Both the "my" marker and the stored password must exist to connect
                        // straight away; "my" is written only after a password has been confirmed,
                        // so a typed but unconfirmed password still brings up the dialog.
                        if (!spUtils.getString("my" + moyanSSID, "").equals("")
                                && !spUtils.getString("moyanpsd" + moyanSSID, "").equals("")) {
                            connectMoyanWifi(moyanSSID, spUtils.getString("moyanpsd" + moyanSSID, ""));
                        } else {
                            inputPasswordConnectWifi(moyanSSID);
                        }
                    }
                }
            });
        } else if (status == 3) {
            rlConnectAndSearch.setVisibility(View.GONE);
            rlSearchMoyan.setVisibility(View.GONE);
            rlConnectingMoyan.setVisibility(View.GONE);
            rlSearchMoyanFailed.setVisibility(View.VISIBLE);
            reSearchBtn.setVisibility(View.VISIBLE);
        } else if (status == 4) {
            rlConnectAndSearch.setVisibility(View.GONE);
            rlSearchMoyan.setVisibility(View.GONE);
            rlSearchMoyanFailed.setVisibility(View.GONE);
            reSearchBtn.setVisibility(View.GONE);
            rlConnectingMoyan.setVisibility(View.VISIBLE);
        } else if (status == 5) {
            // Screens 5 and 6 first hide the list, failure and search views and show the
            // connecting layout, then add their own success views.
            if (status != 4) {
                rlConnectAndSearch.setVisibility(View.GONE);
                rlSearchMoyan.setVisibility(View.GONE);
                rlSearchMoyanFailed.setVisibility(View.GONE);
                reSearchBtn.setVisibility(View.GONE);
                rlConnectingMoyan.setVisibility(View.VISIBLE);
            }
            connectSuccessInfo.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            cancelConnectNet.setVisibility(View.VISIBLE);
            connectNet.setVisibility(View.INVISIBLE);
            cancelConnectNet.setText(getResources().getString(R.string.finish));
            connectSuccessMoyan.setVisibility(View.VISIBLE);
            connectingMoyan.setVisibility(View.VISIBLE);
            moyanTrue.setVisibility(View.VISIBLE);
            connectingMoyan.setImageResource(R.drawable.wifi_connect_right_anim3);
        } else if (status == 6) {
            if (status != 4) {
                rlConnectAndSearch.setVisibility(View.GONE);
                rlSearchMoyan.setVisibility(View.GONE);
                rlSearchMoyanFailed.setVisibility(View.GONE);
                reSearchBtn.setVisibility(View.GONE);
                rlConnectingMoyan.setVisibility(View.VISIBLE);
            }
            connectSuccessInfo.setVisibility(View.VISIBLE);
            line.setVisibility(View.VISIBLE);
            cancelConnectNet.setVisibility(View.VISIBLE);
            connectNet.setVisibility(View.VISIBLE);
            connectNet.setText(getResources().getString(R.string.next_step));
            cancelConnectNet.setText(getResources().getString(R.string.connect_cancel));
        }
    }

    /**
     * Looks up the scanned capabilities of the SSID to set type before connecting; an SSID not in
     * moyanWifis, such as a upnps row, keeps the previous type.
     */
    protected void connectMoyanWifi(String moyanSSID, String psd) {
        for (ScanResult result : moyanWifis == null ? new ArrayList<ScanResult>() : moyanWifis) {
            if (moyanSSID.equals(result.SSID)) {
                String capabilities = result.capabilities;
                type = getType(capabilities);
                break;
            }
        }
        connectAutoMoyanWifi(moyanSSID, psd);
    }

    /**
     * Two ways to accept a device password. For a device already on the current network it checks
     * the password at the stored IP (default CommConst.MAGIC_EYE_LOCAL_IP) on a worker. Otherwise
     * the phone joins the device access point and the startTimer poll drives the check through
     * ERROR and checkPsdValid.
     */
    private void connectAutoMoyanWifi(final String moyanSSID, String psd) {
        Log.i(TAG, "connectAutoMoyanWifi");
        if (isUpnpWifi) {
            changeUI(4);
            final String password = psd;
            ThreadPoolManager.getExecutor("MagicEyeFragment").execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            String ip = spUtils.getString("ipaddress",
                                    CommConst.MAGIC_EYE_LOCAL_IP);
                            // Blocking GET of the device's sys.cgi with the password; a null
                            // response or a body containing "<html>" counts as a rejected password
                            // and posts 2002.
                            HttpResponse response = HttpUtils.httpGet(
                                    "http://" + ip + "/cgi-bin/sys.cgi", password);
                            if (response != null && !response.getResponseBody().contains("<html>")) {
                                String jsonStr = response.getResponseBody();
                                Log.i(TAG, "connectAutoMoyanWifi jsonStr "
                                        + jsonStr);
                                Gson gson = new Gson();
                                Type type = new TypeToken<SystemInfo>() {
                                }.getType();
                                SystemInfo infos = null;
                                try {
                                    infos = gson.fromJson(jsonStr, type);
                                } catch (JsonParseException e) {
                                }
                                if (infos != null) {

                                    MagicEyeBindManager
                                            .getInstance(mContext)
                                            .setMagicEyeBindStep(
                                                    MagicEyeState.BIND_STEP2);

                                    // wifi_mode 0 sets CONNECT_NET and 1 sets DIRECT_BIND; any
                                    // other value leaves the saved state unchanged.
                                    if (infos.getWifi_mode() == 0) {
                                        MagicEyeBindManager
                                                .getInstance(mContext)
                                                .setmMagicEyeState(
                                                        MagicEyeState.CONNECT_NET);
                                    } else if (infos.getWifi_mode() == 1) {
                                        MagicEyeBindManager
                                                .getInstance(mContext)
                                                .setmMagicEyeState(
                                                        MagicEyeState.DIRECT_BIND);
                                    }

                                    if (sts == 101) {
                                        mHandler.sendEmptyMessage(2006);
                                    } else {
                                        mHandler.sendEmptyMessage(2005);
                                    }

                                    // The IP, password and SSID are saved only after the device
                                    // accepted the password.
                                    spUtils.setString("ipaddress", ip);
                                    spUtils.setString("moyanpsd" + moyanSSID,
                                            password);
                                    spUtils.setString("wifi_name", moyanSSID);
                                } else {
                                    Message msg = Message.obtain();
                                    msg.what = 2002;
                                    msg.obj = moyanSSID;
                                    mHandler.sendMessage(msg);
                                }

                            } else {
                                Message msg = Message.obtain();
                                msg.what = 2002;
                                msg.obj = moyanSSID;
                                mHandler.sendMessage(msg);
                            }
                        }
                    });
        } else {
            changeUI(4);
            // Joins the device access point with type from the last lookup; the password and
            // default IP are saved before the check, and the poll started next decides whether
            // they are kept.
            instance.addNetworkAndConnect(moyanSSID, psd, type);
            spUtils.setString("moyanpsd" + moyanSSID, psd);
            spUtils.setString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP);
            startTimer(moyanSSID, psd);
        }

    }

    /**
     * Rebuilds list from scratch: scan results, then all upnps rows; both sources may be empty,
     * leaving an empty list.
     */
    private void addDataInList() {
        list = new ArrayList<MyScanResult>();
        if (moyanWifis != null && moyanWifis.size() > 0) {
            for (int i = 0; i < moyanWifis.size(); i++) {
                ScanResult result = moyanWifis.get(i);
                MyScanResult my = new MyScanResult();
                my.SSID = result.SSID;
                my.level = result.level;
                my.capabilities = result.capabilities;
                list.add(my);
            }
        }
        if (upnps != null && upnps.size() > 0) {
            list.addAll(upnps);
        }
    }

    /**
     * Sets type from the scan result for ssid, then shows the password dialog; the confirm button
     * passes the SSID and password back from the dialog to connectAutoMoyanWifi.
     */
    protected void inputPasswordConnectWifi(final String ssid) {
        for (ScanResult result : moyanWifis == null ? new ArrayList<ScanResult>() : moyanWifis) {
            if (ssid.equals(result.SSID)) {
                String capabilities = result.capabilities;
                type = getType(capabilities);
                break;
            }
        }
        ConnectWifiDialog dialog = new ConnectWifiDialog(getActivity(),
                R.style.DialogTheme);
        WindowManager wm = getActivity().getWindowManager();
        wm.getDefaultDisplay().getWidth();
        Window window = dialog.getWindow();
        String info = getResources().getString(R.string.dialog_title_info);
        dialog.setTitle(info + ssid);
        dialog.setSSID(ssid);
        window.setGravity(Gravity.CENTER);
        dialog.setClickConfirmListener(new ConnectWifiDialog.DialogBtnClickListener() {
            @Override
            public void clickConfirmBtn(String password, String ssid) {
                connectAutoMoyanWifi(ssid, password);
            }
        });
        dialog.show();
    }

    /**
     * Maps Wi-Fi capabilities text to an encryption type. "[WPA2-PSK-CCMP][ESS]" contains "WPA"
     * and gives 2; "[WEP][ESS]" has no "WPA" but has "WEP" and gives 1; "[ESS]" has neither and
     * gives 0.
     */
    private int getType(String capabilities) {
        int i = 2;
        Pattern p = Pattern.compile("WPA");
        Matcher m = p.matcher(capabilities);
        if (!m.find()) {
            p = Pattern.compile("WEP");
            m = p.matcher(capabilities);
            if (m.find()) { // WEP
                i = 1;
            } else {
                p = Pattern.compile("WPA2");
                m = p.matcher(capabilities);
                if (!m.find()) { // no encryption
                    i = 0;
                }
            }
        }
        return i;
    }

    /**
     * Turns Wi-Fi on if it is disabled, starts a scan and reads the device access points WifiUtils
     * returns at that moment, then builds list and shows the list (2) when it has rows or the
     * failed screen (3) when it is empty.
     */
    private void searchMoyanWifi() {
        if (instance.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            instance.openWifi();
        }
        instance.startScan();
        moyanWifis = instance.getMoyanWifis();
        ScanResult result = null;
        if (moyanWifis != null && moyanWifis.size() > 0) {
            result = moyanWifis.get(0);
            Log.i(TAG, result.toString());
        }
        Log.i(TAG, "");
        addDataInList();
        if (list != null && list.size() > 0) {
            changeUI(2);
        } else {
            changeUI(3);
        }
    }

    /**
     * Hides the device access point screens and shows the home network list, with a title that
     * depends on whether the saved state is CONNECT_NET, then scans.
     */
    private void magicEyeConnectToNet() {
        Log.i(TAG, "magicEyeConnectToNet");
        rlConnectAndSearch.setVisibility(View.GONE);
        rlSearchMoyan.setVisibility(View.GONE);
        rlConnectingMoyan.setVisibility(View.GONE);
        connectBtnLayout.setVisibility(View.GONE);
        connectNetInclude.setVisibility(View.VISIBLE);
        if (MagicEyeBindManager.getInstance(mMagicEyeActivity)
                .getmMagicEyeState() == MagicEyeState.CONNECT_NET) {
            rlTitle.setBackgroundResource(R.drawable.magic_eye_connect_bg);
            imgTitle.setBackgroundResource(R.drawable.connect_net_direct);
            imgTitle.setVisibility(View.VISIBLE);
        } else {
            imgTitle.setVisibility(View.GONE);
            rlTitle.setBackgroundResource(R.drawable.network_moyan_connect_2);
        }
        scanWifi();
    }

    /**
     * Clearing the adapter first means an empty or null scan leaves the list blank instead of
     * showing old rows.
     */
    private void scanWifi() {
        Log.i(TAG, "scanWifi");
        lvWifiList.setAdapter(null);
        if (instance.getWifiState() == WifiManager.WIFI_STATE_DISABLED) {
            instance.openWifi();
        }
        instance.startScan();
        wifis = instance.getWifi();
        if (wifis != null && wifis.size() > 0) {
            WIFIListAdapter adapter = new WIFIListAdapter(mMagicEyeActivity,
                    wifis);
            lvWifiList.setAdapter(adapter);
        }

    }

    /**
     * Handles a home network row. If that SSID equals the network the phone is on now, the dialog
     * is skipped and 276 is posted; otherwise the password dialog leads to
     * setMagicEyeConnectToWifi.
     */
    private void setMagicEyeToStationMode(final String selectedSsid) {
        Log.i(TAG, "setMagicEyeToStationMode ssid = " + ssid);
        ssid = selectedSsid;

        // wifis is non-empty here because the row click only calls this method after checking it.
        for (ScanResult result : wifis) {
            if (ssid.equals(result.SSID)) {
                String capabilities = result.capabilities;
                type = getType(capabilities);
                break;
            }
        }
        // 如果连接的SSID跟当前所连接的SSID一样，则不显示连接WIFI对话框
        String currentSsid = WifiUtils.getInstance(mContext).getWifiName();
        if (selectedSsid.equals(currentSsid)) {
            connectNetInclude.setVisibility(View.GONE);
            mHandler.sendEmptyMessage(276);
            return;
        } else {
            // 连接WIFI对话框等待用户输入密码
            ConnectWifiDialog dialog = new ConnectWifiDialog(getActivity(),
                    R.style.DialogTheme);
            dialog.setHintVisibility(View.GONE);
            WindowManager wm = getActivity().getWindowManager();
            wm.getDefaultDisplay().getWidth();
            Window window = dialog.getWindow();
            String info = getResources().getString(R.string.dialog_title_info);
            dialog.setTitle(info + ssid);
            dialog.setSSID(ssid);
            window.setGravity(Gravity.CENTER);
            dialog.setClickConfirmListener(new ConnectWifiDialog.DialogBtnClickListener() {
                @Override
                public void clickConfirmBtn(String password, String ssid) {
                    setMagicEyeConnectToWifi(ssid, password);
                }
            });
            dialog.show();

        }
    }

    /**
     * Sends the home network SSID and password to the device and then reconnects the phone to that
     * network, on a worker. It starts the 90-second countdown, posts the settings with the device
     * password, joins the network with type, then waits two seconds and checks up to 30 times one
     * second apart; the first connected check posts 274. If the phone never connects, nothing is
     * posted and the countdown reports the failure.
     */
    private void setMagicEyeConnectToWifi(final String ssid, final String wifiPwd) {
        Log.i(TAG, "setMagicEyeConnectToWifi ssid = " + ssid);
        String waitConnect = getResources().getString(R.string.wait_connect);
        String waitConnectFinal = String.format(waitConnect, ssid);
        connecting_to_net_hint.setText(waitConnectFinal);
        ssid_show_txt.setText(ssid);
        connectingNetInclude.setVisibility(View.VISIBLE);
        connectNetInclude.setVisibility(View.GONE);
        ThreadPoolManager.getExecutor("count_down").execute(new Runnable() {
            @Override
            public void run() {
                try {
                    GetAndSetMoyanUtils utils = GetAndSetMoyanUtils
                            .getInstance();
                    // The device is addressed at the stored IP, or at CommConst.MAGIC_EYE_LOCAL_IP
                    // when none is stored.
                    utils.setIpAddress(spUtils.getString("ipaddress",
                            CommConst.MAGIC_EYE_LOCAL_IP));
                    JSONObject obj = new JSONObject();
                    obj.put("ssid", ssid);
                    obj.put("passphrase", wifiPwd);
                    String location = "";
                    String originalLocation = StormApplication.getInstance().mLocation;
                    // The location is sent as StringUtils.bytesToHexString of its UTF-8 bytes, or
                    // as "" when it is empty or conversion throws.
                    try {
                        if (!StringUtils.isEmpty(originalLocation)) {
                            byte[] strByte = originalLocation.getBytes("UTF-8");
                            location = StringUtils.bytesToHexString(strByte);
                        }
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                    obj.put("location", location);

                    Map<String, String> paras = new HashMap<String, String>();
                    paras.put("", obj.toString());
                    String SSID = spUtils.getString("wifi_name", "");
                    mMagicEyepwd = spUtils.getString("moyanpsd" + SSID, "");
                    Log.i(TAG, "schedule mMagicEyeConnectToNetTimeTask paras :"
                            + paras.toString());
                    // The field task is scheduled here, so it must be a task that was never
                    // scheduled or cancelled; the reset methods keep it so.
                    mMagicEyeConnectToNetTimer = new Timer(true);
                    // 安排计时器定时回调更新UI
                    mMagicEyeConnectToNetTimer.schedule(
                            mMagicEyeConnectToNetTimeTask, 1000, 1000);
                    Log.i(TAG, utils.wifi_setting
                            + "params " + obj.toString() + "moyan psd = "
                            + mMagicEyepwd);
                    spUtils.setBoolean("ConnectMoyanWifi", false);
                    // The return value is only logged; the phone's later Wi-Fi state decides
                    // success, not this result.
                    int wifiSetting = utils.settingMoyanStatus(utils.wifi_setting,
                            obj.toString(), mMagicEyepwd, 3000);
                    Log.i(TAG, String.valueOf("moyan connect to wifi :"
                            + wifiSetting));
                    instance.addNetworkAndConnect(ssid, wifiPwd, type);
                    Log.i(TAG, "addNetworkAndConnect");
                    for (int i = 0; i < 30; i++) {
                        try {
                            if (i == 0) {
                                Thread.sleep(2000);
                            }
                            if (WifiUtils.getInstance(mSubContext)
                                    .isWifiConnected()) {
                                mHandler.sendEmptyMessage(274);
                                return;
                            }
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            Log.i(TAG,
                                    "setMagicEyeWifi connect moyan Exception",
                                    e);
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(279);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i(TAG, "setMagicEyeConnectToWifi", e);
                    mHandler.sendEmptyMessage(279);
                }
            }
        });
    }

    /**
     * Logs in to the cloud once the phone has a network. Success posts 275, which starts the
     * device IP polling; on failure, status 100 starts polling anyway and other status values post
     * 262, a failure.
     */
    private void checkCloudUserLogin() {
        Log.i(TAG, "checkCloudUserLogin");
        // 手机连接上WIFI网络
        // 自动登录云端用户
        AccountHttpManager.getInstance().cloudUserLogin(
                new ICustomCallBack() {
                    @Override
                    public void onResult(int resultCode, Object resultObj) {
                        if (resultCode == 1) {
                            mHandler.sendEmptyMessage(275);
                        } else {
                            if (sts == 100) {
                                startUPNP();
                            } else {
                                mHandler.sendEmptyMessage(262);
                            }
                        }
                    }
                });
    }

    /**
     * Binds the device at moyanIp to the user id from EasyHuzzaManager; an empty IP returns
     * without changing the screen. The worker needs a stored password and a valid ipcam_binding
     * URL. A "result" containing "success" posts 264 with the success text; otherwise 265 carries
     * an already-bound text when "msg" contains "It has bound already", else a generic failure
     * text.
     */
    private void bindMagicEye(final String moyanIp) {
        Log.i(TAG, "bindMagicEye moyanIp = " + moyanIp);
        if (!StringUtils.isEmpty(moyanIp)) {
            /**
             * 如果魔眼ip不为空
             */
            bind_magic_eye_hint_layout.setVisibility(View.GONE);
            bind_magic_eye_success_hint_layout.setVisibility(View.VISIBLE);
            String binding = getResources().getString(R.string.binding);
            bind_magic_eye_finish_hint.setText(binding);
            bind_process_anim.setImageResource(R.anim.wifi_setting_left);
            ThreadPoolManager.getExecutor("commnity_pool").execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            Message msg;
                            try {
                                GetAndSetMoyanUtils utils = GetAndSetMoyanUtils
                                        .getInstance();
                                utils.setIpAddress(moyanIp);
                                JSONObject obj = new JSONObject();
                                obj.put("action", "bind");
                                obj.put("user_id", EasyHuzzaManager.getUid());
                                Map<String, String> paras = new HashMap<String, String>();
                                paras.put("", obj.toString());
                                Log.i(TAG,
                                        utils.wifi_setting
                                                + "huzzaManager uid = "
                                                + EasyHuzzaManager.getUid());
                                String ssid = spUtils.getString("wifi_name", "");
                                String psd = spUtils.getString("moyanpsd"
                                        + ssid, "");
                                if (!StringUtils.isEmpty(psd)
                                        && StringUtils
                                        .isURL(utils.ipcam_binding)) {
                                    String jsonStr = utils.settingMoyan(
                                            utils.ipcam_binding,
                                            obj.toString(), psd);
                                    Log.i(TAG, "bind ret: " + jsonStr);
                                    if (!StringUtils.isEmpty(jsonStr)) {
                                        JSONObject jsonObj = new JSONObject(
                                                jsonStr);
                                        // optString falls back to "" so a missing "result" counts
                                        // as failure, while getString on a missing "msg" throws
                                        // JSONException, which the catch turns into a 265 failure.
                                        String bindResult = jsonObj.optString(
                                                "result", "");
                                        String bindMsg = jsonObj
                                                .getString("msg");
                                        msg = Message.obtain();
                                        if (bindResult.contains("success")) {
                                            msg.what = 264;
                                            String bindSuccess = getResources()
                                                    .getString(
                                                            R.string.bind_success);
                                            msg.obj = bindSuccess;
                                        } else {
                                            msg.what = 265;
                                            if (bindMsg
                                                    .contains("It has bound already")) {
                                                msg.obj = "魔眼已被绑定";
                                            } else {
                                                msg.obj = "魔眼绑定失败";
                                            }
                                        }
                                        mHandler.sendMessage(msg);
                                    } else {
                                        Message msg1 = Message.obtain();
                                        msg1.what = 265;
                                        msg1.obj = "魔眼绑定失败";
                                        mHandler.sendMessage(msg1);
                                    }
                                } else {
                                    Message msg1 = Message.obtain();
                                    msg1.what = 265;
                                    msg1.obj = "魔眼绑定失败";
                                    mHandler.sendMessage(msg1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                msg = Message.obtain();
                                msg.what = 265;
                                msg.obj = "魔眼绑定失败";
                                mHandler.sendMessage(msg);
                            }
                        }
                    });
        }
    }

    /**
     * Greets the device at meIp with the stored password; success posts 26, which is only logged,
     * and failure or a missing password or URL posts 27, which goes to connectToNetError.
     * Exceptions are only logged and post nothing.
     */
    private void stationHello(String meIp) {
        try {
            Log.i(TAG, "stationHello moyan Ip " + meIp);
            GetAndSetMoyanUtils utils = GetAndSetMoyanUtils.getInstance();
            utils.setIpAddress(meIp);
            String ssid = spUtils.getString("wifi_name", "");
            String psd = spUtils.getString("moyanpsd" + ssid, "");
            if (!StringUtils.isEmpty(psd)
                    && StringUtils.isURL(utils.sta_hello)) {
                MagicEyeBindManager.getInstance(mContext).stationSayHello(
                        new ICustomCallBack() {
                            @Override
                            public void onResult(int resultCode, Object resultObj) {
                                if (resultCode == 1) {
                                    mHandler.sendEmptyMessage(26);
                                } else {
                                    mHandler.sendEmptyMessage(27);
                                }
                            }
                        }, utils.sta_hello, psd);
            } else {
                mHandler.sendEmptyMessage(27);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "stationHello Exception", e);
        }
    }

    /**
     * Shows the bind screen with a hint formatted from the device id (empty when no SystemInfo is
     * held) and the account's mobile number; the bind button then calls bindMagicEye.
     */
    private void startBindMagicEye() {
        Log.i(TAG, "startBindMagicEye");
        rlConnectAndSearch.setVisibility(View.GONE);
        rlSearchMoyan.setVisibility(View.GONE);
        rlConnectingMoyan.setVisibility(View.GONE);
        connectBtnLayout.setVisibility(View.GONE);
        connectNetInclude.setVisibility(View.GONE);
        bindMagicEyeInclude.setVisibility(View.VISIBLE);
        MagicEyeUser magicEyeUser = AccountManager.getInstance()
                .getMagicEyeUser();
        String mobile = magicEyeUser.getMobile();
        String bindMagicEyeHintFomart = getResources().getString(
                R.string.bind_magic_eye_hint);

        String deviceId = "";
        SystemInfo sysInfo = MagicEyeBindManager.getInstance(mContext)
                .getmMagicEyeInfo();
        if (sysInfo != null) {
            deviceId = MagicEyeBindManager.getInstance(mContext)
                    .getmMagicEyeInfo().getDevice_id();
        }
        String bindMagicEyeHintFinal = String.format(bindMagicEyeHintFomart,
                deviceId, mobile);
        bind_magic_eye_hint.setText(bindMagicEyeHintFinal);
        imgTitle.setVisibility(View.GONE);
        rlTitle.setBackgroundResource(R.drawable.network_moyan_connect_3);
    }

    private String getCurrentSsid() {
        WifiManager wifiManager = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo.getSSID();
    }

    /**
     * Stops the countdown by cancelling its task and putting in a new unscheduled one, resets the
     * count to 90, hides the countdown and bind screen, shows the failure icon, the error text and
     * the retry button, and finally resets the saved state and bind step to NONE.
     */
    private void connectToNetError(String errorInfo) {
        Log.i(TAG, "connectToNetError errorInfo " + errorInfo);
        mMagicEyeConnectToNetTimeTask.cancel();
        mMagicEyeConnectToNetTimeTask = new TimerTask() {
            @Override
            public void run() {
                // 秒数减一秒，回调界面更新UI
                Message msg = Message.obtain();
                msg.what = 273;
                msg.arg1 = mTotalCountDownSeconds;
                mHandler.sendMessage(msg);
                mTotalCountDownSeconds--;
            }
        };

        count_down_timer_bg.setVisibility(View.INVISIBLE);
        connecting_to_count_down.setVisibility(View.INVISIBLE);
        connecting_to_count_down.setText("");
        connect_success_left_icon
                .setImageResource(R.drawable.wifi_connect_right_anim3);
        connect_success_right_icon
                .setImageResource(R.drawable.wifi_connect_right_anim3);
        connect_success_icon.setVisibility(View.INVISIBLE);
        connect_fail_icon.setVisibility(View.VISIBLE);
        ssid_show_txt.setVisibility(View.GONE);
        connecting_to_net_hint.setText(errorInfo);
        mTotalCountDownSeconds = TOTAL_COUNT_DOWN;
        bindMagicEyeInclude.setVisibility(View.GONE);
        re_connecting_magic_eye.setVisibility(View.VISIBLE);

        cancelOperation();
    }

    private void resetToConnetState() {
        Log.i(TAG, "resetToConnetState");
        connectingNetInclude.setVisibility(View.GONE);
        connectNetInclude.setVisibility(View.VISIBLE);
        connect_fail_icon.setVisibility(View.GONE);
        re_connecting_magic_eye.setVisibility(View.GONE);
        ssid_show_txt.setVisibility(View.VISIBLE);
        connecting_to_count_down.setText("");
        connecting_to_count_down.setVisibility(View.VISIBLE);
    }

    /**
     * After this, a UPnP find posts 263 instead of adding a list row, and an immediate 278 starts
     * polling the peer list for the device IP.
     */
    private void startUPNP() {
        Log.i(TAG, "startUPNP");

        conUpnpFirst = false;
        mHandler.sendEmptyMessage(278);
    }

    /**
     * Shows the bind result text and a success or failure icon and swaps in the finish button,
     * which goes to the common activity. The camera update flag and the analytics event with the
     * time since secondTime are set for both outcomes.
     */
    private void bindMagicEyeFinish(boolean isBindSuccess, String bindRet) {
        Log.i(TAG, "bindMagicEyeFinish");
        bind_magic_eye_finish_hint.setText(bindRet);
        bind_process_anim.setImageResource(R.drawable.wifi_connect_right_anim3);
        if (isBindSuccess) {
            bind_success_icon.setImageResource(R.drawable.connect_success);
        } else {
            bind_success_icon.setImageResource(R.drawable.connect_fail);
        }
        bind_success_icon.setVisibility(View.VISIBLE);
        cancel_bind_operation.setVisibility(View.VISIBLE);
        bing_magic_eye_btn.setVisibility(View.GONE);
        cancel_bind_operation.setVisibility(View.GONE);
        bing_magic_eye_finish.setVisibility(View.VISIBLE);
        long result = System.currentTimeMillis() / 1000 - secondTime;
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("duration", result + "");
        StormHuzzaManager.getInstance().setIsUpdateCamera(true);
        MobclickAgent.onEvent(mMagicEyeActivity,
                "home_bind_eye_success", map);
    }

    /**
     * UPnP registry callback; only devices whose friendly name contains "moyan", case-insensitive,
     * are acted on.
     */
    public class RegistryListener extends DefaultRegistryListener {

        @Override
        public void deviceAdded( Registry registry, Device device) {
            deviceAddToList(device);
            super.deviceAdded(registry, device);
        }

        @Override
        public void deviceRemoved( Registry registry, Device device) {
            super.deviceRemoved(registry, device);
        }

        /**
         * Any reported device sets isUpnpWorking, which disables the message 6 fallback. For a
         * matching device the IP comes from the presentation URI host and pending 278 polls are
         * removed. With conUpnpFirst false the IP posts 263; with it true upnps becomes a single
         * row for the device. The listener then unregisters itself, so only the first match is
         * handled.
         */
        public void deviceAddToList(Device device) {
            Log.i(TAG, "deviceAddToList");
            DeviceDetails devices = device.getDetails();
            isUpnpWorking = true;
            String deviceName = devices.getFriendlyName().toString();
            if (!StringUtils.isEmpty(deviceName)
                    && deviceName.toLowerCase().contains("moyan")) {
                String ipAddress = devices.getPresentationURI().getHost();
                // 如果搜索到的是MoyanWifi，则发送该消息
                Log.i(TAG, "deviceAddToList moyan Ip = " + ipAddress);
                mHandler.removeMessages(278);
                if (!conUpnpFirst) {
                    moyanIp = ipAddress;
                    mHandler.sendEmptyMessage(263);
                } else {
                    upnps = new ArrayList<MyScanResult>();
                    MyScanResult result = new MyScanResult();
                    result.SSID = deviceName;
                    result.level = 0;
                    result.capabilities = "WEP";
                    result.ipAddress = ipAddress;
                    upnps.add(result);
                }
                upnpService.getRegistry().removeListener(registryListener);
            }
        }
    }

    /**
     * Stops the countdown by replacing its task, drops queued countdown ticks and IP polls so no
     * stale 273 or 278 runs afterwards, and hides the connecting screen.
     */
    private void removeTimerAndReset() {
        mMagicEyeConnectToNetTimeTask.cancel();
        mMagicEyeConnectToNetTimeTask = new TimerTask() {
            @Override
            public void run() {
                // 秒数减一秒，回调界面更新UI
                Message msg = Message.obtain();
                msg.what = 273;
                msg.arg1 = mTotalCountDownSeconds;
                mHandler.sendMessage(msg);
                mTotalCountDownSeconds--;
            }
        };
        mHandler.removeMessages(273);
        mHandler.removeMessages(278);
        connectingNetInclude.setVisibility(View.GONE);
        connect_success_right_icon
                .setImageResource(R.drawable.wifi_connect_finish_bg);
    }

    /**
     * Clearing both the state and the bind step means onCreateView and the 276 handler will not
     * resume a half-finished flow.
     */
    private void cancelOperation() {
        MagicEyeBindManager.getInstance(mContext).setmMagicEyeState(
                MagicEyeState.NONE);
        MagicEyeBindManager.getInstance(mContext).setMagicEyeBindStep(
                MagicEyeState.NONE);
    }
}
