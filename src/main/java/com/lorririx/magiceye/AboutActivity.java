/*
 * Hosts AboutFragment in the frame container and reports page start and end to MobclickAgent. It
 * also measures, in whole seconds, how long the screen stays visible and sends that as a
 * "duration" event on destroy.
 */
package com.lorririx.magiceye;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.lorririx.fragment.AboutFragment;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class AboutActivity extends BaseFragmentActivity {

	private static final String TAG = MagicEyeActivity.class.getSimpleName();
	
	private AboutFragment mAboutFragment;
	
	private long startTime;
	private long result;
	
	@Override
	public void onBackPressed() {
		this.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.default_frame_container);
		
		mAboutFragment = new AboutFragment();
		
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.replace(R.id.frame_container, mAboutFragment);
		ft.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		startTime = System.currentTimeMillis() / 1000;
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart(TAG);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		long endTime = System.currentTimeMillis() / 1000;
		// Example: resumed at 100 s and paused at 130 s gives 30. Each pause overwrites result, so
		// onDestroy() sends only the last visible span.
		result = endTime - startTime;
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd(TAG);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Map<String, String> map = new HashMap<String, String>();
		map.put("duration", result + "");
		MobclickAgent.onEvent(getApplicationContext(), "side_setting_page_time", map);
	}
}
