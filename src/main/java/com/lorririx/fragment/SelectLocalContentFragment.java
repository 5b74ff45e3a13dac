/*
 * Lists media files found on the device in a grid and lets the user pick one to publish, or tick
 * items in edit mode. When the list is empty on resume, a scan is started through
 * LocalVideoManager. Its change callback queries the stored files, and the query result is posted
 * to mHandler and applied in handleMessage, which either fills the adapter or shows a no-result
 * hint. Picking an item outside edit mode probes the length of MP4 files with MediaPlayer and
 * rejects files over five hours with a short-lived tip. Otherwise it opens IssueNewContentActivity
 * with the path and formatted duration and finishes the host activity.
 */
package com.lorririx.fragment;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorririx.db.helper.DBQueryListListener;
import com.lorririx.entity.LocalFile;
import com.lorririx.fragment.adapter.SelectLocalVideoAdapter;
import com.lorririx.localmedia.LocalVideoManager;
import com.lorririx.log.Log;
import com.lorririx.magiceye.BaseFragmentActivity;
import com.lorririx.magiceye.IssueNewContentActivity;
import com.lorririx.magiceye.R;
import com.lorririx.player.GL2JNIActivity;
import com.lorririx.player.imageplayer.ImagePlayerActivity;
import com.lorririx.utils.TimeFormat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class SelectLocalContentFragment extends AbsChildFragment implements SelectLocalVideoAdapter.SelectLocalClickListener{
    private static final String TAG = SelectLocalContentFragment.class.getSimpleName();

    private BaseFragmentActivity mActivity;
    private Context mSubContext;
    private SelectLocalVideoAdapter mLocalVideoAdapter;
    private GridView mGridView;
    private AtomicBoolean mScanning;

    // Storage
    private TextView mStorageSize;
    private ProgressBar mStorageProgress;
    private LinearLayout mTipsScanNoResult;
    private TextView tips;

    public SelectLocalContentFragment() {
        mTitle = "手机存储";
        mScanning = new AtomicBoolean(false);
        
    }
    
    private LocalVideoManager.OnLocalMediaChangedListener mOnLocalMediaChangedListener = new LocalVideoManager.OnLocalMediaChangedListener() {
        
        @Override
        public void onChanged(int op, String dir) {
            Log.i(TAG, "OnLocalMediaChangedListener  onChanged op = " + op + ",di r= "+ dir);
            // Only op value 3 reloads the list from the database; other values are logged and
            // ignored.
            switch (op) {
            case 3:
                searchLocalVideoFromDB();
                break;

            default:
                break;
            }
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

        // Ticked items are dropped on every resume, so a return from another screen starts with
        // nothing checked.
        mLocalVideoAdapter.clearCheckedItem();

        // A scan is started only while the adapter holds no files; a filled list is kept as it is,
        // so returning to the page does not rescan.
        if (0 == mLocalVideoAdapter.getLocalVideos().size()) {
            startScan();
        } else {
            if (mScanning.get()) {
            }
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
        clear();
    }

    @Override
    public void handleMessage(Message message) {
        // 1001 carries the file list from mDBQueryListListener, 1002 marks an empty query result,
        // and 1003 is the delayed message from goActivity that hides the duration tip.
        switch (message.what) {
            case 1001:
                @SuppressWarnings("unchecked")
                ArrayList<LocalFile> localFiles = (ArrayList<LocalFile>) message.obj;
                mLocalVideoAdapter.updateLocalVideo(localFiles);
                break;
            case 1002:
                mTipsScanNoResult.setVisibility(View.VISIBLE);
                break;
            case 1003:
                tips.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView begin");
        
        View view = null;
        if (container == null)
            return view;

        // Built once per instance; later calls reuse mContainer and the same adapter, so files
        // already loaded survive a view rebuild.
        if (mContainer == null) {
            Log.i(TAG, "onCreateView mContainer is null");

            mActivity = (BaseFragmentActivity) getActivity();
            mSubContext = mActivity.getBaseContext();
            mContainer = (ViewGroup) getActivity().getLayoutInflater().inflate(R.layout.local_video_frame,
                            null);
            mGridView = (GridView) mContainer.findViewById(R.id.grid_view);
            mLocalVideoAdapter = new SelectLocalVideoAdapter(mSubContext, this);
            mGridView.setAdapter(mLocalVideoAdapter);
            tips = (TextView) mContainer.findViewById(R.id.tv_local_tips);
            
            mGridView.setOnItemClickListener(mOnItemClickListener);;

            // Storage
            mStorageSize = (TextView) mContainer.findViewById(R.id.storage_size);

            // Scan
            mTipsScanNoResult = (LinearLayout) mContainer.findViewById(R.id.tips_scan_no_result);

            // The root is made focusable and takes focus even in touch mode.
            mContainer.setFocusableInTouchMode(true);
            mContainer.requestFocus();
            
        }

        view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    /**
     * Resets the scan flag, detaches the adapter from the grid and empties the adapter's file
     * list, so a later onResume on this instance would see an empty list and scan again.
     */
    @Override
    public final void clear() {
        if (mScanning.get()) {
            mScanning.set(false);
        }

        if (mGridView != null) {
            mGridView.setAdapter(null);
        }
        
        mLocalVideoAdapter.getLocalVideos().clear();
        super.clear();
    }

    private void startScan() {
        Log.i(TAG, "startScan begin");
        // The listener is registered before scan(true) so a change reported by the scan reaches
        // this fragment.
        LocalVideoManager.getInstance().setOnLocalMediaChangedListener(mOnLocalMediaChangedListener);
        LocalVideoManager.getInstance().scan(true);
    }

    private void startPlay(String path, String name) {
        if (name.contains(".mp4") || name.contains(".MP4")) {
            Intent intent = new Intent(getActivity(), GL2JNIActivity.class);
            intent.putExtra("playpath", path + "/" + name);
            startActivity(intent);
        } else {
            Intent intent = new Intent(getActivity(), ImagePlayerActivity.class);
            intent.putExtra("imagepath", path + "/" + name);
            startActivity(intent);
        }
    }

    private void searchLocalVideoFromDB() {
        LocalVideoManager.getInstance().getAllLocalFile(mDBQueryListListener);
    }

    private DBQueryListListener<LocalFile> mDBQueryListListener = new DBQueryListListener<LocalFile>() {

        @Override
        public void onResult(ArrayList<LocalFile> models, boolean isFinished) {
            // Every callback posts a message whether or not isFinished is set: a non-empty list
            // goes to the grid through 1001, and a null or empty one shows the no-result tip
            // through 1002.
            if (null != models && models.size() > 0) {
                Message msg = Message.obtain();
                msg.what = 1001;
                msg.obj = models;
                mHandler.sendMessage(msg);
            } else {
                mHandler.sendEmptyMessage(1002);
            }
        }
    };
    
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
             Log.d(TAG, "onItemClick.position=" + id);
            ArrayList<LocalFile> allLocalFile = mLocalVideoAdapter.getLocalVideos();

            // Clicks whose id lies outside the current list are ignored.
            if (id < 0 || id >= mLocalVideoAdapter.getLocalVideos().size())
                return;

            LocalFile localFile = allLocalFile.get(position);
            File f = new File(localFile.getPath());
            // Items whose stored path is missing or unreadable do nothing.
            if (!f.exists() || !f.canRead()) {
                return;
            }

            // In edit mode a click ticks the item only while the delete button is visible, and the
            // delete button is enabled exactly when at least one item is ticked; the grid is then
            // redrawn to show the new check state.
            if (mLocalVideoAdapter.isEditMode()) {
                if (null != mAlbumTitleBar.delete
                        && mAlbumTitleBar.delete
                                .getVisibility() == View.VISIBLE) {
                    mLocalVideoAdapter.checkItem(position);
                }
                if (0 < mLocalVideoAdapter
                        .getCheckItemCount()) {
                    if (null != mAlbumTitleBar.delete) {
                        mAlbumTitleBar.delete
                                .setEnabled(true);
                    }
                } else {
                    if (null != mAlbumTitleBar.delete) {
                        mAlbumTitleBar.delete
                                .setEnabled(false);
                    }
                }
                mLocalVideoAdapter.notifyDataSetChanged();
            } else {
                String path = "file://" + localFile.getPath() + "/"
                        + localFile.getName();
                goActivity(position,path);
            }
        }
    };
    
    @Override
    public void goActivity(int postion, String path) {
        String playPath = path;
        String strPlayTime = null;

        // Only paths containing ".mp4", in any letter case, are probed for their length; other
        // media go on with a null duration.
        if (path.toLowerCase(Locale.US).contains(".mp4")) {
            playPath = null;
            String resourcePath = path;

            if (resourcePath.contains("file://")) {
                playPath = resourcePath
                        .replace("file://", "");
            }

            MediaPlayer player = new MediaPlayer();
            File file = new File(playPath);

            // Failures while setting the source or preparing are only printed, and the duration is
            // still read afterwards.
            try {
                player.setDataSource(playPath);
                player.prepare();
            } catch (IllegalArgumentException e1) {
                e1.printStackTrace();
            } catch (SecurityException e1) {
                e1.printStackTrace();
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            
            // getDuration is in milliseconds, so dividing by 1000 gives seconds, and 18000 seconds
            // is five hours. A file of 18001 seconds is rejected: the tip is shown and message
            // 1003 hides it after 2000 ms.
            if (player.getDuration() / 1000 > 18000) {
                tips.setVisibility(View.VISIBLE);
                mHandler.sendEmptyMessageDelayed(1003, 2000);
                player.reset();
                return;
            } else {

                // The duration passed on is in whole seconds; for example, 125400 ms becomes 125
                // before formatting.
                strPlayTime = TimeFormat.formatHideHour(player.getDuration() / 1000);

                player.reset();
            }
        }

        // All values travel in one Bundle stored under the extra key respath; the same path also
        // fills thumbnailpath and the bundle's own respath entry, and status is fixed at 0.
        Intent intent = new Intent(getActivity(), IssueNewContentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString(
                "thumbnailpath",
                path);
        bundle.putSerializable("respath", path);
        bundle.putString("duration", strPlayTime);
        bundle.putInt("status", 0);
        intent.putExtra("respath", bundle);
        startActivity(intent);
        // Finishing the host activity closes the selection screen once the publish screen has been
        // started.
        getActivity().finish();
    }
}
