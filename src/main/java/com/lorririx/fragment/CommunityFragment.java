/*
 * Shows two child lists, newest and hottest, in a ViewPager driven by a tab indicator, plus a
 * progress panel for a pending content upload. onCreateView builds the views once and reuses
 * mContainer on later calls. It then starts a 2-second timer that polls shared preferences for
 * upload-finished or upload-failed flags and posts handler messages that update or hide the panel.
 * onResume reads the "localupload" status and the "resourcepath" value from preferences. It then
 * either binds the upload service directly, or binds and starts the download service, whose finish
 * callback binds the upload service in turn. The service callbacks share resPath, localPath,
 * status and isMoyanUploading with the fragment, so onResume must set these before the connections
 * report back.
 */
package com.lorririx.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.lorririx.constants.CommConst;
import com.lorririx.constants.UrlConst;
import com.lorririx.entity.MagicEyeState;
import com.lorririx.fragment.adapter.FragAdapter;
import com.lorririx.log.Log;
import com.lorririx.magiceye.CommonActivity;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.magiceye.UserLoginActivity;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.magiceye.manager.MagicEyeBindManager;
import com.lorririx.resdownload.entity.FileStatus;
import com.lorririx.resdownload.service.DownloadService;
import com.lorririx.resdownload.service.ProcessDownloadService;
import com.lorririx.service.ProcessUploadFileService;
import com.lorririx.utils.NetworkUtil;
import com.lorririx.utils.SharedPreferencesUtil;
import com.lorririx.utils.WifiUtils;
import com.lorririx.widget.CommunityTitleBar;
import com.lorririx.widget.dialog.MobileConnectWifiDialog;
import com.lorririx.widget.tab.SwitchViewIndicator;
import com.umeng.analytics.MobclickAgent;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CommunityFragment extends AbsBaseFragment implements
		View.OnClickListener {
	private static final String TAG = CommunityFragment.class.getSimpleName();
	private CommunityHottestFragment mHottestFragment;
	private CommunityNewestFragment mNewestFragment;
	/**
	 * The child on screen; the page listener pauses it and resumes the newly selected one on every
	 * page switch.
	 */
	private AbsChildFragment mCurrentChildFragment;
	private ViewPager mViewPager;
	private FragAdapter mFragAdapter;
	private CommonActivity mActivity;
	private Context mSubContext;
	private CommunityTitleBar CommunityTitleBar;
	private Animation mAppreciateAnimation;
	/**
	 * Index codes used by switchToChild and mCurrentChildIndex, not ViewPager positions; positions
	 * come from mAllChildFragments.indexOf.
	 */
	private static final int COMMUNITY_NEWEST_FRAGMENT_INDEX = 101;
	private static final int COMMUNITY_HOTTEST_FRAGMENT_INDEX = 102;
	private SwitchViewIndicator mTabPageIndicator;
	private RelativeLayout rlUploadPsd;
	private TextView uploadInfo;
	private ProgressBar psd;
	/**
	 * Created once by startTimer and cancelled in onDestroy; null means no polling is running.
	 */
	private Timer timer;
	private SharedPreferencesUtil sp;
	private String localPath;
	private String resPath;
	// 1 = upload a local file, 2 = download the resource first, then upload it
	private int status;
	/**
	 * Set true by the download and upload progress callbacks and cleared only by handler messages
	 * 2 and 5. While it is true, the add button does nothing and a new download connection does
	 * not start a download.
	 */
	private boolean isMoyanUploading;
	/**
	 * Set in MyServiceConnection.onServiceConnected; onDestroy unbinds the download connection
	 * only when this is non-null.
	 */
	private ProcessDownloadService downloadSer;
	/**
	 * Set in UploadServiceConnection.onServiceConnected; non-null tells onDestroy to unbind and
	 * clear the upload data.
	 */
	private ProcessUploadFileService upload;
	private UploadServiceConnection conn;
	private MyServiceConnection connectioin;

	private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
		public void onPageScrollStateChanged(int state) {
		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		// Maps the new position back to an index code through the order of mAllChildFragments
		// (newest at 0, hottest at 1). The hottest list reloads its content each time it is
		// selected.
		public void onPageSelected(int position) {

			if (mCurrentChildFragment != null
					&& mCurrentChildFragment.isAdded()
					&& !mCurrentChildFragment.isDetached()) {
				mCurrentChildFragment.onPause();
			}
			mCurrentChildFragment = (AbsChildFragment) mFragAdapter.getItem(position);
			if (position == mAllChildFragments.indexOf(mNewestFragment)) {
				mCurrentChildIndex = COMMUNITY_NEWEST_FRAGMENT_INDEX;
			} else if (position == mAllChildFragments.indexOf(mHottestFragment)) {
				mCurrentChildIndex = COMMUNITY_HOTTEST_FRAGMENT_INDEX;
				mHottestFragment.loadContent();
			}
			if (mCurrentChildFragment.isAdded()
					&& !mCurrentChildFragment.isDetached()) {
				mCurrentChildFragment.onResume();
			}
		}
	};

	/**
	 * Insertion order in onCreateView fixes the pager positions: newest first, hottest second.
	 */
	private List<AbsChildFragment> mAllChildFragments = new LinkedList<AbsChildFragment>();

	/**
	 * Starts on the newest list; onResume passes this to switchToChild so the last selected tab is
	 * shown again.
	 */
	private int mCurrentChildIndex = COMMUNITY_NEWEST_FRAGMENT_INDEX;

	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(TAG, "onActivityCreated begin");
		super.onActivityCreated(savedInstanceState);
		// The ImageLoader is a process-wide singleton, so it is configured only on first use: a 50
		// MB disk cache with MD5 file names and LIFO ordering, so the most recently queued images
		// load first.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(
					StormApplication.getInstance().getBaseContext());
			configBuilder.threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.diskCacheFileNameGenerator(new Md5FileNameGenerator())
					.diskCacheSize(50 * 1024 * 1024) // 50 Mb
					.tasksProcessingOrder(QueueProcessingType.LIFO);
			ImageLoader.getInstance().init(configBuilder.build());
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate begin");
		super.onCreate(savedInstanceState);
	}

	/**
	 * Confirming marks the bind manager state as CONNECT_NET and then opens the magic eye activity
	 * with the argument 100.
	 */
	private void showConnectWifiDialog() {
		MobileConnectWifiDialog dialog = new MobileConnectWifiDialog(mActivity,
				R.style.DialogTheme);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.setClickConfirmListener(new MobileConnectWifiDialog.DialogBtnClickListener() {

			@Override
			public void clickConfirmBtn() {
				MagicEyeBindManager
						.getInstance(mSubContext)
						.setmMagicEyeState(MagicEyeState.CONNECT_NET);
				mActivity.gotoMagicEyeActivity(100);
			}
		});
		dialog.show();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView begin");
		// With no container there is nothing to attach to, so no view is created.
		if (container == null) {
			return null;
		}
		// Views and child fragments are built only on the first call; later calls keep the
		// existing hierarchy, so the children are not added to the adapter twice.
		if (mContainer == null) {
			Log.i(TAG, "onCreateView mContainer is null");
			mActivity = (CommonActivity) getActivity();
			mSubContext = mActivity.getBaseContext();
			mAppreciateAnimation = AnimationUtils.loadAnimation(mSubContext,
					R.anim.appreciate_add);
			mContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(
					R.layout.community_frame, mContainer, false);
			mNewestFragment = new CommunityNewestFragment();
			mHottestFragment = new CommunityHottestFragment();
			mAllChildFragments.add(mNewestFragment);
			mAllChildFragments.add(mHottestFragment);

			// =====titlebar ====
			CommunityTitleBar = (CommunityTitleBar) mContainer
					.findViewById(R.id.community_titlebar);
			// ===== Fragment ViewPager ===
			mFragAdapter = new FragAdapter(getChildFragmentManager());
			Iterator<AbsChildFragment> iter = mAllChildFragments.iterator();
			while (iter.hasNext()) {
				mFragAdapter.addChildView(iter.next());
			}
			mViewPager = (ViewPager) mContainer
					.findViewById(R.id.nested_frame_pager);
			mViewPager.setVisibility(View.VISIBLE);
			mViewPager.setAdapter(mFragAdapter);
			// Set directly because the page listener does not fire for the initial page 0.
			mCurrentChildFragment = mNewestFragment;

			CommunityTitleBar.setOnclickListener(this);
			mViewPager.setCurrentItem(0, true);
			mTabPageIndicator = (SwitchViewIndicator) mContainer
					.findViewById(R.id.community_indicator);
			mTabPageIndicator.setViewPager(mViewPager);
			// Page changes reach mOnPageChangeListener through the indicator.
			mTabPageIndicator.setOnPageChangeListener(mOnPageChangeListener);
			rlUploadPsd = (RelativeLayout) mContainer
					.findViewById(R.id.rl_upload_progress);
			uploadInfo = (TextView) mContainer.findViewById(R.id.tv_upload_info);
			psd = (ProgressBar) mContainer.findViewById(R.id.upload_progress);
		}
		// Recreated on every call, while startTimer does nothing if a timer already exists.
		sp = new SharedPreferencesUtil(getActivity());
		startTimer();
		// ===================Moyan=======================
			// when connected to a moyan wifi, offer to connect the device
			if (WifiUtils.getInstance(mActivity).isWifiConnected()) {

				if (WifiUtils.getInstance(mActivity).getWifiConnectionInfo().getSSID().toLowerCase().contains("moyan")) {
					// Looks up a preference keyed by "my" plus the current wifi name; a non-empty
					// value opens the connect dialog, otherwise a toast is shown.
					String psdkey = sp.getString("my"+WifiUtils.getInstance(mActivity).getWifiName(), "");
					if(!psdkey.equals("") ){
							showConnectWifiDialog();
					}else{
						Toast.makeText(mSubContext, "\u8bf7\u5148\u8fde\u63a5\u9b54\u773c\uff01", Toast.LENGTH_SHORT).show();
					}

				}
			}else{
				// Without wifi, a toast is shown only when there is no internet connection at all.
				if(!NetworkUtil.isConnectInternet(mActivity)){
					Toast.makeText(mSubContext, "\u7f51\u7edc\u5f02\u5e38\uff01", Toast.LENGTH_SHORT).show();
				}
			}
		// ===================Moyan=========================
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * Runs on the Timer thread from time 0 every 2000 ms and only posts messages, so UI changes
	 * happen in handleMessage. A true "isUploadFinish" posts 1 on every tick until message 2
	 * resets it. An "uploadfailed" value of 1 posts 4 and is reset to 0, so each failure is
	 * reported once.
	 */
	private void startTimer() {
		if (timer == null) {
			timer = new Timer();
			TimerTask task = new TimerTask() {
				public void run() {
					boolean finish = sp.getBoolean("isUploadFinish", false);
					if (finish) {
						mHandler.sendEmptyMessage(1);
					} else {
						int flag = sp.getInt("uploadfailed", 0);
						if (flag == 1) {
							mHandler.sendEmptyMessage(4);
							sp.setInt("uploadfailed", 0);
						}
					}
				}
			};
			timer.schedule(task, 0, 2000);
		}
	}

	public void onResume() {
		Log.i(TAG, "onResume begin");
		super.onResume();
		status = sp.getInt("localupload", 0);
		resPath = sp.getString("resourcepath", "");
		if (resPath != null && !resPath.equals("")) {
			resPath = resPath.replace("file://", "");
			// Status 1 uploads the file at resPath directly; the upload itself starts in
			// UploadServiceConnection.onServiceConnected once the bind completes.
			if (status == 1) {
				localPath = resPath;
				changeUI();
				Intent intent = new Intent(mSubContext,
						ProcessUploadFileService.class);
				conn = new UploadServiceConnection();
				mSubContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);

			} else if (status == 2) {
				changeUI();
				boolean isDownloading = false;
				// A download is started only when this resource's downloader (keyed by its URL) is
				// not already running, so resuming does not restart a running download.
				if (ProcessDownloadService.downloaders != null
						&& ProcessDownloadService.downloaders.get(resPath) != null) {
					isDownloading = ProcessDownloadService.downloaders.get(resPath)
							.isDownloading();
				}
				// The bind delivers the service object to MyServiceConnection, which issues the
				// download; startService keeps the service running beyond the bind.
				if (!isDownloading) {
					Intent downIntent = new Intent(mSubContext,
							ProcessDownloadService.class);
					connectioin = new MyServiceConnection();
					mSubContext.bindService(downIntent, connectioin,
							Context.BIND_AUTO_CREATE);
					mSubContext.startService(downIntent);
				}
			}
		}

		switchToChild(mCurrentChildIndex);
	}

	/**
	 * Resets the panel to visible, progress 0 and the uploading text; the callbacks then move
	 * progress on a 0 to 100 scale.
	 */
	private void changeUI() {
		rlUploadPsd.setVisibility(View.VISIBLE);
		psd.setProgress(0);
		uploadInfo.setText(mContext.getResources().getString(
				R.string.progress_tips_uploading));
	}

	public void onPause() {
		Log.i(TAG, "onPause begin");
		super.onPause();
	}

	/**
	 * Only connections that reached onServiceConnected are unbound. The timer is cancelled and
	 * nulled so polling stops and a later startTimer would create a new one.
	 */
	public void onDestroy() {
		Log.i(TAG, "onDestroy begin");
		if (downloadSer != null) {
			mSubContext.unbindService(connectioin);
			Intent downloadIntent = new Intent(mSubContext,
					DownloadService.class);
			mSubContext.stopService(downloadIntent);

		}
		if (upload != null) {
			mSubContext.unbindService(conn);
			upload.clearUploadData();

		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	/**
	 * Messages 1 and 4 come from the timer; 1 shows the finished text and posts 2 after 100 ms,
	 * which hides the panel, clears the finish flag, refreshes both lists and logs a success
	 * event. 4 shows the failed text and posts 5 after 1 s, which hides the panel and clears the
	 * flag without refreshing. 3 restores the uploading text.
	 */
	@Override
	public void handleMessage(Message msg) {
		Log.i(TAG, "handleMessage begin message what = " + msg.what);
		if (msg.what == 1) {
			uploadInfo.setText(mContext.getResources().getString(
					R.string.progress_tips_finish));
			mHandler.sendEmptyMessageDelayed(2, 100);
		} else if (msg.what == 2) {
			isMoyanUploading = false;
			rlUploadPsd.setVisibility(View.GONE);
			sp.setBoolean("isUploadFinish", false);
			mNewestFragment.refreshData();
			mHottestFragment.refreshData();
			MobclickAgent.onEvent(mSubContext, "community_send_theme_success");
		} else if (msg.what == 3) {
			uploadInfo.setText(mContext.getResources().getString(
					R.string.progress_tips_uploading));
		} else if (msg.what == 4) {
			uploadInfo.setText(mContext.getResources().getString(
					R.string.progress_tips_failed));
			mHandler.sendEmptyMessageDelayed(5, 1000);
		} else if (msg.what == 5) {
			isMoyanUploading = false;
			rlUploadPsd.setVisibility(View.GONE);
			sp.setBoolean("isUploadFinish", false);
		}
	}

	/**
	 * The index is stored even when the fragment is not added, so a later call can still restore
	 * it. Unknown codes fall back to the newest list, and any exception, for example a null pager,
	 * is only logged.
	 */
	private void switchToChild(final int childIndex) {
		try {
			Log.i(TAG, "mCurrentChildIndex = " + mCurrentChildIndex
					+ "mViewPager:" + mViewPager + ",mAllChildFragments :"
					+ mAllChildFragments);
			mCurrentChildIndex = childIndex;
			if (isAdded()) {
				switch (childIndex) {
				case COMMUNITY_NEWEST_FRAGMENT_INDEX:
					mViewPager.setCurrentItem(
							mAllChildFragments.indexOf(mNewestFragment), true);
					break;
				case COMMUNITY_HOTTEST_FRAGMENT_INDEX:
					mViewPager.setCurrentItem(
							mAllChildFragments.indexOf(mHottestFragment), true);
					break;
				default:
					mViewPager.setCurrentItem(
							mAllChildFragments.indexOf(mNewestFragment), true);
					break;
				}
			}
		} catch (Exception e) {
			Log.i(TAG, "switchToChild Exception ", e);
			e.printStackTrace();
		}
	}


	private boolean checkUserLogin() {
		return AccountManager.getInstance().isLogin();
	}

	/**
	 * The navigation and arrow buttons toggle the activity's menu. The add button opens the issue
	 * screen only for a logged-in user with no upload in progress; otherwise it shows a toast and
	 * opens the login screen with a slide transition. The click event is logged in either case.
	 */
	public void onClick(View view) {
		Log.i(TAG, "onClick view id = " + view.getId());
		switch (view.getId()) {
		case R.id.titlebar_navigation:
		case R.id.titlebar_title_arrow:
			mActivity.toggle();
			break;
		case R.id.titlebar_add:
			if (checkUserLogin()) {
				if (!isMoyanUploading) {
					rlUploadPsd.setVisibility(View.GONE);
					mActivity.gotoIssueNewContentActivity();
				}
			} else {
				Toast.makeText(mSubContext, "\u7528\u6237\u672a\u767b\u5f55", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(getActivity(),
						UserLoginActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.in_from_right,
						R.anim.out_to_left);
			}
			MobclickAgent.onEvent(mActivity, "community_add_icon_click");
			break;

		default:
			break;
		}
	}

	/**
	 * Receives the download service and, unless an upload is already in progress, downloads
	 * resPath and registers callbacks that report progress and hand the finished file to the
	 * upload service.
	 */
	class MyServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadSer = ((ProcessDownloadService.MyBinder) service)
					.getService();
			// File name is the text between the last '/' and the last '.'.
			if (downloadSer != null && !isMoyanUploading) {
				// Takes the text between the last '/' and the last '.', e.g. "/a/b/theme.zip"
				// gives "theme". Without a '.' after the last '/', the whole last segment is used.
				int nameStart = resPath.lastIndexOf("/") + 1;
				int nameEnd = resPath.lastIndexOf(".");
				if (nameEnd < nameStart) {
					nameEnd = resPath.length();
				}
				String fileName = resPath.substring(nameStart, nameEnd);
				downloadSer.download(resPath, fileName);
				downloadSer
						.setLoadCallback(new ProcessDownloadService.DownLoadCallback() {

							@Override
							public void refreshUI(FileStatus paramFileStatus) {
							}

							@Override
							public void deleteFile(
									String paramString) {
							}

							@Override
							public void refreshProgress(
									FileStatus paramFileStatus) {
								isMoyanUploading = true;
								// The download phase fills 0 to 10 of the bar with integer
								// arithmetic, e.g. 300 of 1000 bytes gives 3000 / 1000 = 3.
								int progress = (paramFileStatus.getCompleteSize() * 10) / paramFileStatus.getFileSize();
								psd.setProgress(progress);
							}

							@Override
							public void finishProgress(
									FileStatus paramFileStatus) {
								// Only status 2 continues to upload. The file saved under
								// CommConst.RESOURCE_PATH is uploaded, and progress 10 marks the
								// end of the download phase.
								if (status == 2) {
									isMoyanUploading = true;
									psd.setProgress(10);
									localPath = CommConst.RESOURCE_PATH
											+ paramFileStatus.getName();
									Intent intent1 = new Intent(mSubContext,
											ProcessUploadFileService.class);
									conn = new UploadServiceConnection();
									mSubContext.bindService(intent1, conn,
											Context.BIND_AUTO_CREATE);
								}
							}
						});
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

	}

	/**
	 * Registers the progress listener before starting the upload, so the first progress report is
	 * not missed; nothing is uploaded while localPath is null.
	 */
	class UploadServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			upload = ((ProcessUploadFileService.UploadBinder) service)
					.getService();
			if (upload != null) {

				upload.setUploadFileListener(new ProcessUploadFileService.ProcessUploadFileListener() {

					@Override
					public void finishUploadFile(String fileURL) {
						if (fileURL != null) {
							// A non-null URL means success and fills the bar; the panel itself is
							// hidden later through the timer's "isUploadFinish" poll.
							psd.setProgress(100);
						}
						isMoyanUploading = true;
					}

					@Override
					public void updateUploadFileProgress(long uploadSize,
							long orignFileSize) {
						isMoyanUploading = true;
						int progress = 0;
						// Status 1 maps upload bytes to 0 to 95; status 2 maps them to 10 to 95,
						// continuing after the download. For example, status 2 with 512 of 1024
						// bytes gives 10 + 43520 / 1024 = 52. Any other status yields 0.
						if (status == 1) {
							progress = (int) ((uploadSize * 95) / orignFileSize);
						} else if (status == 2) {
							progress = (int) (10 + (uploadSize * 85) / orignFileSize);
						}
						psd.setProgress(progress);
					}

				});
				if (localPath != null) {
					upload.MulTUploadService(localPath, UrlConst.UPLOAD_URL,
							9999);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

	}
}
