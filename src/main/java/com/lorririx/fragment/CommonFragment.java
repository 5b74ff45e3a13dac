/*
 * Hosts a three-tab FragmentTabHost plus a floating entrance icon whose image and click target
 * depend on whether a moyan device has been reached on the local network. checkMoyanConnect starts
 * each detection round on resume, and the one-second timer restarts it after a Wi-Fi change flag
 * is set. Detection tries the saved password against the fixed local IP, then a Huzza peer scan
 * retried through message 3, and finally a UPnP search. Every path ends in checkPsdValid on a
 * worker thread, which stores ipAddress and posts SHOW_MOYAN_ICON or HIDE_MOYAN_ICON to mHandler;
 * searEaryHuzzarTimes, ipAddress and isUpnpWorking are the state these paths share.
 */
package com.lorririx.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.elvefen.huzza.Huzza;
import com.elvefen.huzza.manager.EasyHuzzaManager;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.lorririx.constants.CommConst;
import com.lorririx.entity.HttpResponse;
import com.lorririx.entity.MagicEyeState;
import com.lorririx.entity.SystemInfo;
import com.lorririx.https.HttpUtils;
import com.lorririx.log.Log;
import com.lorririx.magiceye.CommonActivity;
import com.lorririx.magiceye.MagicEyeActivity;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.magiceye.UseMagicEyeActivity;
import com.lorririx.magiceye.manager.MagicEyeBindManager;
import com.lorririx.magiceye.manager.StormHuzzaManager;
import com.lorririx.service.MagicEyeUpnpService;
import com.lorririx.utils.GetAndSetMoyanUtils;
import com.lorririx.utils.NetworkUtil;
import com.lorririx.utils.SharedPreferencesUtil;
import com.lorririx.utils.StringUtils;
import com.lorririx.utils.ThreadPoolManager;
import com.lorririx.utils.WifiUtils;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.teleal.cling.android.AndroidUpnpService;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.registry.DefaultRegistryListener;
import org.teleal.cling.registry.Registry;

public class CommonFragment extends AbsBaseFragment {

	private static final String TAG = CommonFragment.class.getSimpleName();

	private FragmentTabHost mTabHost;

	private LayoutInflater layoutInflater;
	
	/**
	 * Message codes for mHandler; code 3, used as a literal throughout, is the Huzza peer scan.
	 */
	private static int HIDE_MOYAN_ICON = 4;
	private static int SHOW_MOYAN_ICON = 5;
	private static int USE_UPNP = 6;
	private static int REPORT_USE_ALBUM = 7;

	private ImageView mMagicEyeEntrance;

	/**
	 * The three arrays are parallel by index: fragment class, tab icon and tab label, and the
	 * label is also the tab id compared in onTabChanged.
	 */
	private Class fragmentArray[] = { AlbumFragment.class, MajordomoFragment.class, CommunityFragment.class};

	private int mImageViewArray[] = { R.drawable.tab_album_btn, R.drawable.tab_majordomo_btn, R.drawable.tab_community_btn };

	private String mTextviewArray[] = { "相册", "管家", "社区" };

	private WifiUtils instance;

	/**
	 * Set once the timer has hidden the icon for the current offline spell, so HIDE_MOYAN_ICON is
	 * sent once rather than every second.
	 */
	private boolean offlineHandled;

	private Timer timer;

	/**
	 * Non-null only after checkPsdValid succeeded; it is written on worker threads and read on the
	 * UI thread, hence volatile.
	 */
	private volatile String ipAddress = null;

	private CommonActivity mBaseActivity;
	
	private AndroidUpnpService upnpService;
	
	private RegistryListener registryListener = new RegistryListener();
	
	/**
	 * True once a password check has succeeded; while false, UPnP devices without moyan in their
	 * name hide the icon.
	 */
	private boolean isUpnpWorking;

	private SharedPreferencesUtil sp;
	
