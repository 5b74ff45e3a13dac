/*
 * Builds a SlidingMenu by hand. The content is the frame container holding CommonFragment, and the
 * menu_frame layout sits behind it, so the SlidingActivityBase methods all delegate to
 * mSlidingMenu. Once the fragments are committed, it requests the newest APK information
 * asynchronously. On success it writes the values into shared preferences for later screens to
 * read.
 */
package com.lorririx.magiceye;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.lorririx.constants.UrlConst;
import com.lorririx.entity.UpdateApk;
import com.lorririx.fragment.CommonFragment;
import com.lorririx.fragment.MenuFragment;
import com.lorririx.slidingmenu.SlidingActivityBase;
import com.lorririx.slidingmenu.SlidingMenu;
import com.lorririx.utils.SharedPreferencesUtil;

import org.json.JSONObject;

/**
 * The main screen: CommonFragment's tabs (album, majordomo, community) as content, and the menu
 * (layout menu_frame, whose views MenuFragment looks up in this activity) sliding in behind it.
 * At each start it asks the web service for the newest version and keeps it for the settings screen.
 */
public class CommonActivity extends BaseFragmentActivity implements SlidingActivityBase {

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before setBehindContentView and setContentView below, because both go through
		// mSlidingMenu.
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setContent(getLayoutInflater().inflate(R.layout.default_frame_container, null));
		setBehindContentView(R.layout.menu_frame);
		setContentView(mSlidingMenu);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.frame_container, new CommonFragment());
		// the menu has no view of its own: it uses the behind view's
		ft.add(new MenuFragment(), "menu");
		ft.commit();
		// The request runs asynchronously. The callback comes later, and the screen is usable
		// before it does.
		loadNewVersionInfo();
	}

	/** Keeps what AboutFragment reads: update_status (0: not forced), the version, its notes and the APK. */
	private void loadNewVersionInfo() {
		new AQuery(this).ajax(UrlConst.APK_DOWNLOAD_INFO, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// Any other reply, or a failed request (json null), leaves every stored value as
				// it was.
				if (json != null && json.optInt("errCode") == 1000) {
					UpdateApk.Data data = new Gson().fromJson(json.toString(), UpdateApk.class).data.get(0);
					SharedPreferencesUtil sp = new SharedPreferencesUtil(CommonActivity.this);
					sp.setInt("update_status", data.forceInstall);
					sp.setFloat("update_vername", data.version);
					// the title and notes only for a version newer than the app's: AboutFragment offers the update with them
					float current = 0;
					try {
						// Version names are compared as floats, so "1.2" becomes 1.2. If the
						// package lookup fails, current stays 0 and any positive server version
						// counts as newer.
						current = Float.parseFloat(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					// Example: server 1.3 against app 1.2 gives newer = true, so the title is
					// "1.3" with the notes. A server 1.2 gives empty title and notes.
					boolean newer = data.version > current;
					sp.setString("update_title_info", newer ? String.valueOf(data.version) : "");
					sp.setString("update_content_info", newer ? data.versionMessage : "");
					// The APK path and the update_status are stored whether or not the version is
					// newer.
					sp.setString("upate_apkpath", data.apkPath);
				}
			}
		});
	}

	@Override
	public void setBehindContentView(int id) {
		// The chain runs from layout id to inflated view to full-size layout params, and from
		// there to the menu.
		setBehindContentView(getLayoutInflater().inflate(id, null));
	}

	@Override
	public void setBehindContentView(View v) {
		setBehindContentView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setBehindContentView(View v, ViewGroup.LayoutParams params) {
		v.setLayoutParams(params);
		// The view becomes the menu that slides in behind the content.
		mSlidingMenu.setMenu(v);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	@Override
	public void toggle() {
		mSlidingMenu.toggle();
	}

	@Override
	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public void showMenu() {
		mSlidingMenu.showMenu();
	}

	@Override
	public void showSecondaryMenu() {
		// there is one menu only
		mSlidingMenu.showMenu();
	}

	@Override
	public void setSlidingActionBarEnabled(boolean b) {
		// the screens have no action bar
	}
}
