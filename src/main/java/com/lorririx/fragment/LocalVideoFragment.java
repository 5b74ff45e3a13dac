/*
 * Shows the phone's locally stored videos in a grid, lets the user play, check, share or delete
 * them, and drives the album title bar's edit controls. Half a second after the activity is
 * created, a background scan is started through the LocalVideoManager singleton. When the manager
 * reports op 3, the fragment queries the stored file list, and the query listener posts message
 * 1001 with the files, or 1002 when there are none, which handleMessage applies on the UI thread.
 * Deletion runs on a pool thread, removes entries from the adapter's list through a posted
 * runnable and then sends 1003, or 1004 on any exception. The mScanning flag is shared by the
 * delayed start, the scan listener, onResume and clear().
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorririx.db.helper.DBQueryListListener;
import com.lorririx.entity.LocalFile;
import com.lorririx.entity.MagicEyeState;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.fragment.adapter.LocalVideoAdapter;
import com.lorririx.fragment.controller.LocalVideoController;
import com.lorririx.localmedia.LocalVideoManager;
import com.lorririx.log.Log;
import com.lorririx.magiceye.CommonActivity;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.magiceye.manager.MagicEyeBindManager;
import com.lorririx.player.ResourcePlayer;
import com.lorririx.utils.NetworkUtil;
import com.lorririx.utils.SharedPreferencesUtil;
import com.lorririx.utils.StringUtils;
import com.lorririx.utils.ThreadPoolManager;
import com.lorririx.utils.VideoContentUtils;
import com.lorririx.utils.WifiUtils;
import com.lorririx.widget.dialog.AlbumDeleteDialog;
import com.lorririx.widget.dialog.MobileConnectWifiDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocalVideoFragment extends AbsChildFragment {

    private static final String TAG = LocalVideoFragment.class.getSimpleName();
    /**
     * Host activity, cast in onCreateView; used for toggle(), the dialogs and the analytics
     * events.
     */
    private CommonActivity mAlbumActivity;
    // ===========file list============
    private LocalVideoAdapter mLocalVideoAdapter;
    /**
     * True from the moment the delayed start in onActivityCreated begins a scan until the manager
     * reports op 3 or clear() runs; onResume rescans while it is still true.
     */
    private AtomicBoolean mScanning;
    private GridView mGridView;
    /**
     * Empty-state panel, shown for message 1002, and for 1003 when no files remain.
     */
    private LinearLayout mTipsScanNoResult;
    /**
     * Base context of the host activity, used for the adapter, controller, preferences, toasts and
     * intents.
     */
    private Context mSubContext;
    private TextView mStorageSize;
    private ProgressBar mStorageProgress;
    /**
     * Last file clicked or long-clicked, or the first checked one when sharing.
     */
    private LocalFile item;
    /**
     * Preferences wrapper holding the SD-card change flag and the values keyed "my" plus a Wi-Fi
     * name that the share button looks up.
     */
    private SharedPreferencesUtil sp;
    /**
     * Built in onCreateView with the sub context and this fragment's handler.
     */
    private LocalVideoController mLocalVideoController;

    /**
     * Sets the tab title and starts with no scan marked as running; views are built later in
     * onCreateView.
     */
    public LocalVideoFragment(){
        super();
        mTitle = "手机存储";
        mScanning = new AtomicBoolean(false);
    }
    
    /**
     * Delays the first scan by 500 ms on the handler, and skips starting it if a scan is already
     * marked as running.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.i(TAG, "onActivityCreated begin");
        super.onActivityCreated(savedInstanceState);
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!mScanning.get()) {
                    mScanning.set(true);
                    startScan(true);
                }
            }
        }, 500);
    }
    
    /**
     * True only once the adapter exists and holds at least one file; the edit button uses this to
     * decide whether edit mode may open.
     */
    public boolean hasLocalFiles() {
        return mLocalVideoAdapter != null && mLocalVideoAdapter.getCount() > 0;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate begin");
        super.onCreate(savedInstanceState);
    }

    /**
     * Drops any selection left from before, and rescans when the stored SD-card flag is set or the
     * last scan has not reported completion. Leaves edit mode when there are files, so the title
     * bar shows the normal edit icon.
     */
    @Override
    public void onResume() {
        Log.i(TAG, "onResume begin ");
        super.onResume();
        MobclickAgent.onPageStart(TAG);
        mLocalVideoAdapter.clearCheckedItem();
        boolean isSdcardChange = sp.getBoolean("sdcardstatuschange", false);
        if (isSdcardChange || mScanning.get()) {
            startScan(true);
            // The flag is reset after a rescan is started, so one stored change causes one rescan.
            sp.setBoolean("sdcardstatuschange", false);
        }

        if(mLocalVideoAdapter.getCount() > 0 && mAlbumTitleBar != null){
            setEditMode(false, true, false);
        }
    }

    /**
     * Leaves edit mode and clears checks when the page is hidden, so returning does not show an
     * old selection.
     */
    @Override
    public void onPause() {
        if(mAlbumTitleBar != null && mAlbumTitleBar.isEditMode()){
            setEditMode(false, true, false);
        }
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    /**
     * Stops the singleton's scan and then empties this fragment's list and resets its scanning
     * flag through clear().
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy begin");
        super.onDestroy();
        LocalVideoManager.getInstance().stopScan();
        clear();
    }

    /**
     * Applies scan and delete results on the UI thread: 1001 carries the file list, 1002 means the
     * query found none, 1003 follows a deletion and 1004 reports a failed one.
     */
    @Override
    public void handleMessage(Message msg) {
        Log.i(TAG, "handleMessage what= " + msg.what);
        switch (msg.what) {
        case 1001:
            // Drops any further queued 1001 messages, so only this list is applied.
            mHandler.removeMessages(1001);
            // Leaves edit mode and clears checks before the list is replaced, since checked
            // positions would no longer match the new data.
            setEditMode(false, true, false);
            mTipsScanNoResult.setVisibility(View.GONE);
            ArrayList<LocalFile> localFiles = (ArrayList<LocalFile>) msg.obj;
            mLocalVideoAdapter.updateLocalVideo(localFiles);
            break;
        case 1002:
            // noRes true shows the edit_magic_eye_disconnect icon in place of the normal edit
            // icon.
            setEditMode(false, true, true);
            mTipsScanNoResult.setVisibility(View.VISIBLE);

            break;
        case 1003:
            // The runnable posted before this message has already trimmed the list, so this count
            // is taken after the deletion.
            if (mLocalVideoAdapter.getCount() <= 0) {
                setEditMode(false, true, true);
                mTipsScanNoResult.setVisibility(View.VISIBLE);
            }
            mLocalVideoAdapter.clearCheckedItem();
            mLocalVideoAdapter.notifyDataSetChanged();
            break;
        case 1004:
            Toast.makeText(mContext, "删除失败", Toast.LENGTH_LONG).show();
            break;
        default:
            break;
        }
    }

    /**
     * Builds the layout, adapter and listeners only on the first call, while mContainer is null;
     * later calls reuse them, and the base class returns the view. Returns null when there is no
     * container to attach to.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        Log.i(TAG, "onCreateView begin");
        if (container == null) {
            return null;
        }
        if (mContainer == null) {
            Log.i(TAG, "onCreateView mContainer is null");
            mAlbumActivity = (CommonActivity) getActivity();
            mSubContext = mAlbumActivity.getBaseContext();
            mContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(
                    R.layout.local_video_frame, null);
            mLocalVideoController = new LocalVideoController(mSubContext, mHandler);
            mGridView = (GridView) mContainer.findViewById(R.id.grid_view);
            mLocalVideoAdapter = new LocalVideoAdapter(mSubContext);
            mGridView.setAdapter(mLocalVideoAdapter);
            mGridView.setOnItemClickListener(mOnItemClickListener);
            mGridView
            .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                // Checks the pressed file and enters edit mode without clearing, so that file
                // stays checked; returning true consumes the long press so no item click follows
                // it.
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    Log.i(TAG, "mGridView onLongClick position = " + position
                            + "id = " + id);
                    // Ignores ids outside the current list.
                    if (id >= 0
                            && id < mLocalVideoAdapter.getLocalVideos()
                            .size()) {
                        ArrayList<LocalFile> allLocalFile = mLocalVideoAdapter
                                .getLocalVideos();
                        item = allLocalFile.get(position);
                        mLocalVideoAdapter.checkItem(position);
                        setLongClickEditMode();
                    }
                    return true;
                }
            });
            mStorageSize = (TextView) mContainer
                    .findViewById(R.id.storage_size);
            mTipsScanNoResult = (LinearLayout) mContainer
                    .findViewById(R.id.tips_scan_no_result);

            sp = new SharedPreferencesUtil(mSubContext);
            mContainer.setFocusableInTouchMode(true);
            mContainer.requestFocus();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     *  Clears the grid adapter and the loaded file list.
     */
    @Override
    public final void clear(){
        // Marks no scan as running, so the next onResume rescans only if the SD-card flag is set.
        if (mScanning.get()) {
            mScanning.set(false);
        }
        if (mGridView != null) {
            // Detaching the adapter keeps the grid from drawing from the list that is emptied
            // next.
            mGridView.setAdapter(null);
        }
        mLocalVideoAdapter.getLocalVideos().clear();
        super.clear();
    }

    /**
     * Runs on the "common" pool: registers the listener first so the completion report reaches
     * this fragment, then asks the manager to scan, passing scan through unchanged.
     */
    private void startScan(final boolean scan) {
        ThreadPoolManager.getExecutor("common").execute(
                new Runnable() {

                    @Override
                    public void run() {
                        Log.i(TAG, "startScan begin");
                        LocalVideoManager.getInstance()
                        .setOnLocalMediaChangedListener(
                                mOnLocalMediaChangedListener);
                        LocalVideoManager.getInstance().scan(scan);
                    }
                });

    }

    /**
     * Only op 3 is handled: it clears the scanning flag and loads the stored file list; other ops,
     * and dir, are only logged. UI work from here goes through the handler.
     */
    private LocalVideoManager.OnLocalMediaChangedListener mOnLocalMediaChangedListener = new LocalVideoManager.OnLocalMediaChangedListener() {

        @Override
        public void onChanged(int op, String dir) {
            Log.i(TAG, "OnLocalMediaChangedListener  onChanged op = " + op
                    + ",dir= " + dir);
            switch (op) {
            case 3:
                if (mScanning.get()) {
                    mScanning.set(false);
                }
                searchLocalVideoFromDB();
                break;

            default:
                break;
            }
        }

    };

    /**
     * Handles title bar buttons routed here by view id; unknown ids are ignored.
     */
    public void onClickEvent(View v){
        switch (v.getId()) {
        case R.id.titlebar_navigation:
        case R.id.titlebar_title_arrow:
            if(mAlbumActivity != null){
                mAlbumActivity.toggle();
            }
            break;
        // Sharing needs a signed-in user with a non-empty uid and a connection.
        case R.id.titlebar_share:
            MagicEyeUser user = AccountManager.getInstance().getMagicEyeUser();
            if (user != null && !user.getUid().equals("")) {
                boolean isWifiConnect = NetworkUtil
                        .isConnectInternet(mSubContext);
                if (isWifiConnect) {
                    String ssid = WifiUtils.getInstance(mAlbumActivity)
                            .getWifiConnectionInfo().getSSID().toLowerCase();
                    // On an SSID containing "moyan", no file is shared. If a preference keyed "my"
                    // plus the current Wi-Fi name holds a non-empty value, the connect dialog
                    // opens; otherwise a toast is shown.
                    if (ssid.contains("moyan")) {
                        if (!sp.getString("my"
                                + WifiUtils.getInstance(mSubContext)
                                .getWifiName(), "").equals("")) {
                            ShowConnectWifiDialog();
                        } else {
                            Toast.makeText(mSubContext, "请先连接魔眼！", Toast.LENGTH_SHORT)
                            .show();
                        }
                    } else {
                        // Share needs at least one checked item; the first one checked is shared.
                        if (mLocalVideoAdapter != null
                                && mLocalVideoAdapter.getCheckItems() != null
                                && mLocalVideoAdapter.getCheckItems().size() > 0) {
                            int position = mLocalVideoAdapter.getCheckItems()
                                    .get(0);
                            // The shared file is path, "/" and name; for example path /sdcard/v
                            // and name a.mp4 give /sdcard/v/a.mp4, passed to ResourcePlayer with
                            // sharestatus 1.
                            item = mLocalVideoAdapter.getLocalVideos().get(position);
                            String url_base = null;
                            if (item != null) {
                                url_base = item.getPath() + "/"
                                        + item.getName();
                            }
                            Intent intent = new Intent(mSubContext,
                                    ResourcePlayer.class);
                            intent.putExtra("sharepath",
                                    url_base);
                            intent.putExtra("sharestatus",
                                    1);
                            startActivity(intent);
                        }
                    }
                } else {
                    // Reached when the first connection check failed; the check is repeated before
                    // the network-error toast.
                    if (!NetworkUtil.isConnectInternet(mSubContext)) {
                        Toast.makeText(mSubContext, "网络异常！", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                Toast.makeText(mSubContext, "用户未登录，请先登录!", Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.titlebar_check_all:
            // Toggles between checking every file and none, keeping the check-all button's
            // selected state in step with the adapter.
            if (mAlbumTitleBar.checkAll.isSelected()) {
                mAlbumTitleBar.checkAll.setSelected(false);
                mLocalVideoAdapter.clearCheckedItem();
            } else {
                mAlbumTitleBar.checkAll.setSelected(true);
                mLocalVideoAdapter.checkAll();
            }
            setUnselectedBtnBG();
            mLocalVideoAdapter.notifyDataSetChanged();
            break;
        case R.id.titlebar_edit:
            if (hasLocalFiles()) {
                setEditMode(true, true, false);
            }
            break;
        case R.id.titlebar_finish:
            setEditMode(false, true, false);
            break;
        case R.id.titlebar_delete:
            // Confirmation is asked only when something is checked; otherwise the
            // select_delete_file text is shown.
            if (mLocalVideoAdapter.getCheckItemCount() > 0) {
                showDeleteDialog();
            } else {
                String showTxt = mContext.getResources().getString(
                        R.string.select_delete_file);
                Toast.makeText(mContext, showTxt, Toast.LENGTH_SHORT).show();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Leaves edit mode, then shows a centred dialog whose confirm button sets the bind manager's
     * state to CONNECT_NET and calls gotoMagicEyeActivity(100) on the host.
     */
    private void ShowConnectWifiDialog() {
        setEditMode(false, true, false);
        MobileConnectWifiDialog confirm = new MobileConnectWifiDialog(
                mAlbumActivity, R.style.DialogTheme);
        int mScreenWidth = StormApplication.getInstance().mScreenWidth;
        confirm.getWindow().setGravity(Gravity.CENTER);
        confirm.setClickConfirmListener(new MobileConnectWifiDialog.DialogBtnClickListener() {

            @Override
            public void clickConfirmBtn() {
                MagicEyeBindManager.getInstance(mAlbumActivity)
                .setmMagicEyeState(MagicEyeState.CONNECT_NET);
                mAlbumActivity
                .gotoMagicEyeActivity(100);
            }
        });
        confirm.show();
    }

    /**
     * Joins folder and name with "/" to play the file, then records an analytics event for that
     * name.
     */
    private void startPlay(String filePath, String fileName) {
        String url = filePath + "/" + fileName;
        VideoContentUtils.startPlay(mSubContext, url);
        reportPlayerTimes(fileName);;
    }
    
    /**
     * Sends one event with type 1, chosen by a substring match on the name: ".mp4" (lower case
     * only) counts as video, ".jpg" or ".JPG" as picture, and anything else sends nothing. For
     * example "a.mp4" sends video_player_times, while "a.MP4" sends none.
     */
    private void reportPlayerTimes(String fileName){
        if(StringUtils.isEmpty(fileName)){
            return;
        }
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("type", "1");
        if(fileName.contains(".mp4")){
            MobclickAgent.onEvent(mAlbumActivity, "video_player_times", maps);
        }else if(fileName.contains(".jpg") || fileName.contains(".JPG")){
            MobclickAgent.onEvent(mAlbumActivity, "picture_player_times", maps);
        }
    }

    // ========================edit model==============================

    public void setEditMode(boolean flag, boolean clear, boolean noRes)
    {
        // flag enters edit mode, clear drops checked items first, and noRes picks the disconnect
        // icon over the normal one when leaving. Nothing happens before the adapter exists, and
        // the entering branch uses mAlbumTitleBar directly, so it expects the title bar to be set.
        if (mLocalVideoAdapter != null) {

            if (clear) {
                mLocalVideoAdapter.clearCheckedItem();
            }

            // Check-all is reset in both directions, so it starts unselected on entering edit
            // mode.
            if (mAlbumTitleBar != null) 
                mAlbumTitleBar.checkAll.setSelected(false);

            if (flag) {
                mAlbumTitleBar.setEditMode(true);
                mAlbumTitleBar.setTitleBarEditButtonsVisibility(View.VISIBLE);
                mAlbumTitleBar.setTransferVisibility(View.GONE);
                mAlbumTitleBar.setTitleBarNoEditButtonVisibility(View.GONE);
                // Delete and share start enabled or disabled according to whether any file is
                // already checked.
                setUnselectedBtnBG();
                mLocalVideoAdapter.setEditMode(true);
            } else {
                if (mAlbumTitleBar != null) {
                    mAlbumTitleBar.setEditMode(false);
                }
                if (noRes) {
                    if (mAlbumTitleBar != null) {
                        mAlbumTitleBar
                        .setEditBG(R.drawable.edit_magic_eye_disconnect);
                    }
                } else {
                    if (mAlbumTitleBar != null) {
                        mAlbumTitleBar
                        .setEditBG(R.drawable.titlebar_edit_icon);
                    }
                }
                if (mAlbumTitleBar != null) {
                    mAlbumTitleBar.setTitleBarEditButtonsVisibility(View.GONE);
                    mAlbumTitleBar.setTitleBarNoEditButtonVisibility(View.VISIBLE);
                }
                mLocalVideoAdapter.setEditMode(false);
            }
            mLocalVideoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Enters edit mode like setEditMode(true, ...) but keeps checked items, so the long-pressed
     * file stays checked; title bar steps are skipped when there is no title bar.
     */
    public void setLongClickEditMode() {
        if (mLocalVideoAdapter != null) {
            if (mAlbumTitleBar != null) {
                mAlbumTitleBar.setEditMode(true);
                mAlbumTitleBar.setTitleBarEditButtonsVisibility(View.VISIBLE);
                mAlbumTitleBar.setTransferVisibility(View.GONE);
                mAlbumTitleBar.setTitleBarNoEditButtonVisibility(View.GONE);
            }
            setUnselectedBtnBG();
            mLocalVideoAdapter.setEditMode(true);
        }
        mLocalVideoAdapter.notifyDataSetChanged();
    }

    /**
     * Both buttons leave edit mode with clear false: on confirm, the pool-thread deletion still
     * reads the adapter's checked positions, and message 1003 clears them once it is done.
     */
    private void showDeleteDialog() {
        AlbumDeleteDialog confirm = new AlbumDeleteDialog(mAlbumActivity,
                R.style.DialogTheme);
        confirm.setClickConfirmListener(new AlbumDeleteDialog.DeleteDialogClickListener() {

            @Override
            public void confirm() {
                deleteLocalFile();
                setEditMode(false, false, false);
            }

            @Override
            public void cancel() {
                setEditMode(false, false, false);
            }
        });
        mAlbumActivity.getWindowManager();
        int mScreenWidth = StormApplication.getInstance().mScreenWidth;
        confirm.getWindow().setGravity(Gravity.CENTER);
        confirm.show();

    }

    // ======================click event===========================
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        // Ignores ids outside the list and files that are gone or unreadable on disk. In edit mode
        // the file is toggled only while the delete button is visible, and check-all follows
        // whether every file is checked; outside edit mode the file is played.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            Log.d(TAG, "onItemClick.position=" + id);
            ArrayList<LocalFile> allLocalFile = mLocalVideoAdapter
                    .getLocalVideos();
            if (id < 0 || id >= mLocalVideoAdapter.getLocalVideos().size()) {
                return;
            }
            item = allLocalFile.get(position);
            File targetFile = new File(item.getPath() + "/" + item.getName());
            if (!targetFile.exists() || !targetFile.canRead()) {
                return;
            }
            if (mLocalVideoAdapter.isEditMode()) {
                if (mAlbumTitleBar.delete != null
                        && mAlbumTitleBar.delete.getVisibility() == View.VISIBLE) {
                    mLocalVideoAdapter.checkItem(position);
                    if (mLocalVideoAdapter.isCheckAll()) {
                        mAlbumTitleBar.checkAll.setSelected(true);
                    } else {
                        mAlbumTitleBar.checkAll.setSelected(false);
                    }
                }
                setUnselectedBtnBG();
                mLocalVideoAdapter.notifyDataSetChanged();
            }else{
                startPlay(item.getPath(),item.getName());
            }
        }

    };
    
    /**
     * Waits 500 ms on the handler before asking the manager for every stored file; the result
     * arrives through mDBQueryListListener.
     */
    private void searchLocalVideoFromDB(){
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LocalVideoManager.getInstance().getAllLocalFile(mDBQueryListListener);                
            }
        }, 500);
    }

    /**
     * Turns the query result into a handler message: a non-empty list is sent as 1001, and null or
     * empty as 1002. isMore is not read.
     */
    private DBQueryListListener<LocalFile> mDBQueryListListener = new DBQueryListListener<LocalFile>() {

        @Override
        public void onResult(ArrayList<LocalFile> arrayList, boolean isMore) {
            if (arrayList != null && arrayList.size() > 0) {
                Message msg = Message.obtain();
                msg.what = 1001;
                msg.obj = arrayList;
                mHandler.sendMessage(msg);
            } else {
                mHandler.sendEmptyMessage(1002);
            }

        }
    };

    // =============delete target local file======================

    private void deleteLocalFile() {
        // Runs on the "commnity_pool" pool. Each checked file that exists on disk is deleted and
        // queued for removal from the list, while a checked entry whose file is already gone stays
        // listed. For checked positions [4, 1, 2], the walk visits 4, 2, then 1.
        Log.i(TAG, "deleteLocalFile");
        ThreadPoolManager.getExecutor("commnity_pool")
        .execute(new Runnable() {

            @Override
            public void run() {
                try {
                    ArrayList<LocalFile> allLocalFile = mLocalVideoAdapter
                            .getLocalVideos();
                    List<Integer> checkedItems = mLocalVideoAdapter.getCheckItems();
                    List<LocalFile> failList = new ArrayList<LocalFile>();
                    final List<LocalFile> removedList = new ArrayList<LocalFile>();
                    // Checked positions are sorted and walked from last to first, so removing an
                    // entry does not shift the indexes still to be visited.
                    Collections.sort(checkedItems);
                    for (int i = checkedItems.size() - 1; i >= 0; i--) {
                        int position = checkedItems.get(i);
                        // An empty list skips every position, so nothing is removed.
                        if (allLocalFile.size() > 0) {
                            LocalFile localFile = allLocalFile.get(position);
                            String path = localFile.getPath();
                            String name = localFile.getName();
                            File item = new File(path + File.separator + name);
                            if (item.exists()) {
                                boolean flag = item.delete();
                                removedList.add(localFile);
                            }
                        }
                    }
                    // The list behind the grid is changed on the UI thread, before message 1003.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (LocalFile removed : removedList) {
                                mLocalVideoAdapter.getLocalVideos().remove(removed);
                            }
                        }
                    });
                    mHandler.sendEmptyMessage(1003);
                    Log.i(TAG, "mLocalVideoAdapter localvideo size"
                            + mLocalVideoAdapter.getLocalVideos().size());
                    Log.i(TAG, "delete local file success");
                } catch (Exception e) {
                    Log.i(TAG, "deleteLocalFile Excepiont", e);
                    // Any exception, such as a checked position past the end of the list, ends the
                    // task with message 1004.
                    mHandler.sendEmptyMessage(1004);
                }
            }
        });
    }

    /**
     * Enables delete and share with their active icons when at least one file is checked;
     * otherwise disables both and shows the disabled icons.
     */
    private void setUnselectedBtnBG() {
        if (mLocalVideoAdapter.getCheckItemCount() > 0) {
            if (mAlbumTitleBar != null && mAlbumTitleBar.delete != null) {
                mAlbumTitleBar.setDeleteBG(R.drawable.titlebar_delete_ico_selector);
                mAlbumTitleBar.delete.setEnabled(true);
                mAlbumTitleBar.share.setEnabled(true);
                mAlbumTitleBar.setShareBG(R.drawable.titlebar_share_ico_selector);
            }
        } else {
            if (mAlbumTitleBar.delete != null) {
                mAlbumTitleBar.delete.setEnabled(false);
                mAlbumTitleBar.share.setEnabled(false);
                mAlbumTitleBar.setDeleteBG(R.drawable.delete_disable_bg);
                mAlbumTitleBar.setShareBG(R.drawable.share_disable);
            }
        }
    }
}
