package com.lorririx.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.lorririx.entity.Records;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.utils.ImageLoaderUtil;
import com.lorririx.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectMoyanStorageAdapter extends BaseAdapter {

	private SelectItemClickListener listener;

	private Context context;
	private boolean mEditMode;
	private List<Records> mLocalVideos;
	private ArrayList<Integer> mCheckedItems;
	private DisplayImageOptions mDisplayImageOptions;
	private LayoutInflater inflater;
	/**
	 * Host part of each thumbnail URL. It stays null until setURL is called.
	 */
	private String ipAddress;
	private SharedPreferencesUtil sp;

	public SelectMoyanStorageAdapter(Context ctx, SelectItemClickListener listener) {
		context = ctx;
		mLocalVideos = new ArrayList<Records>();
		mCheckedItems = new ArrayList<Integer>();
		mDisplayImageOptions = ImageLoaderUtil.getDefaultImageBuilder(R.drawable.video_pic_default).cacheInMemory(true)
				.cacheOnDisk(true).showImageOnLoading(R.drawable.video_pic_default).build();
		inflater = LayoutInflater.from(context);
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return mLocalVideos.size();
	}

	@Override
	public Object getItem(int position) {
		// Null for an empty list. A position past the end of a non-empty list still throws.
		if (mLocalVideos != null && mLocalVideos.size() > 0) {
			return mLocalVideos.get(position);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null || convertView.getTag() == null) {
			holder = new ViewHolder();
			// Passing parent with false applies the parent's layout params without attaching the
			// view, which the list view does itself.
			convertView = inflater.inflate(R.layout.select_video_item, parent, false);
			holder.snapshot = (ImageView) convertView.findViewById(R.id.iv_video);
			holder.tv = (TextView) convertView.findViewById(R.id.tv_video_duration);
			holder.player = (ImageView) convertView.findViewById(R.id.iv_play_video);
			int width = StormApplication.getInstance().mScreenWidth;
			holder.snapshot.getLayoutParams().height = width / 2;
			convertView.setTag(holder);
		} else {
			// 取出保存好的ViewHolder
			holder = (ViewHolder) convertView.getTag();
		}
		if (mLocalVideos != null && mLocalVideos.size() > position) {

			// A local drawable is shown first so a recycled row does not keep the previous
			// record's thumbnail while the new one loads.
			holder.snapshot.setImageResource(R.drawable.tab_album_selected);

			Records videoInfo = mLocalVideos.get(position);
			
			String url = "http://"+ipAddress+"/"+videoInfo.getPath();

			ImageLoader.getInstance().displayImage(url, holder.snapshot, mDisplayImageOptions);
			if (videoInfo.getDuration() != null) {
				// The duration string is read as whole seconds. A non-numeric value makes parseInt
				// throw NumberFormatException.
				int times = Integer.parseInt(videoInfo.getDuration());
				// Whole minutes and seconds: 3725 s shows as 62:05.
				String hms = String.format(Locale.US, "%02d:%02d", times / 60, times % 60);
				holder.tv.setText(hms);
				holder.player.setVisibility(View.VISIBLE);
			} else {
				// Both text and icon are reset because the row may be recycled from one that had a
				// duration.
				holder.tv.setText("");
				holder.player.setVisibility(View.INVISIBLE);
			}
		}
		return convertView;
	}

	public boolean ismEditMode() {
		return mEditMode;
	}

	public List<Records> getmLocalVideos() {
		return mLocalVideos;
	}

	public void setmLocalVideos(List<Records> mLocalVideos) {
		// Keeps the caller's list by reference, and calls neither notifyDataSetChanged nor clears
		// mCheckedItems.
		this.mLocalVideos = mLocalVideos;
	}

	public void setURL(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	/**
	 * 获取最后一条记录
	 * 
	 * @return
	 */
	public Records getLastResourceInfo() {
		// Null when the list is empty or null.
		return mLocalVideos != null && mLocalVideos.size() > 0 ? mLocalVideos.get(mLocalVideos.size() - 1) : null;
	}

	/**
	 * convertView must be a row built by getView, since its tag supplies the holder. Absent
	 * positions are added and present ones removed at the index indexOf finds, because remove(int)
	 * removes by index, not by value.
	 */
	public void checkItem(int position, View convertView) {
		ViewHolder holder = (ViewHolder) convertView.getTag();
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
			changeEditUI(holder, position);
		}
	}

	/**
	 * Replaces the checked set with every position, so each position appears once.
	 */
	public void setAllCheck() {
		mCheckedItems.clear();
		
		// Positions 0 to size-1, so three records give [0, 1, 2].
		for (int i = 0; i < mLocalVideos.size(); i++) {
			mCheckedItems.add(i);
		}
	}

	public void clearAllCheckItems() {
		// Does not redraw. Call notifyDataSetChanged to refresh the rows.
		mCheckedItems.clear();
	}

	public int getCheckItemCount() {
		return mCheckedItems != null && mCheckedItems.isEmpty() == false ? mCheckedItems.size() : 0;
	}

	private void changeEditUI(ViewHolder holder, int position) {

	}

	public List<Integer> getCheckItems() {
		// Null rather than an empty list when nothing is checked, otherwise the adapter's own
		// list.
		return mCheckedItems != null && mCheckedItems.size() > 0 ? mCheckedItems : null;
	}

	private class ViewHolder {

		ImageView snapshot;
		TextView tv;
		ImageView player;

	}

	public interface SelectItemClickListener {
		public void goActivity(int position, String url, String name);
	}

}
