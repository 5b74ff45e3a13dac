/*
 * Shows the device list: each row gets a thumbnail read from a file named after the device's
 * peerId, the device name or a fixed default, and an online or offline icon from cvrStatus. Every
 * clickable child is tagged with its row position and uses this adapter as its click listener, so
 * onClick reads the tag back to find the device. Play and the picture frame open playback through
 * the hosting CommonActivity only for a connected device, while the more icon and layout open that
 * device's settings.
 */
package com.lorririx.fragment.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvefen.huzza.data.Connectivity;
import com.elvefen.huzza.data.HuzzaDevice;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lorririx.constants.CommConst;
import com.lorririx.log.Log;
import com.lorririx.magiceye.CommonActivity;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.StormApplication;
import com.lorririx.utils.ImageLoaderUtil;
import com.lorririx.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MajorDomoAdapter extends BaseAdapter implements View.OnClickListener {

	private static final String TAG = MajorDomoAdapter.class.getSimpleName();
	private ArrayList<HuzzaDevice> mMagicEyeDevice;
	/**
	 * Typed as CommonActivity, not just Context, because onClick calls its play and settings
	 * navigation.
	 */
	private CommonActivity mContext;
	private DisplayImageOptions mDisplayImageOptions;
	private String mFilePath;
	
	
	public MajorDomoAdapter(CommonActivity context) {
		mContext  = context;
		mMagicEyeDevice = new ArrayList<HuzzaDevice>();
		mDisplayImageOptions = ImageLoaderUtil.getDefaultImageBuilder(R.drawable.video_pic_default).build();
		// Thumbnail folder with a trailing separator; getView appends peerId and ".jpg".
		mFilePath = CommConst.THUMBNAIL_DIR + File.separator;
	}
	
	@Override
	public int getCount() {
		// Returns 0 when the list is empty.
		return (mMagicEyeDevice != null && mMagicEyeDevice.size() > 0 ? mMagicEyeDevice.size() : 0);
	}

	@Override
	public Object getItem(int i) {
		return mMagicEyeDevice.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Log.i(TAG, "getView position = " + position);
		ViewHolder viewHolder;
		// Inflates a fresh row when there is nothing to recycle or the view carries no ViewHolder
		// tag.
		if (view == null || view.getTag() == null) {
			viewHolder = new ViewHolder();
			LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = mInflater.inflate(R.layout.majordomo_item, null);
			viewHolder.snapshot = (ImageView) view.findViewById(R.id.snapshot);
			int screenWidth = StormApplication.getInstance().mScreenWidth;
			// Half the screen width as thumbnail height, e.g. 720 gives 360.
			viewHolder.snapshot.getLayoutParams().height = screenWidth / 2;
			viewHolder.online = (ImageView) view.findViewById(R.id.online);
			viewHolder.play = (ImageView) view.findViewById(R.id.play);
			viewHolder.more = (ImageView) view.findViewById(R.id.more);
			viewHolder.magicEyeNameTxt = (TextView) view.findViewById(R.id.magic_eye_name_txt);
			viewHolder.majordomo_fl = (FrameLayout) view.findViewById(R.id.majordomo_fl);
			viewHolder.majordomo_more_layout = (RelativeLayout) view.findViewById(R.id.majordomo_more_layout);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		if (mMagicEyeDevice != null && mMagicEyeDevice.size() > position) {
			HuzzaDevice item = mMagicEyeDevice.get(position);
			// E.g. peerId "abc" gives the thumbnail folder followed by "abc.jpg".
			StringBuffer url = new StringBuffer(mFilePath).append(item.peerId).append(".jpg");
			Drawable d = null;
			try {
				// Yields null when the file is missing or cannot be decoded; a thrown exception is
				// logged and also leaves d null, so both cases fall to the default picture.
				d = Drawable.createFromPath(url.toString());
			} catch (Exception e) {
				Log.i(TAG,"thumbnail Exception");
			}
			if (d != null) {
				viewHolder.snapshot.setImageDrawable(d);
			} else {
				// The image is cleared so a recycled row shows this background, not an old
				// thumbnail.
				viewHolder.snapshot.setImageDrawable(null);
				viewHolder.snapshot.setBackgroundResource(R.drawable.default_pic);
			}

			String deviceName = item.name;
			// An empty or missing name is replaced by a fixed default label.
			if (StringUtils.isEmpty(deviceName)) {
				deviceName = "暴风魔眼";
			}
			viewHolder.magicEyeNameTxt.setText(deviceName);
			Log.i(TAG, "svrStatus = " + item.cvrStatus);
			// Shows offline for a null status as well as for any status other than CONNECTED.
			if (item.cvrStatus != null && item.cvrStatus == Connectivity.Status.CONNECTED) {
				viewHolder.online.setImageResource(R.drawable.online);
			} else {
				viewHolder.online.setImageResource(R.drawable.offline);
			}
			// Tags are set on every bind, so a recycled row reports its current position when
			// clicked.
			viewHolder.play.setTag(position);
			viewHolder.majordomo_fl.setTag(position);
			viewHolder.more.setTag(position);
			viewHolder.more.setOnClickListener(this);
			viewHolder.majordomo_more_layout.setTag(position);
			viewHolder.majordomo_more_layout.setOnClickListener(this);
			viewHolder.play.setOnClickListener(this);
			viewHolder.majordomo_fl.setOnClickListener(this);
		}
		return view;
	}
	
	/**
	 * Copies the given devices into the adapter's own list and refreshes; the argument must not be
	 * null, since its size is logged first.
	 */
	public void updateMagicEyeDeviceList(List<HuzzaDevice> localVideo) {
		Log.i(TAG, "updateMagicEyeDeviceList size = " + localVideo.size());
		mMagicEyeDevice.clear();
		mMagicEyeDevice.addAll(localVideo);
		notifyDataSetChanged();
	}
	
	public ArrayList<HuzzaDevice> getMagicEyeDeviceList() {
		return mMagicEyeDevice;
	}
	
	private static class ViewHolder {
		ImageView snapshot;
		ImageView play;
		ImageView more;
		TextView magicEyeNameTxt;
		ImageView online;
		FrameLayout majordomo_fl;
		RelativeLayout majordomo_more_layout;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.play:
			case R.id.majordomo_fl: {
				// The tag is the Integer position set in getView, turned back into an int through
				// its text.
				int index = Integer.parseInt(String.valueOf(v.getTag()));
				Log.i(TAG, "play tag = " + index);
				HuzzaDevice deivce = mMagicEyeDevice.get(index);
				// Offline devices do not open playback; a short fixed message is shown instead.
				if (deivce.cvrStatus != null && deivce.cvrStatus == Connectivity.Status.CONNECTED) {
					mContext.gotoMagicEyePlayActivity(index);
				} else {
					Toast.makeText(mContext, "魔眼为离线状态", Toast.LENGTH_SHORT).show();
				}
			} break;
			case R.id.more:
			case R.id.majordomo_more_layout:
				// Settings open whatever the connection state.
				int index = Integer.parseInt(String.valueOf(v.getTag()));
				mContext.gotoMagicEyeSettingActivity(index);
				break;
			default: break;
		}
	}
}
