/*
 * Tests the splash screen. On a first launch, the welcome image shows for 2 s, then a three-page
 * guide whose last page reveals the login and show buttons. On a later launch, the welcome leads
 * straight to the main screen. The second test builds and destroys one splash first, so its launch
 * is no longer the first.
 */
package com.lorririx.magiceye;

import static com.lorririx.StandIns.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Test
	public void firstLaunchShowsWelcomeThenGuideWhoseLastPageOpensLoginOrMain() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		View welcome = splash.findViewById(R.id.rl_splash_bg);
		assertEquals(R.drawable.welcom, shadowOf(welcome.getBackground()).getCreatedFromResId());
		assertEquals(View.VISIBLE, welcome.getVisibility());

		// Advancing the main looper by 2 s runs the delayed hide of the welcome image.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.GONE, welcome.getVisibility());
		LinearLayout dots = (LinearLayout) splash.findViewById(R.id.llPointGroup);
		ViewPager guide = (ViewPager) splash.findViewById(R.id.vp_welcome);
		assertEquals(3, dots.getChildCount());
		assertEquals(3, guide.getAdapter().getCount());
		assertNotEquals(View.VISIBLE, splash.findViewById(R.id.rl_btns).getVisibility());

		guide.setCurrentItem(2);
		// The enabled dot marks the current guide page.
		assertTrue(dots.getChildAt(2).isEnabled());
		assertFalse(dots.getChildAt(0).isEnabled());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.rl_btns).getVisibility());

		splash.findViewById(R.id.btn_login).performClick();
		Intent login = started(UserLoginActivity.class);
		UserLoginActivity loginScreen = Robolectric.buildActivity(UserLoginActivity.class, login).setup().get();
		assertTrue(loginScreen.findViewById(R.id.user_login_btn).isShown());

		splash.findViewById(R.id.btn_show).performClick();
		started(CommonActivity.class);
	}

	@Test
	public void laterLaunchShowsWelcomeThenMainScreen() {
		Robolectric.buildActivity(SplashActivity.class).setup().destroy();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.rl_splash_bg).getVisibility());
		// Nothing starts while the welcome image is still showing.
		assertNull(shadowOf(splash).getNextStartedActivity());

		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		started(CommonActivity.class);
		// Once it starts the main screen, the splash finishes itself.
		assertTrue(splash.isFinishing());
	}
}
