/*
 * Seeds the sign-in and web services, signs in and builds the main screen to check its sliding
 * menu. It covers the nickname, the portrait download, the counts of posts, collections and
 * follows, and the screen each entry starts. Two more tests show the menu going back to its logout
 * layout: once when the sign-in service stops accepting the kept session, and once after logout
 * from the about screen.
 */
package com.lorririx.magiceye;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.lorririx.OnStandIns;
import com.lorririx.StandIns;
import com.lorririx.magiceye.manager.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.sso.SsoService;
import standin.web.WebService;

/** The sliding menu of the main screen: the account, its counts, and where each entry leads. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest extends OnStandIns {

	/**
	 * Clicks entry and returns the short class name of the next started activity, relative to the
	 * package, such as ".AboutActivity". Each call takes one intent off the started list, so
	 * clicks and calls must alternate.
	 */
	private static String opens(CommonActivity main, int entry) {
		main.findViewById(entry).performClick();
		return shadowOf(main).getNextStartedActivity().getComponent().getShortClassName();
	}

	@Test
	public void loggedInMenuShowsNicknamePortraitAndCountsAndEachEntryOpensItsScreen() throws Exception {
		SsoService.Account a = StandIns.sso.addAccount("13800000001", "secret1", "Ann");
		a.logourl = StandIns.web.base() + "/res/ann.png";
		// The portrait is served by the web service, and its bytes begin with the PNG signature.
		StandIns.web.putFile("/res/ann.png", new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		WebService web = StandIns.web;
		web.addUser(a.uid, a.mobile, "Ann", a.logourl);
		// Two posts by the account make the issue count 2. One collected post by another user and
		// one follow make the other counts 1 each; these are stored as "follower target" and "user
		// contentId" strings.
		web.addPost(a.uid, "one", "http://x/1.jpg", "http://x/1.jpg", 0);
		web.addPost(a.uid, "two", "http://x/2.jpg", "http://x/2.jpg", 0);
		String other = web.addPost("u2", "three", "http://x/3.mp4", "", 5).contentId;
		web.follows.add(a.uid + " u2");
		web.collects.add(a.uid + " " + other);
		AccountScreensTest.signIn("13800000001", "secret1");
		AccountManager.getInstance().setHasLogin(true);

		final CommonActivity main = Robolectric.buildActivity(CommonActivity.class).setup().get();
		// The counts come from the web service later than the screen is built, hence the wait.
		StandIns.await(() -> "2".equals(AccountScreensTest.text(main, R.id.issue_topic_count)));
		assertEquals("Ann", AccountScreensTest.text(main, R.id.navigation_nickname));
		assertEquals("1", AccountScreensTest.text(main, R.id.collect_topic_count));
		assertEquals("1", AccountScreensTest.text(main, R.id.concern_person_count));
		assertEquals(View.GONE, main.findViewById(R.id.logout_layout).getVisibility());
		StandIns.await(() -> web.calls.contains("/res/ann.png"));

		assertEquals(".UserInfoEditActivity", opens(main, R.id.head_portrait));
		main.findViewById(R.id.issue_topic_layout).performClick();
		// The issued-posts entry passes the account's uid as userId.
		assertEquals(a.uid, shadowOf(main).getNextStartedActivity().getStringExtra("userId"));
		assertEquals(".CollectTopicActivity", opens(main, R.id.collect_topic_layout));
		assertEquals(".ConcernActivity", opens(main, R.id.concern_person_layout));
		assertEquals(".MagicEyeManagerListActivity", opens(main, R.id.binding_magic_manager_layout));
		assertEquals(".MagicEyeActivity", opens(main, R.id.magic_eye_layout));
		assertEquals(".GuideActivity", opens(main, R.id.navigation_help));
		assertEquals(".AboutActivity", opens(main, R.id.navigation_about));
	}

	@Test
	public void loginThatTheSignInServiceNoLongerAcceptsShowsTheLoginLink() throws Exception {
		SsoService.Account a = StandIns.sso.addAccount("13800000001", "secret1", "Ann");
		AccountScreensTest.signIn("13800000001", "secret1");
		AccountManager.getInstance().setHasLogin(true);
		ActivityController<CommonActivity> main = Robolectric.buildActivity(CommonActivity.class).setup();
		StandIns.await(() -> "0".equals(AccountScreensTest.text(main.get(), R.id.issue_topic_count))); // passed
		final View logout = main.get().findViewById(R.id.logout_layout);
		assertEquals(View.GONE, logout.getVisibility());

		a.st = "elsewhere"; // signed in again on another phone
		// Pausing and resuming makes the menu check the session again.
		main.pause().resume();
		StandIns.await(() -> logout.getVisibility() == View.VISIBLE);
		// The login layout is hidden once the logout layout shows.
		assertEquals(View.GONE, main.get().findViewById(R.id.login_layout).getVisibility());
	}

	@Test
	public void logoutFromSettingsLeavesTheMenuWithItsLoginLink() throws Exception {
		StandIns.sso.addAccount("13800000001", "secret1", "Ann");
		AccountScreensTest.signIn("13800000001", "secret1");
		// the login as the app keeps it
		AccountManager.getInstance().setHasLogin(true);
		AccountManager.getInstance().setLocalUser();
		ActivityController<CommonActivity> main = Robolectric.buildActivity(CommonActivity.class).setup();
		// login_layout is the layout shown while the kept login holds.
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.login_layout).getVisibility());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.logout).performClick();
		assertTrue(about.isFinishing());
		// Logout from the about screen clears both the login flag and the default user id.
		assertFalse(AccountManager.getInstance().isLogin());
		assertEquals("", AccountManager.getInstance().getDefaultUserID());

		main.pause().resume();
		// On resume the menu switches to its logout layout, with the collection count hidden but
		// still taking up its space.
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.logout_layout).getVisibility());
		assertEquals(View.INVISIBLE, main.get().findViewById(R.id.collect_topic_count).getVisibility());
		assertEquals(".UserLoginActivity", opens(main.get(), R.id.login));
		// While logged out, the collections entry opens the login screen instead of its own
		// screen.
		assertEquals(".UserLoginActivity", opens(main.get(), R.id.collect_topic_layout));
	}
}
