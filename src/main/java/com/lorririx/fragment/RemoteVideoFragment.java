/*
 * Shows a paged list of video records held on a remote device, reached over HTTP at a stored IP,
 * and lets the user play, share, delete or download them. Background threads call
 * GetAndSetMoyanUtils for thumbnail pages, file paths and deletes, fill the records and filesPath
 * lists, then post codes to the handle Handler, which refreshes the adapter and views on the UI
 * thread. A 2-second timer watches connectivity and switches between the list and a not-connected
 * tip. Downloads bind DownloadService and walk a queue of checked records one file at a time, with
 * progress shown in a DownloadDialog.
 */
package com.lorririx.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.lorririx.constants.CommConst;
import com.lorririx.entity.GetFile;
import com.lorririx.entity.MagicEyeState;
import com.lorririx.entity.Records;
import com.lorririx.entity.ThumbnailLists;
import com.lorririx.fragment.adapter.MoyanStorageAdapter;
import com.lorririx.log.Log;
import com.lorririx.magiceye.CommonActivity;
import com.lorririx.magiceye.MagicEyeActivity;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.magiceye.manager.MagicEyeBindManager;
import com.lorririx.player.ResourcePlayer;
import com.lorririx.resdownload.entity.FileStatus;
import com.lorririx.resdownload.service.DownloadService;
import com.lorririx.utils.CommonUtils;
import com.lorririx.utils.GetAndSetMoyanUtils;
import com.lorririx.utils.NetworkUtil;
import com.lorririx.utils.SharedPreferencesUtil;
import com.lorririx.utils.VideoContentUtils;
import com.lorririx.utils.WifiUtils;
import com.lorririx.widget.dialog.AlbumDeleteDialog;
import com.lorririx.widget.dialog.DownloadDialog;
import com.lorririx.widget.dialog.MobileConnectWifiDialog;
import com.lorririx.widget.dialog.SelectCopyOrCutDialog;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 功能：负责魔眼视频显示，下载的
 */
