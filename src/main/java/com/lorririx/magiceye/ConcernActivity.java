/*
 * Lists the users the logged-in user follows, page by page. loadPage sends a request through
 * ConcernController, which answers on mHandler. The handler replaces the list for a first page or
 * appends a later one, and it clears isDataLoading. Scrolling to the end asks for the next page
 * only while every page so far came back full. Each onResume reloads from page 1.
 */
package com.lorririx.magiceye;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorririx.constants.UrlConst;
import com.lorririx.entity.UserDetailInfo;
import com.lorririx.fragment.adapter.ConcernAdapter;
import com.lorririx.fragment.controller.ConcernController;
import com.lorririx.log.Log;
import com.lorririx.magiceye.manager.AccountManager;
import com.lorririx.widget.ConcernTitleBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The users the logged-in user follows: a row opens the user's page, add opens the search.
 */
public class ConcernActivity extends BaseFragmentActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private static final String TAG = ConcernActivity.class.getSimpleName();

	/**
	 * Sent as the request's pageSize and used to decide whether a next page can exist.
	 */
	private static final int PAGE_SIZE = 20;

	private ConcernAdapter mConcernAdapter;
	private ConcernController mConcernController;
	private ArrayList<UserDetailInfo> mUsers = new ArrayList<UserDetailInfo>();
	private int mPage; // the pages shown
	/**
	 * True from loadPage until the handler gets any reply, failure included, so scroll events
	 * cannot start a second request meanwhile.
	 */
	private boolean isDataLoading;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 1: the first page came; 2: a later page, appended; 1001: the request failed
			isDataLoading = false;
			if (msg.what == 1 || msg.what == 2) {
				try {
					String data = ((JSONObject) msg.obj).getString("data");
					ArrayList<UserDetailInfo> users = new Gson().fromJson(data,
							new TypeToken<ArrayList<UserDetailInfo>>() {
							}.getType());
					// A first page replaces the list and restarts the count, so the reload on
					// every onResume does not duplicate rows.
					if (msg.what == 1) {
						mUsers.clear();
						mPage = 0;
					}
					mUsers.addAll(users);
					// mPage counts the pages received, not the rows.
					mPage++;
					mConcernAdapter.updateConcernPeopleList(mUsers);
				} catch (JSONException e) {
					Log.i(TAG, "concern list without data", e);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.concern_person_frame);

		ConcernTitleBar titleBar = (ConcernTitleBar) findViewById(R.id.concern_titlebar);
		titleBar.setTitle(getString(R.string.my_concern));
		titleBar.setOnclickListener(this);
		mConcernAdapter = new ConcernAdapter(this);
		ListView listView = (ListView) findViewById(R.id.concern_person_list_view);
		listView.setAdapter(mConcernAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int first, int visible, int total) {
				// at the list's end, the next page while each page so far came full
				if (!isDataLoading && total > 0 && first + visible == total
						&& mUsers.size() == mPage * PAGE_SIZE) {
					loadPage(mPage + 1);
				}
			}
		});
		mConcernController = new ConcernController(this, mHandler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Returning from the search or a user's page therefore shows the current list.
		loadPage(1);
	}

	private void loadPage(int page) {
		isDataLoading = true;
		Map<String, String> params = new HashMap<String, String>();
		// Needs a logged-in user: getMagicEyeUser() is dereferenced directly.
		params.put("userId", AccountManager.getInstance().getMagicEyeUser().getUid());
		params.put("page", String.valueOf(page));
		params.put("pageSize", String.valueOf(PAGE_SIZE));
		mConcernController.getConcernList(UrlConst.POST_CONCERN_LIST, params);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.titlebar_add) {
			gotoAddConcernActivity();
		} else {
			// Any other title bar click acts as back.
			onBackPressed();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row's user id comes from the adapter's item at that position.
		gotoUserDetailActivity(((UserDetailInfo) mConcernAdapter.getItem(position)).getUserId());
	}
}
