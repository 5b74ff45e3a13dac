/*
 * Shows the settings screen for one device, picked by an index from the hosting activity's intent
 * and read from EasyHuzzaManager. onCreateView decodes the device name and location, inflates the
 * layout once into mContainer and shows or hides rows by ownership. Clicks open dialogs, and
 * confirming one starts a network task (rename, remove, or share lookup) whose finish callback
 * updates the views, the cached device list or the activity. Cancelling sharing is a chain:
 * MSG_SHARE_INFO starts GetShareInfo, its callback stores mShareInfo and sends
 * MSG_CAMERA_SHARE_CANCEL, which starts CameraShareCancel. Every device lookup goes through the
 * shared mCurrentIndex.
 */
package com.lorririx.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.huzza.EditDevice;
import com.elvefen.huzza.HuzzaDefine;
import com.elvefen.huzza.RemoveDevice;
import com.elvefen.huzza.data.Connectivity;
import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.lorririx.entity.ShareInfo;
import com.lorririx.entity.ShareList;
import com.lorririx.log.Log;
import com.lorririx.magiceye.MagicEyeSettingActivity;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.huzza.CameraShareCancel;
import com.lorririx.magiceye.huzza.CameraShareToPublic;
import com.lorririx.magiceye.huzza.GetShareInfo;
import com.lorririx.magiceye.huzza.entity.StormHuzzaDevice;
import com.lorririx.magiceye.manager.StormHuzzaManager;
import com.lorririx.utils.StringUtils;
import com.lorririx.widget.dialog.DisableShareDialog;
import com.lorririx.widget.dialog.EditDeviceNameDialog;
import com.lorririx.widget.dialog.UnbindMagicEyeDialog;
import com.umeng.analytics.MobclickAgent;

import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Acts as the listener for every network task it starts and registers itself with
 * EasyHuzzaManager, so task results come back through the callback methods below.
 */
