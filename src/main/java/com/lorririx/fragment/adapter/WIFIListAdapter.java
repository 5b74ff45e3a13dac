/*
 * Shows Wi-Fi scan results as list rows with the network name, a lock icon for encrypted networks,
 * and a four-step signal icon. updateList replaces the list and redraws. getView then reads each
 * ScanResult's SSID, capabilities and level to fill a new or recycled row.
 */
package com.lorririx.fragment.adapter;

import android.app.Activity;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorririx.magiceye.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫描的全部WiFi 的适配器
 */
public class WIFIListAdapter extends BaseAdapter {
	class ViewHolder {
		TextView tvName;
		ImageView ivWifiSignal;
		ImageView wifiLockImage;
	}

	private Activity activity;
	/**
	 * Holds only the result bound by the latest getView call, and is overwritten for each row.
	 */
	private ScanResult item;
	private List<ScanResult> list;

	public WIFIListAdapter(Activity activity, List<ScanResult> list) {
		this.activity = activity;
		// A null list becomes an empty one here. updateList assigns its argument as is, so
		// getCount and getItem check for null again.
		this.list = list ==null ?new ArrayList<ScanResult>():list;
	}

	public void updateList(List<ScanResult> wifis) {
		list = wifis;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list==null?0:list.size();
	}

	@Override
	public Object getItem(int position) {
		return list==null||list.size()==0?null:list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		// Read before any view work. The list must be non-null and contain this position.
		item = list.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(R.layout.wifi_item, null);
			vh = new ViewHolder();
			vh.tvName = (TextView) convertView.findViewById(R.id.tv_moyan_ssid);
			vh.ivWifiSignal = (ImageView) convertView.findViewById(R.id.iv_moyan_single_level);
			vh.wifiLockImage = (ImageView) convertView.findViewById(R.id.wifi_lock_image);
			convertView.setTag(vh);
		} else {
			vh = ((ViewHolder) convertView.getTag());
		}

		vh.tvName.setText("" + item.SSID);
		vh.ivWifiSignal.setVisibility(View.VISIBLE);
		vh.wifiLockImage.setVisibility(View.VISIBLE);
		// A network counts as encrypted when its capabilities mention WPA or WEP. WPA2 entries
		// also match, since they contain "WPA".
		boolean isEncrypt = item.capabilities.contains("WPA") || item.capabilities.contains("WEP");
		if (isEncrypt)
			vh.wifiLockImage.setVisibility(View.VISIBLE);
		else
			vh.wifiLockImage.setVisibility(View.GONE);
		setWifiSingle(item.level, item.capabilities, vh.ivWifiSignal);
		return convertView;
	}

	private void setWifiSingle(int level, String capabilities, ImageView ivWifiSignal) {
		// Maps the dBm level into 25-step buckets: 0 to -25 gives level 4, and -75 to -100 gives
		// level 1. For example, -60 falls in -50 to -75 and shows level 2. A level outside 0 to
		// -100 leaves the recycled row's icon unchanged.
		if (level <= 0 && level >= -25) {
			ivWifiSignal.setImageResource(R.drawable.wifi_level_4);
		} else if (level < -25 && level >= -50) {
			ivWifiSignal.setImageResource(R.drawable.wifi_level_3);
		} else if (level < -50 && level >= -75) {
			ivWifiSignal.setImageResource(R.drawable.wifi_level_2);
		} else if (level < -75 && level >= -100) {
			ivWifiSignal.setImageResource(R.drawable.wifi_level_1);
		}
	}

}
