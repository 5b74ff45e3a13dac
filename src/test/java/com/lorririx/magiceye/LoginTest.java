package com.lorririx.magiceye;

import static org.junit.Assert.*;

import android.widget.EditText;
import android.widget.TextView;

import com.lorririx.StandIns;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.sso.SsoService;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@BeforeClass
	public static void servers() {
		StandIns.start();
	}

	@Before
	public void reset() {
		StandIns.reset();
	}

	private UserLoginActivity login(String phone, String pwd) {
		UserLoginActivity screen = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.user_login_phone_input)).setText(phone);
		((EditText) screen.findViewById(R.id.user_login_pwd_input)).setText(pwd);
		screen.findViewById(R.id.user_login_btn).performClick();
		return screen;
	}

	@Test
	public void emptyFieldShowsTipAndSendsNothingWrongPasswordShowsServiceMessage() throws Exception {
		SsoService.Account a = StandIns.sso.addAccount("13800000001", "secret1", "Ann");
		final TextView tip = (TextView) login("13800000001", "").findViewById(R.id.user_login_tip);
		assertEquals("请输入手机号或密码", tip.getText().toString());

		final TextView tip2 = (TextView) login("13800000001", "wrong").findViewById(R.id.user_login_tip);
		StandIns.await(() -> tip2.getText().toString().equals("密码错误"));
		assertEquals("[/api/login]", StandIns.sso.calls.toString());
		assertFalse(com.lorririx.magiceye.manager.AccountManager.getInstance().isLogin());
	}
}
