/*
 * Drives the login, splash, Weibo authorisation, phone binding and nickname screens against the
 * sign-in and web services held by StandIns. Each test adds accounts to StandIns.sso, then taps
 * through a screen. It then waits on state that changes off the main thread and checks the ordered
 * list of service paths the requests recorded. The next screen reached is read from the intent
 * that AccountScreensTest.awaitStarted returns.
 */
package com.lorririx.magiceye;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.lorririx.OnStandIns;
import com.lorririx.StandIns;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.magiceye.manager.StormHuzzaManager;
import com.lorririx.widget.BindMobileView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.sso.SsoService;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends OnStandIns {

	/**
	 * Runs the login screen through its whole lifecycle, types both fields and taps login. The
	 * reply comes later, so callers wait on the returned screen's views rather than reading them
	 * at once.
	 */
	private UserLoginActivity login(String phone, String pwd) {
		UserLoginActivity screen = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
		AccountScreensTest.type(screen, R.id.user_login_phone_input, phone);
		AccountScreensTest.type(screen, R.id.user_login_pwd_input, pwd);
		screen.findViewById(R.id.user_login_btn).performClick();
		return screen;
	}

	@Test
	public void emptyFieldShowsTipAndSendsNothingWrongPasswordShowsServiceMessage() throws Exception {
		StandIns.sso.addAccount("13800000001", "secret1", "Ann");
		// With the password empty, the tip is set during the click itself, so it is asserted
		// without waiting.
		final TextView tip = (TextView) login("13800000001", "").findViewById(R.id.user_login_tip);
		assertEquals("请输入手机号或密码", tip.getText().toString());

		final TextView tip2 = (TextView) login("13800000001", "wrong").findViewById(R.id.user_login_tip);
		StandIns.await(() -> tip2.getText().toString().equals("密码错误"));
		// There is a single recorded call, the wrong-password login, which shows that the
		// empty-field attempt never reached the service.
		assertEquals("[/api/login]", StandIns.sso.calls.toString());
		assertFalse(AccountManager.getInstance().isLogin());
	}

	@Test
	public void goodLoginRunsTheChainToTheMainScreenOrNicknameEditingAndTheSplashLogsInAgain() throws Exception {
		final SsoService.Account ann = StandIns.sso.addAccount("13800000001", "secret1", "Ann");
		// Gives the account a portrait address, so the test can check that it is copied to the web
		// user.
		ann.logourl = "http://127.0.0.1/ann.png";
		Intent next = AccountScreensTest.awaitStarted(login("13800000001", "secret1"));
		assertEquals(CommonActivity.class.getName(), next.getComponent().getClassName());
		// The chain order after a good login is the sign-in, the existence check, registration,
		// then the cloud account.
		assertEquals("[/api/login, /api/user/exist, /api/user/register, /api/user/cloud]", StandIns.sso.calls.toString());
		assertTrue(ann.registered);
		assertTrue(AccountManager.getInstance().isLogin());
		assertTrue(StormHuzzaManager.getInstance().isLoginSuccess());
		assertEquals("/magiceye/userLogin.jsp", StandIns.web.calls.get(0));
		// The nickname reaches the web user later than the screen change, hence the wait.
		StandIns.await(() -> "Ann".equals(StandIns.web.users.get(ann.uid).nickName));
		assertEquals(ann.logourl, StandIns.web.users.get(ann.uid).portraitImage);

		// the kept user is logged in to the camera cloud again at the next start
		EasyHuzzaManager.logout();
		StandIns.await(() -> EasyHuzzaManager.getToken() == null);
		// Only the splash screen runs here, so a token coming back proves that it logged the kept
		// user in again.
		Robolectric.buildActivity(SplashActivity.class).setup();
		StandIns.await(() -> EasyHuzzaManager.getToken() != null);

		AccountManager.getInstance().exitLogin();
		// An account with an empty nickname: its login ends at nickname editing instead of the
		// main screen.
		StandIns.sso.addAccount("13800000002", "secret2", "");
		next = AccountScreensTest.awaitStarted(login("13800000002", "secret2"));
		assertEquals(UserNicknameEditActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void weiboSignInGoesThroughPhoneBindingAndNicknameToTheMainScreen() throws Exception {
		WBAuthActivity weibo = Robolectric.buildActivity(WBAuthActivity.class).setup().get();
		Intent intent = AccountScreensTest.awaitStarted(weibo);
		assertEquals(UserPhoneBindingActivity.class.getName(), intent.getComponent().getClassName());
		// Authorisation creates a sign-in account carrying the Weibo uid and passes that account's
		// id as the userid extra.
		final SsoService.Account a = StandIns.sso.accounts.get(intent.getStringExtra("userid"));
		assertEquals("1000001", a.weiboUid);
		assertFalse(AccountManager.getInstance().isLogin());

		UserPhoneBindingActivity bind = Robolectric.buildActivity(UserPhoneBindingActivity.class, intent).setup().get();
		AccountScreensTest.type(bind, R.id.user_login_phone_input, "13800000005");
		bind.findViewById(R.id.user_bind_btn).performClick();
		// The phone field's focus listener is the BindMobileView that checks the number. Waiting
		// on its ismobile flag makes the next tap run with the number already accepted.
		final BindMobileView checks = (BindMobileView) bind.findViewById(R.id.user_login_phone_input).getOnFocusChangeListener();
		StandIns.await(() -> checks.ismobile);
		SsoService.Account other = StandIns.sso.addAccount("13800000005", "secret2", "Bob"); // takes the number meanwhile
		bind.findViewById(R.id.user_bind_btn).performClick(); // fails: neither the number nor the login is kept
		StandIns.await(() -> AccountManager.getInstance().setLocalUser().getMobile().isEmpty());
		assertFalse(AccountManager.getInstance().isLogin());
		// Moving the other account to another number frees this one, so the third tap binds it.
		other.mobile = "13800000006";
		bind.findViewById(R.id.user_bind_btn).performClick();
		intent = AccountScreensTest.awaitStarted(bind);
		assertEquals(UserNicknameEditActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("13800000005", a.mobile);
		assertTrue(AccountManager.getInstance().isLogin());

		UserNicknameEditActivity nick = Robolectric.buildActivity(UserNicknameEditActivity.class, intent).setup().get();
		AccountScreensTest.type(nick, R.id.et_nickname, "Wei");
		nick.findViewById(R.id.bt_save).performClick();
		intent = AccountScreensTest.awaitStarted(nick);
		assertEquals(CommonActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Wei", StandIns.web.users.get(a.uid).nickName);
	}
}
