/*
 * Shows the devices held by EasyHuzzaManager in a pull-to-refresh list. When that list is empty, a
 * hint panel asks the user to log in or to add a device. Network changes, peer events, login
 * results, timers, refreshes and fetched data all post a REQUEST_ADD_CAMERA message. handleMessage
 * then redraws from the manager's list and, while StormHuzzaManager's update-camera flag is set
 * and the network is up, starts a GetDeviceList fetch. Fetched data replaces the manager's
 * devices, connects to each added one, posts another redraw and clears the flag. The receiver and
 * manager callback are registered in onCreate and removed in onDestroy, and views are built once
 * in onCreateView.
 */
package com.lorririx.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvefen.huzza.DeviceList;
import com.elvefen.huzza.GetDeviceList;
import com.elvefen.huzza.HuzzaDefine;
import com.elvefen.huzza.RemoveDevice;
import com.elvefen.huzza.data.Connectivity;
import com.elvefen.huzza.data.HuzzaDevice;
import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.lorririx.entity.MagicEyeDevice;
import com.lorririx.fragment.adapter.MajorDomoAdapter;
import com.lorririx.fragment.controller.MajordomoController;
import com.lorririx.fragment.interfaces.ICustomCallBack;
import com.lorririx.log.Log;
import com.lorririx.magiceye.CommonActivity;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.magiceye.huzza.entity.StormHuzzaDevice;
import com.lorririx.magiceye.manager.AccountHttpManager;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.magiceye.manager.StormHuzzaManager;
import com.lorririx.widget.MajordomoTitleBar;
import com.lorririx.widget.pulltorefresh.PullToRefreshBase;
import com.lorririx.widget.pulltorefresh.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MajordomoFragment extends AbsBaseFragment implements
        View.OnClickListener, EasyHuzzaManager.Listener,
        RemoveDevice.RemoveDeviceListener,
        GetDeviceList.GetDeviceListListener {

    /**
     * Used both as the log tag and as the page name passed to MobclickAgent in onResume and
     * onPause.
     */
    private static final String TAG = MajordomoFragment.class.getSimpleName();
    private MajordomoTitleBar mMajordomoTitleBar;
    private PullToRefreshListView mListView;
    private MajorDomoAdapter mMajorDomoAdapter;
    private MajordomoController mMajordomoController;
    private RelativeLayout mTipsNoResult;
    private LinearLayout mLoginHintLayout;
    private LinearLayout mDeviceHintLayout;
    /**
     * Base context of the hosting activity, handed to the controller together with the shared
     * handler.
     */
    private Context mSubContext;
    private CommonActivity mAlbumActivity;
    private List<MagicEyeDevice> mMagicEyeList = new ArrayList<MagicEyeDevice>();
    private GetDeviceList mGetDeviceListTask;
    /**
     * True for the 400 ms after onRefresh starts; any onRefresh call in that window returns at
     * once.
     */
    private boolean mIsRefreshingList;
    private static final int MSG_START_UPDATE_TASK = 2;
    private Button mLoginDirect;
    private Timer timer;
    /**
     * Value 0 is the handler code for "redraw the list, then maybe fetch"; it is public, and the
     * receiver, timers, callbacks and onRefresh all post it.
     */
    public static final int REQUEST_ADD_CAMERA = 0;

    private IntentFilter mInternetFilter;
    /**
     * Static, so it is shared by every instance; each constructor resets it to true, and only the
     * connectivity receiver sets it false.
     */
    public static boolean NetworkIsAlive;
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo networkInfo = (NetworkInfo) intent
                        .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                // A broadcast without a NetworkInfo extra counts as offline, and no message is
                // posted.
                if (networkInfo == null) {
                    NetworkIsAlive = false;
                    return;
                }
                if (networkInfo.isConnected()) {
                    NetworkIsAlive = true;
                    mHandler.sendEmptyMessage(MSG_START_UPDATE_TASK);
                } else {
                    NetworkIsAlive = false;
                    // Every peer connection is dropped before the redraw; because NetworkIsAlive
                    // is now false, that redraw will not start a fetch.
                    EasyHuzzaManager.disconnectToAllDevices();
                    mHandler.sendEmptyMessage(REQUEST_ADD_CAMERA);
                }

            }
        }
    };

    public MajordomoFragment() {
        NetworkIsAlive = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated begin");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate begin");
        super.onCreate(savedInstanceState);
        // The receiver registered inside this call is unregistered in onDestroy, so the two steps
        // must stay paired.
        initEasyHuzzaManager();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume begin");
        super.onResume();

        MobclickAgent.onPageStart(TAG);
        // Logged out: the no-result panel shows the login hint, and the login button's listener is
        // attached again on each resume.
        if (!checkUserLogin()) {
            mTipsNoResult.setVisibility(View.VISIBLE);
            mLoginHintLayout.setVisibility(View.VISIBLE);
            mDeviceHintLayout.setVisibility(View.GONE);
            mLoginDirect = (Button) mContainer.findViewById(R.id.login_direct);
            mLoginDirect.setOnClickListener(this);
        } else {
            // Same panel choice as updateDeviceList, made here before any redraw message arrives.
            if (EasyHuzzaManager.getDeviceList() == null || EasyHuzzaManager.getDeviceSize() == 0) {
                mTipsNoResult.setVisibility(View.VISIBLE);
                mLoginHintLayout.setVisibility(View.GONE);
                mDeviceHintLayout.setVisibility(View.VISIBLE);

            } else {
                mTipsNoResult.setVisibility(View.GONE);
            }
            // Two delayed redraws, at 300 ms and at 4 s, each pass through handleMessage, so each
            // can also start a fetch while the update flag is set.
            timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    mHandler.sendEmptyMessage(REQUEST_ADD_CAMERA);
                }
            }, 300);

            timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    mHandler.sendEmptyMessage(REQUEST_ADD_CAMERA);

                }
            }, 4000);

            // The flag also triggers an immediate fetch here, ahead of the timed redraws.
            if (StormHuzzaManager.getInstance().isUpdateCamera()) {
                startGetDeviceListTask(EasyHuzzaManager.getToken());
            }
        }

    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause begin");
        super.onPause();

        // The application's location client is stopped on every pause.
        StormApplication.getInstance().mLocationClient.stop();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy begin");
        super.onDestroy();
        clear();
        EasyHuzzaManager.removeCallback(this);

        mContext.unregisterReceiver(mConnectivityReceiver);

    }

    @Override
    public void handleMessage(Message msg) {
        Log.i(TAG, "handleMessage what = " + msg.what);
        switch (msg.what) {
            case REQUEST_ADD_CAMERA:
                Log.i(TAG, "handle what = REQUEST_ADD_CAMERA ");
                updateDeviceList();
                // With the flag set, every redraw message starts a fresh fetch until fetched data
                // clears the flag in onGetDeviceListTaskDataReceived.
                if (StormHuzzaManager.getInstance().isUpdateCamera() && NetworkIsAlive) {
                    startGetDeviceListTask(EasyHuzzaManager.getToken());
                }
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");
        // With no parent container, no view is created.
        if (container == null) {
            return null;
        }

        // Views, adapter and controller are created only on the first call; later calls reuse
        // mContainer with its existing state.
        if (mContainer == null) {
            Log.i(TAG, "onCreateView mContainer is null");
            mAlbumActivity = (CommonActivity) getActivity();
            mSubContext = mAlbumActivity.getBaseContext();
            mMajordomoController = new MajordomoController(mSubContext, mHandler);
            mMajorDomoAdapter = new MajorDomoAdapter(mAlbumActivity);

            mContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(
                    R.layout.majordomo_frame, null);
            mMajordomoTitleBar = (MajordomoTitleBar) mContainer.findViewById(R.id.majordomo_titlebar);
            mMajordomoTitleBar.setOnclickListener(this);

            mListView = (PullToRefreshListView) mContainer.findViewById(R.id.majordomo_list_view);
            mListView.setAdapter(mMajorDomoAdapter);
            mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // The "last updated" label shows date and time in abbreviated form.
                    String label = DateUtils.formatDateTime(StormApplication.getInstance()
                            .getBaseContext(), System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                                    | DateUtils.FORMAT_ABBREV_ALL);

                    // Update the LastUpdatedLabel
                    refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                    // Sets the flag and fetches directly. The onRefresh call then posts a redraw,
                    // and while the flag is still set that redraw can start a second fetch.
                    StormHuzzaManager.getInstance().setIsUpdateCamera(true);
                    startGetDeviceListTask(EasyHuzzaManager.getToken());
                    MajordomoFragment.this.onRefresh();

                }
            });

            mTipsNoResult = (RelativeLayout) mContainer.findViewById(R.id.tips_no_result);
            mLoginHintLayout = (LinearLayout) mContainer.findViewById(R.id.cloud_login_hint_layout);
            mDeviceHintLayout = (LinearLayout) mContainer.findViewById(R.id.cloud_device_hint_layout);

            if (!checkUserLogin()) {
                mTipsNoResult.setVisibility(View.VISIBLE);
                mLoginHintLayout.setVisibility(View.VISIBLE);
                mDeviceHintLayout.setVisibility(View.GONE);

                mLoginDirect = (Button) mContainer.findViewById(R.id.login_direct);
                mLoginDirect.setOnClickListener(this);
            }
            else{
                mTipsNoResult.setVisibility(View.GONE);
                // updateDeviceList checks login and the manager's list again before it picks which
                // panel to show.
                updateDeviceList();
            }

            mContainer.setFocusableInTouchMode(true);
            mContainer.requestFocus();
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initEasyHuzzaManager() {
        try {
            mInternetFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mConnectivityReceiver, mInternetFilter);
            EasyHuzzaManager.addCallback(this);
            // With a cloud user and a logged-in app user a list task is made here, but nothing is
            // fetched: each fetch makes its own (startGetDeviceListTask), starting the last one
            // made only if that throws. Otherwise a cloud login is tried, and on success (what ==
            // 1) it flags an update and asks for a redraw, which then fetches the list.
            if (StormHuzzaManager.getInstance().getCloudUser() != null
                    && AccountManager.getInstance().getMagicEyeUser().isLogin()) {
                // Today's date, as year, month and day digits, is both sent with the request and
                // appended to the API secret before hashing, so the signature differs each day.
                String currentDate = new SimpleDateFormat("yyyyMMdd").format(Calendar
                        .getInstance().getTime());

                mGetDeviceListTask = new GetDeviceList(this, EasyHuzzaManager.getToken(),
                        HuzzaDefine.API_KEY, HuzzaDefine.sha1(HuzzaDefine.API_SECRET + currentDate),
                        currentDate, true);
                if (EasyHuzzaManager.getDeviceList() != null && EasyHuzzaManager.getDeviceSize() == 0) {
                    Log.i(TAG, "用户没有魔眼");
                }
            } else {
                Log.i(TAG, "云端用户登录不成功");
                AccountHttpManager.getInstance().cloudUserLogin(new ICustomCallBack() {

                    @Override
                    public void onResult(int what, Object obj) {
                        // Only a result of 1 counts as a successful cloud login; anything else is
                        // just logged.
                        if (what == 1) {
                            StormHuzzaManager.getInstance().setIsUpdateCamera(true);
                            mHandler.sendEmptyMessage(REQUEST_ADD_CAMERA);
                        } else {
                            Log.i(TAG, "云端用户登录失败");
                        }

                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "initEasyHuzzaManager", e);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_navigation:
            case R.id.titlebar_title_arrow:
                mAlbumActivity.toggle();
                break;
            case R.id.titlebar_add:
                // Adding a device requires a login, but the analytics event below is recorded
                // whether or not the user is logged in.
                if (checkUserLogin()) {
                    mAlbumActivity.gotoAddMajordomoActivity();
                } else {
                    Toast.makeText(mAlbumActivity, "用户未登录", Toast.LENGTH_SHORT).show();
                }

                MobclickAgent.onEvent(mAlbumActivity, "home_add_icon_click");
                break;
            case R.id.login_direct:
                mAlbumActivity.gotoUserLoginActivity();
                break;
            // The title-bar refresh uses the same rate-limited onRefresh as pull-to-refresh, but
            // it does not set the update flag, so it fetches only if the flag is already set.
            case R.id.titlebar_refresh:
                onRefresh();
                break;
        }
    }

    private boolean checkUserLogin() {
        // Login state always comes from AccountManager's current user; nothing is cached here.
        return AccountManager.getInstance().getMagicEyeUser().isLogin();
        
    }

    private void updateDeviceList() {
        Log.i(TAG, "updateDeviceList");

        // The adapter is null until onCreateView runs, so redraws posted earlier (for example,
        // after the cloud login in onCreate) only update nothing here.
        if (mMajorDomoAdapter != null) {
            List<HuzzaDevice> devices = EasyHuzzaManager.getDeviceList();
            if (devices != null && devices.size() > 0) {
                // Only a non-empty list reaches the adapter.
                mMajorDomoAdapter.updateMagicEyeDeviceList(EasyHuzzaManager.getDeviceList());
                mTipsNoResult.setVisibility(View.GONE);
            } else {
                // For a null or empty list, the hint panel shows the login hint or the add-device
                // hint, depending on the current login state.
                mTipsNoResult.setVisibility(View.VISIBLE);
                if (checkUserLogin()) {
                    mLoginHintLayout.setVisibility(View.GONE);
                    mDeviceHintLayout.setVisibility(View.VISIBLE);
                } else {
                    mLoginHintLayout.setVisibility(View.VISIBLE);
                    mDeviceHintLayout.setVisibility(View.GONE);
                }
            }

        }

    }

    @Override
    public void onGetDeviceListTaskDataReceived(DeviceList[] deviceList) {
        // Logs the response of mGetDeviceListTask, which is whichever task was created most
        // recently.
        Log.i(TAG, "onGetDeviceListTaskDataReceived response " + mGetDeviceListTask.getResponse());
        // Any non-null array, even an empty one, clears the flag and so ends repeated fetching.
        if (StormHuzzaManager.getInstance().isUpdateCamera() && deviceList != null) {
            StormHuzzaManager.getInstance().setIsUpdateCamera(false);
        }
        // An empty array leaves the manager's devices untouched and posts no redraw.
        if (deviceList != null && deviceList.length >= 1) {
            // 先清除所有，然后再添加
            EasyHuzzaManager.removeAllDevices();

            for (int i = 0; i < deviceList.length; i++) {
                DeviceList device = deviceList[i];
                // Devices whose status is "shared-off" are left out of the rebuilt list.
                if (device != null && device.status != null && device.status.equals("shared-off")) {
                    continue;
                }

                try {
                    // Re-reads a name sent as UTF-8 bytes but decoded as Latin-1; for example,
                    // "Ã©" gives bytes 0xC3 0xA9, which decode to "é". If that fails, a fixed
                    // fallback name is used.
                    device.name = new String(device.name.getBytes("ISO-8859-1"), "UTF-8");
                } catch (Exception e) {
                    device.name = "暴风魔眼";
                }
                // A device is connected by its gid only when the manager accepted it; otherwise it
                // stays unconnected and the failure is logged.
                if (EasyHuzzaManager.addDevice(new StormHuzzaDevice(device.gid, device.mac,
                        device.level, device.status, device.time, device.type, device.name,
                        device.owner_id, device.owner_email, device.isOwner, device.profile))) {

                    EasyHuzzaManager.connectToDevice(device.gid);
                } else {
                    Log.e(TAG, "Add device failed!");
                }

            }
            // One redraw is posted after the whole batch, not one per device.
            mHandler.sendEmptyMessage(REQUEST_ADD_CAMERA);

        }

    }

    @Override
    public void onGetDeviceListTaskFinish(boolean isGetSuccess) {
        // Reads the most recently created task, not necessarily the one reporting, since each
        // fetch replaces the field.
        Log.i(TAG, "onGetDeviceListTaskFinish response " + mGetDeviceListTask.getResponse());
        DeviceList[] device = mGetDeviceListTask.getDeviceList();
        if (device != null && device.length > 0) {
            Log.i(TAG, "DeviceList length is " + device.length);
        } else {
            Log.i(TAG, "DeviceList is empty");
        }
    }

    @Override
    public void onRemoveDeviceTaskFinish(boolean isSuccess) {

    }

    @Override
    public void onConnectivityChanged(String peerId, Connectivity.Type type, Connectivity.Status status) {
        Log.d(TAG, "receive connectivity change from " + peerId + ", type = " + type
                + ", status = " + status);
        // The status is written onto the peer when the manager's list holds it, and the list is
        // redrawn.
        HuzzaDevice device = EasyHuzzaManager.getDevice(peerId);
        if (device != null) {
            device.cvrStatus = status;
        }
        mHandler.sendEmptyMessage(REQUEST_ADD_CAMERA);

    }

    @Override
    public void onLogin(String peerId, boolean result, String errMsg) {

    }

    @Override
    public void onMessageReceived(String peerId, int msgCmd, Object objMsg) {
        Log.i(TAG, "receive message from " + peerId + ", type = " + msgCmd);
        // 0x20-0x25 refresh the list, 0x30-0x33 start an update task, others are ignored
        switch (msgCmd) {
            case 0x20:
            case 0x21:
            case 0x22:
            case 0x23:
            case 0x24:
            case 0x25:
                mHandler.sendEmptyMessage(REQUEST_ADD_CAMERA);
                break;

            case 0x30:
            case 0x31:
            case 0x32:
            case 0x33:
                mHandler.sendEmptyMessage(MSG_START_UPDATE_TASK);
                break;
        }

    }

    private void startGetDeviceListTask(String token) {
        Log.i(TAG, "startGetDeviceListTask");
        try {
            // Each fetch gets its own task (its own result fields), with today's date. The
            // token argument is not used; the token is read again from EasyHuzzaManager.
            String currentDate = new SimpleDateFormat("yyyyMMdd").format(Calendar
                    .getInstance().getTime());
            mGetDeviceListTask = new GetDeviceList(this, EasyHuzzaManager.getToken(),
                    HuzzaDefine.API_KEY, HuzzaDefine.sha1(HuzzaDefine.API_SECRET + currentDate),
                    currentDate, true);
            mGetDeviceListTask.startGetDeviceListTask();
        } catch (Exception e) {
            // Whatever task the field holds is started instead. That is the new task if only its
            // start failed; otherwise it is an earlier one from initEasyHuzzaManager or a previous
            // fetch, still signed with its own date.
            if (mGetDeviceListTask != null) {
                mGetDeviceListTask.startGetDeviceListTask();
            }
            Log.i(TAG, "startGetDeviceListTask", e);
        }

    }

    private void onRefresh() {
        if (mIsRefreshingList) {
            return;
        }

        mIsRefreshingList = true;

        // The list is redrawn at once.
        mHandler.sendEmptyMessage(REQUEST_ADD_CAMERA);

        // Re-enable the UI after 400 ms
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 400 ms the guard is released and the pull indicator is hidden, whether or
                // not a fetch has finished.
                mIsRefreshingList = false;
                mListView.onRefreshComplete();
            }
        }, 400);
    }

}
