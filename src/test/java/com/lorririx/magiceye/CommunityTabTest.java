/*
 * Opens the third tab of CommonActivity and drives its two pager pages of community posts against
 * the web service held by Screens. list finds a page's PullToRefreshListView through the
 * "android:switcher:" tag that a FragmentPagerAdapter gives its fragments. first builds a
 * condition on the page's first summary row, and pull sends a synthetic drag. The tests cover
 * showing the cache before the network, paging by 20, pull-to-refresh, and a row's like, collect,
 * share and play actions. They poll with until because responses arrive asynchronously.
 */
package com.lorririx.magiceye;

import static com.lorririx.StandIns.serve;
import static com.lorririx.StandIns.started;
import static com.lorririx.StandIns.until;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririx.player.GL2JNIActivity;
import com.lorririx.service.MagicEyeUpnpService;
import com.lorririx.widget.pulltorefresh.PullToRefreshListView;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareAPIImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.web.WebService.Post;

@RunWith(RobolectricTestRunner.class)
public class CommunityTabTest extends Screens {

	private CommonActivity main;
	private Fragment tab;

	private void openTab() {
		// The UPnP service is served before the main screen is built, so its binding succeeds.
		serve(MagicEyeUpnpService.class);
		main = Robolectric.buildActivity(CommonActivity.class).setup().get();
		((FragmentTabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(2).performClick();
		ShadowLooper.idleMainLooper();
		tab = main.getSupportFragmentManager().findFragmentById(R.id.real_tab_content);
	}

	/** The list of the newest (0) or hottest (1) page. */
	private PullToRefreshListView list(int page) {
		Fragment child = tab.getChildFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.nested_frame_pager + ":" + page);
		return (PullToRefreshListView) child.getView().findViewById(R.id.community_listview);
	}

	private Callable<Boolean> first(final int page, final String text) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView rows = (ListView) list(page).findViewById(android.R.id.list);
				// Until the adapter has rows, the condition is false without looking at any
				// summary.
				return rows.getChildCount() > 0 && rows(rows, R.id.community_summary).get(0).equals(text);
			}
		};
	}

	private static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		// A 300 dp drag converted to pixels, for example 450 px at density 1.5.
		float h = 300 * view.getResources().getDisplayMetrics().density;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The short move from 10 to 40 comes before the long one, so the gesture is already a drag
		// before it jumps to h.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, h, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, h, 0));
	}

	@Test
	public void newestAndHottestShowTheCacheThenPageAndRefresh() throws Exception {
		login("101", "13800000101", "Ann");
		for (int i = 1; i <= 25; i++) {
			// These 25 posts plus the liked one make 26, so the first page holds 20 rows and the
			// second the remaining 6.
			web.addPost("102", "post " + i, "http://127.0.0.1/v" + i + ".mp4", "", 30);
		}
		// The liked post is added last, so it is the newest and heads the list. The like by user
		// 101 makes its count on the hottest page read "1".
		web.likes.add("101 " + web.addPost("102", "liked", "http://127.0.0.1/p.jpg", "", 0).contentId);
		RuntimeEnvironment.getApplication().getSharedPreferences("UGCList", 0).edit()
				.putString("newestUGCListStr", "[{\"contentId\":\"0\",\"description\":\"cached\",\"contentType\":\"2\"}]").commit();
		openTab();
		final ListView newest = (ListView) list(0).findViewById(android.R.id.list);
		// Only the cached entry shows before any request has finished.
		assertEquals(Arrays.asList("cached"), rows(newest, R.id.community_summary));

		until(first(0, "liked"));
		assertEquals(20, newest.getCount());
		scroll(newest, true);
		until(count(newest, 26));
		scroll(newest, true);
		// After the second page, the oldest post is the last row.
		assertEquals("post 1", rows(newest, R.id.community_summary).get(newest.getChildCount() - 1));

		// Waiting a full second gives the empty page 3 request time to finish before the refresh.
		final long asked = SystemClock.uptimeMillis();
		until(new Callable<Boolean>() { // the end asked for page 3, which is empty
			@Override
			public Boolean call() {
				return SystemClock.uptimeMillis() - asked >= 1000;
			}
		});
		// This post is only seen after the pull refresh.
		web.addPost("103", "fresh", "http://127.0.0.1/f.jpg", "", 0);
		scroll(newest, false);
		pull(list(0));
		until(first(0, "fresh"));
		// A refresh resets the list to a single page of 20, dropping the rows paged in before.
		assertEquals(20, newest.getCount());
		scroll(newest, true); // pages again after the refresh
		// With "fresh" added there are 27 posts, so paging after the refresh brings the count to
		// 27.
		until(count(newest, 27));

		((ViewPager) tab.getView().findViewById(R.id.nested_frame_pager)).setCurrentItem(1);
		until(first(1, "liked"));
		assertEquals("1", ((TextView) ((ListView) list(1).findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.appreciate_total)).getText());
	}

	@Test
	public void rowLikesCollectsSharesAndPlays() throws Exception {
		login("101", "13800000101", "Ann");
		final Post post = web.addPost("102", "a video", "http://127.0.0.1:18080/v.mp4", "", 30);
		openTab();
		until(first(0, "a video"));
		final View row = ((ListView) list(0).findViewById(android.R.id.list)).getChildAt(0);

		row.findViewById(R.id.appreciate_btn_layout).performClick();
		// The like count changes on the row at once, before the server's likes set is checked.
		assertEquals("1", ((TextView) row.findViewById(R.id.appreciate_total)).getText());
		row.findViewById(R.id.collect).performClick();
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return web.likes.contains("101 " + post.contentId) && web.collects.contains("101 " + post.contentId);
			}
		});
		// A second click on collect removes the collect again.
		row.findViewById(R.id.collect).performClick();
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return web.collects.isEmpty();
			}
		});

		row.findViewById(R.id.share_btn_layout).performClick();
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return WeiboShareAPIImpl.SENT.size() == 1;
			}
		});
		SendMultiMessageToWeiboRequest sent = (SendMultiMessageToWeiboRequest) WeiboShareAPIImpl.SENT.get(0);
		// The shared text must end with a space and the post's URL.
		assertTrue(sent.multiMessage.textObject.text.endsWith(" " + post.url));

		row.findViewById(R.id.fl_layout).performClick();
		Intent play = started(GL2JNIActivity.class);
		assertEquals(post.url, play.getStringExtra("playpath"));
		until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The play count is polled, because it is recorded after the player has already
				// started.
				return post.plays == 1;
			}
		});
	}
}
