/*
 * Shows a list of UserDetailInfo entries as concern_item rows, each with a portrait, a name and a
 * relation icon. The signed-in user's id is read once in the constructor and compared with each
 * entry to choose the icon. updateConcernPeopleList swaps in a new list and redraws it.
 */
package com.lorririx.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lorririx.entity.MagicEyeUser;
import com.lorririx.entity.UserDetailInfo;
import com.lorririx.log.Log;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.utils.ImageLoaderUtil;
import com.lorririx.utils.StringUtils;
import com.lorririx.widget.CircularImageView;

import java.util.ArrayList;

public class ConcernAdapter extends BaseAdapter {
    private static final String TAG = ConcernAdapter.class.getSimpleName();
    private Context context;
    private ArrayList<UserDetailInfo> userList;
    private DisplayImageOptions mDisplayImageOptions;
    /**
     * Stays null when there is no user or the uid is empty at construction. It is not refreshed
     * after a later login.
     */
    private String mUserId;

    private static class ViewHolder {
        TextView communityNickname;
        CircularImageView headPortrait;
        ImageView concernRelation;
        RelativeLayout concernNicknameLayout;
    }

    public ConcernAdapter(Context context) {
        this.context = context;
        userList = new ArrayList<UserDetailInfo>();
        mDisplayImageOptions = ImageLoaderUtil.getDefaultImageBuilder(R.drawable.navigation_login_off_ico_press)
                .showImageOnLoading(R.drawable.navigation_login_off_ico_press).build();
        MagicEyeUser user = AccountManager.getInstance().getMagicEyeUser();
        if (user != null && !StringUtils.isEmpty(user.getUid())) {
            mUserId = user.getUid();
        }
    }

    @Override
    public int getCount() {
        // A null list from updateConcernPeopleList also yields 0 rows.
        if (userList != null && userList.size() > 0) {
            return userList.size();
        } else {
            return 0;
        }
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
        Log.i(TAG, "getview position = " + position);
        final ViewHolder viewHolder;
        // Inflates only when there is no recycled row with a ViewHolder tag; otherwise it reuses
        // the cached views.
        if (convertView == null || convertView.getTag() == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.concern_item, null);
            viewHolder.concernNicknameLayout = (RelativeLayout) convertView.findViewById(R.id.concern_nickname_layout);
            viewHolder.headPortrait = (CircularImageView) convertView.findViewById(R.id.head_portrait);
            viewHolder.communityNickname = (TextView) convertView.findViewById(R.id.nickname);
            viewHolder.communityNickname.setTag(Integer.valueOf(position));
            viewHolder.concernRelation = (ImageView) convertView.findViewById(R.id.concern_relation);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        if (userList != null && userList.size() > position) {
            final UserDetailInfo item = userList.get(position);
            String thumbnailUrl = item.getPortraitImage();
            ImageLoaderUtil.displayImage(viewHolder.headPortrait, thumbnailUrl, mDisplayImageOptions);
            viewHolder.communityNickname.setText(item.getUserName());
            // isConcerned 1 shows concern_each_other unless the entry is the signed-in user. Every
            // other case shows concerned. When mUserId is null, equals returns false, so any
            // concerned entry keeps the concern_each_other icon.
            if (item.isConcerned() == 1) {
                viewHolder.concernRelation.setImageResource(R.drawable.concern_each_other);
                if(item.getUserId().equals(mUserId)){
                    viewHolder.concernRelation.setImageResource(R.drawable.concerned);
                }
            } else {
                viewHolder.concernRelation.setImageResource(R.drawable.concerned);
            }
        }
        return convertView;
    }

    /**
     * 更新我关注用户列表
     */
    public void updateConcernPeopleList(ArrayList<UserDetailInfo> users) {
        // Keeps the caller's list by reference and redraws at once.
        Log.i(TAG, "updateUGCList");
        this.userList = users;
        notifyDataSetChanged();
    }
}
