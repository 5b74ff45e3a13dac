/*
 * Drives PullToRefreshListView with synthetic touch events. The view is inflated from
 * community_child_frame, given twelve items and laid out at 320x480. A 40-pixel drag must not
 * refresh. A 300-pixel drag must call onRefresh once and leave the inner list pushed down. Further
 * pulls do nothing until onRefreshComplete; after that the list is back at the top and a new pull
 * refreshes again.
 */
package com.lorririx.widget.pulltorefresh;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorririx.magiceye.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {
	private PullToRefreshListView mList;
	/**
	 * Counts onRefresh calls; the listener and the assertions share it through this field.
	 */
	private int mRefreshes;

	@Test
	public void pullPastTheHeaderRefreshesOnceUntilComplete() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		View frame = LayoutInflater.from(activity).inflate(R.layout.community_child_frame, null);
		// Its inner view with id android.R.id.list is what the test measures: its top is 0 when
		// nothing is pulled down.
		mList = (PullToRefreshListView) frame.findViewById(R.id.community_listview);
		mList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
				new String[] { "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l" }));
		mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				mRefreshes++;
				// Updating the loading layout from inside onRefresh is part of what the test runs
				// through.
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("now");
			}
		});
		// The view has no size until it is measured and laid out, so this must happen before any
		// touch.
		layout();

		// 40 pixels is too short to refresh, and the list springs back to top 0.
		pull(40);
		assertEquals(0, mRefreshes);
		assertEquals(0, mList.findViewById(android.R.id.list).getTop());

		pull(300);
		assertEquals(1, mRefreshes);
		// While refreshing, the list stays pushed down below the header.
		assertTrue(mList.findViewById(android.R.id.list).getTop() > 0);
		// A second pull during the refresh must not call onRefresh again.
		pull(300);
		assertEquals(1, mRefreshes);

		mList.onRefreshComplete();
		// Laying out again after completion lets the list settle at top 0 before the check.
		layout();
		assertEquals(0, mList.findViewById(android.R.id.list).getTop());
		pull(300);
		assertEquals(2, mRefreshes);
	}

	/**
	 * Sends DOWN at y=10, a MOVE every 10 pixels from 20 up to 10+distance, and UP there, then
	 * lays out again. For example, pull(40) moves to 20, 30, 40 and 50 and lifts at 50.
	 */
	private void pull(int distance) {
		touch(MotionEvent.ACTION_DOWN, 10);
		for (int y = 20; y <= 10 + distance; y += 10) {
			touch(MotionEvent.ACTION_MOVE, y);
		}
		touch(MotionEvent.ACTION_UP, 10 + distance);
		layout();
	}

	private void touch(int action, float y) {
		// downTime and eventTime are the same moment; x stays at 100, inside the 320-pixel width.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 100, y, 0);
		mList.dispatchTouchEvent(event);
		// obtain takes the event from a pool, so it is recycled once dispatched.
		event.recycle();
	}

	/**
	 * Exact specs fix the size at 320x480 on every call, so each layout after a touch sequence
	 * uses the same bounds.
	 */
	private void layout() {
		mList.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		mList.layout(0, 0, 320, 480);
	}
}
