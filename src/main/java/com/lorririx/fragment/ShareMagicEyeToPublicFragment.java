/*
 * Shows a share code and a matching QR image so one device can be shared publicly. onCreateView
 * builds the views once and reads the device index from the activity's intent. onActivityCreated
 * runs after it and uses that index to start a CameraShareSetting request, whose result arrives in
 * onCameraShareSettingTaskFinish. On success the code is posted to mHandler, which writes it into
 * the text view and renders it as a QR image. Back taps are forwarded to the host activity.
 */
package com.lorririx.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.huzza.HuzzaDefine;
import com.elvefen.huzza.data.HuzzaDevice;
import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.lorririx.log.Log;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.ShareMagicEyeToPublicActivity;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.magiceye.huzza.CameraShareSetting;
import com.lorririx.utils.StringUtils;
import com.lorririx.utils.zxing.CreateQRImage;
import com.umeng.analytics.MobclickAgent;

public class ShareMagicEyeToPublicFragment extends AbsBaseFragment implements View.OnClickListener, CameraShareSetting.CameraShareSettingListener {

	private static final String TAG = ShareMagicEyeToPublicFragment.class.getSimpleName();

	private ShareMagicEyeToPublicActivity mShareMagicEyeToPublicActivity;
	private TextView mShareQrcodeTxt;
	// 标题返回事件
	private ImageView mCommonBack;
	private Intent mIntent;
	/**
	 * Device position read from the "index_magic_eye" extra. It is -1 when the extra is absent and
	 * stays 0 if the activity has no intent.
	 */
	private int mCurrentIndex;
	private ImageView mQrcodeImg;
	/**
	 * Kept as a field because the finish callback reads the code and the status back from this
	 * same request object.
	 */
	private CameraShareSetting mCameraShareToPublic;
	private String mShareDevicePin;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(TAG, "onActivityCreated begin");
		super.onActivityCreated(savedInstanceState);
		// This depends on onCreateView having already set mCurrentIndex, which the fragment
		// lifecycle runs before this method.
		startCameraShareSettingTask();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate begin");
		super.onCreate(savedInstanceState);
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

	@Override
	public void handleMessage(Message message) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (container == null) {
			return null;
		}

		// Views are built only on the first call; later calls keep the existing mContainer and the
		// view fields taken from it.
		if (mContainer == null) {
			Log.i(TAG, "onCreateView mContainer is null");
			mShareMagicEyeToPublicActivity =  (ShareMagicEyeToPublicActivity) getActivity();
			mContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.share_magic_eye_frame, null);
			mShareQrcodeTxt = (TextView) mContainer.findViewById(R.id.share_qrcode_txt);
			mCommonBack = (ImageView) mContainer.findViewById(R.id.common_back);
			mQrcodeImg = (ImageView) mContainer.findViewById(R.id.qrcode_img);
			// 获取屏幕宽度
			int screenWidth = StormApplication.getInstance().mScreenWidth;
			// 设置二维码宽高
			int qrcodeSize = (int) (screenWidth * 0.574);
			// The QR image is a square 57.4% of the screen width, truncated to an int: a
			// 1080-pixel-wide screen gives 619 pixels per side.
			mQrcodeImg.getLayoutParams().width = qrcodeSize;
			mQrcodeImg.getLayoutParams().height = qrcodeSize;
			mCommonBack.setOnClickListener(this);
			mIntent = getActivity().getIntent();
			if (mIntent != null) {
				mCurrentIndex = mIntent.getIntExtra("index_magic_eye", -1);
			}
			// Lets the root view hold focus even in touch mode, and gives it focus at once.
			mContainer.setFocusableInTouchMode(true);
			mContainer.requestFocus();
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.common_back:
			mShareMagicEyeToPublicActivity.onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * 申请设备分享码
	 */
	private void startCameraShareSettingTask() {
		Log.i(TAG, "startCameraShareSettingTask");
		try {
			// Any exception from the lookup or the request setup, such as a null device reaching
			// the name check, is caught and only logged, so the code text and QR image stay empty.
			HuzzaDevice localHuzzaDevice = EasyHuzzaManager.getDevice(mCurrentIndex);

			// An empty device name is replaced with a fixed label before the request is made.
			if (StringUtils.isEmpty(localHuzzaDevice.name)) {
				localHuzzaDevice.name = "暴风魔眼";
			}

			mCameraShareToPublic = new CameraShareSetting(this, EasyHuzzaManager.getToken(), HuzzaDefine.API_KEY, localHuzzaDevice.peerId);
			mCameraShareToPublic.startCameraShareSettingTask();
		} catch (Exception localException) {
			Log.i(TAG, "Send rename camera failed!");
		}
	}

	@Override
	public void onCameraShareSettingTaskFinish(boolean paramBoolean) {
		Log.i(TAG, "onCameraShareSettingTaskFinish result = " + paramBoolean);
		// On success an empty code still counts as a failure and shows a toast; on failure only
		// the status code and message are logged.
		if (paramBoolean) {
			String pinCode = mCameraShareToPublic.getCode();
			if (!StringUtils.isEmpty(pinCode)) {
				mShareDevicePin = pinCode;
				// The text and QR image are set through mHandler rather than directly inside this
				// callback.
				mHandler.post(new Runnable() {
					public void run() {
						mShareQrcodeTxt.setText(mShareDevicePin);
						CreateQRImage mCreateQRImage = new CreateQRImage(mQrcodeImg);
						mCreateQRImage.createQRImage(mShareDevicePin);
					}
				});
			} else {
				Toast.makeText(mShareMagicEyeToPublicActivity, "获取分享码失败", Toast.LENGTH_SHORT).show();
			}
		} else {
			Log.i(TAG, "onCameraShareSettingTaskFinish fail StatusCode = " + mCameraShareToPublic.getStatusCode() + ",StatusMessage = " + mCameraShareToPublic.getStatusMsg());
		}
	}

}