	/**
	 * Counts Huzza scans in the current round; below 5 another scan is scheduled, and
	 * SHOW_MOYAN_ICON sets it to 7 so pending retries stop.
	 */
	private int searEaryHuzzarTimes = 0;

	/**
	 * With a verified ipAddress the entrance opens UseMagicEyeActivity with that address and logs
	 * type 2; otherwise it opens MagicEyeActivity with convert_status 1 and logs type 1. Both
	 * branches then call gotoConnectMagicEyeActivity on the host activity.
	 */
	private View.OnClickListener mMagicEyeOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			Map<String, String> maps = new HashMap<String, String>();
			
			if (ipAddress != null) {
				maps.put("type", "2");
				MobclickAgent.onEvent(mBaseFragmentActivity, "magiceye_btn_click", maps);
				Intent intent = new Intent(getActivity(), UseMagicEyeActivity.class);
				intent.putExtra("ipaddress", ipAddress);
				startActivity(intent);
				
				mBaseActivity.gotoConnectMagicEyeActivity();
			} else {
				maps.put("type", "1");
				MobclickAgent.onEvent(mBaseFragmentActivity, "magiceye_btn_click", maps);
				Intent intent = new Intent(getActivity(), MagicEyeActivity.class);
				intent.putExtra("convert_status", 1);
				startActivity(intent);
				
				mBaseActivity.gotoConnectMagicEyeActivity();
			}			
		}
	};
	
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			upnpService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i(TAG, "onServiceConnected");
			upnpService = (AndroidUpnpService) service;
			
			// Clearing known remote devices before adding the listener and searching lets each
			// responding device go through deviceAdded in this round.
			upnpService.getRegistry().removeAllRemoteDevices();
			upnpService.getRegistry().addListener(registryListener);
			upnpService.getControlPoint().search();
			// Reset so that, until a check succeeds, a device without moyan in its name may hide
			// the icon.
			isUpnpWorking = false;
		}
	};
	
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
		
		// The check runs before the timer starts, so the timer only re-runs it after a later Wi-Fi
		// change.
		checkMoyanConnect();
		
		startTimer();
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause begin");

		super.onPause();
		// Dropping pending scan messages and the timer halts detection while paused; onResume
		// starts a fresh round.
		mHandler.removeMessages(3);
		
		stopTimer();
	}
	
	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * onDestroy时需反注册所有的 Receiver 对象
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy begin");
		
		StormHuzzaManager.getInstance().unregisterReceiver();
		super.onDestroy();
	}

	@Override
	public void handleMessage(Message msg) {

		// 开始扫描局域网内是否接入摩眼设备
		if (msg.what == 3) {
			// Each scan starts EasyHuzzaManager and reads its current peer list.
			EasyHuzzaManager.start(mBaseActivity);
			List<Huzza.Peer> peerList = EasyHuzzaManager.getPeerList();

			if (peerList != null && peerList.size() > 0) {
				for (int i = 0; i < peerList.size(); i++) {
					final String ip = peerList.get(i).getIp();
					final String ssid = peerList.get(i).getName();
					peerList.get(i).getId();
					// Only peers of type ipcam are checked, and the peer name is the key for its
					// saved password.
					if (peerList.get(i).getType().equals("ipcam")) {
						ThreadPoolManager.getExecutor("common_fragment").execute(new Runnable() {
							@Override
							public void run() {
								String psd = sp.getString("moyanpsd" + ssid, "");
								if (ip != null && ssid != null && !psd.equals("")) {
									checkPsdValid(psd, ssid, ip);
								} else {
									// Without a saved password another scan is posted while fewer
									// than 5 have run.
									if (searEaryHuzzarTimes < 5) {
										mHandler.sendEmptyMessageDelayed(3, 2000);
									}
								}
							}
						});
					}
				}
				searEaryHuzzarTimes++;
			} else {
				
				// Example: with no peers at all, scans run 2 s after checkMoyanConnect and then
				// every 2 s; the fifth raises the counter to 5, so the icon is hidden and UPnP is
				// tried 1 s later.
				searEaryHuzzarTimes++;
				if (searEaryHuzzarTimes < 5) {
					mHandler.sendEmptyMessageDelayed(3, 2000);
				} else {
					mHandler.sendEmptyMessage(HIDE_MOYAN_ICON);
					mHandler.sendEmptyMessageDelayed(USE_UPNP, 1000);
				}
			}
		} else if (msg.what == HIDE_MOYAN_ICON) {
			sp.setBoolean("ConnectMoyanWifi", false);
			mMagicEyeEntrance.setImageDrawable(getResources().getDrawable(R.drawable.magic_eye_unwifi));
		} else if (msg.what == SHOW_MOYAN_ICON) {
			// ipAddress is read once into a local because a new round may clear it from another
			// thread; if it is already null the message is ignored.
			final String ip = ipAddress;
			if (ip == null) {
				return;
			}
			sp.setBoolean("ConnectMoyanWifi", true);
			searEaryHuzzarTimes = 7;
			mHandler.removeMessages(3);
			mMagicEyeEntrance.setImageDrawable(getResources().getDrawable(R.drawable.magic_eye_entrance));
			
			// msg.obj carries the ssid from checkPsdValid, which selects the saved password shown
			// in the notification.
			mBaseFragmentActivity.showNotification(ip, sp.getString("moyanpsd" + msg.obj, ""));
			
			// An address containing MAGIC_EYE_LOCAL_IP sets BIND_STEP2, any other address
			// BIND_STEP3.
			if (ip.contains(CommConst.MAGIC_EYE_LOCAL_IP)) {
				MagicEyeBindManager.getInstance(mContext).setMagicEyeBindStep(MagicEyeState.BIND_STEP2);
			} else {
				MagicEyeBindManager.getInstance(mContext).setMagicEyeBindStep(MagicEyeState.BIND_STEP3);
			}
		} else if (msg.what == USE_UPNP) {
			// 尝试使用 upnp 连接摩眼设备
			// Binding again with the same connection changes nothing, so the service is bound once.
			Intent service = new Intent(getActivity(), MagicEyeUpnpService.class);
			StormApplication.getInstance().getBaseContext().bindService(service, connection, Context.BIND_AUTO_CREATE);
		} else if (msg.what == REPORT_USE_ALBUM) {
			Map<String, String> maps = new HashMap<String, String>();
			// Reports the duration stored under album, which is written as 0 whenever the album
			// tab is selected.
			maps.put("duration", sp.getLong("album", (long) 0) + "");
			MobclickAgent.onEvent(mBaseFragmentActivity, "album_browse_time", maps);
			
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View result = null;
		
		Log.i(TAG, "onCreateView begin");
		
		// A null container returns no view.
		if (container == null) {
			result = null;
		} else {
			// mContainer is built once and kept, so a recreated view reuses the same tab host and
			// entrance icon.
			if (mContainer == null) {
				mBaseActivity = ((CommonActivity) getActivity());
				layoutInflater = LayoutInflater.from(getActivity());
				mContainer = ((ViewGroup) layoutInflater.inflate(R.layout.main_tab_layout, null));
				mTabHost = (FragmentTabHost) mContainer.findViewById(android.R.id.tabhost);
				mMagicEyeEntrance = (ImageView) mContainer.findViewById(R.id.float_magic_eye_entrance);
				mMagicEyeEntrance.setOnClickListener(mMagicEyeOnClickListener);
				mTabHost.setup(getActivity(), getActivity().getSupportFragmentManager(), R.id.real_tab_content);

				sp = new SharedPreferencesUtil(mBaseActivity);

				mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
					
					// isReport makes REPORT_USE_ALBUM go out once per departure from the album
					// tab; selecting the album tab clears it.
					private boolean isReport = false;

					@Override
					public void onTabChanged(String tabId) {
						if (tabId.equals("管家")) {
							sp.setString("fragment", "b");
							MobclickAgent.onEvent(mBaseFragmentActivity, "home_btn_click");
						} else if (tabId.equals("相册")) {
							isReport = false;
							sp.setString("fragment", "album");
							sp.setLong("album", 0);
							MobclickAgent.onEvent(mBaseFragmentActivity, "album_btn_click");
						} else if (tabId.equals("社区")) {
							sp.setString("fragment", "b");
							MobclickAgent.onEvent(mBaseFragmentActivity, "cummunity_btn_click");
						}
						
						// Example: album, then the second tab, then the third sends one report, on
						// the switch to the second tab.
						if (sp.getString("fragment", "").equals("b")) {
							if (!isReport) {
								isReport = true;
								mHandler.sendEmptyMessageDelayed(REPORT_USE_ALBUM, 0);
							}
						}
					}
				});

				int count = fragmentArray.length;
				for (int i = 0; i < count; i++) {
					TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray[i]).setIndicator(getTabItemView(i));
					mTabHost.addTab(tabSpec, fragmentArray[i], null);
				}

			}

			// instance must be set here before onResume calls checkMoyanConnect, which reads the
			// Wi-Fi SSID from it.
			instance = WifiUtils.getInstance(mBaseFragmentActivity);
			result = super.onCreateView(inflater, container, savedInstanceState);
		}

		return result;
	}

	public void setAlbumFragment() {
		if (mTabHost != null) {
			// Tab 0 is the album fragment.
			mTabHost.setCurrentTab(0);
		}
	}

	private void startTimer() {
		// The null check keeps a single timer; its task runs on the Timer thread immediately and
		// then every second.
		if (timer == null) {
			timer = new Timer();
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					// When the wifi_status_change flag is set and the device is online, the flag
					// is cleared and a new detection round starts; when offline, the icon is
					// hidden once until connectivity returns.
					boolean isShow = sp.getBoolean("wifi_status_change", false);
					if (isShow && NetworkUtil.isConnectInternet(mContext)) {
						sp.setBoolean("wifi_status_change", false);
						offlineHandled = false;
						checkMoyanConnect();
					} else if (!NetworkUtil.isConnectInternet(mContext) && !offlineHandled) {
						offlineHandled = true;
						mHandler.sendEmptyMessage(HIDE_MOYAN_ICON);
					}
				}
			};

			timer.schedule(task, 0, 1000);
		}
	}

	private void checkMoyanConnect() {
		// Resets shared state so SHOW_MOYAN_ICON cannot act on a stale address and the scan
		// counter restarts at 0.
		ipAddress = null;
		isUpnpWorking = false;
		searEaryHuzzarTimes = 0;
		mHandler.sendEmptyMessage(HIDE_MOYAN_ICON);

		final String ssid = instance.getWifiConnectionInfo().getSSID();

		if (!NetworkUtil.isConnectInternet(mContext)) {
			mHandler.sendEmptyMessage(HIDE_MOYAN_ICON);
		} else {
			// On a Wi-Fi whose SSID contains moyan, the quotes are stripped and the saved password
			// is checked against the fixed local IP; other networks go to the Huzza scan 2 s
			// later.
			if (ssid.toLowerCase().contains("moyan")) {
				final String SSID = ssid.replace("\"", "");
				final String psd = sp.getString("moyanpsd" + SSID, "");
				ThreadPoolManager.getExecutor("common_framgent").execute(new Runnable() {
					@Override
					public void run() {
						if (psd != null && !psd.equals("")) {
							checkPsdValid(psd, SSID, CommConst.MAGIC_EYE_LOCAL_IP);
						}
					}
				});
			} else {
				mHandler.sendEmptyMessageDelayed(3, 2000);
			}
		}

	}

	/**
	 * Makes a blocking HTTP call, so callers run it on executor threads. Success needs a non-null
	 * response whose body has no html tag and parses as SystemInfo; then ssid, ip and password are
	 * saved, the info goes to MagicEyeBindManager, ipAddress is published and SHOW_MOYAN_ICON is
	 * posted with the ssid. Every failure hides the icon and posts another scan in 2 s.
	 */
	public void checkPsdValid(String psd, String ssid, String ip) {
	    GetAndSetMoyanUtils util = GetAndSetMoyanUtils.getInstance();
	    util.setIpAddress(ip);
		HttpResponse response = HttpUtils.httpGet(util.sys, psd);
		
		if (response != null) {
			String jsonStr = response.getResponseBody();
			// An HTML body counts as failure, like a null response or unparsable JSON.
			if (jsonStr.contains("<html>")) {
				mHandler.sendEmptyMessageDelayed(3, 2000);
				mHandler.sendEmptyMessage(HIDE_MOYAN_ICON);
			} else {
	
				Gson gson = new Gson();
				Type type = new TypeToken<SystemInfo>() {}.getType();
				SystemInfo infos = null;
				try {
					infos = gson.fromJson(jsonStr, type);
				} catch (JsonParseException e) {
					infos = null;
				}
	
				if (infos != null) {
	
					sp.setString("wifi_name", ssid);
					sp.setString("ipaddress", ip);
					sp.setString("my" + ssid, ssid);
					sp.setString("moyanpsd" + ssid, psd);
	
					MagicEyeBindManager.getInstance(mContext).setmMagicEyeInfo(infos);
	
					ipAddress = ip;
					isUpnpWorking = true;
	
					Message msg = Message.obtain();
					msg.what = SHOW_MOYAN_ICON;
					msg.obj = ssid;
					mHandler.sendMessage(msg);
	
					sp.getBoolean("ConnectMoyanWifi", true);
				} else {
					mHandler.sendEmptyMessageDelayed(3, 2000);
					mHandler.sendEmptyMessage(HIDE_MOYAN_ICON);
				}
			}
		} else {
			mHandler.sendEmptyMessageDelayed(3, 2000);
			mHandler.sendEmptyMessage(HIDE_MOYAN_ICON);
		}
	}
	
	/**
	 * 给 Tab 按钮设置图标和文字
	 */
	private View getTabItemView(int index) {
		View view = layoutInflater.inflate(R.layout.tab_item_view, null);

		ImageView imageView = (ImageView) view.findViewById(R.id.tab_item_image_view);
		imageView.setImageResource(mImageViewArray[index]);

		TextView textView = (TextView) view.findViewById(R.id.tab_item_text_view);
		textView.setText(mTextviewArray[index]);

		return view;
	}
	
	/**
	 * Receives UPnP registry events once the service connection adds it; only additions are acted
	 * on.
	 */
	public class RegistryListener extends DefaultRegistryListener {

		@Override
		public void deviceAdded(Registry registry, Device device) {
			deviceAddToList(device);
			super.deviceAdded(registry, device);
		}

		@Override
		public void deviceRemoved(Registry registry, Device device) {
			super.deviceRemoved(registry, device);
		}

		/**
		 * 发现摩眼设备时用已保存的密码校验连接
		 */
		public void deviceAddToList(Device device) {
			DeviceDetails devices = device.getDetails();

			// A device counts as moyan by friendly name; its serial number is the key for the
			// saved password, and the host of its presentation URI is the address checked.
			final String deviceName = devices.getFriendlyName().toString();
			final String ssid = devices.getSerialNumber();
			if (!StringUtils.isEmpty(deviceName) && deviceName.toLowerCase().contains("moyan")) {
				final String ipAddress = devices.getPresentationURI().getHost();
				
				ThreadPoolManager.getExecutor("common_framgent").execute(new Runnable() {
					@Override
					public void run() {
						String psd = sp.getString("moyanpsd" + ssid, "");
						if (ipAddress != null && ssid != null && !psd.equals("")) {
							checkPsdValid(psd, ssid, ipAddress);
						}
					}
				});
			} else {
				// Other devices hide the icon only while no check has succeeded in this round.
				if (!isUpnpWorking) {
					mHandler.sendEmptyMessage(HIDE_MOYAN_ICON);
				}
			}
		}
	}
}
