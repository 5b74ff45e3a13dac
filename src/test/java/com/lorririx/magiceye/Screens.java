/*
 * Shared base for the community tests. web is the service every subclass seeds and reads, the
 * class setup points UPnP search at the loopback address, and each test resets the share record,
 * the controller's dataset flag and touch mode. login, next, scroll, count and rows are the pieces
 * the tests combine with until to drive screens and read lists.
 */
package com.lorririx.magiceye;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririx.OnStandIns;
import com.lorririx.StandIns;
import com.lorririx.fragment.controller.CommonController;
import com.sina.weibo.sdk.api.share.WeiboShareAPIImpl;

import org.robolectric.shadows.ShadowInstrumentation;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.web.WebService;

/** What the community tests share: the stand-ins, a logged-in user, the rows a list shows. */
public abstract class Screens extends OnStandIns {
	protected static final WebService web = StandIns.web;

	@BeforeClass
	public static void upnpSearch() {
		// Set once per class, before any activity starts, so UPnP search is sent to the local
		// machine on port 1900.
		System.setProperty("upnp.search.address", "127.0.0.1:1900");
	}

	@Before
	public void resetScreens() {
		WeiboShareAPIImpl.SENT.clear();
		// A static flag: resetting it keeps one test's changes from reaching the next.
		CommonController.setDatasetChanged(false);
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a phone used by touch
	}

	/** The user as the app keeps a login (AccountManager's prefs), and known to the web service. */
	protected static void login(String uid, String phone, String nick) {
		web.addUser(uid, phone, nick, "");
		StandIns.keepLogin(uid, nick);
	}

	/** The activity the app started last, started as Android would. */
	protected static <T extends Activity> T next(Class<T> type) {
		// Building with the intent the app actually started passes its extras to the new activity.
		return Robolectric.buildActivity(type, StandIns.started(type)).setup().get();
	}

	/** Drags the list as a finger does, by half screens, until it shows its last (down) or first row. */
	protected static void scroll(ListView list, boolean down) {
		for (int i = 0; i < 100; i++) {
			// One hundred half-screen drags cover 50 screen heights. A list of height 0 does not
			// move at all.
			list.scrollListBy(down ? list.getHeight() / 2 : -list.getHeight() / 2);
		}
	}

	protected static Callable<Boolean> count(final ListView list, final int n) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// getCount counts adapter items, a load-more row included, unlike rows, which
				// reads laid-out rows only.
				return list.getCount() == n;
			}
		};
	}

	/** The text of the view textId in each row the list shows. */
	protected static List<String> rows(ListView list, int textId) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only laid-out children are read, so rows scrolled off screen are left out.
			View text = list.getChildAt(i).findViewById(textId);
			if (text != null) {
				texts.add(((TextView) text).getText().toString());
			}
		}
		return texts;
	}
}
