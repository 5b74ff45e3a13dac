/*
 * Builds the app's sliding side menu, which shows the signed-in user's profile and counts and the
 * status of a saved magic eye device. onActivityCreated binds views from the host activity and
 * creates a MenuController that replies through mHandler. Each onResume first draws the cached
 * login state. It then asks the controller for a login check (reply 272, which triggers the
 * account request answered by 23 or 24). It also reads the "ConnectMoyanWifi" preference and, when
 * set, queries the device (reply 25 or 28). Replies land in handleMessage, which updates the views
 * and the connectMoyan flag that the click handlers later read.
 */
package com.lorririx.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorririx.constants.UrlConst;
import com.lorririx.entity.MagicEyeMode;
import com.lorririx.entity.MagicEyeState;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.entity.SystemInfo;
import com.lorririx.entity.UserLoginInfo;
import com.lorririx.fragment.controller.MenuController;
import com.lorririx.fragment.interfaces.ICustomCallBack;
import com.lorririx.log.Log;
import com.lorririx.magiceye.CommonActivity;
import com.lorririx.magiceye.GuideActivity;
import com.lorririx.magiceye.MagicEyeActivity;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.UseMagicEyeActivity;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.magiceye.manager.MagicEyeBindManager;
import com.lorririx.utils.CommonUtils;
import com.lorririx.utils.GetAndSetMoyanUtils;
import com.lorririx.utils.SharedPreferencesUtil;
import com.lorririx.utils.StringUtils;
import com.lorririx.utils.WifiUtils;
import com.lorririx.widget.CircularImageView;
import com.lorririx.widget.RedTipImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most menu views use this fragment as their click listener; the magic eye row uses its own
 * listener, mMagicEyeOnClickListener.
 */
public class MenuFragment extends AbsBaseFragment implements OnClickListener {