public class MagicEyeSettingFragment extends AbsBaseFragment implements
		View.OnClickListener, EditDevice.EditDeviceListener, EasyHuzzaManager.Listener, CameraShareToPublic.CameraShareToPublicListener,RemoveDevice.RemoveDeviceListener,GetShareInfo.GetShareInfoListener,CameraShareCancel.CameraShareCancelListener {

	

	private static final String TAG = MagicEyeSettingFragment.class.getSimpleName();    
	/**
	 * Message codes for the cancel-sharing chain; handleMessage maps each one to a single step.
	 */
	private static final int MSG_SHARE_INFO = 1000;
	private static final int MSG_CAMERA_SHARE_CANCEL = 1001;
	private static final int MSG_CAMERA_SHARE_CANCEL_FAIL = 1002;
	private RelativeLayout mEditNameLayout;
	private RelativeLayout mShareMagicEyeLayout;
	private RelativeLayout disable_share_magic_eye_layout;
	
	private RelativeLayout unbind_magic_eye_layout;
	
	private View magic_eye_setting_divider1,magic_eye_setting_divider2;
	
	private TextView mLocation,mName;
	private ImageView mBack;
	private String mCameraName;
	/**
	 * Holds the requested name until the rename callback confirms it; only then is it copied into
	 * mCameraName.
	 */
	private String mNewCameraName;
	private EditDevice mEditDeviceTask;
	private RemoveDevice mRemoveDeviceTask;
	private CameraShareToPublic mCameraShareToPublic;
	private GetShareInfo mGetShareInfo;
	/**
	 * Set once in onCreateView and false when no device is found; it gates the rename dialog and
	 * which rows are visible.
	 */
	private boolean isOwner = false;
	private Context mSubContext;
	private Intent mIntent;
	private MagicEyeSettingActivity mMagicEyeSettingActivity;
	private UnbindMagicEyeDialog mUnbindDialog;
	private DisableShareDialog mShareDialog;
	private CameraShareCancel mCameraShareCancel;
	/**
	 * Filled only when the share-info task succeeds with status 1211, and read later by
	 * startmCameraShareCancelTask.
	 */
	private ShareInfo mShareInfo;
	
	/**
	 * Stays -1 when the intent lacks the "index_magic_eye" extra, and every
	 * EasyHuzzaManager.getDevice call in this class uses it.
	 */
	private int mCurrentIndex;
	private String mCancelUid = "";
	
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
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_SHARE_INFO:
			startGetShareInfoTask();
			break;
		case MSG_CAMERA_SHARE_CANCEL:
			startmCameraShareCancelTask();
			break;
		case MSG_CAMERA_SHARE_CANCEL_FAIL:
			showErrorInfo();
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With no parent container the fragment returns no view at all.
		if (container == null) {
			return null;
		}
		// Views and device data are built only on the first call; later calls reuse mContainer, so
		// the name and location shown are not re-read from the device.
		if (mContainer == null) {
			Log.i(TAG, "onCreateView mContainer is null");
			mIntent = getActivity().getIntent();
			String location ="";
			if (null != mIntent) {
				mCurrentIndex = mIntent.getIntExtra("index_magic_eye", -1);
			}
			mMagicEyeSettingActivity = (MagicEyeSettingActivity) getActivity();
			mSubContext = mMagicEyeSettingActivity.getBaseContext();
			// Registers for manager callbacks; the connectivity, login and message callbacks below
			// have empty bodies.
			EasyHuzzaManager.addCallback(this);
			// A null device leaves mCameraName unset, location empty and isOwner false.
			StormHuzzaDevice device = (StormHuzzaDevice) EasyHuzzaManager.getDevice(mCurrentIndex);
			if (null != device) {
				mCameraName = device.name;
				Log.i(TAG, "camera name is " +device.name );
				try {
					if (device.profile != null) {
						location = device.profile.location;
						// The location is first reinterpreted from ISO-8859-1 bytes as UTF-8. When
						// StringUtils.hexStringToBytes returns non-null, those bytes decoded as
						// UTF-8 replace that first result.
						if (!StringUtils.isEmpty(device.profile.location)) {
							location = new String(device.profile.location
									.getBytes("ISO-8859-1"), "UTF-8");
							
							byte[] temp = StringUtils.hexStringToBytes(device.profile.location);
							if(temp != null){
								location =new String(temp, "UTF-8");
							}
						}
					}
					// Re-encodes the name with the platform default charset and decodes it as
					// UTF-8. Any exception in this block sets a fixed fallback name, while a
					// location already assigned is kept.
					mCameraName =  new String(device.name.getBytes(), "UTF-8");
				} catch (Exception e) {
					mCameraName = "暴风魔眼";
				}

			}
			isOwner = null != device && device.isOwner;
			// An empty or undecoded location is replaced by the get_location_failure string
			// resource, so the label is never blank.
			if(StringUtils.isEmpty(location)) {
				location  = getResources().getString(R.string.get_location_failure);
			}
			
			mContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.magic_eye_setting_frame, null);
			mEditNameLayout = (RelativeLayout) mContainer.findViewById(R.id.magic_eye_edit_name_layout);
			mEditNameLayout.setOnClickListener(this);
			mShareMagicEyeLayout = (RelativeLayout) mContainer.findViewById(R.id.share_magic_eye_layout);
			mShareMagicEyeLayout.setOnClickListener(this);
			disable_share_magic_eye_layout = (RelativeLayout) mContainer.findViewById(R.id.disable_share_magic_eye_layout);
			disable_share_magic_eye_layout.setOnClickListener(this);
			mName = (TextView) mContainer.findViewById(R.id.magic_eye_name_txt);
			mName.setText(mCameraName);
			mLocation = (TextView) mContainer.findViewById(R.id.magic_eye_location_txt);
			mLocation.setText(location);
			mBack = (ImageView) mContainer.findViewById(R.id.add_majordomo_back);
			unbind_magic_eye_layout = (RelativeLayout) mContainer.findViewById(R.id.unbind_magic_eye_layout);
			magic_eye_setting_divider1 = (View) mContainer.findViewById(R.id.magic_eye_setting_divider1);
			magic_eye_setting_divider2 = (View) mContainer.findViewById(R.id.magic_eye_setting_divider2);

			unbind_magic_eye_layout.setOnClickListener(this);
			mBack.setOnClickListener(this);
			mContainer.setFocusableInTouchMode(true);
			mContainer.requestFocus();
			//owner 才能修改
			if(isOwner) {
				mShareMagicEyeLayout.setVisibility(View.VISIBLE);
				disable_share_magic_eye_layout.setVisibility(View.VISIBLE);
				magic_eye_setting_divider1.setVisibility(View.VISIBLE);
				magic_eye_setting_divider2.setVisibility(View.VISIBLE);
				unbind_magic_eye_layout.setVisibility(View.VISIBLE);
			} else {
				
				mShareMagicEyeLayout.setVisibility(View.GONE);
				unbind_magic_eye_layout.setVisibility(View.VISIBLE);
			}
		}
		// The view returned comes from the base class, not from mContainer directly.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_majordomo_back:
			mMagicEyeSettingActivity.onBackPressed();
			break;
		case R.id.magic_eye_edit_name_layout:
			// The name row is clickable for everyone, but only owners get the rename dialog.
			if(isOwner) {
				showEditNameDialog();
			}
			break;
		case R.id.share_magic_eye_layout:
			// The activity receives the same index, so it can look up the same device.
			mMagicEyeSettingActivity.gotoShareMagicEyeToPublicActivity(mCurrentIndex);
			break;
		case R.id.disable_share_magic_eye_layout:
			showEnableShareDialog();
			break;
		case R.id.unbind_magic_eye_layout:
			 showUnbindDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void onEditDeviceTaskFinish(boolean result) {
		// The result is applied through mHandler. A rename counts as successful only when result
		// is true, the task still exists and its status code is "1213". The new name then goes
		// into the label and into the cached device, and the task reference is cleared in every
		// case.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (result && mEditDeviceTask != null
						&& mEditDeviceTask.getStatusCode().equals(
								"1213")) {
					mCameraName = mNewCameraName;
					mName.setText(mCameraName);
					EasyHuzzaManager.getDevice(mCurrentIndex).name = mCameraName;
				} else {
					Log.i(TAG, "Rename camera failed!");
				}
				mEditDeviceTask = null;
			}
		});
	}


	/**
	 * These EasyHuzzaManager.Listener callbacks have empty bodies, so connectivity, login and
	 * incoming messages do not change this screen.
	 */
	@Override
	public void onConnectivityChanged(String gid, Connectivity.Type type, Connectivity.Status status) {

	}

	@Override
	public void onLogin(String account, boolean status, String errStr) {
	}

	@Override
	public void onMessageReceived(String gid, int ver, Object obj) {
		
	}
	/**
	 * Confirming the dialog starts the rename task with the entered name. The window is sized to
	 * 80% of the display width, for example 864 px on a 1080 px display, and centred.
	 */
	private void showEditNameDialog(){
		EditDeviceNameDialog dialog = new EditDeviceNameDialog(mMagicEyeSettingActivity, R.style.DialogTheme);
		dialog.setClickConfirmListener(new EditDeviceNameDialog.EditDialogClickListener() {
			
			@Override
			public void confirm(String name) {
				startRenameDeviceTask(name);
			}
		});
		
		WindowManager wm = mMagicEyeSettingActivity.getWindowManager();  
		int width = wm.getDefaultDisplay().getWidth();  
	    Window window = dialog.getWindow();  
	    WindowManager.LayoutParams lp = window.getAttributes();  
	    lp.width = (int) (width * 0.8);
		window.setAttributes(lp);
		window.setGravity(Gravity.CENTER);
		dialog.setDefaulInputName(mCameraName);
		
		dialog.show();
	}
	
	private void showEnableShareDialog(){
		// OK sends MSG_SHARE_INFO instead of starting the task directly, so the lookup begins from
		// handleMessage. Both buttons dismiss the dialog.
		mShareDialog = new DisableShareDialog(mMagicEyeSettingActivity,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.btn_ok) {
					mHandler.sendEmptyMessage(MSG_SHARE_INFO);
					mShareDialog.dismiss();
				}
				if (v.getId() == R.id.dialog_delete) {
					mShareDialog.dismiss();
				}
			}
		});
		WindowManager wm = mMagicEyeSettingActivity.getWindowManager();  
		int width = wm.getDefaultDisplay().getWidth();  
	    Window window = mShareDialog.getWindow();  
	    WindowManager.LayoutParams lp = window.getAttributes();  
	    lp.width = (int) (width * 0.8);
		window.setAttributes(lp);
		window.setGravity(Gravity.CENTER);
		mShareDialog.show();
	}
	
	private void startRenameDeviceTask(String name) {
		Log.i(TAG, "startRenameDeviceTask");
		try {
			// The decoded copy is stored for the callback, while the raw name is what goes into
			// the JSON body.
			mNewCameraName = new String(name.getBytes(), "UTF-8");
			String api_key = HuzzaDefine.API_KEY;
			// The token is the SHA-1 of API_SECRET followed by today's eight-digit yyyyMMdd date,
			// and the same date string is sent alongside it. deleteDevice builds its token the
			// same way.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
			Calendar c = Calendar.getInstance();
			String time = df.format(c.getTime());
			String api_token = HuzzaDefine.sha1(HuzzaDefine.API_SECRET + time);
			
			JSONObject mJson = new JSONObject();
			mJson.put("gid", EasyHuzzaManager.getDevice(mCurrentIndex).peerId);
			mJson.put("mac", EasyHuzzaManager.getDevice(mCurrentIndex).mac);
			mJson.put("time", EasyHuzzaManager.getDevice(mCurrentIndex).time);
			mJson.put("type", EasyHuzzaManager.getDevice(mCurrentIndex).type);
			mJson.put("name", name);
			// JSONObject.put with a null value removes the key, so rtsp_uri is absent from the
			// request body.
			mJson.put("rtsp_uri", null);
			
			mEditDeviceTask = new EditDevice(this, EasyHuzzaManager.getToken(),
					EasyHuzzaManager.getDevice(mCurrentIndex).peerId, api_key,
					api_token, time,mJson.toString());
			
			mEditDeviceTask.startEditDeviceTask();
		} catch (Exception e) {
			Log.i(TAG, "Send rename camera failed!");
		}
	}
	
	private void startDisableCameraShareToPublicTask() {
		Log.i(TAG, "startCameraShareToPublicTask");
		try {
			String expirationTime = String.valueOf(0);
			String api_key = HuzzaDefine.API_KEY;
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
			Calendar c = Calendar.getInstance();
			String time = df.format(c.getTime());
			String api_token = HuzzaDefine.sha1(HuzzaDefine.API_SECRET + time);
			
			mCameraShareToPublic = new CameraShareToPublic(this, EasyHuzzaManager.getToken(),
					EasyHuzzaManager.getDevice(mCurrentIndex).peerId, expirationTime,
					EasyHuzzaManager.getDevice(mCurrentIndex).name,api_key,
					api_token, time);
			
			mCameraShareToPublic.startCameraShareToPublicTask();
		} catch (Exception e) {
			Log.i(TAG, "startEnableCameraShareToPublicTask failed!");
		}
	}

	
	@Override
	public void onCameraShareToPublicTaskFinish(boolean result) {
	}	
	
	private void showUnbindDialog(){
		mUnbindDialog = new UnbindMagicEyeDialog(mMagicEyeSettingActivity,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// OK starts the remove task before dismissing the dialog. The cancel button only
				// dismisses it.
				if (v.getId() == R.id.btn_ok) {
					deleteDevice();
					mUnbindDialog.dismiss();
				}
				if (v.getId() == R.id.dialog_delete) {
					mUnbindDialog.dismiss();
				}
			}
		});

	
		WindowManager wm = mMagicEyeSettingActivity.getWindowManager();  
		int width = wm.getDefaultDisplay().getWidth();  
	    Window window = mUnbindDialog.getWindow();  
	    WindowManager.LayoutParams lp = window.getAttributes();  
	    lp.width = (int) (width * 0.8);
		window.setAttributes(lp);
		window.setGravity(Gravity.CENTER);
		mUnbindDialog.show();
	}
	
	/**
	 * The device is identified to the remove task by its MAC address, not its peerId. Only
	 * NoSuchAlgorithmException from the hashing is caught.
	 */
	private void deleteDevice() {
		try {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
			Calendar c = Calendar.getInstance();
			String time = df.format(c.getTime());
			
			String api_key = HuzzaDefine.API_KEY;
			String api_token = HuzzaDefine.sha1(HuzzaDefine.API_SECRET + time);
			
			mRemoveDeviceTask = new RemoveDevice(this, EasyHuzzaManager.getToken(),
					EasyHuzzaManager.getDevice(mCurrentIndex).mac, api_key, api_token, time);
			
			mRemoveDeviceTask.startRemoveDeviceTask();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onRemoveDeviceTaskFinish(boolean result) {
		// Success needs both result true and status code "1234". The device is then disconnected,
		// removed from the manager by peerId and the camera list is flagged for update, in that
		// order, before the activity finishes.
		if (result) {
			try {
				if (mRemoveDeviceTask.getStatusCode().equals("1234")) {
					EasyHuzzaManager.disconnectToDevice(EasyHuzzaManager.getDevice(mCurrentIndex).peerId);
					EasyHuzzaManager.removeDevice(EasyHuzzaManager.getDevice(mCurrentIndex).peerId);
					StormHuzzaManager.getInstance().setIsUpdateCamera(true);
					mMagicEyeSettingActivity.finish();
				} else {
					// Any other status shows a short failure toast through the base class's
					// mContext.
					Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Log.i(TAG, "onRemoveDeviceTaskFinish Exception", e);
			}
		}
		// Cleared in every case, including failure and exceptions.
		mRemoveDeviceTask = null;
	}
	
	private void startGetShareInfoTask() {
		// The request carries only the account token, so it returns share info for the account,
		// not just this device.
		mGetShareInfo = new GetShareInfo(this, EasyHuzzaManager.getToken());
		mGetShareInfo.startGetShareInfoTask();
	}

	
	@Override
	public void onGetShareInfoTaskFinish(boolean result) {
		Log.i(TAG, "onGetShareInfoTaskFinish");
		if (result) {
				// Only status "1211" moves the chain on to cancelling. Every other outcome sends
				// the failure message, and the cancel step never runs.
				if(mGetShareInfo.getStatusCode().equals("1211")) {
					mShareInfo = mGetShareInfo.getShareInfo();
					mHandler.sendEmptyMessage(MSG_CAMERA_SHARE_CANCEL);
				} else {
					mHandler.sendEmptyMessage(MSG_CAMERA_SHARE_CANCEL_FAIL);
				}
		} else {
			mHandler.sendEmptyMessage(MSG_CAMERA_SHARE_CANCEL_FAIL);
		}
	}


	@Override
	public void onCameraShareCancelTaskFinish(boolean result) {
		Log.i(TAG, "onCameraShareCancelTaskFinish");
		if (result) {
		// A failed cancel shows the same failure toast that MSG_CAMERA_SHARE_CANCEL_FAIL produces.
		Toast.makeText(mMagicEyeSettingActivity, "魔眼取消分享成功",
						Toast.LENGTH_SHORT).show();
		
		} else {
			showErrorInfo();
		}
	}
	
	private void startmCameraShareCancelTask() {
		Log.i(TAG, "startmCameraShareCancelTask");
		// Collects the uids of shares whose gid matches this device's peerId and whose status is
		// "shared-on". With matching uids a and b the builder holds "a,b,", and the trailing comma
		// is cut to give "a,b". No match shows the not-shared toast. A null mShareInfo or an empty
		// list shows the success toast without any network call.
		if (mShareInfo != null) {
			String isme = EasyHuzzaManager.getDevice(mCurrentIndex).peerId;
			ArrayList<ShareList> mShareList = mShareInfo.getShare_list();
			StringBuilder uidsBuider = new StringBuilder();
			if (mShareList != null && mShareList.size() > 0) {
				for (int i = 0; i < mShareList.size(); i++) {
					ShareList share = mShareList.get(i);
					if (share.getGid().equals(isme)
							 && share.getStatus().equals("shared-on")
							) { // 处于开启分享状态的
						uidsBuider.append(share.getUid());
						uidsBuider.append(",");
					}
				}

				String mAllUids = uidsBuider.toString();
				
				if (mAllUids.length() > 0) {
					mAllUids = mAllUids.substring(0, mAllUids.length() - 1);
					mCameraShareCancel = new CameraShareCancel(
							this,
							EasyHuzzaManager.getToken(),
							mAllUids,
							isme,
							HuzzaDefine.API_KEY);
					mCameraShareCancel.startCameraShareCancelTask();
				} else {
					Toast.makeText(mMagicEyeSettingActivity, "魔眼未分享",
							Toast.LENGTH_SHORT).show();
				}
			}else{
				Toast.makeText(mMagicEyeSettingActivity, "魔眼取消分享成功",
						Toast.LENGTH_SHORT).show();
			}
		
		}else{
			Toast.makeText(mMagicEyeSettingActivity, "魔眼取消分享成功",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shared by the failed share-info path and the failed cancel callback.
	 */
	private void showErrorInfo() {
		Toast.makeText(mMagicEyeSettingActivity, "魔眼取消分享失败",
				Toast.LENGTH_SHORT).show();
	}
	
	
}
