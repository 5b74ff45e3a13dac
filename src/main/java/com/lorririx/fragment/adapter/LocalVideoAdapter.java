/*
 * Backs a list of local image and video files, each row showing a thumbnail loaded through
 * ImageLoaderUtil, a play icon for .mp4 names and, in edit mode, a check icon. Selection is kept
 * as a list of row positions, not of files, so updateLocalVideo replaces the rows without touching
 * which positions are checked. Callers toggle positions with checkItem or checkAll and then call
 * notifyDataSetChanged themselves, since none of the selection methods or setEditMode refresh the
 * view.
 */
package com.lorririx.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lorririx.entity.LocalFile;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.utils.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

public class LocalVideoAdapter extends BaseAdapter {

	private static final String TAG = LocalVideoAdapter.class.getSimpleName();
	private Context context;
	private ArrayList<LocalFile> mLocalVideos;
	/**
	 * Positions into mLocalVideos that are checked; checkItem and checkAll each add a position at
	 * most once.
	 */
	private List<Integer> mCheckedItems;
	private boolean mEditMode;
	private DisplayImageOptions mDisplayImageOptions;
	
	
	public LocalVideoAdapter(Context context) {
		this.context = context;
		mEditMode = false;
		mLocalVideos = new ArrayList<LocalFile>();
		mCheckedItems = new ArrayList<Integer>();
		// One option set is built here and reused for every row, with the default video picture
		// shown while loading.
		mDisplayImageOptions = ImageLoaderUtil.getDefaultImageBuilder(R.drawable.video_pic_default)
												.showImageOnLoading(R.drawable.video_pic_default)
												.build();
	}
	
	@Override
	public int getCount() {
		// Returns 0 for an empty list; otherwise there is one row per file.
		return (mLocalVideos != null && mLocalVideos.size() > 0 ? mLocalVideos.size() : 0);
	}

	@Override
	public Object getItem(int position) {
		return mLocalVideos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A view without a ViewHolder tag is treated like a fresh one and inflated again.
		if (convertView == null || convertView.getTag() == null) {
			viewHolder = new ViewHolder();
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.local_video_item, null);
			viewHolder.snapshot = (ImageView) convertView.findViewById(R.id.snapshot);
			viewHolder.play = (ImageView) convertView.findViewById(R.id.play);
			int screenWidth = StormApplication.getInstance().mScreenWidth;
			// Rows keep a 2:1 thumbnail by setting its height to half the screen width, e.g. 1080
			// gives 540.
			viewHolder.snapshot.getLayoutParams().height = screenWidth / 2;
			viewHolder.videoItemCheck = (ImageView) convertView.findViewById(R.id.video_item_check);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (mLocalVideos != null && mLocalVideos.size() > position) {
			LocalFile item = mLocalVideos.get(position);
			if (mEditMode) {
				viewHolder.videoItemCheck.setVisibility(View.VISIBLE);
				// Starts unchecked; the check-state block below overwrites this image.
				viewHolder.videoItemCheck.setImageResource(R.drawable.item_check_off_ico);
			} else {
				viewHolder.videoItemCheck.setVisibility(View.GONE);
			}
			
			String path = "file://" + item.getPath() + "/" + item.getName();
			ImageLoaderUtil.displayImage(viewHolder.snapshot, path, mDisplayImageOptions);
			
			// A name matching neither extension leaves the play icon as the recycled row had it.
			if (path.contains(".jpg") || path.contains(".JPG")) {
				viewHolder.play.setVisibility(View.GONE);
			} else if (path.contains(".mp4") || path.contains(".MP4")) {
				viewHolder.play.setVisibility(View.VISIBLE);
			}
			if (mCheckedItems != null) {
				if (!mCheckedItems.isEmpty() && mCheckedItems.contains(position)) {
					viewHolder.videoItemCheck.setImageResource(R.drawable.item_check_on_ico);
				} else {
					viewHolder.videoItemCheck.setImageResource(R.drawable.item_check_off_ico);
				}
			}
		}
		return convertView;
	}
	
	/**
	 * Copies the given items into the adapter's own list, so later changes to the caller's list
	 * are not shown.
	 */
	public void updateLocalVideo(ArrayList<LocalFile> localVideo) {
		mLocalVideos.clear();
		mLocalVideos.addAll(localVideo);
		notifyDataSetChanged();
	}
	
	public boolean isEditMode() {
		return mEditMode;
	}

	public void setEditMode(boolean mEditMode) {
		this.mEditMode = mEditMode;
	}

	public ArrayList<LocalFile> getLocalVideos() {
		return mLocalVideos;
	}
	
	/**
	 * Compares counts only: with three files, three checked positions count as all checked.
	 */
	public boolean isCheckAll() {
		return (mCheckedItems != null && mCheckedItems.size() > 0
				&& mLocalVideos != null && mLocalVideos.size() > 0
				&& mCheckedItems.size() == mLocalVideos.size());
	}
	
	/**
	 * Checks every position once, whatever was checked before.
	 */
	public void checkAll() {
		mCheckedItems.clear();
		for (int i = 0; i < mLocalVideos.size(); i++) {
			mCheckedItems.add(i);
		}
	}
	
	/**
	 * Toggles position i, removing it if checked and adding it otherwise. Removal goes through
	 * indexOf so that remove(int) drops by index, e.g. checked [3, 0] and checkItem(0) leave [3].
	 */
	public void checkItem(int i) {
		if (mCheckedItems != null) {
			if (mCheckedItems.isEmpty()) {
	            mCheckedItems.add(i);
	        } else if (mCheckedItems.contains(i)) {
	            mCheckedItems.remove(mCheckedItems.indexOf(i));
	        } else {
	            mCheckedItems.add(i);
	        }
		}
	}
	
	public void clearCheckedItem() {
		if (mCheckedItems != null) {
			mCheckedItems.clear();
		}
	}
	
	public int getCheckItemCount() {
		return (mCheckedItems != null && !mCheckedItems.isEmpty() ? mCheckedItems.size() : 0);
	}
	
	public List<Integer> getCheckItems() {
		// Returns null rather than an empty list; a non-empty result is the adapter's live list.
		return (mCheckedItems != null && mCheckedItems.size() > 0 ? mCheckedItems : null);
	}
	
	public void clearAllCheckItems() {
		mCheckedItems.clear();
	}
	
	private static class ViewHolder {
		ImageView snapshot;
		ImageView videoItemCheck;
		ImageView play;
	}
}
