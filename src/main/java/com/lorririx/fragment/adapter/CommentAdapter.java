/*
 * Backs the list of comments on the comment screen, building each row from a reused view holder.
 * Tapping a row's portrait area opens that commenter's user detail page. The portrait area's tag
 * holds the row position, which onClick maps back to a comment in the list that updateCommentList
 * last supplied.
 */
package com.lorririx.fragment.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.lorririx.entity.Comment;
import com.lorririx.log.Log;
import com.lorririx.magiceye.CommentActivity;
import com.lorririx.magiceye.R;
import com.lorririx.utils.ImageLoaderUtil;
import com.lorririx.utils.TimeUtils;
import com.lorririx.widget.CircularImageView;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter implements View.OnClickListener{
	private static final String TAG = CommentAdapter.class.getSimpleName();
	private ArrayList<Comment> mComments;
	private CommentActivity context;
	/**
	 * Built once and shared by every row, these options show the logged-out icon while a portrait
	 * loads and as the default.
	 */
	private DisplayImageOptions mDisplayImageOptions;
	
	public CommentAdapter(CommentActivity context) {
		super();
		this.context = context;
		mComments = new ArrayList<Comment>();
		mDisplayImageOptions = ImageLoaderUtil.getDefaultImageBuilder(R.drawable.navigation_login_off_ico_press)
				.showImageOnLoading(R.drawable.navigation_login_off_ico_press).build();
	}

	@Override
	public int getCount() {
		// Returns zero for a null or empty list, so no rows show until updateCommentList passes
		// data.
		return (null != mComments && mComments.size() > 0) ? mComments.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mComments.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids change when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		// A view without a holder tag is inflated as new, so the cast below only meets holders set
		// here.
		if (convertView == null || convertView.getTag() == null) {
			viewHolder = new ViewHolder();

			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.comment_item, null);
			viewHolder.headPortrait = (CircularImageView) convertView
					.findViewById(R.id.head_portrait);
			viewHolder.communityNickname = (TextView) convertView
					.findViewById(R.id.nickname);
			viewHolder.createTime = (TextView) convertView
					.findViewById(R.id.create_time);	
			viewHolder.content =  (TextView) convertView
					.findViewById(R.id.comment_content_tv);
			viewHolder.head_portrait_layout = (LinearLayout)convertView.findViewById(R.id.head_portrait_layout);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Rows past the list end are not rebound and keep their recycled content.
		if (mComments != null && mComments.size() > position) {
			Comment item = mComments.get(position);
			String thumbnailUrl = item.getPortraitImage();
			ImageLoaderUtil.displayImage(viewHolder.headPortrait, thumbnailUrl,mDisplayImageOptions);
			viewHolder.communityNickname.setText(item.getUserName());
			String cTime = TimeUtils.showTime(item.getCreateTime());
			viewHolder.createTime.setText(cTime);
			viewHolder.content.setText(item.getContent());
			// The tag is reset on each bind because a recycled row may now stand for another
			// position.
			viewHolder.head_portrait_layout.setTag(position);
			viewHolder.head_portrait_layout.setOnClickListener(this);
		}
		return convertView;
	}

	public void updateCommentList(ArrayList<Comment> comments) {
		Log.i(TAG, "updateCommentList");
		// Keeps the caller's list reference rather than a copy, and a null list gives a count of
		// zero.
		mComments = comments;
		notifyDataSetChanged();
	}

	/**
	 * 内部控制类,表现层ViewHolder
	 */
	private static class ViewHolder {
		CircularImageView headPortrait;
		TextView communityNickname;
		TextView createTime;
		TextView content;
		LinearLayout head_portrait_layout;
	}

	/**
	 * 点击事件
	 */
	     @Override
	     public void onClick(View v) {
		    int id = v.getId();
		     switch (id) {
	         case R.id.head_portrait_layout:
	        	 // A missing or non-Integer tag is only logged. Otherwise the comment's user id is
	        	 // turned into a string before it goes to the activity.
	        	 if (null != v.getTag() && v.getTag() instanceof Integer) {
			    			int userPosition = (Integer) v.getTag();
			    			Comment comment = mComments.get(userPosition);
			    			context.gotoUserDetailActivity(String.valueOf(comment.getUserId()));
			    		} else {
			    			Log.i(TAG,"" + v.getTag());
			    		}
	        	 
	    			break;
	         }
	     
     }
}
