/*
 * Runs the phone-and-password login screen and the chain of account checks that follows a
 * successful login. A tap on the login button checks the network and the Wi-Fi name, then sends
 * the credentials through AccountHttpManager. On success, handleLoginResult posts the user id
 * through LoginController, and its answer comes back to handleMessage. Message 22 starts
 * checkUserExist, which may first register the user with addUser. handleResult then routes either
 * to phone binding or to a cloud-user check, after which the user goes to nickname editing or the
 * common activity. Views and mUserLoginActivity are set once in onCreateView, and every later
 * callback relies on them.
 */
package com.lorririx.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorririx.constants.UrlConst;
import com.lorririx.entity.MagicEyeState;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.fragment.controller.LoginController;
import com.lorririx.fragment.interfaces.ICustomCallBack;
import com.lorririx.log.Log;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.magiceye.UserLoginActivity;
import com.lorririx.magiceye.UserNicknameEditActivity;
import com.lorririx.magiceye.UserPhoneBindingActivity;
import com.lorririx.magiceye.manager.AccountHttpManager;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.magiceye.manager.MagicEyeBindManager;
import com.lorririx.magiceye.manager.StormHuzzaManager;
import com.lorririx.utils.NetworkUtil;
import com.lorririx.utils.SharedPreferencesUtil;
import com.lorririx.utils.StringUtils;
import com.lorririx.utils.WifiUtils;
import com.lorririx.widget.CommonTitleBar;
import com.lorririx.widget.dialog.MobileConnectWifiDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class UserLoginFragment extends AbsBaseFragment implements View.OnClickListener {
    private ListView mListView;
    private LoginController mLoginController;
    private SharedPreferencesUtil mSharedPreferencesUtil;

    private static final String TAG = UserLoginFragment.class.getSimpleName();

    /**
     * Opened when the fragment object is constructed, so StormApplication.getInstance() must
     * already return the application by then.
     */
    private SharedPreferences mySharedPreferences = StormApplication.getInstance().getSharedPreferences("hasLogin",
            Context.MODE_PRIVATE);
    private SharedPreferences.Editor editor = mySharedPreferences.edit();

    /**
     * First filled from the launching intent's "phone" extra in onCreateView, then overwritten
     * with the input field's text on each login attempt.
     */
    private String phoneNum;
    private String password;

    private ImageButton loginBtn;
    private EditText phone;
    private EditText pwd;
    private TextView loginTip;
    private CommonTitleBar mTitleBar;
    private TextView user_login_text;

    private UserLoginActivity mUserLoginActivity;
    private Context mSubContext;

    private static final int BIND_MAGIC_EYE_STATUS = 1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated begin");
        super.onActivityCreated(savedInstanceState);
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
        // Starts the analytics page span keyed by TAG; onPause ends the same span, so the two
        // calls stay paired.
        MobclickAgent.onPageStart(TAG);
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
        // Releases the receiver of the StormHuzzaManager singleton that onCreateView obtained,
        // before the base class tears down.
        StormHuzzaManager.getInstance().unregisterReceiver();
        super.onDestroy();
        clear();
    }

    /**
     * Receives results that LoginController posts through mHandler; only codes 21 and 22 act, and
     * any other code is ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 21: {
            // On code 21 the local login is dropped before the failure tip is shown, and the login
            // button, disabled in doUserLogin, becomes clickable again.
            AccountManager.getInstance().exitLogin();
            loginTip.setText("魔眼登录失败");
            loginTip.setTextColor(mUserLoginActivity.getResources().getColor(R.color.user_reg_login_tip));
            loginTip.setVisibility(View.VISIBLE);
            loginBtn.setClickable(true);
        }
            break;
        case 22: {
            // Code 22 continues the login chain with the server-side user existence check.
            checkUserExist();
        }
            break;
        default:
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent container there is nothing to attach to, so no view is created.
        if (container == null) {
            return null;
        }
        // Views, listeners and controllers are built only while mContainer is null; later calls
        // reuse the same views, so the setup below runs once per fragment instance.
        if (mContainer == null) {
            Log.i(TAG, "onCreateView mContainer is null");
            mUserLoginActivity = (UserLoginActivity) getActivity();
            mSubContext = mUserLoginActivity.getBaseContext();
            mSharedPreferencesUtil = new SharedPreferencesUtil(mUserLoginActivity);
            // Handing mHandler to the controller is what routes its results back into
            // handleMessage.
            mLoginController = new LoginController(mContext, mHandler);
            mContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.user_login_frame, null);
            loginBtn = (ImageButton) mContainer.findViewById(R.id.user_login_btn);
            phone = (EditText) mContainer.findViewById(R.id.user_login_phone_input);
            pwd = (EditText) mContainer.findViewById(R.id.user_login_pwd_input);
            loginTip = (TextView) mContainer.findViewById(R.id.user_login_tip);
            user_login_text = (TextView) mContainer.findViewById(R.id.user_login_text);
            ImageButton regBtn = (ImageButton) mContainer.findViewById(R.id.user_reg_btn);
            TextView findPwd = (TextView) mContainer.findViewById(R.id.user_forget_pwd);
            ImageButton sinaLogin = (ImageButton) mContainer.findViewById(R.id.user_reg_coop_sina_btn);
            ImageButton useGuideBtn = (ImageButton) mContainer.findViewById(R.id.user_guide_btn);
            // 监听事件
            loginBtn.setOnClickListener(this);
            useGuideBtn.setOnClickListener(this);
            regBtn.setOnClickListener(this);
            findPwd.setOnClickListener(this);
            sinaLogin.setOnClickListener(this);
            // 设置标头
            String login = getResources().getString(R.string.user_login);
            user_login_text.setText(login);
            // The returned instance is discarded; the call matters only for whatever work happens
            // when the singleton is obtained.
            StormHuzzaManager.getInstance();
            phoneNum = mUserLoginActivity.getIntent().getStringExtra("phone");
            // When a phone number was passed in, it is prefilled and the cursor moves to the
            // password field.
            if (!StringUtils.isEmpty(phoneNum)) {
                phone.setText(phoneNum);
                pwd.requestFocus();
            }
            // The container requests focus last, after the optional request on the password field.
            mContainer.setFocusableInTouchMode(true);
            mContainer.requestFocus();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; ids without a case, such as the guide button registered above,
        // fall to default and do nothing.
        switch (v.getId()) {
        case R.id.titlebar_back_layout:
            mUserLoginActivity.onBackPressed();
            break;
        case R.id.user_login_btn:
            doUserLogin();
            break;
        case R.id.user_reg_btn:
            doRegister();
            break;
        case R.id.user_forget_pwd:
            doForgetPwd();
            break;
        case R.id.user_reg_coop_sina_btn:
            dosinaLogin();
            break;

        default:
            break;
        }
    }

    private void dosinaLogin() {
        mUserLoginActivity.gotoWBAuthActivity() ;
    }

    /**
     * A login attempt stops early with a toast when there is no network, and shows a dialog
     * instead of logging in when the phone is on a "moyan" Wi-Fi network.
     */
    private void doUserLogin() {
        if (!NetworkUtil.getNetStatus(mUserLoginActivity)) {
            Toast.makeText(mUserLoginActivity, R.string.network_exception, Toast.LENGTH_LONG).show();
        } else {
            // Lowercasing makes the match case-insensitive: a network named "MoYan_01" becomes
            // "moyan_01" and takes the dialog branch.
            String wifiName = WifiUtils.getInstance(mContext).getWifiName().toLowerCase();
            if (wifiName != null && wifiName.contains("moyan")) {
                MobileConnectWifiDialog dialog = new MobileConnectWifiDialog(mUserLoginActivity, R.style.DialogTheme);
                int mScreenWidth = StormApplication.getInstance().mScreenWidth;
                dialog.getWindow().setGravity(Gravity.CENTER);
                // Confirming sets the bind state to CONNECT_NET before opening the magic eye
                // screen with request value 100.
                dialog.setClickConfirmListener(new MobileConnectWifiDialog.DialogBtnClickListener() {

                    @Override
                    public void clickConfirmBtn() {
                        MagicEyeBindManager.getInstance(mUserLoginActivity).setmMagicEyeState(
                                MagicEyeState.CONNECT_NET);
                        mUserLoginActivity.gotoMagicEyeActivity(100);

                    }
                });
                dialog.show();
            } else {
                // Disabling the button blocks repeat submissions; it is re-enabled by the
                // empty-input branch, by the login callback, or by message 21.
                loginBtn.setClickable(false);
                phoneNum = phone.getText().toString();
                password = pwd.getText().toString();
                // Both fields need at least one character; a password of only spaces passes, while
                // an empty phone or password takes the else branch.
                if (!(phoneNum.length() <= 0 || password.length() <= 0)) {
                    String wait = getResources().getString(R.string.wait_login);
                    loginTip.setText(wait);
                    loginTip.setTextColor(mUserLoginActivity.getResources().getColor(R.color.user_reg_login_tip));
                    loginTip.setVisibility(View.VISIBLE);
                    // The callback re-enables the button for every result code, then: 0 continues
                    // with handleLoginResult, 1 shows an error tip, -1 clears the login flag
                    // without any tip, and other codes change nothing else.
                    AccountHttpManager.getInstance().userLogin(phoneNum, password, new ICustomCallBack() {

                        @Override
                        public void onResult(int code, Object obj) {
                            Log.i(TAG, "doUserLogin onResult code = " + code);
                            loginBtn.setClickable(true);
                            // The cast runs before the switch for every code, so the callback's
                            // object has to be a String or null.
                            String data = (String) obj;
                            switch (code) {
                            case 0:
                                handleLoginResult();
                                break;
                            case 1:
                                // An empty server message falls back to the
                                // R.string.account_psw_error text; otherwise the server's own text
                                // is shown.
                                loginTip.setText(TextUtils.isEmpty(data) ? mUserLoginActivity
                                        .getString(R.string.account_psw_error) : data);
                                loginTip.setTextColor(mUserLoginActivity.getResources().getColor(
                                        R.color.user_reg_login_tip));
                                loginTip.setVisibility(View.VISIBLE);
                                loginBtn.setClickable(true);
                                break;
                            case -1:
                                AccountManager.getInstance().setHasLogin(false);
                                break;
                            default:
                                break;
                            }
                        }
                    });
                } else {
                    loginTip.setText("请输入手机号或密码");
                    loginTip.setTextColor(mUserLoginActivity.getResources().getColor(R.color.user_reg_login_tip));
                    loginTip.setVisibility(View.VISIBLE);
                    loginBtn.setClickable(true);
                }
            }
        }
    }

    private void doForgetPwd() {
        mUserLoginActivity.gotoUserFindPwdActivity();

    }

    /**
     * Stores the logged-in user locally and posts its uid as "userId" to POST_USER_LOGIN; the
     * reply arrives later in handleMessage.
     */
    public void handleLoginResult() {
       final MagicEyeUser user = AccountManager.getInstance().setLocalUser();
        Log.i(TAG, "handleLoginResult");
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", user.getUid());
        mLoginController.getUserLogin(UrlConst.POST_USER_LOGIN, params);
    }

    private void checkUserExist() {
        Log.i(TAG, "checkUserExist");
        // Code 1 registers the user through addUser before handleResult; codes -1, 0 and 2 go
        // straight to handleResult; any other code ends the chain and leaves the screen as it is.
        AccountHttpManager.getInstance().checkUserExist(new ICustomCallBack() {

            @Override
            public void onResult(int code, Object obj) {
                switch (code) {
                case 1:
                    addUser();
                    break;
                case -1:
                case 0:
                case 2:
                    handleResult();
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Whatever updateRegisterInfo reports, the callback ignores it and always continues with
     * handleResult.
     */
    public void addUser() {
        final MagicEyeUser user = AccountManager.getInstance().setLocalUser();
        AccountHttpManager.getInstance().updateRegisterInfo(user, new AccountHttpManager.IcallBack() {
            @Override
            public void resultCallBack(Object obj) {
                handleResult();
            }
        });
    }

    private void handleResult() {
        final MagicEyeUser user = AccountManager.getInstance().getMagicEyeUser();
        Log.i(TAG, "handleResult user mobile = " + user.getMobile());
        // A user without a mobile number is sent to phone binding, with the uid as "userid" and
        // "user_login" as "from", and the login activity is closed.
        if (TextUtils.isEmpty(user.getMobile())) {
            Intent intent = new Intent(mUserLoginActivity, UserPhoneBindingActivity.class);
            intent.putExtra("userid", user.getUid());
            intent.putExtra("from", "user_login");
            mUserLoginActivity.startActivity(intent);
            mUserLoginActivity.finish();
        } else {
            // Only code 1 from the cloud user info request continues; its object is passed on as
            // the JSON string for checkCloudUser, and other codes stop the chain silently.
            AccountHttpManager.getInstance().getCloudUserInfo(user.getUid(), new ICustomCallBack() {

                @Override
                public void onResult(int code, Object obj) {
                    Log.i(TAG, "handleResult onResult code = " + code + ",obj = " + obj);
                    switch (code) {
                    case 1:
                        String joData = (String) obj;
                        checkCloudUser(joData, new ICustomCallBack() {

                            @Override
                            public void onResult(int code, Object obj) {
                                switch (code) {
                                // Code 0 from the cloud check shows a short failure toast and
                                // leaves the login screen open.
                                case 0:
                                    Log.i(TAG, "Cloud user login fail");
                                    ExceptionHandler("登录失败");
                                    break;

                                case 1:
                                    Log.i(TAG, "Cloud user login success");
                                    // The login flag is set before navigating, so the next screen
                                    // already sees the user as logged in.
                                    AccountManager.getInstance().setHasLogin(true);
                                    // An empty nickname sends the user to the nickname editor and
                                    // closes this activity; otherwise gotoCommonActivity is
                                    // called.
                                    if (user.getNikename().equals("")) {
                                        // 跳转到设置昵称页
                                        Intent intent = new Intent(getActivity(), UserNicknameEditActivity.class);
                                        startActivity(intent);
                                        getActivity().finish();
                                    } else {
                                        mUserLoginActivity.gotoCommonActivity();
                                    }
                                    // Runs after navigation has been started on both branches; its
                                    // result is only logged and changes nothing on screen.
                                    AccountHttpManager.getInstance().updateUserInfo(new ICustomCallBack() {

                                        @Override
                                        public void onResult(int code, Object obj) {
                                            switch (code) {
                                            case 1:
                                                Log.i(TAG, "updateUserInfo success");
                                                break;

                                            case 0:
                                                Log.i(TAG, "updateUserInfo fail");
                                                break;
                                            default:
                                                break;
                                            }
                                        }
                                    });
                                    break;

                                default:
                                    break;
                                }
                            }
                        });
                        break;
                    default:
                        break;
                    }
                }
            });
        }
    }

    private void doRegister() {
        // The login activity is closed after the registration screen is started, so going back
        // from registration does not return here.
        mUserLoginActivity.gotoUserRegActivity();
        mUserLoginActivity.finish();
    }

    // 当异常执行此函数
    private void ExceptionHandler(String errMsg) {
        Toast.makeText(mUserLoginActivity, errMsg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Forwards the cloud user data unchanged, and the checker's result code reaches the caller's
     * callback as is.
     */
    public void checkCloudUser(String joData, ICustomCallBack customCallBack) {
        Log.i(TAG, "checkCloudUser");
        AccountHttpManager.getInstance().checkCloudUser(joData, customCallBack);
    }

}
