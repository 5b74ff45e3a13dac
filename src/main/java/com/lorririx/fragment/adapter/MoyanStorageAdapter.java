package com.lorririx.fragment.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MoyanStorageAdapter extends BaseAdapter {

	private Context context;
	private List<Records> mLocalVideos;
	private ArrayList<Integer> mCheckedItems;
	private boolean mEditMode;
	private DisplayImageOptions mDisplayImageOptions;
	private String ipAddress;
	private SharedPreferencesUtil sp;
	private LayoutInflater inflater;
	
	
	public MoyanStorageAdapter(Context context) {
		this.context = context;
		mLocalVideos = new ArrayList<Records>();
		mCheckedItems = new ArrayList<Integer>();
		// Thumbnails are cached in memory and on disk and decoded as RGB_565, which uses two bytes
		// per pixel instead of four.
		mDisplayImageOptions = ImageLoaderUtil.getDefaultImageBuilder(R.drawable.video_pic_default)
												.cacheInMemory(true)
												.cacheOnDisk(true)
												.bitmapConfig(Bitmap.Config.RGB_565)
												.showImageOnLoading(R.drawable.video_pic_default)
												.build();
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		// No null check here; mLocalVideos is set in the constructor and replaced only by
		// setmLocalVideos.
		return mLocalVideos.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when the list is empty.
		return (mLocalVideos != null && mLocalVideos.size() > 0 ? mLocalVideos.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null || convertView.getTag() == null) {
			viewHolder = new ViewHolder();
			// Inflating against parent without attaching lets the row use the parent's layout
			// parameters.
			convertView = inflater.inflate(R.layout.mayan_video_item, parent, false);
			viewHolder.snapshot = (ImageView) convertView.findViewById(R.id.iv_snapshot);
			
			int screenWidth = StormApplication.getInstance().mScreenWidth;
			viewHolder.snapshot.getLayoutParams().height = screenWidth / 2;
			
			viewHolder.vedioLength = (TextView) convertView.findViewById(R.id.tv_video_length);
			viewHolder.videoItemCheck = (ImageView) convertView.findViewById(R.id.iv_video_item_check);
			viewHolder.player = (ImageView) convertView.findViewById(R.id.iv_play);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		if (mLocalVideos != null && mLocalVideos.size() > 0 && mLocalVideos.size() > position) {
			// Resets the recycled image before the loader starts on the new URL.
			viewHolder.snapshot.setImageResource(R.drawable.tab_album_selected);
			if (mEditMode) {
				viewHolder.videoItemCheck.setVisibility(View.VISIBLE);
				viewHolder.videoItemCheck.setImageResource(R.drawable.item_check_off_ico);
			} else {
				viewHolder.videoItemCheck.setVisibility(View.GONE);
			}
			Records record = mLocalVideos.get(position);
			// Until setURL is called, ipAddress is null and string concatenation writes the text
			// "null" as the host.
			String url= "http://"+ipAddress+"/"+mLocalVideos.get(position).getPath();
			if(record.getDuration()!=null){
				//視頻時長
				long t = Integer.parseInt(record.getDuration()); 
				// E.g. "125" gives "02:05"; minutes are not wrapped into hours, so "3600" gives
				// "60:00".
				String hms = String.format(Locale.US, "%02d:%02d", t / 60, t % 60);
				viewHolder.vedioLength.setText(hms);
				viewHolder.player.setVisibility(View.VISIBLE);
			}else{
				viewHolder.vedioLength.setText("");
				viewHolder.player.setVisibility(View.GONE);
			}
			ImageLoader.getInstance().displayImage(url,viewHolder.snapshot, mDisplayImageOptions);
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
	
	private class ViewHolder {
		ImageView snapshot;
		ImageView videoItemCheck;
		ImageView player;
		TextView vedioLength;
	}

	public boolean ismEditMode() {
		return mEditMode;
	}

	public void setmEditMode(boolean mEditMode) {
		this.mEditMode = mEditMode;
	}

	public List<Records> getmLocalVideos() {
		return mLocalVideos;
	}

	/**
	 * Keeps the given list itself rather than a copy, so list must not be null. When it is empty,
	 * the list held before is emptied first, which also empties any reference obtained earlier
	 * from getmLocalVideos.
	 */
	public void setmLocalVideos(List<Records> list) {
		if(list.size()==0){
			mLocalVideos.clear();
		}
		mLocalVideos=list;
	}

	public ArrayList<Integer> getmCheckedItems() {
		return mCheckedItems;
	}

	/**
	 * Stores the host used in every image URL built by getView.
	 */
	public void setURL(String ip){
		ipAddress = ip;
	}
	
	/**
	 * Returns the final record, or null when there are none.
	 */
	public Records getLastResourceInfo() {
		if (mLocalVideos != null && mLocalVideos.size() > 0) {
			return mLocalVideos.get(mLocalVideos.size() - 1);
		} 
		return null;
	}

	/**
	 * view must be a row built by getView, since its tag is read as a ViewHolder. Toggles position
	 * i, removing it by the index found with indexOf, and redraws only that row's check icon.
	 */
	public void checkItem(int i, View view) {
		ViewHolder viewHolder = (ViewHolder) view.getTag();
		if (mCheckedItems != null) {
			if (mCheckedItems.isEmpty()) {
	            mCheckedItems.add(i);
	        } else if (mCheckedItems.contains(i)) {
	            mCheckedItems.remove(mCheckedItems.indexOf(i));
	        } else {
	            mCheckedItems.add(i);
	        }
			changeEditUI(viewHolder, i);
		}
	}
	
	/**
	 * Clears any checked positions, then checks every position once.
	 */
	public void setAllCheck(){
		mCheckedItems.clear();
		for (int i = 0; i < mLocalVideos.size(); i++) {
			mCheckedItems.add(i);
		}
	}
	
	public void clearAllCheckItems() {
		mCheckedItems.clear();
	}
	
	public int getCheckItemCount() {
		return (mCheckedItems != null && !mCheckedItems.isEmpty() ? mCheckedItems.size() : 0);
	}
	
	private void changeEditUI(ViewHolder view, int position) {
		if (mCheckedItems != null) {
			if (!mCheckedItems.isEmpty() && mCheckedItems.contains(position)) {
				view.videoItemCheck.setImageResource(R.drawable.item_check_on_ico);
			} else {
				view.videoItemCheck.setImageResource(R.drawable.item_check_off_ico);
			}
		}
	}
	
	public List<Integer> getCheckItems() {
		// Null when nothing is checked; otherwise the adapter's live list.
		return (mCheckedItems != null && mCheckedItems.size() > 0 ? mCheckedItems : null);
	}
	
	/**
	 * Compares counts only, so a checked count equal to the record count means every row is
	 * checked.
	 */
	public boolean isCheckAll() {
		return (mCheckedItems != null && mCheckedItems.size() > 0
				&& mLocalVideos != null && mLocalVideos.size() > 0
				&& mCheckedItems.size() == mLocalVideos.size());
	}
}
