/*
 * Opens the main screen with no account and checks that each of its three tabs shows its own
 * fragment. It also checks that the title button opens and closes the sliding menu. This class
 * does not extend OnStandIns, so the services are started once for the whole class.
 */
package com.lorririx.magiceye;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;

import com.lorririx.StandIns;
import com.lorririx.fragment.AlbumFragment;
import com.lorririx.fragment.CommunityFragment;
import com.lorririx.fragment.MajordomoFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@BeforeClass
	public static void servers() throws Exception {
		// the community tab asks the web service
		StandIns.start();
	}

	/**
	 * Built anew for each test, since JUnit makes a new instance for every test method.
	 */
	private CommonActivity main = Robolectric.buildActivity(CommonActivity.class).setup().get();

	private Fragment shownTab() {
		// Lets pending fragment transactions from the tab click run before the lookup.
		ShadowLooper.idleMainLooper();
		Fragment tab = main.getSupportFragmentManager().findFragmentById(R.id.real_tab_content);
		assertTrue(tab.isVisible());
		return tab;
	}

	@Test
	public void tabsSwitch() {
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		assertEquals(3, tabs.getTabWidget().getTabCount());
		// The first tab is the one shown at start.
		assertTrue(shownTab() instanceof AlbumFragment);
		tabs.getTabWidget().getChildTabViewAt(1).performClick();
		assertTrue(shownTab() instanceof MajordomoFragment);
		tabs.getTabWidget().getChildTabViewAt(2).performClick();
		assertTrue(shownTab() instanceof CommunityFragment);
		tabs.getTabWidget().getChildTabViewAt(0).performClick();
		assertTrue(shownTab() instanceof AlbumFragment);
	}

	@Test
	public void titleMenuButtonTogglesSlidingMenu() {
		assertFalse(main.findViewById(R.id.user_login_layout).isShown());
		main.findViewById(R.id.titlebar_navigation).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.findViewById(R.id.user_login_layout).isShown());
		// A positive left edge means the content frame slid right to reveal the menu; closing the
		// menu returns it to 0.
		assertTrue(main.findViewById(R.id.frame_container).getLeft() > 0);

		main.findViewById(R.id.titlebar_navigation).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(main.findViewById(R.id.user_login_layout).isShown());
		assertEquals(0, main.findViewById(R.id.frame_container).getLeft());
	}
}
