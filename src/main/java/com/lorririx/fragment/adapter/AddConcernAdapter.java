package com.lorririx.fragment.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lorririx.constants.UrlConst;
import com.lorririx.entity.UserDetailInfo;
import com.lorririx.fragment.controller.AddConcernController;
import com.lorririx.magiceye.AddConcernActivity;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.utils.ImageLoaderUtil;
import com.lorririx.widget.CircularImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The users a search found (concern_item rows); the follow icon of a user not followed yet
 * follows them through the controller.
 */
public class AddConcernAdapter extends BaseAdapter {

    /** The result of a follow: 1000 done, 1001 failed. */
    public interface ConcernListener {
        void onConcernResult(int code, Object result);
    }

    private AddConcernActivity mActivity;
    private AddConcernController mConcernController;
    private ArrayList<UserDetailInfo> userList = new ArrayList<UserDetailInfo>();
    private DisplayImageOptions mDisplayImageOptions;

    public AddConcernAdapter(AddConcernActivity activity) {
        mActivity = activity;
        mDisplayImageOptions = ImageLoaderUtil.getDefaultImageBuilder(R.drawable.navigation_login_off_ico_press).build();
    }

    public void setmConcernController(AddConcernController controller) {
        mConcernController = controller;
    }

    public void updateConcernPeopleList(ArrayList<UserDetailInfo> users) {
        userList = users;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return userList == null ? 0 : userList.size();
    }

    @Override
    public Object getItem(int position) {
        return userList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.concern_item, null);
        }
        final UserDetailInfo item = userList.get(position);
        ImageLoaderUtil.displayImage((CircularImageView) convertView.findViewById(R.id.head_portrait),
                item.getPortraitImage(), mDisplayImageOptions);
        ((TextView) convertView.findViewById(R.id.nickname)).setText(item.getUserName());
        ImageView relation = (ImageView) convertView.findViewById(R.id.concern_relation);
        if (item.isConcerned() == 1) {
            relation.setImageResource(R.drawable.concerned);
            relation.setOnClickListener(null);
        } else {
            relation.setImageResource(R.drawable.user_detail_concern);
            relation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("userId", AccountManager.getInstance().getMagicEyeUser().getUid());
                    params.put("concernId", item.getUserId());
                    mConcernController.addConcern(UrlConst.POST_ADD_CONCERN, params, new ConcernListener() {
                        @Override
                        public void onConcernResult(int code, Object result) {
                            if (code == 1000) {
                                item.setConcerned(1);
                                notifyDataSetChanged();
                            }
                        }
                    });
                }
            });
        }
        return convertView;
    }
}
