/*
 * Shows the current user's portrait, nickname and phone number, and opens the nickname editor or
 * the phone binding screen. The values are reloaded in every onResume, so edits made on those
 * screens show on return.
 */
package com.lorririx.magiceye;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorririx.entity.MagicEyeUser;
import com.lorririx.magiceye.manager.AccountManager;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 我的资料：头像、昵称（点击修改）和手机号（未绑定时点击去绑定）
 */
public class UserInfoEditActivity extends BaseFragmentActivity implements View.OnClickListener {

	private ImageView mPortrait;
	private TextView mNickname;
	private TextView mPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo_edit);
		mPortrait = (ImageView) findViewById(R.id.head_portrait);
		mNickname = (TextView) findViewById(R.id.tv_nickname);
		mPhone = (TextView) findViewById(R.id.tv_phone);
		findViewById(R.id.iv_img_back).setOnClickListener(this);
		findViewById(R.id.ll_nickname).setOnClickListener(this);
		findViewById(R.id.ll_phone).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 从修改昵称、绑定手机回来时刷新
		MagicEyeUser user = AccountManager.getInstance().setLocalUser();
		mNickname.setText(user.getNikename());
		mPhone.setText(user.getMobile());
		// With no portrait URL, the layout's default image stays.
		if (!TextUtils.isEmpty(user.getLogourl())) {
			ImageLoader.getInstance().displayImage(user.getLogourl(), mPortrait);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_img_back:
			finish();
			break;
		case R.id.ll_nickname: {
			Intent intent = new Intent(this, UserNicknameEditActivity.class);
			// "from" tells the nickname editor which screen opened it.
			intent.putExtra("from", "userinfo_edit");
			startActivity(intent);
		}
			break;
		case R.id.ll_phone:
			// Only an empty number opens the binding screen; a bound number cannot be changed from
			// here.
			if (TextUtils.isEmpty(mPhone.getText())) {
				Intent intent = new Intent(this, UserPhoneBindingActivity.class);
				// The binding screen gets the logged-in user's uid.
				intent.putExtra("userid", AccountManager.getInstance().getMagicEyeUser().getUid());
				intent.putExtra("from", "userinfo_edit");
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}
}
