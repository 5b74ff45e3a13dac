/*
 * Browses the media stored on the device at the saved IP address, paging its thumbnails into a
 * list twelve records at a time, and lets the user open, play or download items. Each page is
 * fetched on a worker thread with a thumbnail_list request, then a get_file request supplies the
 * paths. The paths go into filesPath in the same order as records, so one list position indexes
 * both. Worker threads hand results back through the handle Handler, which refreshes the adapter
 * on its own thread. Downloads bind DownloadService and fetch the checked items one after another,
 * deleting each from the device when the cutorcopy preference is 2, and report progress in a
 * DownloadDialog.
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.lorririx.constants.CommConst;
import com.lorririx.entity.GetFile;
import com.lorririx.entity.Records;
import com.lorririx.entity.ThumbnailLists;
import com.lorririx.fragment.adapter.SelectMoyanStorageAdapter;
import com.lorririx.log.Log;
import com.lorririx.magiceye.BaseFragmentActivity;
import com.lorririx.magiceye.IssueNewContentActivity;
import com.lorririx.magiceye.MagicEyeActivity;
import com.lorririx.magiceye.R;
import com.lorririx.player.GL2JNIActivity;
import com.lorririx.player.imageplayer.ImagePlayerActivity;
import com.lorririx.resdownload.entity.FileStatus;
import com.lorririx.resdownload.service.DownloadService;
import com.lorririx.utils.GetAndSetMoyanUtils;
import com.lorririx.utils.SharedPreferencesUtil;
import com.lorririx.utils.TimeFormat;
import com.lorririx.widget.dialog.DownloadDialog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * 选择远程Fragment
 *
 */
