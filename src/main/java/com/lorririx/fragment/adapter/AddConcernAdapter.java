/*
 * Extends ConcernAdapter's rows with a follow action. getView lets the parent bind the row, then
 * sets the relation icon from the user's concern state. A tap on a user not yet followed posts a
 * follow request through the AddConcernController, and a 1000 result marks the user followed and
 * redraws the list.
 */
package com.lorririx.fragment.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorririx.constants.UrlConst;
import com.lorririx.entity.UserDetailInfo;
import com.lorririx.fragment.controller.AddConcernController;
import com.lorririx.magiceye.AddConcernActivity;
import com.lorririx.magiceye.R;
import com.lorririx.magiceye.manager.AccountManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The users a search found (concern_item rows, bound as ConcernAdapter binds them); the follow icon of a user
 * not followed yet follows them through the controller.
 */
public class AddConcernAdapter extends ConcernAdapter {

    /** The result of a follow: 1000 done, 1001 failed. */
    public interface ConcernListener {
        void onConcernResult(int code, Object result);
    }

    /**
     * Must be set with setmConcernController before any follow icon is tapped; the click handler
     * uses it without a null check.
     */
    private AddConcernController mConcernController;

    public AddConcernAdapter(AddConcernActivity activity) {
        super(activity);
    }

    public void setmConcernController(AddConcernController controller) {
        mConcernController = controller;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
        final UserDetailInfo item = (UserDetailInfo) getItem(position);
        ImageView relation = (ImageView) convertView.findViewById(R.id.concern_relation);
        if (item.isConcerned() == 1) {
            relation.setImageResource(R.drawable.concerned);
            // Rows are recycled, so the listener is cleared here; otherwise a row reused for a
            // followed user would keep the follow action of the user it showed before.
            relation.setOnClickListener(null);
        } else {
            relation.setImageResource(R.drawable.user_detail_concern);
            relation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, String> params = new HashMap<String, String>();
                    // The follower is the logged-in account's uid and the target is this row's
                    // user.
                    params.put("userId", AccountManager.getInstance().getMagicEyeUser().getUid());
                    params.put("concernId", item.getUserId());
                    mConcernController.addConcern(UrlConst.POST_ADD_CONCERN, params, new ConcernListener() {
                        @Override
                        public void onConcernResult(int code, Object result) {
                            if (code == 1000) {
                                // Only the in-memory item changes; notifyDataSetChanged re-runs
                                // getView, which now shows the concerned icon with no listener. A
                                // 1001 result leaves the row as it was.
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
