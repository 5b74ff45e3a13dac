/*
 * Lets the user add a camera that someone else shared, using a share code that is either typed in
 * or returned by a scan screen. Pressing the complete button checks that the field is not empty.
 * addDevice then builds a key and a date-based token and starts a CameraSubscribe task, with this
 * fragment as its listener. The task reports back through onCameraSubscribeTaskFinish, which reads
 * the status code and message from the same task object kept in mAddDeviceTask. That callback
 * shows a toast and, on success, sets StormHuzzaManager's update-camera flag and finishes the host
 * activity.
 */
package com.lorririx.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvefen.huzza.HuzzaDefine;
import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.log.Log;
import com.lorririx.magiceye.AddOtherMagicEyeActivity;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.huzza.CameraSubscribe;
import com.lorririx.magiceye.huzza.GetCameraShareDeviceList;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.magiceye.manager.StormHuzzaManager;
import com.lorririx.utils.SharedPreferencesUtil;
import com.lorririx.utils.StringUtils;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AddOtherMagicEyeFragment extends AbsBaseFragment implements
		View.OnClickListener, CameraSubscribe.CameraSubscribeListener {
	private static final String TAG = AddOtherMagicEyeFragment.class
			.getSimpleName();
	/**
	 * Passed to the scan screen; onActivityResult accepts only results carrying this code.
	 */
	private static final int mRequestCode = 10;
	private static final String CAMERA_TYPE = "ipcam";
	private static final String mDeviceLimit = "10";
	private AddOtherMagicEyeActivity mAddOtherMagicEyeActivity;
	private ImageView mShareScanIv;
	private EditText mInputQrcodeTxt;
	private Button mInputCompeleteBtn;
	private String mMac;
	private String mPinCode;
	private String mDeviceName;
	private RelativeLayout add_majordomo_title_layout;
	private ImageView add_majordomo_back;
	private String mDevicePageIndex = "0";
	/**
	 * Holds the running subscribe task so the finish callback can read its status code and
	 * message; it is replaced on each addDevice call.
	 */
	private CameraSubscribe mAddDeviceTask;
	private GetCameraShareDeviceList mGetCameraShareDeviceList;
	private SharedPreferencesUtil spUtils;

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
		// Inflate and wire listeners only once; the cast assumes the host is an
		// AddOtherMagicEyeActivity.
		if (mContainer == null) {
			Log.i(TAG, "onCreateView mContainer is null");
			mAddOtherMagicEyeActivity = (AddOtherMagicEyeActivity) getActivity();

			mContainer = (ViewGroup) getActivity().getLayoutInflater()
					.inflate(R.layout.add_other_magic_eye_frame, null);
			spUtils = new SharedPreferencesUtil(mAddOtherMagicEyeActivity);
			mShareScanIv = (ImageView) mContainer
					.findViewById(R.id.share_scan_iv);
			mShareScanIv.setOnClickListener(this);
			mInputQrcodeTxt = (EditText) mContainer
					.findViewById(R.id.input_qrcode_txt);
			mInputCompeleteBtn = (Button) mContainer
					.findViewById(R.id.input_compelete_btn);
			add_majordomo_title_layout = (RelativeLayout) mContainer
					.findViewById(R.id.add_majordomo_title_layout);
			add_majordomo_back = (ImageView) mContainer
					.findViewById(R.id.add_majordomo_back);
			mInputCompeleteBtn.setOnClickListener(this);
			// Back navigation is wired to the whole title layout rather than to the back image.
			add_majordomo_title_layout.setOnClickListener(this);
			mContainer.setFocusableInTouchMode(true);
			mContainer.requestFocus();
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both ids fall through to the same back action.
		case R.id.add_majordomo_title_layout:
		case R.id.add_majordomo_back:
			mAddOtherMagicEyeActivity.onBackPressed();
			break;
		case R.id.input_compelete_btn:
			startGetCameraShareDeviceListTask();
			break;
		case R.id.share_scan_iv:
			mAddOtherMagicEyeActivity.gotoCodeScanActivity(mRequestCode);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with another request code, or with no Intent, are ignored; resultCode itself is
		// not checked.
		if (requestCode == mRequestCode && data != null) {
			mPinCode = data.getStringExtra("pin_code");
			// An empty "pin_code" leaves the text field as it was, but mPinCode has already been
			// overwritten; the complete button re-reads the field anyway.
			if (StringUtils.isEmpty(mPinCode)) {
				Log.i(TAG, "onActivityResult Scan error");
			} else {
				mInputQrcodeTxt.setText(mPinCode);
			}
		}
	}

	private void startGetCameraShareDeviceListTask() {
		Log.i(TAG, "startCameraShareToPublicTask");
		try {
			String qrcode = mInputQrcodeTxt.getText().toString();
			// An empty field shows an inline error and starts no request.
			if (StringUtils.isEmpty(qrcode)) {
				mInputQrcodeTxt.setError("请输入分享码");
			} else {
				// Typed text wins over any earlier scan result, because mPinCode is overwritten
				// from the field.
				mPinCode = qrcode;
				addDevice();
			}
		} catch (Exception e) {
			Log.i(TAG, "Send rename camera failed!", e);
		}
	}

	/**
	 * 添加设备
	 */
	private void addDevice() {
		try {
			Log.i(TAG, "addDevice device_mac = " + mMac + "pin_code = "
					+ mPinCode);
			MagicEyeUser magicEyeUser = AccountManager.getInstance()
					.getMagicEyeUser();
			// Only a logged-in user starts a task; otherwise a toast is shown and nothing is sent.
			if (magicEyeUser.isLogin()) {
				// The date is eight digits (year, month, day) in the device's default time zone;
				// the same string is hashed into the token and passed to the task.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyyMMdd");
				Calendar calendar = Calendar.getInstance();
				String date = simpleDateFormat.format(calendar.getTime());
				String key = HuzzaDefine.API_KEY;
				// Token is the sha1 of API_SECRET with the date string appended, so it changes
				// once per day.
				String token = HuzzaDefine.sha1(HuzzaDefine.API_SECRET + date);
				mAddDeviceTask = new CameraSubscribe(this, key, token, date,
						EasyHuzzaManager.getUid(), mPinCode);
				mAddDeviceTask.startCameraSubscribeTask();
			} else {
				Toast.makeText(mAddOtherMagicEyeActivity, "用户未登陆",
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "addDevice", e);
		}
	}

	@Override
	public void onCameraSubscribeTaskFinish(boolean result) {
		try {
			Log.i(TAG, "onAddDeviceTaskFinish result = " + result);
			// true only means the task finished; the outcome is then decided by the status code.
			if (result == true) {
				String mstatusCode = mAddDeviceTask.getStatusCode();
				String status_msg = mAddDeviceTask.getStatusMsg();
				// A missing status code counts as a failure.
				if (mstatusCode == null) {
					Toast.makeText(mContext, "设备添加失败", Toast.LENGTH_LONG).show();
				} else if (mstatusCode.equals("1467")) {
					if (status_msg.equals("Code validation fail")) {
						Toast.makeText(mContext, "分享码失效", Toast.LENGTH_LONG)
								.show();
					} else if (status_msg
							.equals("User and device binding successful")) {
						Toast.makeText(mContext, "设备添加成功", Toast.LENGTH_LONG)
								.show();
						// Same success handling as the "1458" branch: set the update flag, then
						// close the host.
						StormHuzzaManager.getInstance().setIsUpdateCamera(true);
						mAddOtherMagicEyeActivity.finish();
					}
				} else if (mstatusCode.equals("1458")) {
					Toast.makeText(mContext, "设备添加成功", Toast.LENGTH_LONG).show();
					StormHuzzaManager.getInstance().setIsUpdateCamera(true);
					mAddOtherMagicEyeActivity.finish();
				}
			} else {
				Toast.makeText(mContext, "设备添加失败", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			Log.i(TAG, "onCameraSubscribeTaskFinish", e);
		}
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
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy begin");
		super.onDestroy();
		clear();
	}
}
