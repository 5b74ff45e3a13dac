/*
 * Seeds the cloud server in Cloud.server with an account and its devices, logs in, and checks the
 * majordomo tab. It covers the tab's rows, their online icons, the screens each row opens and the
 * pull-down refresh. It also checks the logged-out tab, the device list screen and the two choices
 * on the add screen.
 */
package com.lorririx.magiceye;

import static com.lorririx.StandIns.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentTabHost;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvefen.huzza.Cloud;
import com.lorririx.OnStandIns;
import com.lorririx.StandIns;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** The majordomo tab (the user's cloud cameras), the device list screen and AddMajordomoActivity. */
@RunWith(RobolectricTestRunner.class)
public class MajordomoTest extends OnStandIns {
	private CommonActivity main;
	/**
	 * Set by showTab, so row and online work only after showTab has run.
	 */
	private ListView list;

	@Before
	public void setUp() throws Exception {
		main = Robolectric.buildActivity(CommonActivity.class).setup().get();
	}

	private void showTab() {
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		ShadowLooper.idleMainLooper();
		list = (ListView) main.findViewById(R.id.majordomo_list_view).findViewById(android.R.id.list);
	}

	private View row(int i, int id) {
		return list.getChildAt(i).findViewById(id);
	}

	private boolean online(int i) {
		ImageView icon = (ImageView) row(i, R.id.online);
		// Online means the icon was created from R.drawable.online; any other drawable counts as
		// offline.
		return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.online;
	}

	/**
	 * A drag down the view: press at y 10, move to 60 and then to 900, and release at 900, all at
	 * x 50 and with one timestamp.
	 */
	private void pull(View v) {
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 60 },
				{ MotionEvent.ACTION_MOVE, 900 }, { MotionEvent.ACTION_UP, 900 } }) {
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
		}
	}

	@Test
	public void loggedInTabListsCloudCamerasOnlineByP2PRefreshesAndOpensTheirScreens() throws Exception {
		CloudServer.Account ann = Cloud.server.addAccount("ann", "ann@example.com", "pw1");
		Cloud.server.addDevice("gid1", "00:11:22:33:44:01", "客厅", ann.uid);
		CloudServer.Device door = Cloud.server.addDevice("gid2", "00:11:22:33:44:02", "门口", ann.uid);
		door.online = false;
		StandIns.login("7", "ann", "pw1");
		showTab();
		// Online state arrives after the rows, so the wait covers both the row count and the first
		// row's icon.
		StandIns.await(() -> list.getAdapter().getCount() == 2 && online(0));
		assertEquals("客厅", ((TextView) row(0, R.id.magic_eye_name_txt)).getText().toString());
		assertFalse(online(1));

		// Play on the offline device is refused with a toast and starts nothing.
		row(1, R.id.play).performClick();
		assertEquals("魔眼为离线状态", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		row(0, R.id.play).performClick();
		// The row's position is passed as index_magic_eye to both the player and the settings
		// screen; settings opens even for the offline device.
		assertEquals(0, started(MagicEyePlayActivity.class).getIntExtra("index_magic_eye", -1));
		row(1, R.id.more).performClick();
		assertEquals(1, started(MagicEyeSettingActivity.class).getIntExtra("index_magic_eye", -1));

		// Before the refresh, the second device goes online and a third is added, so only a reload
		// shows three rows with the first two online.
		door.online = true;
		Cloud.server.addDevice("gid3", "00:11:22:33:44:03", "书房", ann.uid);
		pull(main.findViewById(R.id.majordomo_list_view));
		StandIns.await(() -> list.getAdapter().getCount() == 3 && online(0) && online(1));
		// The first row keeps its place after the reload.
		assertEquals("客厅", ((TextView) row(0, R.id.magic_eye_name_txt)).getText().toString());

		main.findViewById(R.id.titlebar_add).performClick();
		started(AddMajordomoActivity.class);
	}

	@Test
	public void loggedOutTabAsksForLoginAndAddNeedsIt() {
		showTab();
		// Without a login the tab shows its login hint, add answers with a toast, and the link
		// opens the login screen.
		assertTrue(main.findViewById(R.id.cloud_login_hint_layout).isShown());
		main.findViewById(R.id.titlebar_add).performClick();
		assertEquals("用户未登录", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		main.findViewById(R.id.login_direct).performClick();
		started(UserLoginActivity.class);
	}

	@Test
	public void deviceListScreenAndAddOffersBindingOrAnotherUsersCamera() {
		MagicEyeManagerListActivity devices = Robolectric.buildActivity(MagicEyeManagerListActivity.class).setup().get();
		assertEquals("魔眼列表", AccountScreensTest.text(devices, R.id.titlebar_title));
		devices.findViewById(R.id.titlebar_back_layout).performClick();
		// The back area finishes the device list screen.
		assertTrue(devices.isFinishing());

		AddMajordomoActivity add = Robolectric.buildActivity(AddMajordomoActivity.class).setup().get();
		add.findViewById(R.id.binding_my_magic_eye).performClick();
		Intent bind = started(MagicEyeActivity.class);
		// Binding one's own camera opens the wizard at status 101, its first page.
		assertEquals(101, bind.getIntExtra("status", 0));
		add.findViewById(R.id.add_other_magic_eye).performClick();
		started(AddOtherMagicEyeActivity.class);
		// After both taps the add screen is finishing.
		assertTrue(add.isFinishing());
	}
}
