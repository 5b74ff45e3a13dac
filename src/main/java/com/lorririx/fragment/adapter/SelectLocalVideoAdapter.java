/*
 * Feeds a list view with local files, one row per LocalFile, each showing a thumbnail loaded from
 * the file's path, a play badge for .mp4 names, and a check mark when edit mode is on.
 * updateLocalVideo replaces the backing list and redraws, while checkItem and clearCheckedItem
 * change a list of checked row positions that getView reads on every bind. Tapping a row's select
 * button hands its position and file URL to the SelectLocalClickListener given to the constructor.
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

public class SelectLocalVideoAdapter extends BaseAdapter {

	private static final String TAG = SelectLocalVideoAdapter.class.getSimpleName();

	private SelectLocalClickListener listener;
	private Context context;
	private boolean mEditMode;
	private ArrayList<LocalFile> mLocalVideos;
	/**
	 * Positions, not items, of the checked rows. updateLocalVideo leaves this list untouched, so a
	 * checked index then marks whatever file sits at that index in the new list.
	 */
	private List<Integer> mCheckedItems;
	private DisplayImageOptions mDisplayImageOptions;

	public SelectLocalVideoAdapter(Context ctx, SelectLocalClickListener listener) {
		context = ctx;
		mEditMode = false;
		mLocalVideos = new ArrayList<LocalFile>();
		mCheckedItems = new ArrayList<Integer>();
		// The default drawable is also shown while a thumbnail is still loading.
		mDisplayImageOptions = ImageLoaderUtil.getDefaultImageBuilder(R.drawable.video_pic_default)
				.showImageOnLoading(R.drawable.video_pic_default).build();
		this.listener = listener;
	}

	/**
	 * 显示list中Item的个数
	 */
	@Override
	public int getCount() {
		// Zero for an empty list as well as a null one.
		return mLocalVideos != null && mLocalVideos.size() > 0 ? mLocalVideos.size() : 0;
	}

	/**
	 * 返回指定位置的数据
	 */
	@Override
	public Object getItem(int position) {
		// An out-of-range position throws IndexOutOfBoundsException from the ArrayList.
		return mLocalVideos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 画单个的Item View
	 */
	@SuppressWarnings("null")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View itemView = convertView;
		// A recycled view without a holder tag is treated as new and inflated again.
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.local_video_item, null);
			holder.selectItem = (ImageView) itemView.findViewById(R.id.select_iv_check);
			holder.snapshot = (ImageView) itemView.findViewById(R.id.snapshot);
			holder.play = (ImageView) itemView.findViewById(R.id.play);
			int width = StormApplication.getInstance().mScreenWidth;
			// Thumbnail height is half the screen width, e.g. 1080 px wide gives 540 px.
			holder.snapshot.getLayoutParams().height = width / 2;
			holder.videoItemCheck = (ImageView) itemView.findViewById(R.id.video_item_check);
			itemView.setTag(holder);
		} else {
			// 复用已保存的ViewHolder
			holder = (ViewHolder) convertView.getTag();
		}
		// A position past the end of the list returns the row unbound.
		if (mLocalVideos != null && mLocalVideos.size() > position) {
			LocalFile videoInfo = mLocalVideos.get(position);
			if (mEditMode) {
				holder.videoItemCheck.setVisibility(View.VISIBLE);
				holder.videoItemCheck.setImageResource(R.drawable.item_check_off_ico);
			} else {
				holder.videoItemCheck.setVisibility(View.GONE);
			}

			// Matching is a substring test with only the all-lower and all-upper spellings, so
			// "a.mp4" and "A.MP4" match but "a.Mp4" does not.
			if (videoInfo.getName().contains(".mp4") || videoInfo.getName().contains(".MP4")) {
				holder.play.setVisibility(View.VISIBLE);
			} else if (videoInfo.getName().contains(".jpg") || videoInfo.getName().contains(".JPG")) {
				holder.play.setVisibility(View.INVISIBLE);
			}

			// 通过ImageLoaderUtil加载本地文件缩略图
			String url = "file://" + videoInfo.getPath() + "/" + videoInfo.getName();
			ImageLoaderUtil.displayImage(holder.snapshot, url, mDisplayImageOptions);
			/**
			 * 根据是否在已选列表中显示选中或未选中的勾
			 */
			if (mCheckedItems != null) {
				// contains autoboxes the int and compares by value, so row 3 shows as checked when
				// 3 is in the list.
				if (mCheckedItems.isEmpty() == false && mCheckedItems.contains(position)) {
					holder.videoItemCheck.setImageResource(R.drawable.item_check_on_ico);
				} else {
					holder.videoItemCheck.setImageResource(R.drawable.item_check_off_ico);
				}
			}

			/**
			 * 点击选择按钮时回调监听，传入位置和文件地址
			 */
			holder.selectItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.goActivity(position, url);
				}
			});
		}
		return itemView;
	}

	/**
	 * 更新本地视频列表
	 * 
	 * @param localVideo
	 */
	public void updateLocalVideo(ArrayList<LocalFile> localVideo) {
		// Copies the elements into the adapter's own list, so later changes to the caller's list
		// do not reach the adapter.
		mLocalVideos.clear();
		mLocalVideos.addAll(localVideo);
		notifyDataSetChanged();
	}

	/** 控制图片右上角的勾是否存在 */
	public boolean isEditMode() {
		return mEditMode;
	}

	/**
	 * Does not call notifyDataSetChanged, so the caller must refresh for the check icons to appear
	 * or hide.
	 */
	public void setEditMode(boolean mEditMode) {
		this.mEditMode = mEditMode;
	}

	/** 存储图片的list */
	public ArrayList<LocalFile> getLocalVideos() {
		// Returns the adapter's own list, so edits through it change what getView shows.
		return mLocalVideos;
	}

	/**
	 * Toggles a position: added if absent, removed if present. remove gets the index from indexOf
	 * because remove(int) removes by index; with [5, 2] checked, toggling 2 removes index 1 and
	 * leaves [5].
	 */
	public void checkItem(int position) {
		if (mCheckedItems != null) {
			if (mCheckedItems.isEmpty()) {
				mCheckedItems.add(position);
			} else {
				if (mCheckedItems.contains(position)) {
					mCheckedItems.remove(mCheckedItems.indexOf(position));
				} else {
					mCheckedItems.add(position);
				}
			}

			notifyDataSetChanged();
		}
	}

	public void clearCheckedItem() {
		if (mCheckedItems != null) {
			mCheckedItems.clear();
		}

		notifyDataSetChanged();
	}

	public int getCheckItemCount() {
		// Zero when nothing is checked.
		return mCheckedItems != null && mCheckedItems.isEmpty() == false ? mCheckedItems.size() : 0;
	}

	public List<Integer> getCheckItems() {
		// Null rather than an empty list when nothing is checked, otherwise the adapter's live
		// list itself.
		return mCheckedItems != null && mCheckedItems.size() > 0 ? mCheckedItems : null;
	}

	private static class ViewHolder {
		/** 选择按钮 */
		ImageView selectItem;
		/** 标识图片是否被选中 */
		ImageView videoItemCheck;
		/** 显示视频缩略图 */
		ImageView snapshot;
		/** 标识视频可播放 */
		ImageView play;

	}

	/**
	 * Implemented by the adapter's owner to react to a row's select button.
	 */
	public interface SelectLocalClickListener {
		public void goActivity(int position, String path);
	}

}
