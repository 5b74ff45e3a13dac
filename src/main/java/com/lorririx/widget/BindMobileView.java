/*
 * Runs the phone-binding screen: when the number field loses focus it checks the format, then asks
 * the account server whether the number is registered. Results appear through a timed tip and a
 * binding hint whose visibility depends on the activity's "from" extra. addUser sends the binding
 * and retries on the poor-network reply. handleResult then stores login state or drops the saved
 * mobile, and finishes the screen or starts cloud login.
 */
package com.lorririx.widget;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.magiceye.UserPhoneBindingActivity;
import com.lorririx.magiceye.manager.AccountHttpManager;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.utils.secure.Common;

import org.json.JSONObject;

public class BindMobileView implements View.OnFocusChangeListener{
	
	private UserPhoneBindingActivity activity;
	private ViewGroup viewGroup;
	private TipTextView loginTip;
	private EditText phone;
	private Button bind;
	private TextView bindTip;
	private AQuery aq;
	private ImageButton backBtn;
	public  boolean ismobile;//电话号码格式有没有问题
	public  boolean isRegisted;//电话号码是否被注册
	/**
	 * Holds the intent's "from" extra, which is null if absent or if reading it throws. Every use
	 * is "user_login".equals(res), so null counts as not coming from login.
	 */
	private String res;
	private SharedPreferences mySharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * 网络不佳重试三次
	 */
	private int count=0;
	public BindMobileView(UserPhoneBindingActivity activity,ViewGroup viewGroup) {
		this.activity = activity;
		this.viewGroup = viewGroup;
		aq=new AQuery(activity);
		mySharedPreferences= StormApplication.getInstance().getSharedPreferences("hasLogin",
				activity.MODE_PRIVATE);
		 editor=mySharedPreferences.edit();
		// initView must run first, because addListener and updateTextPress use the views it finds.
		initView();
		addListener();
		updateTextPress(false);
	}