public class RemoteVideoFragment extends AbsChildFragment implements
		AdapterView.OnItemClickListener,View.OnClickListener{
	private static final String TAG =  RemoteVideoFragment.class.getSimpleName();
	private Context mSubContext;
	private Activity mSubActivity;
	private Button btnConnectMoyan;
	private LinearLayout llShowVP;
	private ListView listView;
	private MoyanStorageAdapter adapter;
	private GridView mGridView;
	/**
	 * True until a non-empty first page arrives; while true, the next load asks for the first page
	 * instead of the page after the adapter's last record.
	 */
	private boolean isFirstLoading = true;
	/**
	 * Records loaded so far, in list order; a position here is meant to be the same position in
	 * filesPath and in the adapter's checked items.
	 */
	private List<Records> records = new ArrayList<Records>();
	/**
	 * Copy of records handed to the adapter by message 2, so later additions to records on a
	 * loader thread do not reach the adapter before the next refresh.
	 */
	private List<Records> tmpRecords = new ArrayList<Records>();
	private String psd;
	private int recordID = -1;
	/**
	 * File entries returned for records, appended by Search; index i is read as the path of record
	 * i by startPlay, share and download.
	 */
	private List<Records> filesPath = new ArrayList<Records>();
	private MyServiceConnection connection = null;
	private DownloadService downloadSer;
	private DownloadDialog dialog;
	private boolean isDeleteRes = false;
	/**
	 * Mirrors the user-visible hint; setEditMode and the timer do nothing while it is false.
	 */
	private boolean isVisible = false;
	private boolean isBindDownloadService;
	private ProgressBar mStorageProgress; // 魔眼存储进度条
	private TextView mStorageSize; // 魔眼存储文本显示
	private RelativeLayout mTipsScanNoResult; 
	private RelativeLayout mLoadMoreData;
	/**
	 * Local path of the file being downloaded, sent with message 4 so that a cancelled download's
	 * file can be deleted.
	 */
	private String filePath = null;
	/**
	 * Index one past the last visible row, written by onScroll; equal to totalItemCounts when the
	 * list is scrolled to its end.
	 */
	private int totalCount=0;
	private int totalItemCounts=0;
	/**
	 * Set once the list has been shown for a connection, so the timer posts message 6 only on the
	 * change from disconnected to connected.
	 */
	private boolean isShow = false;
	private CommonActivity mAlbumActivity;
	/**
	 * Queue of records still to download; the head entry is the one in progress and is removed
	 * when it finishes.
	 */
	private List<Records> downloadResource;
	private SharedPreferencesUtil sp;
	/**
	 * Set by the dialog's cancel action; while true, progress callbacks ask to delete the partial
	 * file and finish callbacks start nothing more.
	 */
	private boolean cancelDownload;
	private TimerTask task;
	private Timer timer;
	private boolean isConnectMoyanWifi ;
	private boolean isClickAll;
	/**
	 * Guards MSG_TRANSFER_END so it is handled once per transfer; reset to false when a transfer
	 * starts from the title bar.
	 */
	private boolean isByPass; 
	
	public RemoteVideoFragment() {
		super();
		mTitle = "魔眼存储";
	}

	//实现加载滑动监听
	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Loads more only at rest and at the end of the list, or before any scroll has
				// been seen; for example 5 first visible plus 7 visible equals 12 total rows, so
				// the footer is added and the next page requested.
				if((totalCount==0)||(totalCount==totalItemCounts)){
					listView.addFooterView(mLoadMoreData);
					LoadingMoreMoyanData();
				}
				break;
			default:
				break;
			}
		}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			// Stored for onScrollStateChanged, which gets no positions of its own.
			totalCount = firstVisibleItem + visibleItemCount;
			totalItemCounts=totalItemCount;
		}
	};
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming visible clears the loaded lists, so the next load starts from scratch. The
		// adapter is refreshed only if it exists, which happens after onCreateView.
		if(getUserVisibleHint()){
			isVisible = true;
			totalCount=0;
			records.clear();
			filesPath.clear();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}else{
			isVisible = false;
		}
	}

	public void setFirstLoading(boolean isFirstLoading) {
		this.isFirstLoading = isFirstLoading;
	}

	/**
	 * 加载魔眼数据
	 */
	protected void LoadingMoreMoyanData() {
		// sp may still be null when the handler calls this before onCreateView has run.
		if (sp == null)
			sp = new SharedPreferencesUtil(mSubContext);
		String ssid = sp.getString("wifi_name", "");
		// The device password is stored per Wi-Fi name; a fixed default is used when none is
		// stored for the current name.
		psd = sp.getString("moyanpsd"+ssid, "00000000");
		// Network calls run on a new thread; results reach the views only through handle messages
		// 2 and 7.
		if (isFirstLoading) {
			Log.i(TAG, "firstLoadingData");
			new Thread(new Runnable() {
				public void run() {
					try {
						GetAndSetMoyanUtils utils =GetAndSetMoyanUtils.getInstance();
						utils.setIpAddress(sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP));
						JSONObject obj = new JSONObject();
						// The first page request sends start -1 and type 0, asking for 12 records.
						obj.put("start", -1);
						obj.put("type", 0);
						obj.put("quantity", 12);
						String thumbnailInfos = utils.settingMoyan(utils.thumbnail_list, obj.toString(),
								psd);
						if (thumbnailInfos != null) {
							Gson gson = new Gson();
							Type type = new TypeToken<ThumbnailLists>() {}.getType();
							ThumbnailLists infos = gson.fromJson(thumbnailInfos, type);
							adapter.setURL(sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP));
							records.clear();
							filesPath.clear();
							for (int i = 0; i < infos.getRecords().size(); i++) {
								records.add(infos.getRecords().get(i));
							}

							// 根据上面的缩略图的rid和type进行匹配返回资源文件信息
							getResourcePath(records, utils);
							// isFirstLoading turns false only when something came back, so an
							// empty device keeps asking for the first page.
							if (records.size() > 0) {
								isFirstLoading = false;
								handle.sendEmptyMessageAtTime(2, 1500);
							} else {
								// An empty first page shows the empty list. isFirstLoading stays
								// true, so the next load asks for the first page again.
								handle.sendEmptyMessage(2);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}).start();
		} else {
			Log.i(TAG, "nextLoadData");
			// The next page starts from the rid and type of the adapter's last record; with no
			// such record nothing is requested.
			final Records record = adapter.getLastResourceInfo();
			if (record != null) {
				new Thread(new Runnable() {
					public void run() {
						try {
							GetAndSetMoyanUtils utils =GetAndSetMoyanUtils.getInstance();
							utils.setIpAddress(sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP));
							JSONObject obj = new JSONObject();
							obj.put("start", record.getRid());
							obj.put("type", record.getType());
							obj.put("quantity", 12);
							String thumbnailInfos = utils.settingMoyan(utils.thumbnail_list, obj.toString(),
									psd);
							if (thumbnailInfos != null) {
								Gson gson = new Gson();
								Type type = new TypeToken<ThumbnailLists>() {}.getType();
								ThumbnailLists infos = gson.fromJson(thumbnailInfos, type);
								// A reply with number 0 means no more records, and message 7 only
								// removes the loading footer.
								if(infos.getNumber()>0){
									adapter.setURL(sp.getString("ipaddress",
											CommConst.MAGIC_EYE_LOCAL_IP));
									for (int i = 0; i < infos.getRecords().size(); i++) {
										records.add(infos.getRecords().get(i));
									}
									// Only the new page is sent for paths, so Search appends just
									// its entries after those already in filesPath.
									getResourcePath(infos.getRecords(), utils);
									handle.sendEmptyMessage(2);
								}else{
									handle.sendEmptyMessage(7);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}).start();
			}
		}

	}

	@Override
	public void handleMessage(android.os.Message message) {
		
	};

	/**
	 * Asks the device for the file entries of the given records, sending their type and rid in
	 * order with their count, then matches the reply with Search. On a null reply or any exception
	 * the given records are removed from this.records, so records and filesPath do not drift
	 * apart.
	 */
	protected void getResourcePath(List<Records> records, GetAndSetMoyanUtils utils) {
		try {
			JSONObject obj = new JSONObject();
			JSONArray array = new JSONArray();
			for (int i = 0; i < records.size(); i++) {
				Records record = records.get(i);
				JSONObject json = new JSONObject();
				json.put("type", record.getType());
				json.put("rid", record.getRid());
				array.put(i, json);
			}
			obj.put("list", array);
			obj.put("number", records.size());
			String jsonStr = utils.settingMoyan(utils.get_file,
					obj.toString(),psd);
			if (jsonStr != null) {
				Gson gson = new Gson();
				Type type = new TypeToken<GetFile>() {
				}.getType();
				GetFile infos = gson.fromJson(jsonStr, type);
				Search(records, infos.getRecords());
			} else {
				// Records without paths are taken out so that records and filesPath keep one order.
				this.records.removeAll(new ArrayList<Records>(records));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The argument is copied first because on the first page it is this.records itself.
			this.records.removeAll(new ArrayList<Records>(records));
		}

	}

	/**
	 * Appends to filesPath, for each input record in order, every returned entry with the same rid
	 * and type. Positions line up with records only when each record matches exactly one entry; a
	 * record with no match or with two shifts all later paths.
	 */
	private void Search(List<Records> records, List<Records> list) {
		ArrayList<Records> array = new ArrayList<Records>();
		for (int i = 0; i < records.size(); i++) {
			Records input = records.get(i);
			for (int j = 0; j < list.size(); j++) {
				Records ret = list.get(j);
				if (input.getRid() == ret.getRid()&& input.getType() == ret.getType()) {
					array.add(ret);
				}
			}
		}
		filesPath.addAll(array);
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
	public void onResume() {
		Log.i(TAG, "onResume begin");
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		// Before onCreateView has run there are no views to switch, and the timer is not started.
		if(mTipsScanNoResult==null){
			return;
		}
		// sp is set here, because mTipsScanNoResult is only non-null after onCreateView, which
		// also creates sp.
		isConnectMoyanWifi = sp.getBoolean("ConnectMoyanWifi", false);
		//wifi未连接
		if ((!isConnectMoyanWifi)||(!NetworkUtil.isConnectInternet(mContext))) {
			isShow = false;
			changeFragmentShow(2);
		} else {
			isShow = true;
			handle.sendEmptyMessage(6);
			changeFragmentShow(1);
		}
		// A stored goAlbum flag forces a reload from the first page, and the flag is cleared so
		// this happens once.
		if(sp.getBoolean("goAlbum", false)){
			records.clear();
			filesPath.clear();
			isFirstLoading = true;
			LoadingMoreMoyanData();
			sp.setBoolean("goAlbum", false);
		}
		//启动定时器
		startTimer();
	}

	/**
	 * Starts a polling timer only when none exists, so repeated onResume calls do not stack
	 * timers; stopTimer clears it in onPause.
	 */
	private void startTimer() {
		if (timer == null) {
			timer = new Timer();
			task = new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer thread and only posts messages 5 or 6; view changes happen
					// in the handler.
					isConnectMoyanWifi = sp.getBoolean("ConnectMoyanWifi", false);
					if(isVisible && !NetworkUtil.isConnectInternet(mContext)){
						isShow = false;
						isConnectMoyanWifi = false;
						handle.sendEmptyMessage(5);
					}else{
						// Posts message 6 only when visible, marked connected and not yet shown,
						// and isShow is set first so the next tick does not repeat it.
						if(isVisible&&isConnectMoyanWifi&&!isShow){
							isShow = true;
							handle.sendEmptyMessage(6);
						}
					}
				}

			};
			// First check runs at once, then every 2000 ms.
			timer.schedule(task, 0, 2000);
		}
	}
	
	public void stopTimer() {
		mHandler.removeMessages(5);
		if (timer != null) {
			// Both timer and task are nulled so startTimer builds a fresh pair on the next resume.
			timer.cancel();
			timer = null;
		}
		if (task != null) {
			task.cancel();
			task = null;
		}
	}
	
	
	
	/**
	 * 切换碎片页面
	 * status：1 -- 显示列表
	 * status：2 -- 显示未连接提示
	 */
	public void changeFragmentShow(int status){
		if(status==1){
			mTipsScanNoResult.setVisibility(View.GONE);
			llShowVP.setVisibility(View.VISIBLE);
		}else if(status==2){
			mTipsScanNoResult.setVisibility(View.VISIBLE);
			llShowVP.setVisibility(View.GONE);
		}
		// Any switch also leaves edit mode; status values other than 1 and 2 change no visibility.
		setEditMode(false,false);
	}
	@Override
	public void onPause() {
		Log.i(TAG, "Remote onPause begin");
		super.onPause();
		// Stops polling while paused so no show or hide messages arrive for a hidden fragment.
		stopTimer();
		if((mAlbumTitleBar != null)&&(mAlbumTitleBar.isEditMode()))
			setEditMode(false,false);
		MobclickAgent.onPageEnd(TAG);
	}
	
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy begin");
		super.onDestroy();
		// The service is only unbound and stopped if showDialog bound it earlier.
		if (isBindDownloadService) {
			Intent intent = new Intent(getActivity(), DownloadService.class);
			getActivity().unbindService(connection);
			getActivity().stopService(intent);
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG,"onCreateView begin");
		// With no container there is nothing to attach to, and nothing is built.
		if (container == null) {
			return null;
		}
		// The view tree, list, footer and adapter are built once; later calls reuse mContainer and
		// only reset sp and the button listener.
		if (mContainer == null) {
			Log.i(TAG, "onCreateView mContainer is null");
			mAlbumActivity = (CommonActivity)getActivity();
			mSubContext = mAlbumActivity.getBaseContext();
			mSubActivity = mAlbumActivity;
			mContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.remote_video_frame, null);
			mTipsScanNoResult=(RelativeLayout) mContainer.findViewById(R.id.tips_scan_no_result);
			btnConnectMoyan = (Button) mContainer.findViewById(R.id.connect_direct);
			llShowVP = (LinearLayout) mContainer.findViewById(R.id.ll_show_vp);
			//初始化listview
			listView =(ListView) mContainer.findViewById(R.id.listview_show_vp);
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					adapter.clearAllCheckItems();
					setEditMode(true, false);
					adapter.checkItem(position, view);
					setLongClickEditMode();
					return true;
				}
			});
			// Image loading pauses during fling only, and scroll events are passed on to
			// mOnScrollListener.
			listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true,mOnScrollListener));
			mLoadMoreData= (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.load_more_data,null);
			android.util.Log.d("aa", mLoadMoreData.getHeight()+"");
			// The footer is added before setAdapter; the loading row shows until message 2 or 7
			// removes it.
			listView.addFooterView(mLoadMoreData);
			adapter = new MoyanStorageAdapter(mAlbumActivity);
			listView.setAdapter(adapter);
			mContainer.setFocusableInTouchMode(true);
			mContainer.requestFocus();
		}
		sp = new SharedPreferencesUtil(mSubContext);
		btnConnectMoyan.setOnClickListener(this);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	/**
	 * Binds DownloadService, whose onServiceConnected starts the queue, and shows the progress
	 * dialog.
	 */
	private void showDialog() {
		this.bindDownloadService();
		dialog = new DownloadDialog(getActivity(),R.style.DialogTheme);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.setDownloadDialogClick(new DownloadDialog.DownloadDialogInterface() {
			@Override
			public void cancelResDownload() {
				unClicable();
				// Setting cancelDownload before pausing makes later progress callbacks ask for the
				// partial file to be deleted instead of updating the dialog.
				cancelDownload = true;
				downloadSer.Pause();
				Message msg = Message.obtain();
				msg.what = 4;
				msg.obj = filePath;
				handle.sendMessage(msg);
				handle.sendEmptyMessage(MSG_TRANSFER_END);
                // Blocks the calling thread for one second after posting the end messages.
                SystemClock.sleep(1000);
			}
		});
		dialog.show();
	}

	/**
	 * Dispatches title-bar and button clicks by view id; share, transfer and delete act on the
	 * adapter's checked positions.
	 */
	public void onClickEvent(View v) {
		int viewId = v.getId();
		switch(viewId){
		case R.id.titlebar_title_arrow:
			mAlbumActivity.toggle();
			break;
		case R.id.titlebar_share:
			AccountManager am = AccountManager.getInstance();
			am.getMagicEyeUser();
			String ssid = sp.getString("wifi_name", "");
			//未成功连接过魔眼
			if(sp.getString("moyanpsd"+ssid, "").equals("")){
				Toast.makeText(mSubContext, "请先连接魔眼！", Toast.LENGTH_SHORT).show();
				return;
			}
			//判断用户是否登录
			if(!checkUserLogin()){
				Toast.makeText(mSubContext, "用户未登录，请先登录!", Toast.LENGTH_SHORT).show();
				return;
			}
			if(WifiUtils.getInstance(mSubActivity).isWifiConnected()){
				// On a network whose name contains the device's marker, share first needs a stored
				// value for that name and then offers to switch the device to the internet.
				boolean isMoyanSSid = WifiUtils.getInstance(mSubActivity).getWifiConnectionInfo().getSSID().toLowerCase().contains("moyan");
				if(isMoyanSSid){
					if(!sp.getString("my" + WifiUtils.getInstance(mSubContext).getWifiName(), "").equals("")){
						ShowConnectWifiDialog();
					}else{
						//弹出提示未连接魔眼
						Toast.makeText(mSubContext, "请先连接魔眼！", Toast.LENGTH_SHORT).show();
						return;
					}
				}else{
					String ip = sp.getString("ipaddress", "0.0.0.0");
					// On any other Wi-Fi, only the first checked item is shared, opened in
					// ResourcePlayer with its device URL.
					if(adapter!=null&&adapter.getCheckItems()!=null&&adapter.getCheckItems().size()>0){
						int pos=adapter.getCheckItems().get(0);
						String url_base = "http://" + ip + "/dav/"+ filesPath.get(pos).getPath();
						Intent intent = new Intent(mSubContext,ResourcePlayer.class);
			    		intent.putExtra("sharepath", url_base);
			    		intent.putExtra("sharestatus", 0);
			    		startActivity(intent);
					}
				}
			}else{
				// With Wi-Fi off, the only reaction is a toast when there is no network at all.
				if(!NetworkUtil.isConnectInternet(mSubContext)){ //如果网络异常
					Toast.makeText(mSubContext, "网络异常！", Toast.LENGTH_SHORT).show();
				}	
			}
			break;
		case R.id.titlebar_transfer:
			if(adapter.getCheckItems()!=null&&adapter.getCheckItems().size()>0){
				sp.setBoolean("sdcardstatuschange", true);
				Log.i(TAG, "sdcardstatuschange "+sp.getBoolean("sdcardstatuschange", false));
				this.isByPass = false;
				// With the stored remember choice the download starts at once; otherwise the
				// copy-or-cut dialog asks first and then calls showDialog.
				if(sp.getBoolean("remember", false)){
					showDialog();
				}else{
					showSelectDialog();
				}
			}
			break;
		case R.id.titlebar_check_all:
			// Toggles between checking every item and none; both branches clear checks first so
			// the adapter starts from a known state.
			if(!this.isClickAll){
				adapter.clearAllCheckItems();
				adapter.setAllCheck();
				mAlbumTitleBar.checkAll.setSelected(true);
				isClickAll = true;
			}else{
				adapter.clearAllCheckItems();
				mAlbumTitleBar.checkAll.setSelected(false);
				isClickAll = false;
			}
			setUnselectedBtnBG();
			adapter.notifyDataSetChanged();
			break;
		case R.id.titlebar_edit:
			//网络连接情况监听
			if((isConnectMoyanWifi)&&(NetworkUtil.isConnectInternet(mSubContext))){ //网络已经连接
				adapter.clearAllCheckItems();
				setEditMode(true, false);
			}else{
				setEditMode(false, false);
			}
			break;
		case R.id.titlebar_finish:
			adapter.clearAllCheckItems();
			setEditMode(false, false);
			break;
		case R.id.titlebar_delete:
			showDeleteDialog();
			break;
		case R.id.connect_direct:
            Map<String, String> maps = new HashMap<String, String>();
            String ss =WifiUtils.getInstance(mAlbumActivity).getWifiName();
            if(ss.toLowerCase().contains("moyan")){
            	maps.put("type", "2");
            }else{
            	maps.put("type", "2");
            }
            MobclickAgent.onEvent(mAlbumActivity, "connect_magiceye_click", maps);
			goMaigceyeActivity();
			break;
		}
	}
	
	
	private boolean checkUserLogin() {
		return AccountManager.getInstance().isLogin();
	}

	private void ShowConnectWifiDialog() {
		setEditMode(false, false);
		MobileConnectWifiDialog dialog = new MobileConnectWifiDialog(mAlbumActivity, 
				R.style.DialogTheme);
		int mScreenWidth = StormApplication.getInstance().mScreenWidth;
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.setClickConfirmListener(new MobileConnectWifiDialog.DialogBtnClickListener(){
			@Override
			public void clickConfirmBtn() {
				MagicEyeBindManager.getInstance(mAlbumActivity).setmMagicEyeState(MagicEyeState.CONNECT_NET);
				mAlbumActivity.gotoMagicEyeActivity(1);
			}
		});
		dialog.show();
	}
	/**
	 * Builds the queue from checked positions and starts downloading its head; does nothing if the
	 * service is not bound yet or nothing is checked.
	 */
	private void downloadRes() {
		if (downloadSer != null) {
			this.downloadResource = getDownloadResource();
			if (downloadResource != null) {
				String path = "http://"
						+ sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP) + "/dav/"
						+ this.downloadResource.get(0).getPath();
				// The saved name drops the extension, so a path ending in clip.mp4 gives clip. The
				// name must contain a dot, since lastIndexOf returns -1 otherwise and substring
				// throws.
				String name = path.substring(path.lastIndexOf("/") + 1);
				String fileName = name.substring(0, name.lastIndexOf("."));
				filePath = CommConst.RESOURCE_PATH + fileName;
				downloadSer.download(path, fileName);
			}
		}
	}

	/**
	 * Maps each checked position to filesPath; returns null, not an empty list, when nothing is
	 * checked or no paths are loaded.
	 */
	private List<Records> getDownloadResource() {
		List<Records> downloadPath = new ArrayList<Records>();
		List<Integer> checkItems = adapter.getCheckItems();
		if (checkItems != null && checkItems.size() != 0
				&& filesPath.size() != 0) {
			for (int i = 0; i < checkItems.size(); i++) {
				int pos = checkItems.get(i);
				Records record = filesPath.get(pos);
				downloadPath.add(record);
			}
		} else {
			downloadPath = null;
		}
		return downloadPath;
	}
	
	private void showSelectDialog(){
		SelectCopyOrCutDialog dialog = new SelectCopyOrCutDialog(getActivity(), R.style.DialogTheme);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.setDownloadSelectInterface(new SelectCopyOrCutDialog.DownloadSelectInterface() {
			
			@Override
			public void confirm() {
				showDialog();
			}
		});
		dialog.show();
	}
	
	private void showDeleteDialog() {
		AlbumDeleteDialog dialog = new AlbumDeleteDialog(getActivity(), R.style.DialogTheme);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.setClickConfirmListener(new AlbumDeleteDialog.DeleteDialogClickListener() {
			@Override
			public void confirm() {
				// Edit mode is left and the delete started on the UI thread, since setEditMode
				// changes views.
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						setEditMode(false,false);
						deleteMoyaoRes();
					}
				});
			}

			@Override
			public void cancel() {
				setEditMode(false,false);
			}
		});
		dialog.show();
	}
	
	/**
	 * 删除魔眼资源
	 */
	private void deleteMoyaoRes() {
		new Thread(new Runnable(){
			@Override
			public void run() {
				GetAndSetMoyanUtils utils =GetAndSetMoyanUtils.getInstance();
				utils.setIpAddress(sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP));
				try {
					JSONObject obj = new JSONObject();
					JSONArray array = new JSONArray();
					// Checked positions index records, and the same positions are later removed
					// from filesPath.
					List<Integer> checkItems = adapter.getCheckItems();
					for (int i = 0; i < checkItems.size(); i++) {
						int postion = checkItems.get(i);
						Records record = records.get(postion);
						JSONObject json = new JSONObject();
						json.put("type", record.getType());
						json.put("rid", record.getRid());
						array.put(i, json);
					}
					obj.put("list", array);
					obj.put("number", checkItems.size());
					String jsonStr = utils.settingMoyan(
							utils.delete_file, obj.toString(),psd);
					if (jsonStr != null) {
						if (jsonStr.contains("success")) {
							// Positions are sorted and removed from the highest down, so earlier
							// removals do not shift later ones; for checks 4 and 1, index 4 goes
							// first, then 1.
							Collections.sort(checkItems);
							for (int i = checkItems.size(); i > 0; i--) {
								int pos = checkItems.get(i - 1);
								records.remove(pos);
								filesPath.remove(pos);
							}
							isDeleteRes = true;
							// Message 3 clears the checks and reloads from the first page.
							handle.sendEmptyMessage(3);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			
		}).start();
		
	}
	
	private void goMaigceyeActivity(){
		Intent intent = new Intent(mSubContext, MagicEyeActivity.class);
		intent.putExtra("status", 2);
		startActivity(intent);
	}
	
	protected View.OnClickListener getTitleBarClickListener() {
		return null;
	}
	/**
	 * 设置是否为编辑模式 
	 * @param isEditMode
	 * @param isNotify
	 */
	public void setEditMode(boolean isEditMode , boolean isNotify) {
		// Does nothing while hidden or before the title bar exists; the select-all icon is always
		// cleared.
		if(!isVisible || mAlbumTitleBar == null){
			return;
		}
		if(mAlbumTitleBar.checkAll != null){
			mAlbumTitleBar.checkAll.setSelected(false);
		}
		if (isEditMode) {  //编辑模式
			mAlbumTitleBar.setEditMode(true);
			mAlbumTitleBar.setTitleBarEditButtonsVisibility(View.VISIBLE);
			mAlbumTitleBar.setTitleBarNoEditButtonVisibility(View.GONE);
			if(adapter != null){
				setUnselectedBtnBG();
				adapter.setmEditMode(true);
				adapter.notifyDataSetChanged();
			}
		} else {
			mAlbumTitleBar.setEditMode(false);
			mAlbumTitleBar.setTitleBarEditButtonsVisibility(View.GONE);
			mAlbumTitleBar.setTitleBarNoEditButtonVisibility(View.VISIBLE);
			
			// Outside edit mode the edit icon shows whether the device is marked connected.
			if(isConnectMoyanWifi){
				//连接魔眼，编辑模式可用
				mAlbumTitleBar.setEditBG(R.drawable.titlebar_edit_icon);
			}else{ //未连接魔眼
				mAlbumTitleBar.setEditBG(R.drawable.edit_magic_eye_disconnect);
			}
			if (adapter != null) {
				setUnselectedBtnBG();
				adapter.setmEditMode(false);
				// Callers that reload right after pass true to skip this refresh.
				if(!isNotify)
				adapter.notifyDataSetChanged();
			}
		}
	}


	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		List<Records> allLocalFile = adapter.getmLocalVideos();
		// Ids below zero or past the adapter's list, as for the footer row, are ignored.
		if (id < 0 || id >= allLocalFile.size()) {
			return;
		}
		Records records = allLocalFile.get(position);
		if (adapter.ismEditMode()) {
			// In edit mode a tap toggles the item only while the delete button is visible, and the
			// select-all icon follows whether all are checked.
			if(mAlbumTitleBar.delete !=null&&mAlbumTitleBar.delete.getVisibility()==View.VISIBLE){
				adapter.checkItem(position, view);
				if(adapter.isCheckAll()){
					mAlbumTitleBar.checkAll.setSelected(true);
				}else{
					mAlbumTitleBar.checkAll.setSelected(false);
				}
			}
			setUnselectedBtnBG();
		} else {
			startPlay(position);
		}
	}

	/**
	 * Plays the path at the same position in filesPath; a position past its end does nothing.
	 */
	private void startPlay(int position) {
		if (position < filesPath.size()) {
			String ip = sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP);
			String url_base = "http://" + ip + "/dav/"
					+ filesPath.get(position).getPath();
			VideoContentUtils.startPlay(mSubContext, url_base);
			//统计播放的次数
			reportPlayerTimes(url_base);
		}
	}
	
	
    /**
     * 报告视频，图片播放次数
     * 参数： name :播放地址
     */
    private void reportPlayerTimes(String name){
    	// The event is chosen by extension in the URL, mp4 before jpg in either case; any other
    	// URL sends nothing.
    	Map<String, String> maps = new HashMap<String, String>();
    	maps.put("type", "2");
    	if (name.contains(".mp4")||name.contains(".MP4")) {
            MobclickAgent.onEvent(mAlbumActivity, "video_player_times", maps);
        } else if (name.contains(".jpg")||name.contains(".JPG")) {
            MobclickAgent.onEvent(mAlbumActivity, "picture_player_times", maps);
        }
    }


	private void bindDownloadService() {
		Intent intent = new Intent(getActivity(), DownloadService.class);
		connection = new MyServiceConnection();
		// Started as well as bound, so the service keeps running until stopService in onDestroy.
		getActivity().startService(intent);
		getActivity().bindService(intent, connection,
				Context.BIND_AUTO_CREATE);
		isBindDownloadService = true;
	}
	
	/**
	 * Posts a dialog update on the UI thread showing done out of total; with 3 queued and 3 left
	 * it shows 0/3 and 0 percent. num is at least 1 here, because an empty check list gives a null
	 * queue.
	 */
	public void initDialogUI(final int num){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String path = "http://"
						+ sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP) + "/dav/"
						+ downloadResource.get(0).getPath();
				String number = (num-downloadResource.size())+ "/" + num;
				dialog.setDownloadNums(number);
				dialog.setCurResName(path.substring(path.lastIndexOf("/") + 1));
				int progress = 0;
				progress = (num-downloadResource.size()) * 100 / num;
				dialog.setDownProgress(progress);
			}
		});
	}

	/**
	 * Receives the download service, starts the queue and installs the callback that drives the
	 * dialog and moves to the next file.
	 */
	class MyServiceConnection implements ServiceConnection {
		/**
		 * Queue size when the transfer started, used as the total in the dialog counters.
		 */
		private int num = 0;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadSer = ((DownloadService.MyBinder) service).getService();
			if (downloadSer != null) {
				// The service is reset before the queue starts, then the head file is requested.
				downloadSer.reset();
				downloadRes();
				if (downloadResource != null) {
					num = downloadResource.size();
					initDialogUI(num);
				}
				downloadSer.setLoadCallback(new DownloadService.DownLoadCallback() {
					int curProgress = 0;

					@Override
					public void deleteFile(String url) {
					}

					@Override
					public void refreshUI(FileStatus fileStatus) {
					}

					@Override
					public void refreshProgress(FileStatus fileStatus) {
						// While not cancelled, the counter shows the file now running; with num 3
						// and 3 left it shows 1/3.
						if(!cancelDownload){
						String path = "http://"
								+ sp.getString("ipaddress", "0.0.0.0")
								+ "/dav/" + downloadResource.get(0).getPath();
						String number = (num-downloadResource.size()+1) + "/"
								+ num;
						filePath = CommConst.RESOURCE_PATH
								+ fileStatus.getName();
						dialog.setDownloadNums(number);
						dialog.setCurResName(path.substring(path
								.lastIndexOf("/") + 1));
						double curFileSize = fileStatus.getCompleteSize();
						double totalFileSize = fileStatus.getFileSize();
						int progress = 0;
						// Percent of the current file, left at 0 when the done size is over the
						// total; 512 of 2048 gives 25.
						if (curFileSize <= totalFileSize) {
							if(curFileSize*100.0 >= Double.MAX_VALUE){
								double scaledCurFileSize=(curFileSize/100);
								totalFileSize=(totalFileSize/100);
							}
							progress = (int) (100.0 * curFileSize / totalFileSize);
						}
						// The dialog is only updated when the whole percent changes.
						if (curProgress != progress) {
							curProgress = progress;
							dialog.setDownProgress(progress);
						}
						}else{
							// After cancel each callback asks to delete the partial file; the
							// handler drops extra pending copies of message 4.
							Message msg = Message.obtain();
							msg.what = 4;
							msg.obj = filePath;
							handle.sendMessage(msg);
						}
					}

					@Override
					public void finishProgress(FileStatus fileStatus) {
						// filePath is cleared so a later cancel does not delete a finished file.
						filePath = null;
						// Only a complete file advances the queue; the work runs on a new thread
						// because it may call the device.
						if (fileStatus.getCompleteSize() == fileStatus
								.getFileSize()) {
							new Thread(new Runnable() {
								@Override
								public void run() {
									if(!cancelDownload){
										if (downloadResource != null&& downloadResource.size() > 0) {
											// cutorcopy 2 means cut: the finished file is also
											// deleted on the device before the head entry is
											// dropped.
											int status = sp.getInt("cutorcopy", 1);
											String result = null;
											try {
												// 2 表示剪切，下载完成后删除魔眼上的文件
												if (status == 2) {
													GetAndSetMoyanUtils utils = GetAndSetMoyanUtils
															.getInstance();
													utils.setIpAddress(sp.getString("ipaddress",CommConst.MAGIC_EYE_LOCAL_IP));
													 JSONObject obj = new JSONObject();
													 JSONArray array = new JSONArray();
													 JSONObject json = new JSONObject();
													 json.put("type", downloadResource.get(0).getType()+"");
													 json.put("rid", downloadResource.get(0).getRid()+"");
													 array.put(0, json);
													obj.put("list", array);
													obj.put("number", 1+"");
													result = utils.settingMoyan(utils.delete_file, obj.toString(),psd);
												}
												// With cut and a reply, the head entry is dropped
												// only if the result is success, otherwise it stays
												// and is fetched again next; copy, or cut with no
												// reply, always drops it.
												if((status == 2)&&(result!=null)){
													JSONObject json = new JSONObject(result);
													String statuss = json.getString("result");
													if(statuss.equals("success")){
														downloadResource.remove(0);
													}
												} else{
													downloadResource.remove(0);
												}
												// Starts the next file; its finish callback repeats
												// this step until the queue is empty.
												if (downloadResource.size() > 0) {
													String path = "http://"
															+ sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP)
															+ "/dav/"
															+ downloadResource.get(0).getPath();
													String name = path.substring(path.lastIndexOf("/") + 1);
													String fileName = name.substring(0,name.lastIndexOf("."));
													downloadSer.download(path, fileName);
												}
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
									// The counter and full bar are set on the UI thread, and an
									// empty queue ends the transfer with MSG_TRANSFER_END.
									if(!cancelDownload){
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												dialog.setDownloadNums((num-downloadResource.size())+ "/" + num);
												dialog.setDownProgress(100);
												if (downloadResource.size() <= 0) {
													handle.sendEmptyMessage(MSG_TRANSFER_END);
												}
											}
										});
									}
								}
							}).start();
						}
					}
				});
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.connect_direct:
			Intent intent = new Intent(getActivity(), MagicEyeActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	//可以点击
	public void canClicable(){
		mAlbumTitleBar.setEnabled(true);
	}
	//无法点击
	public void unClicable(){
		mAlbumTitleBar.setEnabled(false);
	}
	
	/**
	 * Enters edit mode after a long press has already checked one item, so the delete icon
	 * reflects that check instead of the blank state setEditMode would give.
	 */
	public void setLongClickEditMode(){
		mAlbumTitleBar.setEditMode(true);
		mAlbumTitleBar.setTitleBarEditButtonsVisibility(View.VISIBLE);
		mAlbumTitleBar.setTitleBarNoEditButtonVisibility(View.GONE);
		if(adapter != null){
			
			if(adapter.getCheckItemCount() > 0){
				mAlbumTitleBar.setDeleteBG(R.drawable.titlebar_delete_ico_selector);
			}else{
				mAlbumTitleBar.setDeleteBG(R.drawable.delete_disable_bg);
			}
			//默认share transfer disable
			setUnselectedBtnBG();
			adapter.setmEditMode(true);
			adapter.notifyDataSetChanged();
		}
	}
	/**
     * 设置未选中时的设置框
     */
	private void setUnselectedBtnBG(){
    	// Delete, transfer and share are enabled and given active icons only when at least one
    	// item is checked; nothing changes if the title bar has no delete button.
    	if(adapter.getCheckItemCount() > 0){
			if(mAlbumTitleBar.delete !=null){
				mAlbumTitleBar.setDeleteBG(R.drawable.titlebar_delete_ico_selector);
				mAlbumTitleBar.setTransferBG(R.drawable.titlebar_transfer_ico_selector);
				mAlbumTitleBar.setShareBG(R.drawable.titlebar_share_ico_selector);
				mAlbumTitleBar.delete.setEnabled(true);
				mAlbumTitleBar.share.setEnabled(true);
				mAlbumTitleBar.transfer.setEnabled(true);
			}
		}else{
			if(mAlbumTitleBar.delete !=null){
				mAlbumTitleBar.delete.setEnabled(false);
				mAlbumTitleBar.share.setEnabled(false);
				mAlbumTitleBar.transfer.setEnabled(false);
				mAlbumTitleBar.setDeleteBG(R.drawable.delete_disable_bg);
				mAlbumTitleBar.setTransferBG(R.drawable.transfer_disable);
				mAlbumTitleBar.setShareBG(R.drawable.share_disable);
			}
		}
    }
	
	/**
	 * Handler codes: 1 ends a transfer, 2 refreshes the list, 3 reloads after delete, 4 deletes a
	 * cancelled file, 5 shows the not-connected tip, 6 loads and shows the list, 7 removes the
	 * loading footer.
	 */
	private static final int MSG_TRANSFER_END = 1;

	/**
	 * Created on the thread that builds the fragment, so every code below runs on the UI thread,
	 * the only place here that touches views.
	 */
	private Handler handle = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == MSG_TRANSFER_END){//下载结束或取消
				// Cancel and the last finished file can both post this code; only the first one
				// after a transfer starts is acted on.
				if(!isByPass){
					isByPass = true;
				dialog.dismissDialog(true);
				cancelDownload = false;
				int status = sp.getInt("cutorcopy", 1);
				// After a cut the device list changed, so both lists are emptied and reloaded from
				// the first page.
				if (status == 2){//剪切文件时重新加载魔眼数据
					isFirstLoading = true;
					records.clear();
					filesPath.clear();
					adapter.clearAllCheckItems();
					setEditMode(false, true);
					LoadingMoreMoyanData();
				}else{
					// After a copy the list is unchanged, so only checks and edit mode are reset.
					isFirstLoading = false;
					adapter.clearAllCheckItems();
					setEditMode(false, false);
				}
				}
			}else if(msg.what==2){
				//复制一份列表交给adapter后刷新
				tmpRecords.clear();
				tmpRecords.addAll(records);
				adapter.setmLocalVideos(tmpRecords);
				listView.removeFooterView(mLoadMoreData);
				adapter.notifyDataSetChanged();
			}else if(msg.what==3){
				adapter.clearAllCheckItems();
				isDeleteRes = false;// 重置状态
				isFirstLoading = true;
				LoadingMoreMoyanData();
			}else if(msg.what==4){
				// Drops any other pending delete requests so the file is deleted once for this
				// burst, then the title bar is enabled again.
				handle.removeMessages(4);
				CommonUtils.deleteFile((String) msg.obj);
				canClicable();
			}else if(msg.what==5){
				changeFragmentShow(2);//未连接魔眼
			}else if(msg.what==6){
				LoadingMoreMoyanData();
				changeFragmentShow(1);//连接魔眼
				// Removes any queued 6 so the list is not loaded twice for one connection.
				handle.removeMessages(6);
			}else if(msg.what==7){
				listView.removeFooterView(mLoadMoreData);
				adapter.notifyDataSetChanged();
			}
		} 
	};
	
	
}
