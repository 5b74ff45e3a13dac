/*
 * Lists scanned Wi-Fi networks by SSID, with the lock icon hidden on every row. The constructor
 * replaces a null list with an empty one, while updateList stores whatever it is given and
 * refreshes. getCount and getItem tolerate a null list, but getView reads it directly.
 * setWifiSingle maps a signal level to one of four bar icons.
 */
package com.lorririx.fragment.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorririx.entity.MyScanResult;
import com.lorririx.magiceye.R;

import java.util.ArrayList;
import java.util.List;

public class MyWIFIListAdapter extends BaseAdapter {
    private List<MyScanResult> list;
    /**
     * Holds the result most recently bound by getView.
     */
    private MyScanResult item;
    private Activity activity;
    private boolean isShowWifiLevel = true;

    public MyWIFIListAdapter(Activity activity, List<MyScanResult> list) {
        this.activity = activity;
        this.list = list == null ? new ArrayList<MyScanResult>() : list;
    }

    public boolean isShowWifiLevel() {
        return isShowWifiLevel;
    }

    public void setShowWifiLevel(boolean showWifiLevel) {
        this.isShowWifiLevel = showWifiLevel;
    }

    public void updateList(List<MyScanResult> list) {
        this.list = list;
        this.notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list == null || list.size() == 0 ? null : list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        item = list.get(position);
        ViewHolder vh;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.wifi_item, null);
            vh = new ViewHolder();
            vh.tvName = (TextView) convertView.findViewById(R.id.tv_moyan_ssid);
            vh.ivWifiSignal = (ImageView) convertView.findViewById(R.id.iv_moyan_single_level);
            vh.wifiLockImage = (ImageView) convertView.findViewById(R.id.wifi_lock_image);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // Appending "" turns a null SSID into the text "null".
        vh.tvName.setText(item.SSID + "");
        vh.wifiLockImage.setVisibility(View.GONE);

        return convertView;
    }

    private void setWifiSingle(int level, String ssid, ImageView ivWifiSignal) {


            // Bands run in steps of 25: 0 to -25 gives four bars, down to -50 three, to -75 two,
            // and to -100 one, so -60 gives two bars. A level above 0 or below -100 leaves the
            // image unchanged.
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

    class ViewHolder {
        TextView tvName;
        ImageView ivWifiSignal;
        ImageView wifiLockImage;
    }

}
