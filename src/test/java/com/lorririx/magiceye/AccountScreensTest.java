/*
 * Drives the account screens under Robolectric against StandIns.sso and StandIns.web. Each test
 * types into fields, clicks buttons and polls with StandIns.await until the screen's tip text, a
 * started activity or the service's account state shows the outcome. The static helpers type,
 * text, awaitStarted and signIn are package-visible so that CameraDetectionTest and
 * DeviceSettingTest can reuse them. Each test first adds the accounts it needs to StandIns.sso.
 * Captchas are read back from its captchas map by phone number.
 */
package com.lorririx.magiceye;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorririx.OnStandIns;
import com.lorririx.StandIns;
import com.lorririx.fragment.interfaces.ICustomCallBack;
import com.lorririx.magiceye.manager.AccountHttpManager;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.widget.BindMobileView;
import com.lorririx.widget.UserRegView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.sso.SsoService;

/** Registration, find password, phone binding, nickname and info editing. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends OnStandIns {

	/**
	 * The view is cast to EditText, so id must name one. A wrong id fails with a
	 * ClassCastException or a NullPointerException.
	 */
	static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Polls until the screen has queued a started activity, then removes and returns it, so a
	 * second call waits for the next start.
	 */
	static Intent awaitStarted(final Activity screen) throws Exception {
		StandIns.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
		return shadowOf(screen).getNextStartedActivity();
	}

	/** Signs in to the sign-in service as the login screens do (the user kept in the prefs). */
	static void signIn(String phoneOrWeiboUid, String pwd) throws Exception {
		// 9 is only a starting value other than 0, so the await below holds until the callback
		// reports code 0. Any other result code leaves it waiting.
		final int[] code = { 9 };
		ICustomCallBack done = (c, result) -> code[0] = c;
		// A null password selects weiboLogin with a fixed token, for accounts signed in by uid
		// instead of phone.
		if (pwd != null) {
			AccountHttpManager.getInstance().userLogin(phoneOrWeiboUid, pwd, done);
		} else {
			AccountHttpManager.getInstance().weiboLogin(phoneOrWeiboUid, "token", done);
		}
		StandIns.await(() -> code[0] == 0);
	}

	@Test
	public void registrationChecksTheNumberSendsCaptchaAndOpensLoginWithThePhone() throws Exception {
		StandIns.sso.addAccount("13800000001", "secret1", "Ann");
		final UserRegActivity reg = Robolectric.buildActivity(UserRegActivity.class).setup().get();
		type(reg, R.id.user_login_phone_input, "13800000001");
		// This number was added to sso first, so the tip must switch to the already-exists text.
		StandIns.await(() -> text(reg, R.id.user_login_tip).equals(reg.getString(R.string.user_reg_phone_exist_tip)));

		type(reg, R.id.user_login_phone_input, "13800000002");
		// The phone field's focus listener is the UserRegView that does the number checks. Its
		// ismobile flag turning true means the free number passed before the captcha is requested.
		final UserRegView checks = (UserRegView) reg.findViewById(R.id.user_login_phone_input).getOnFocusChangeListener();
		StandIns.await(() -> checks.ismobile);
		reg.findViewById(R.id.user_reg_captcha).performClick();
		StandIns.await(() -> text(reg, R.id.user_login_tip).equals("验证码已发送"));
		type(reg, R.id.user_login_pwd_input, "secret2");
		// A code that was never issued must be refused with the wrong-captcha tip, and no screen
		// may start.
		type(reg, R.id.user_reg_captcha_input, "000000x");
		reg.findViewById(R.id.user_reg_btn).performClick();
		StandIns.await(() -> text(reg, R.id.user_login_tip).equals("验证码错误"));

		// A second request puts the issued code into sso.captchas, and that code is then typed
		// back.
		reg.findViewById(R.id.user_reg_captcha).performClick();
		StandIns.await(() -> StandIns.sso.captchas.containsKey("13800000002"));
		type(reg, R.id.user_reg_captcha_input, StandIns.sso.captchas.get("13800000002"));
		reg.findViewById(R.id.user_reg_btn).performClick();
		Intent login = awaitStarted(reg);
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("13800000002", login.getStringExtra("phone"));
		final SsoService.Account a = StandIns.sso.byMobile("13800000002");
		// The password is checked directly once the login screen has started, while registered is
		// awaited separately.
		assertEquals("secret2", a.password);
		StandIns.await(() -> a.registered);
	}

	@Test
	public void findPasswordSetsTheNewPasswordWithTheCaptcha() throws Exception {
		SsoService.Account a = StandIns.sso.addAccount("13800000001", "secret1", "Ann");
		final UserFindPwdActivity find = Robolectric.buildActivity(UserFindPwdActivity.class).setup().get();
		type(find, R.id.user_login_phone_input, "13800000001");
		find.findViewById(R.id.user_reg_captcha).performClick();
		StandIns.await(() -> StandIns.sso.captchas.containsKey("13800000001"));
		type(find, R.id.user_reg_captcha_input, StandIns.sso.captchas.get("13800000001"));
		type(find, R.id.user_login_pwd_input, "secret9");
		find.findViewById(R.id.bt_save).performClick();
		Intent login = awaitStarted(find);
		assertEquals("13800000001", login.getStringExtra("phone"));
		// This is asserted right after the login screen starts, so the new password is already
		// stored by then.
		assertEquals("secret9", a.password);
	}

	@Test
	public void infoScreenOpensNicknameEditingWhichSavesToBothServices() throws Exception {
		SsoService.Account a = StandIns.sso.addAccount("13800000001", "secret1", "Ann");
		signIn("13800000001", "secret1");
		UserInfoEditActivity info = Robolectric.buildActivity(UserInfoEditActivity.class).setup().get();
		assertEquals("Ann", text(info, R.id.tv_nickname));
		assertEquals("13800000001", text(info, R.id.tv_phone));
		info.findViewById(R.id.ll_nickname).performClick();
		// This is taken without waiting, because the click starts the nickname screen before
		// performClick returns.
		Intent edit = shadowOf(info).getNextStartedActivity();

		final UserNicknameEditActivity nick = Robolectric.buildActivity(UserNicknameEditActivity.class, edit).setup().get();
		type(nick, R.id.et_nickname, "Annie");
		nick.findViewById(R.id.bt_save).performClick();
		StandIns.await(() -> nick.isFinishing());
		// The nickname must reach the web user, the sso account and the locally kept user. The sso
		// update is awaited because it can land after the screen finishes.
		assertEquals("Annie", StandIns.web.users.get(a.uid).nickName);
		StandIns.await(() -> "Annie".equals(a.nickname));
		assertEquals("Annie", AccountManager.getInstance().setLocalUser().getNikename());
	}

	@Test
	public void phoneBindingRefusesARegisteredNumberAndBindsAFreeOne() throws Exception {
		StandIns.sso.addAccount("13800000001", "secret1", "Ann");
		// Signs in as uid w1 through weiboLogin. The account record is then looked up by the
		// default user id that AccountManager keeps.
		signIn("w1", null);
		SsoService.Account a = StandIns.sso.accounts.get(AccountManager.getInstance().getDefaultUserID());
		Intent intent = new Intent().putExtra("userid", a.uid).putExtra("from", "userinfo_edit");
		final UserPhoneBindingActivity bind = Robolectric.buildActivity(UserPhoneBindingActivity.class, intent).setup().get();
		type(bind, R.id.user_login_phone_input, "13800000001");
		// A click with an already registered number must show the exists tip and leave it visible.
		bind.findViewById(R.id.user_bind_btn).performClick();
		StandIns.await(() -> text(bind, R.id.user_phone_binding_tip).equals(bind.getString(R.string.user_reg_phone_exist_tip)));
		assertEquals(View.VISIBLE, bind.findViewById(R.id.user_phone_binding_tip).getVisibility());

		type(bind, R.id.user_login_phone_input, "13800000003");
		// With a free number, this first click lets BindMobileView validate it. The second click,
		// after ismobile turns true, binds the number and finishes the screen.
		bind.findViewById(R.id.user_bind_btn).performClick();
		final BindMobileView checks = (BindMobileView) bind.findViewById(R.id.user_login_phone_input).getOnFocusChangeListener();
		StandIns.await(() -> checks.ismobile);
		bind.findViewById(R.id.user_bind_btn).performClick();
		StandIns.await(() -> bind.isFinishing());
		assertEquals("13800000003", a.mobile);
	}
}