	private void initView() {
		loginTip = (TipTextView) viewGroup.findViewById(R.id.user_phone_binding_tip);
		phone = (EditText) viewGroup.findViewById(R.id.user_login_phone_input);
		backBtn=(ImageButton)viewGroup.findViewById(R.id.bind_phone_back);
		bind=(Button) viewGroup.findViewById(R.id.user_bind_btn);
		bindTip=(TextView) viewGroup.findViewById(R.id.bind_tip);
		try {
			Intent intent=activity.getIntent();
			res=intent.getStringExtra("from");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void addListener() {
		phone.setFocusable(true);
		phone.setFocusableInTouchMode(true);
		phone.setOnFocusChangeListener(this);
		bindTip.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN) {
					updateTextPress(true);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					updateTextPress(false);
				}
				// Returning false leaves the touch unconsumed, so only the hint's colour follows
				// the press.
				return false;
			}
		});
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(v instanceof EditText) {
			String content = ((EditText) v).getText().toString();
			// An empty field skips every check, leaving earlier tips and flags unchanged.
			if(TextUtils.isEmpty(content)) {
				return;
			}
		}

		switch (v.getId()) {
		case R.id.user_login_phone_input:
			if(!hasFocus) {
				String phoneNumber=phone.getText().toString();
				// Both flags are cleared first. ismobile turns true only in jsonCallbackReg, when
				// the server reply is not the registered one.
				ismobile=false;
				isRegisted=false;
				if(!Common.isMobile(phoneNumber)){
					loginTip.setText(R.string.user_mobile_input_tip);
					showTip(false,true);
				}else{
					checkReg(phoneNumber);
				}
			}
			break;
		}
	}


	/***
	 * 更新绑定手机信息，网络不佳时重试
	 */
	public void  addUser(){
		MagicEyeUser user=AccountManager.getInstance().setLocalUser();
		AccountHttpManager.getInstance().updateBindMobileInfo(user,new AccountHttpManager.IcallBack() {
			@Override
			public void resultCallBack(Object response) {
				if (response!=null) {
					String result = (String) response;
					if ("1".equals(result)) {
						handleResult(true);
					}else if("网络不佳请稍后再试".equals(result)){
						// count only grows, so one instance retries at most three times (four
						// requests in all) before failing. A null response handles no result at
						// all.
						if (count<3) {
							count++;
							addUser();
						}else{
							handleResult(false);
						}
					}else{
						handleResult(false);
					}
				}
			}
		});
	}

	/**
	 * 处理更新绑定手机信息的结果
	 * @param issuccess
	 */
	private void handleResult(boolean issuccess) {
		// 只有绑定成功才记下已登录；失败时去掉绑定前记下的号码
		if (issuccess) {
			// commit writes synchronously, so the state is stored before the screen finishes or
			// cloud login starts.
			editor.putBoolean("hasLogin", true).commit();
		} else {
			editor.remove("mobile").commit();
		}
		// 绑定成功：从登录来的完成登录（云端账户），否则返回
		if (issuccess && "user_login".equals(res)) {
			UserPhoneBindingActivity.loginCloud(activity, activity.getIntent().getStringExtra("userid"));
		} else if (issuccess) {
			activity.finish();
		}
	}

	public  void checkReg(String phoneNum){
		StringBuffer urlBuffer=new StringBuffer(System.getProperty("magiceye.sso_https", "https://sso.account.example") + "/api/check/mobile?mobile=");
		urlBuffer.append(phoneNum);
		String urlString=urlBuffer.toString();
		// AQuery calls back by reflection on a public method named jsonCallbackReg taking (String,
		// JSONObject, AjaxStatus), so that name and signature must stay.
		aq.ajax(urlString, JSONObject.class, this, "jsonCallbackReg");
	}
	public void jsonCallbackReg(String url, JSONObject json, AjaxStatus status) {
		if (json!=null) {
			// Compares the whole serialized reply with one exact text. Any reply that differs in
			// any way, extra fields included, is treated as a free number.
			if ((json.toString()).equals("{\"status\":1,\"info\":{\"exist\":true}}")) {
				loginTip.setText(R.string.user_reg_phone_exist_tip);
				loginTip.show();
				showTip(true, true);
				isRegisted=true;

			}else{
				ismobile=true;
			}
		}else{
			Toast.makeText(activity, "服务器连接失败，请检查网络", Toast.LENGTH_SHORT).show();
		}

	}
	private void updateTextPress(boolean ispress) {
			SpannableString tipText = new SpannableString(activity.getString(R.string.bind_mobile_tip));
			// The spans cover characters 14 to 18 (end exclusive), so the hint string needs at
			// least 19 characters or setSpan throws.
			tipText.setSpan(new RelativeSizeSpan(1.3f), 14, 19, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			tipText.setSpan(new UnderlineSpan(), 14, 19, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		tipText.setSpan(new ForegroundColorSpan(0xffff0000), 14, 19, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		// Adds a second colour span over the red one: white when released, red while pressed.
		if(ispress==false){
			tipText.setSpan(new ForegroundColorSpan(0xffffffff),14, 19, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}else{
			tipText.setSpan(new ForegroundColorSpan(0xffff0000), 14, 19, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		bindTip.setText(tipText);
	}
	/**
	 * 处理手机号已被注册的情况
	 * @param msg
	 */
	public void handlerBinded(final String msg) {
		// Empty messages, or ones containing the binding keyword, trigger a fresh registration
		// query first. Other messages show at once with the hint hidden.
		if (TextUtils.isEmpty(msg)||msg.contains("绑定")) {
			String phoneNumber=phone.getText().toString();
			StringBuffer urlBuffer=new StringBuffer(System.getProperty("magiceye.sso_https", "https://sso.account.example") + "/api/check/mobile?mobile=");
			urlBuffer.append(phoneNumber);
			String urlString=urlBuffer.toString();
			aq.ajax(urlString, JSONObject.class, new AjaxCallback<JSONObject>(){
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if (json!=null) {
						try {
							loginTip.setText(msg);
							updateTextPress(false);
							if ((json.toString()).equals("{\"status\":1,\"info\":{\"exist\":true}}")) {
								showTip(true, true);
							}else {
								showTip(false, true);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		} else {
			loginTip.setText(msg);
			showTip(false,true);
		}
	}
	/**
	 * flag false always hides the hint. With flag true, the hint shows only if isblackTip is true
	 * and res is "user_login", leaving loginTip alone. For example, showTip(false, true) hides the
	 * hint and calls loginTip.show().
	 */
	public void showTip(boolean isblackTip,boolean flag){
		if (flag==false) {
			bindTip.setVisibility(View.INVISIBLE);
		}else if ("user_login".equals(res)&&isblackTip==true) {
			bindTip.setVisibility(View.VISIBLE);
		}else{
			bindTip.setVisibility(View.INVISIBLE);
			loginTip.show();
		}
	}
}