    private static final String TAG = MenuFragment.class.getSimpleName();
    private RelativeLayout mMagicEyeLayout;
    private TextView collect_topic_count, concern_person_count, electricQuantityTxt,
            magicEyeSpaceTxt;// 收藏数
    private RelativeLayout followPersonLayout, collectTopicLayout, issueTopicLayout;
    private CircularImageView headerPortrait; // 头像
    private ImageButton setting;
    private TextView issue_topic_count;
    private LinearLayout loginLayout, logoutLayout;
    private TextView navigation_nickname;
    private TextView login;
    /**
     * Host activity cast to CommonActivity; all view lookups and most navigation go through it, so
     * the fragment must be attached to that activity type.
     */
    private CommonActivity mAlbumActivity;
    private RelativeLayout user_login_layout;
    private MenuController mMenuController;
    private RedTipImageView aboutImage, helpImage;
    /**
     * Stays null until the first successful account reply, so the three counts are filled only
     * after that reply has been parsed.
     */
    private UserLoginInfo mUserLoginInfo;
    private TextView magicEyeName;
    private TextView connectInternetName;
    private String psd;
    private GetAndSetMoyanUtils util;
    private SharedPreferencesUtil spUtils;
    private String magicEyeNameTxt;
    private String magicEyeIp;
    /**
     * Reloaded from preferences on each initSlidingMenuInfo and cleared in memory by message 28;
     * it decides where the magic eye row leads and whether the reconnect row acts.
     */
    private boolean connectMoyan;
    private RelativeLayout connect_internet_layout;// 链接魔眼布局


    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "Menu onResume");
        setLoginInfo();
        // 获取当前魔眼连接状态，如果连接则向魔眼请求系统信息并获取显示在相应控件上
        initSlidingMenuInfo();
        MobclickAgent.onPageStart(TAG);
    }

    /**
     * 获取当前侧滑菜单左侧信息
     */
    public void initSlidingMenuInfo() {
        // 获取当前用户信息
        // The sign-in service checks the login first; message 272 asks for the info when it passes.
        mMenuController.CheckLogin();
        // Defaults to false when the key was never stored, so a fresh install skips the device
        // query.
        connectMoyan = spUtils.getBoolean("ConnectMoyanWifi", false);
        // 重置侧滑菜单魔眼连接信息
        resetMagicEyeInfo();
        // resetMagicEyeInfo has just blanked the device fields, so a failed query leaves them
        // blank rather than showing stale values from an earlier resume.
        if (connectMoyan) {
            // 获取魔眼信息
            getMagicEyeInfo();
        } else {
            // The reconnect row becomes clickable again only when message 25 arrives with device
            // info.
            connect_internet_layout.setClickable(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void handleMessage(Message message) {
        Log.i(TAG, "handleMessage what = " + message.what);
        switch (message.what) {
            case 23:
                // 获取用户信息成功
                Log.i(TAG, "menu account info success");
                // The controller is expected to put the parsed JSON reply in obj; a different type
                // would throw ClassCastException here.
                JSONObject obj = (JSONObject) message.obj;
                setAccountInfo(obj);
                break;

            case 24:
                Log.i(TAG, "menu account info fail");
                break;

            case 272:
                // 登录状态
                Integer ret = (Integer) message.obj;
                // On login the account counts are requested so the collect, concern and issue
                // numbers refresh.
                if (ret == 1) {
                    loginLayout.setVisibility(View.VISIBLE);
                    logoutLayout.setVisibility(View.GONE);
                    // 获取用户信息
                    getAccountInfo();
                } else {
                    logoutLayout.setVisibility(View.VISIBLE);
                    loginLayout.setVisibility(View.GONE);
                }
                break;

            case 21:
                Log.i(TAG, "login fail");
                break;

            case 25:// 获取系统信息成功
                SystemInfo infos = (SystemInfo) message.obj;
                connect_internet_layout.setClickable(true);
                displayMagicInfo(infos);
                break;

            case 28:
                // Clears the device info, mode and state held by the bind manager so other screens
                // also see no device. connectMoyan is reset only in memory, so the next resume
                // reads the preference again.
                connect_internet_layout.setClickable(false);
                connectMoyan = false;
                MagicEyeBindManager.getInstance(mAlbumActivity).setmMagicEyeInfo(null);
                MagicEyeBindManager.getInstance(mAlbumActivity).setmMagicEyeMode(MagicEyeMode.NONE);
                MagicEyeBindManager.getInstance(mAlbumActivity).setmMagicEyeState(MagicEyeState.NONE);
                break;

            default:
                break;
        }

    }

    /**
     * 设置账户数据
     * 
     * @param obj
     */
    private void setAccountInfo(JSONObject obj) {
        Log.i(TAG, "setAccountInfo obj = " + obj);
        try {
            Gson gson = new Gson();
            JSONArray jsonArray = obj.getJSONArray("data");

            if (jsonArray != null && jsonArray.length() > 0) {
                JSONObject objItem = jsonArray.getJSONObject(0);
                mUserLoginInfo = gson.fromJson(objItem.toString(), UserLoginInfo.class);
                setLoginInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, e.toString(), e);
        }
    }

    /**
     * 设置登录信息
     */
    private void setLoginInfo() {
        Log.i(TAG, "setLoginInfo islogin = " + AccountManager.getInstance().getMagicEyeUser().isLogin());

        if (AccountManager.getInstance().getMagicEyeUser().isLogin()) {
            loginLayout.setVisibility(View.VISIBLE);
            logoutLayout.setVisibility(View.GONE);

            // 显示头像
            String portraitUrl = AccountManager.getInstance().getMagicEyeUser().getLogourl();
            // With an empty portrait URL nothing is loaded, so the view keeps whatever image it
            // already had.
            if (!StringUtils.isEmpty(portraitUrl)) {
                ImageLoader.getInstance().displayImage(AccountManager.getInstance().getMagicEyeUser().getLogourl(), headerPortrait);
            }

            String nickName = AccountManager.getInstance().getMagicEyeUser().getNikename();
            navigation_nickname.setText(nickName);
            if (mUserLoginInfo != null) {
                collect_topic_count.setVisibility(View.VISIBLE);
                concern_person_count.setVisibility(View.VISIBLE);
                issue_topic_count.setVisibility(View.VISIBLE);
                collect_topic_count.setText(mUserLoginInfo.getTotalCollect());
                concern_person_count.setText(mUserLoginInfo.getTotalConcern());
                issue_topic_count.setText(mUserLoginInfo.getTotalIssue());
            }

        } else {
            logoutLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the count views' space, so the rows do not shift
            // when the user logs out.
            collect_topic_count.setVisibility(View.INVISIBLE);
            concern_person_count.setVisibility(View.INVISIBLE);
            issue_topic_count.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAlbumActivity = (CommonActivity) getActivity();
        // The controller is given mHandler so its replies come back to handleMessage on this
        // fragment.
        mMenuController = new MenuController(mAlbumActivity, mHandler);
        spUtils = SharedPreferencesUtil.getInstance();
        headerPortrait = (CircularImageView) mAlbumActivity.findViewById(R.id.head_portrait);
        setting = (ImageButton) mAlbumActivity.findViewById(R.id.settings);
        issueTopicLayout = (RelativeLayout) mAlbumActivity.findViewById(R.id.issue_topic_layout);
        issue_topic_count = (TextView) mAlbumActivity.findViewById(R.id.issue_topic_count);
        mMagicEyeLayout = (RelativeLayout) mAlbumActivity.findViewById(R.id.magic_eye_layout);
        mMagicEyeLayout.setOnClickListener(mMagicEyeOnClickListener);
        collectTopicLayout = (RelativeLayout) mAlbumActivity.findViewById(R.id.collect_topic_layout);
        collect_topic_count = (TextView) mAlbumActivity.findViewById(R.id.collect_topic_count);
        followPersonLayout = (RelativeLayout) mAlbumActivity.findViewById(R.id.concern_person_layout);
        concern_person_count = (TextView) mAlbumActivity.findViewById(R.id.concern_person_count);
        logoutLayout = (LinearLayout) mAlbumActivity.findViewById(R.id.logout_layout);
        loginLayout = (LinearLayout) mAlbumActivity.findViewById(R.id.login_layout);
        user_login_layout = (RelativeLayout) mAlbumActivity.findViewById(R.id.user_login_layout);
        navigation_nickname = (TextView) mAlbumActivity.findViewById(R.id.navigation_nickname);
        login = (TextView) mAlbumActivity.findViewById(R.id.login);
        magicEyeName = (TextView) mAlbumActivity.findViewById(R.id.magic_eye_name);
        login.setOnClickListener(this);
        connectInternetName = (TextView) mAlbumActivity.findViewById(R.id.connect_internet_name);
        electricQuantityTxt = (TextView) mAlbumActivity.findViewById(R.id.electric_quantity_txt);
        magicEyeSpaceTxt = (TextView) mAlbumActivity.findViewById(R.id.used_sdcard_space_txt);
        aboutImage = (RedTipImageView) mAlbumActivity.findViewById(R.id.navigation_about);
        helpImage = (RedTipImageView) mAlbumActivity.findViewById(R.id.navigation_help);
        connect_internet_layout = (RelativeLayout) mAlbumActivity.findViewById(R.id.connect_internet_layout);
        headerPortrait.setOnClickListener(this);
        issueTopicLayout.setOnClickListener(this);
        collectTopicLayout.setOnClickListener(this);
        followPersonLayout.setOnClickListener(this);
        user_login_layout.setOnClickListener(this);
        connect_internet_layout.setOnClickListener(this);
        aboutImage.setOnClickListener(this);
        helpImage.setOnClickListener(this);
        mAlbumActivity.findViewById(R.id.binding_magic_manager_layout).setOnClickListener(this);
    }

    /**
     * Chooses the destination from connectMoyan as last set by initSlidingMenuInfo or message 28.
     * The analytics event carries type "2" when a device is connected and "1" when it is not.
     */
    private OnClickListener mMagicEyeOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.i(TAG, "mMagicEyeOnClickListener magicEyeIp = " + magicEyeIp + "isConnectMoyanWifi = "
                    + MagicEyeBindManager.getInstance(mAlbumActivity).isConnectMagicEyeWifi());
            Map<String, String> maps = new HashMap<String, String>();
            if (connectMoyan) {
                maps.put("type", "2");
                MobclickAgent.onEvent(mBaseFragmentActivity, "side_magiceye_click", maps);
                Intent intent = new Intent(getActivity(), UseMagicEyeActivity.class);
                // magicEyeIp was last set by getMagicEyeInfo from the "ipaddress" preference.
                intent.putExtra("ipaddress", magicEyeIp);
                startActivity(intent);
                mAlbumActivity.gotoConnectMagicEyeActivity();
            } else {
                Log.i(TAG, "bindingMyMagicEye");
                maps.put("type", "1");
                MobclickAgent.onEvent(mBaseFragmentActivity, "side_magiceye_click", maps);
                Intent intent = new Intent(getActivity(), MagicEyeActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        }
    };

    /**
     * Shows or hides only the about icon; INVISIBLE keeps its space in the layout.
     */
    public void setSettingIcomVisible(boolean setVisible) {
        if (setVisible) {
            aboutImage.setVisibility(View.VISIBLE);
        } else {
            aboutImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Fetched up front but used only by the issue topic row, for the current user's id.
        MagicEyeUser user = AccountManager.getInstance().getMagicEyeUser();
        switch (viewId) {
        // 我的信息
            case R.id.head_portrait:
                // A logged-out tap on the portrait opens the login screen; a logged-in tap opens
                // the user's own info screen.
                if (!AccountManager.getInstance().isLogin()) {
                    mAlbumActivity.gotoUserLoginActivity();
                } else {
                    mAlbumActivity.gotoMyInfoActivity();
                }
                break;

            case R.id.navigation_help:

                Intent intent = new Intent(getActivity(), GuideActivity.class);
                intent.putExtra("loadurl", "http://guide.example/MEdata/guide/guide.html");
                intent.putExtra("status", 1);// 表示帮助使用指南的界面
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                mAlbumActivity.gotoGuideActivity();
                MobclickAgent.onEvent(mAlbumActivity, "side_quickguide_click_times");
                break;

            case R.id.navigation_about:
                mAlbumActivity.gotoAboutActivity();
                MobclickAgent.onEvent(mAlbumActivity, "side_setting_btn_click_times");
                break;

            case R.id.login:
                mAlbumActivity.gotoUserLoginActivity();
                MobclickAgent.onEvent(mAlbumActivity, "side_login_click_times");
                break;

            case R.id.issue_topic_layout:
                if (!AccountManager.getInstance().isLogin()) {
                    mAlbumActivity.gotoUserLoginActivity();
                } else {
                    // The issued-topic row opens the user detail screen for the current user's own
                    // uid.
                    mAlbumActivity.gotoUserDetailActivity(user.getUid());
                }
                // This event is logged whether or not the user is logged in, as are the collect
                // and concern events below.
                MobclickAgent.onEvent(mAlbumActivity, "side_send_theme_click_times");
                break;

            case R.id.collect_topic_layout:
                if (!AccountManager.getInstance().isLogin()) {
                    // 显示用户未登录
                    Log.i(MenuFragment.class.getSimpleName(), "用户未登录");
                    // Unlike the issued-topic row, the collect and concern rows show a "not logged
                    // in" toast before opening the login screen.
                    userNotLogin();
                } else {
                    mAlbumActivity.gotoCollectTopicActivity();
                }
                MobclickAgent.onEvent(mAlbumActivity, "side_mycollection_click_times");
                break;
            case R.id.binding_magic_manager_layout:
                mAlbumActivity.gotoMagicManagerListActivity();
                break;
            case R.id.concern_person_layout:
                if (!AccountManager.getInstance().isLogin()) {
                    // 显示用户未登录
                    Log.i(MenuFragment.class.getSimpleName(), "用户未登录");
                    userNotLogin();
                } else {
                    mAlbumActivity.gotoConcernActivity();
                }
                MobclickAgent.onEvent(mAlbumActivity, "side_myconcern_click_times");
                break;

            case R.id.connect_internet_layout:// 重新连接魔眼
                // Works together with the row's clickable flag: a tap leads to reconnecting only
                // while a device is marked as connected.
                if (connectMoyan) {
                    gotoMagicEyeActivity();
                }
                break;

            default:
                break;
        }

    }

    /**
     * 用户未登录
     */
    private void userNotLogin() {
        Log.i(TAG, "getAccountInfo");
        Toast.makeText(mContext, "用户未登录", Toast.LENGTH_SHORT).show();
        mAlbumActivity.gotoUserLoginActivity();
    }

    /**
     * 获取个人信息
     */
    private void getAccountInfo() {
        Log.i(TAG, "getAccountInfo");
        MagicEyeUser user = AccountManager.getInstance().setLocalUser();
        if (!StringUtils.isEmpty(user.getUid())) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("userId", user.getUid());
            mMenuController.getMenuAccountInfo(UrlConst.GET_MENU_ACCOUNT_INFO, params);
        }
    }

    /**
     * 获取魔眼信息
     */
    private void getMagicEyeInfo() {
        Log.i(TAG, "getMagicEyeInfo");
        String ssid = spUtils.getString("wifi_name", "");
        psd = spUtils.getString("moyanpsd" + ssid, "");
        magicEyeIp = spUtils.getString("ipaddress", "");

        if (StringUtils.isEmpty(magicEyeIp) || StringUtils.isEmpty(psd)) {
            mHandler.sendEmptyMessage(28);
            return;
        }

        // 初始化魔眼指令
        util = GetAndSetMoyanUtils.getInstance();
        util.setIpAddress(magicEyeIp);
        // 请求设备信息
        MagicEyeBindManager.getInstance(mAlbumActivity).getMoyanSys(new ICustomCallBack() {

            @Override
            public void onResult(int resultFlag, Object obj) {
                if (resultFlag == 1) {
                    Message msg = Message.obtain();
                    msg.what = 25;
                    msg.obj = obj;
                    mHandler.sendMessage(msg);
                } else if (resultFlag == -1) {
                    mHandler.sendEmptyMessage(28);
                }
            }
        }, util.sys, psd);
    }

    /**
     * 显示魔眼信息结果
     * 
     * @param infos
     */
    private void displayMagicInfo(SystemInfo infos) {
        String wifiName;
        wifiName = WifiUtils.getInstance(mAlbumActivity).getWifiName();
        MagicEyeBindManager.getInstance(mAlbumActivity).setmMagicEyeInfo(infos);
        // 魔眼连接模式
        if (infos.getWifi_mode() == 0) {
            MagicEyeBindManager.getInstance(mAlbumActivity).setmMagicEyeMode(MagicEyeMode.AP_MODE);
            MagicEyeBindManager.getInstance(mAlbumActivity).setMagicEyeBindStep(MagicEyeState.BIND_STEP2);
            MagicEyeBindManager.getInstance(mAlbumActivity).setmMagicEyeState(MagicEyeState.CONNECT_NET_AND_BIND);
            if (!StringUtils.isEmpty(wifiName)) {
                // Double quotes are stripped from the wifi name; for example "\"Cam\"" becomes
                // Cam.
                if (wifiName.contains("\"")) {
                    wifiName = wifiName.replace("\"", "");
                }
                magicEyeName.setText(wifiName);
            }
            String mode = mAlbumActivity.getResources().getString(R.string.disconnect_internet);
            connectInternetName.setText(mode);
        } else if (infos.getWifi_mode() == 1) {
            MagicEyeBindManager.getInstance(mAlbumActivity).setmMagicEyeMode(MagicEyeMode.STATION_MODE);
            MagicEyeBindManager.getInstance(mAlbumActivity).setMagicEyeBindStep(MagicEyeState.BIND_STEP3);
            spUtils.setString("ipaddress", infos.getIp());
            Log.i(TAG, "魔眼的ip为：" + spUtils.getString("ipaddress", ""));
            // Reads back the info stored at the top of this method, so the device id shown is the
            // one from this reply.
            if (MagicEyeBindManager.getInstance(mAlbumActivity).getmMagicEyeInfo() != null) {
                String Sn = MagicEyeBindManager.getInstance(mAlbumActivity).getmMagicEyeInfo().getDevice_id();
                magicEyeName.setText(Sn);
                connectInternetName.setText(wifiName);
            }
        } else {
            MagicEyeBindManager.getInstance(mAlbumActivity).setmMagicEyeMode(MagicEyeMode.NONE);
        }
        // The battery value is shown with a percent sign; for example 80 becomes "80%".
        electricQuantityTxt.setText(new StringBuilder().append(infos.getBattery_usage()).append("%").toString());
        // Free SD space is passed to CommonUtils.convertKB2G, which produces the text shown.
        String sdstorage = CommonUtils.convertKB2G(infos.getSd_storage_free());
        magicEyeSpaceTxt.setText(sdstorage);
    }

    /**
     * 去魔眼界面，重新连接魔眼wifi
     */
    private void gotoMagicEyeActivity() {
        Log.i(TAG, "bindingMyMagicEye");
        MagicEyeBindManager.getInstance(mAlbumActivity).setmMagicEyeState(MagicEyeState.CONNECT_NET);
        Intent intent = new Intent(getActivity(), MagicEyeActivity.class);
        intent.putExtra("status", 100);// 表示侧启菜单
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
    }

    /**
     * 重置侧滑菜单魔眼连接信息
     */
    private void resetMagicEyeInfo() {
        Log.i(TAG, "resetMagicEyeInfo");
        magicEyeName.setText("");
        connectInternetName.setText("-");
        electricQuantityTxt.setText("");
        magicEyeSpaceTxt.setText("");
    }
}