public class SelectRemoteContentFragment extends AbsChildFragment implements AdapterView.OnItemClickListener,
        SelectMoyanStorageAdapter.SelectItemClickListener {
    private static final String TAG = SelectRemoteContentFragment.class.getSimpleName();
    private Context mSubContext;
    private Activity mSubActivity;
	/**
	 * True until a first page comes back with at least one record; it decides whether the next
	 * load asks for the first page or continues after the adapter's last record.
	 */
	private boolean isFirstLoading = true;
    /**
     * Thumbnail records in display order; worker threads append to it, and message 4 hands the
     * whole list to the adapter.
     */
    private List<Records> records = new ArrayList<Records>();
    private int recordID = -1;
    private RelativeLayout mTipsScanNoResult;
    private Button btnConnectMoyan;
    private LinearLayout llShowVP;
    private GridView mGridView;
    private SelectMoyanStorageAdapter adapter;
    private ProgressBar mStorageProgress;
    private TextView mStorageSize;
    private BaseFragmentActivity mAlbumActivity;
    /**
     * Password sent with every request to the device, reread in onCreateView for the saved network
     * name.
     */
    private String psd;
    /**
     * Path records from get_file, kept parallel to records so that list position i maps to
     * filesPath.get(i); startPlay, goActivity and getDownloadResource all index it by list
     * position.
     */
    private List<Records> filesPath = new ArrayList<Records>();
    private ListView listView;
    private SharedPreferencesUtil sp;
    private RelativeLayout mLoadMoreData;
    private TextView tips;
    /**
     * Set by bindDownloadService; onDestroy passes the same object to unbindService.
     */
    private MyServiceConnection connection = null;
    private DownloadService downloadSer;
    /**
     * Set when the dialog is cancelled and cleared by message 1; while set, refreshUI starts no
     * further file and leaves the dialog alone.
     */
    private boolean cancelDownload;
    private boolean flag;
    private boolean isBindDownloadService;
    private boolean isClickAll;
    private DownloadDialog dialog;
    /**
     * Queue of records still to download; the head is the file in progress.
     */
    private List<Records> downloadResource;
    
    
    /***
	 * 初始化页面
	 */
	public SelectRemoteContentFragment() {
        mTitle = "魔眼存储";
    }
	
	/**
	 * Bound to the looper of the thread that builds the fragment, so work sent here from loader
	 * threads runs on that thread. Code 1 means all downloads finished, 3 hides the duration tip
	 * and 4 means a page was loaded.
	 */
	private Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				dialog.dismissDialog(true);
				cancelDownload = false;
			} else if(msg.what == 4){
				adapter.setmLocalVideos(records);
	    		adapter.notifyDataSetChanged();
	    		// The footer shows only until the first page arrives; after this later pages come
	    		// from the scroll position alone.
	    		listView.removeFooterView(mLoadMoreData);
			} else if(msg.what == 3){
				tips.setVisibility(View.GONE);
			}
		};
	};
	
	   /**
     * 加载更多魔眼上的数据
     */
    protected void LoadingMoreMoyanData() {
        if (isFirstLoading) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        GetAndSetMoyanUtils utils = GetAndSetMoyanUtils.getInstance();
                        utils.setIpAddress(sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP));
                        
                        JSONObject obj = new JSONObject();
                        // A start of -1 with type 0 asks for the first page; quantity caps each
                        // page at 12 records.
                        obj.put("start", -1);
                        obj.put("type", 0);
                        obj.put("quantity", 12);
                        String thumbnailInfos = utils.settingMoyan(utils.thumbnail_list, obj.toString(), psd);
                        
                        if (thumbnailInfos != null) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<ThumbnailLists>(){}.getType(); 
                            ThumbnailLists infos = gson.fromJson(thumbnailInfos, type);
                            adapter.setURL(sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP));
                            for(int i=0; i<infos.getRecords().size(); i++){
                            	records.add(infos.getRecords().get(i));
                            }
                            
                            // The whole records list is passed, so if resolving paths fails,
                            // getResourcePath removes every record gathered so far.
                            getResourcePath(records, utils);
                            handle.sendEmptyMessage(4);
                            // An empty first page, or one whose paths could not be read, leaves
                            // isFirstLoading set, so the next load asks for the first page again.
                            if(records.size() > 0){
                            	isFirstLoading = false;
                            }
                        }else{
                        	return;
                        }
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                }
            }).start();
        } else {
        	// Continues from the adapter's last record, whose rid and type become the start of the
        	// next page. A null last record sends no request.
        	final Records record = adapter.getLastResourceInfo();
        	if(record != null){
        		new Thread(new Runnable() {
					@Override
					public void run() {
						try {
                            GetAndSetMoyanUtils utils = GetAndSetMoyanUtils.getInstance();
                            utils.setIpAddress(sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP));
                            
                            JSONObject obj = new JSONObject();
                            obj.put("start", record.getRid());
                            obj.put("type", record.getType());
                            obj.put("quantity", 12);
                            String thumbnailInfos = utils.settingMoyan(utils.thumbnail_list, obj.toString(), psd);
                            if (thumbnailInfos != null) {
                                Gson gson = new Gson();
                                Type type = new TypeToken<ThumbnailLists>(){}.getType(); 
                                ThumbnailLists infos = gson.fromJson(thumbnailInfos, type);
                                // A reply with number 0 means no further records, so neither list
                                // changes and no refresh is sent.
                                if(infos.getNumber() > 0){
                                    adapter.setURL(sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP));
                                    for(int i=0; i<infos.getRecords().size(); i++){
                                    	records.add(infos.getRecords().get(i));
                                    }
                                    
                                    // Only the new page is resolved, so its paths are appended
                                    // after the earlier ones in filesPath.
                                    getResourcePath(infos.getRecords(), utils);
                                    handle.sendEmptyMessage(4);
                                }else{
                                	return;
                                }
                            }else{
                            	return;
                            }
                        } catch (Exception e) {
                        	e.printStackTrace();
                        }
					}
				}).start();
        	}
        }
    }
    
    /**
     * Asks the device for the path of each given record in one get_file request carrying a list of
     * type and rid pairs and their count, then matches the reply back to the input order through
     * Search. The parameter shadows the field, so this.records is the displayed list. Example:
     * records (type 0, rid 7) and (type 1, rid 9) send list [{type 0, rid 7}, {type 1, rid 9}]
     * with number 2.
     */
    protected void getResourcePath(List<Records> records, GetAndSetMoyanUtils utils){
    	try {
    		JSONObject obj = new JSONObject();
    		JSONArray array = new JSONArray();
    		
    		for(int i=0; i<records.size(); i++){
    			Records record = records.get(i);
    			JSONObject json = new JSONObject();
    			json.put("type", record.getType());
    			json.put("rid", record.getRid());
    			array.put(i, json);
    		}
    		
    		obj.put("list", array);
    		obj.put("number", records.size());
    		
    		String jsonStr = utils.settingMoyan(utils.get_file, obj.toString(), psd);
    		if(jsonStr != null){
    			Gson gson = new Gson();
	            Type type = new TypeToken<GetFile>(){}.getType(); 
	            GetFile infos = gson.fromJson(jsonStr, type); 
	            
	            Search(records, infos.getRecords());
    		} else {
    			// Records without paths are taken out so that records and filesPath keep one order.
    			this.records.removeAll(new ArrayList<Records>(records));
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    		// Same removal as for a null reply, so a parse or network failure also keeps records
    		// and filesPath aligned.
    		this.records.removeAll(new ArrayList<Records>(records));
    	}
    }
    
    /**
     * Appends to filesPath, in the order of records, every reply entry whose rid and type both
     * match. Example: input (rid 5, type 0), (rid 3, type 1) with reply (3, 1), (5, 0) appends (5,
     * 0) then (3, 1). An input with no match adds nothing, so positions stay aligned only when
     * each record matches exactly once.
     */
    private void Search(List<Records> records, List<Records> list){
    	List<Records> array = new ArrayList<Records>();
    	for(int i=0; i<records.size(); i++){
    		Records input = records.get(i);
    		for(int j=0; j<list.size(); j++){
    			Records ret = list.get(j);
    			if(input.getRid() == ret.getRid() && input.getType() == ret.getType()){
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
        
        // The ConnectMoyanWifi flag picks between the connect prompt and the content list each
        // time the fragment resumes; sp is already set because onCreateView runs first.
        boolean isConnectMoyanWifi = sp.getBoolean("ConnectMoyanWifi", false);
        if(isConnectMoyanWifi){
        	mTipsScanNoResult.setVisibility(View.GONE);
        	llShowVP.setVisibility(View.VISIBLE);
        }else{
        	mTipsScanNoResult.setVisibility(View.VISIBLE);
        	llShowVP.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause begin");
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy begin");
        super.onDestroy();
        
		// Only unbinds and stops when bindDownloadService ran, since unbindService throws for a
		// connection that was never bound.
		if (isBindDownloadService) {
			Intent intent = new Intent(getActivity(), DownloadService.class);
			getActivity().unbindService(connection);
			getActivity().stopService(intent);
		}
    }

    @Override
    public void handleMessage(Message msg) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView begin");
        // Without a container nothing is shown, so no view is built.
        if (container == null) {
            return null;
        }
        
        // Views, listeners and the adapter are built once; later calls reuse mContainer and only
        // reread the preferences below.
        if (mContainer == null) {
            Log.i(TAG, "onCreateView mContainer is null");
            mAlbumActivity = (BaseFragmentActivity) getActivity();
            mSubContext = mAlbumActivity.getBaseContext();
            mContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.remote_video_frame, null);
            mTipsScanNoResult = (RelativeLayout) mContainer.findViewById(R.id.tips_scan_no_result);
            btnConnectMoyan = (Button) mContainer.findViewById(R.id.connect_direct);
            tips = (TextView) mContainer.findViewById(R.id.tv_reote_tips);
            llShowVP = (LinearLayout) mContainer.findViewById(R.id.ll_show_vp);
            listView = (ListView) mContainer.findViewById(R.id.listview_show_vp);
            listView.setOnItemClickListener(this);
            
            // PauseOnScrollListener pauses image loading during a fling, not during a plain
            // scroll, and forwards every scroll event to mOnScrollListener, which drives paging.
            listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true, mOnScrollListener));
            mLoadMoreData = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.load_more_data, null);
            android.util.Log.d("aa", mLoadMoreData.getHeight() + "");
            // Added before setAdapter so the footer is part of the list while the first page
            // loads.
            listView.addFooterView(mLoadMoreData);
            adapter = new SelectMoyanStorageAdapter(mAlbumActivity, this);
            listView.setAdapter(adapter);
            mContainer.setFocusableInTouchMode(true);
            mContainer.requestFocus();
            btnConnectMoyan.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), MagicEyeActivity.class);
					startActivity(intent);
				}
			});
        }
        
        // Rebuilt on every call, so a changed network name or stored password takes effect the
        // next time the view is created; the password key joins moyanpsd with the saved wifi_name.
        sp = new SharedPreferencesUtil(mSubContext);
        String ssid = sp.getString("wifi_name", "");
        psd = sp.getString("moyanpsd"+ssid, "00000000");
        
        
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    /**
     * totalItemCount seen at the last load request; a load is sent only when the count has
     * changed, so repeated scroll events at one spot send one request.
     */
    private int totalCount;
	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// lastInScreen is one past the last visible position. Loading starts when it is 1 or
			// two rows before the end, e.g. 12 rows with first 7 and 3 visible gives 10 = 12 - 2.
			// With only the footer in the list, 0 + 1 = 1 against a total of 1 that differs from
			// the initial 0, which sends the first page request.
			int lastInScreen = firstVisibleItem + visibleItemCount;
			if (lastInScreen == 1 | lastInScreen == totalItemCount - 2) {
				if (totalCount != totalItemCount) {
					totalCount = totalItemCount;
					LoadingMoreMoyanData();
				}
			}
		}
	};
	
	/**
	 * Binds before building the dialog; initDialogUI and refreshUI use dialog, so it has to be set
	 * before the connection callback runs.
	 */
	private void showDialog(){
		bindDownloadService();
		
		dialog = new DownloadDialog(getActivity(), R.style.DialogTheme);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.setDownloadDialogClick(new DownloadDialog.DownloadDialogInterface() {
			@Override
			public void cancelResDownload() {
				cancelDownload = true;
			}
		});
		dialog.show();
		
	}
    
    /**
     * Starts only the first checked record; the rest are started one by one from refreshUI.
     * Expects at least one checked item, since getDownloadResource returns null when none is.
     * Example: path media/clip.mp4 gives name clip.mp4 and fileName clip.
     */
    private void downloadRes(){
    	if (downloadSer != null) {
    		downloadResource = getDownloadResource();
    		String path = "http://" + sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP) + "/dav/" + downloadResource.get(0).getPath();
    		String name = path.substring(path.lastIndexOf("/")+1);
    		String fileName = name.substring(0, name.lastIndexOf(".")); //魔眼中视频的文件名字为去掉后缀的名字
    		downloadSer.download(path, fileName);
    	}
    }
    
    /**
     * Maps each checked list position to the record at the same index of filesPath, in the order
     * the adapter reports them.
     */
    private List<Records> getDownloadResource(){
    	List<Records> downloadPath = new ArrayList<Records>();
		List<Integer> checkItems = adapter.getCheckItems();
		if(checkItems == null || checkItems.size() == 0){
			downloadPath = null;
		}else{
			for (int i = 0; i < checkItems.size(); i++) {
				int pos = checkItems.get(i);
				Records record = filesPath.get(pos);
				downloadPath.add(record);
			}
		}
		return downloadPath;
    }
    
    
    public void onClickEvent(View v) {
    }

    protected View.OnClickListener getTitleBarClickListener() {
        return null;
    }
    
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		List<Records> allLocalFile = adapter.getmLocalVideos();
		// The row id is bounded by the adapter's list before the list is read by position.
		if (id < 0 || id >= allLocalFile.size()) {
			return;
		}
		
		Records records = allLocalFile.get(position);
		
		Records record = allLocalFile.get(position);
		// The thumbnail URL puts the record path right under the host, while goActivity builds the
		// resource URL from filesPath under /dav/.
		String url = "http://" + sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP) + "/" + record.getPath();
		String duration = record.getDuration();
		goActivity(position, url, duration);
	}

	/**
	 * Chooses the player by the URL text: anything containing .mp4 or .MP4 goes to the video
	 * player under the extra playpath, everything else to the image player under imagepath.
	 */
	public void startPlay(int position) {
		String ip = sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP);
		String url_base = "http://" + ip + "/dav/" + filesPath.get(position).getPath();
		if (url_base.contains(".mp4") || url_base.contains(".MP4")) {
			Intent intent = new Intent(getActivity(), GL2JNIActivity.class);
			intent.putExtra("playpath", url_base);
			startActivity(intent);
		} else {
			Intent intent = new Intent(getActivity(), ImagePlayerActivity.class);
			intent.putExtra("imagepath", url_base);
			startActivity(intent);
		}
	}
	
	private void bindDownloadService(){
		Intent intent = new Intent(getActivity(), DownloadService.class);
		// A new connection on each call; its onServiceConnected starts the downloads.
		connection = new MyServiceConnection();
		getActivity().startService(intent);
		// startService is called first, so the service keeps running after unbinding until
		// onDestroy stops it.
		getActivity().bindService(intent, connection, Context.BIND_AUTO_CREATE);
		isBindDownloadService = true;
	}
	
	/**
	 * On connection it starts the first download, stores the total in num, fills the dialog and
	 * chains each next file from the completion callback.
	 */
	class MyServiceConnection implements ServiceConnection {
		/**
		 * Total number of files in this batch, fixed at the start; progress is (num - remaining) *
		 * 100 / num.
		 */
		private int num = 0;
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			downloadSer = ((DownloadService.MyBinder) service).getService();
			if (downloadSer != null) {
				downloadRes();
				num = downloadResource.size();
				initDialogUI(num);
				downloadSer.setLoadCallback(new DownloadService.DownLoadCallback() {

					@Override
					public void refreshUI(FileStatus fileStatus) {
						// 下载完成后的反回的信息
						if (fileStatus.getCompleteSize() == fileStatus.getFileSize()) {
							// The follow-up runs on a new thread because the delete request goes
							// to the device over the network; dialog updates are then posted back
							// with runOnUiThread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									if (!cancelDownload
											&& (downloadResource != null 
													&& downloadResource.size() > 0)) {
										// A cutorcopy value of 2 deletes the downloaded file from
										// the device; the default of 1 sends no request, so result
										// stays null.
										int status = sp.getInt("cutorcopy", 1);
										String result = null;
										try {
											if (status == 2) {
												GetAndSetMoyanUtils utils = GetAndSetMoyanUtils.getInstance();
												utils.setIpAddress(sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP));
												JSONObject obj = new JSONObject();
												JSONArray array = new JSONArray();
												
												JSONObject json = new JSONObject();
												// type, rid and number go as strings here, unlike
												// the numeric values in the paging requests.
												json.put("type", downloadResource.get(0).getType() + "");
												json.put("rid", downloadResource.get(0).getRid() + "");
												array.put(0, json);
												obj.put("list", array);
												obj.put("number", "1");
												
												result = utils.settingMoyan(utils.delete_file, obj.toString(), psd);
											}

											if (result != null) {
												JSONObject obj = new JSONObject(result);
												String ret = obj.getString("result");
												if (ret.equals("success")) {
													// The head leaves the queue only on a success reply,
													// so the next download below starts from whatever is
													// then at the head.
													downloadResource.remove(0);
												}
											}
											
											if (downloadResource.size() > 0) {
												String path = "http://" + sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP)
														+ "/dav/" + downloadResource.get(0).getPath();
												String name = path.substring(path.lastIndexOf("/")+1);
												String fileName = name.substring(0, name.lastIndexOf("."));
												downloadSer.download(path, fileName);
											} 
											
										} catch (Exception e) {
											e.printStackTrace();
										}										
									} 
									
									if (!cancelDownload) {
										getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (downloadResource.size() > 0) {
													String path = "http://" + sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP)
															+ "/dav/" + downloadResource.get(0).getPath();
													
													// Example: num 4 with 3 records left shows 1/4 and
													// progress 25.
													String number = (num - downloadResource.size()) + "/" + num;
													dialog.setDownloadNums(number);
													dialog.setCurResName(path.substring(path.lastIndexOf("/")+1));
													int progress = ((num - downloadResource.size()) * 100 / num);
													dialog.setDownProgress(progress);
												} else {
													// With the queue empty this shows num/num and
													// progress 100, and message 1 closes the dialog and
													// clears the cancel flag.
													int progress = ((num - downloadResource.size()) * 100 / num);
													dialog.setDownloadNums(num + "/" + num);
													dialog.setDownProgress(progress);
													handle.sendEmptyMessage(1);
												}
											}
										});
									}
								}
							}).start();
						}

					}

					@Override
					public void refreshProgress(FileStatus fileStatus) {

					}

					@Override
					public void finishProgress(FileStatus fileStatus) {

					}

					@Override
					public void deleteFile(String url) {
					}
				});
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

	}
	
	/**
	 * Shows the starting state: 0 of num and progress 0, since nothing has left the queue yet,
	 * plus the name after the last slash of the first file's path. The work is posted with
	 * runOnUiThread because it changes the dialog.
	 */
	public void initDialogUI(final int num){
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String path = "http://" + sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP) + "/dav/"+ downloadResource.get(0).getPath();
				
				String number = (num - downloadResource.size()) + "/" + num;
				dialog.setDownloadNums(number);
				dialog.setCurResName(path.substring(path.lastIndexOf("/")+1));
				int progress = ((num - downloadResource.size()) * 100 / num);
				dialog.setDownProgress(progress);
			}
		});
	}

	@Override
	public void goActivity(int postion, String url, String duration) {
		// A duration above 18000 shows the tip, which message 3 hides 3000 ms later, and opens
		// nothing; otherwise it is reformatted with TimeFormat.formatHideHour before being passed
		// on. A non-numeric duration makes parseInt throw.
		if(duration != null && !duration.equals("")){
			int dur = Integer.parseInt(duration);
			if (dur > 18000) {
				tips.setVisibility(View.VISIBLE);
				handle.sendEmptyMessageDelayed(3, 3000);
				return;
			}else{
				duration = TimeFormat.formatHideHour(dur);
			}
		}
		
		String ip = sp.getString("ipaddress", CommConst.MAGIC_EYE_LOCAL_IP);
		// The resource URL comes from filesPath at the same position, under /dav/.
		String url_base = "http://" + ip + "/dav/" + filesPath.get(postion).getPath();
		
		Intent intent = new Intent(getActivity(), IssueNewContentActivity.class);
		Bundle bundle=new Bundle();
		bundle.putString("thumbnailpath", url);
		bundle.putSerializable("respath", url_base);
		bundle.putString("duration", duration);
		bundle.putInt("status", 1);
		// All values travel in one Bundle under the extra respath with status 1, and the host
		// activity is finished once the next screen is started.
		intent.putExtra("respath", bundle);
		startActivity(intent);
		getActivity().finish();
	}

}
