/*
 * Shows a screen with a back image and two buttons. The view tree is inflated once, cached in the
 * inherited mContainer, and then the base class's onCreateView result is returned. A single
 * onClick switch handles every click. Back goes through the host activity, "bind my" opens
 * MagicEyeActivity, and "add other" asks the host to open another screen and then finishes it.
 * Each button click also reports an analytics event through MobclickAgent. onResume and onPause
 * bracket a page timing under TAG.
 */
package com.lorririx.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorririx.log.Log;
import com.lorririx.magiceye.AddMajordomoActivity;
import com.lorririx.magiceye.MagicEyeActivity;
import com.lorririx.magiceye.R;
import com.lorririx.widget.CommonTitleBar;
import com.umeng.analytics.MobclickAgent;

/***
 * 添加管家
 *
 */
public class AddMajordomoFragment extends AbsBaseFragment implements
		View.OnClickListener {
	private static final String TAG = AddMajordomoFragment.class.getSimpleName();

	/**
	 * Host activity, set only inside the first onCreateView; onClick and addOtherMagicEyeActivity
	 * call into it.
	 */
	private AddMajordomoActivity mAddMajordomoActivity;
	private Context mSubContext;
	private CommonTitleBar mTitleBar;
	private Button mBindingMyMagicEye, mAddOtherMagicEye;
	private ListView mListView;
	private ImageView mBack;

	@Override
	public void handleMessage(Message msg) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(TAG, "onActivityCreated begin");
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate begin");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container no view is built, and the fields below stay unset.
		if (container == null) {
			return null;
		}
		// Inflating only while mContainer is null keeps one view tree across repeated onCreateView
		// calls, so listeners are wired once; the cast throws if the host is not an
		// AddMajordomoActivity.
		if (mContainer == null) {
			Log.i(TAG, "onCreateView mContainer is null");
			mAddMajordomoActivity = (AddMajordomoActivity) getActivity();
			mSubContext = mAddMajordomoActivity.getBaseContext();
			mContainer = (ViewGroup) getActivity().getLayoutInflater()
					.inflate(R.layout.add_majordomo_frame, null);

			mBack = (ImageView) mContainer.findViewById(R.id.add_majordomo_back);
			mBack.setOnClickListener(this);

			mBindingMyMagicEye = (Button) mContainer
					.findViewById(R.id.binding_my_magic_eye);
			mBindingMyMagicEye.setOnClickListener(this);

			mAddOtherMagicEye = (Button) mContainer
					.findViewById(R.id.add_other_magic_eye);
			mAddOtherMagicEye.setOnClickListener(this);

			// Lets the root view take focus when it is shown.
			mContainer.setFocusableInTouchMode(true);
			mContainer.requestFocus();
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id; each button's action runs before its analytics event is sent.
		switch (v.getId()) {
		case R.id.add_majordomo_back:
			mAddMajordomoActivity.onBackPressed();
			break;
		case R.id.binding_my_magic_eye:
			bindingMyMagicEye();
			MobclickAgent.onEvent(mAddMajordomoActivity,
					"home_add_myeye_click");
			break;
		case R.id.add_other_magic_eye:
			addOtherMagicEyeActivity();
			MobclickAgent.onEvent(mAddMajordomoActivity,
					"home_add_othereye_click");
			break;
		default:
			break;
		}
	}

	private void addOtherMagicEyeActivity() {
		Log.i(TAG, "addOtherMagicEye");
		mAddMajordomoActivity.gotoAddOtherMagicEyeActivity();
		// Finishing the host right after the goto call takes this screen off the back stack, so
		// back from the next screen does not return here.
		mAddMajordomoActivity.finish();
	}

	private void bindingMyMagicEye() {
		Log.i(TAG, "bindingMyMagicEye");
		Intent intent = new Intent(getActivity(), MagicEyeActivity.class);
		intent.putExtra("status", 101);
		// Unlike the other button, the host is not finished, so back from MagicEyeActivity returns
		// to this screen.
		startActivity(intent);
		// Must follow startActivity to apply to the transition just started.
		getActivity().overridePendingTransition(R.anim.in_from_right,
				R.anim.out_to_left);
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume begin");
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause begin");
		super.onPause();
		// Pairs with onPageStart in onResume under the same TAG.
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy begin");
		super.onDestroy();
		// Inherited cleanup runs after the framework's onDestroy.
		clear();
	}
}
