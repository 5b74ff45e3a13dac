/*
 * Checks that a tab indicator bound to a pager's second page before any layout shows that tab once
 * the activity is visible and laid out. A two-page pager is inflated with the indicator, the
 * indicator is bound at page 1, and the activity is driven to visible. Then the main looper is
 * drained before the pager's page and the indicator's first child are checked.
 */
package com.lorririx.widget.tab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorririx.magiceye.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SwitchViewIndicatorTest {

	@Test
	public void boundOnTheRightPageBeforeItIsMeasuredItShowsTheRightTab() {
		ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).create();
		View frame = LayoutInflater.from(c.get()).inflate(R.layout.album_frame, null);
		ViewPager pager = (ViewPager) frame.findViewById(R.id.nested_frame_pager);
		// Two blank pages are enough for a page index of 1 to be valid.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return 2;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page object is its own view, so identity is the match.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View page = new View(container.getContext());
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		SwitchViewIndicator indicator = (SwitchViewIndicator) frame.findViewById(R.id.album_indicator);
		c.get().setContentView(frame);
		// Binding happens before start, resume and visible, so no measure or layout has run yet.
		indicator.setViewPager(pager, 1); // as an activity's setup does, before the first layout
		c.start().resume().visible();
		// Runs the queued main-thread tasks so layout passes finish before the assertions.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, pager.getCurrentItem());
		View layer = indicator.getChildAt(0);
		// A left edge past zero with the right edge at the indicator's width means this child sits
		// at the right end rather than the left.
		assertTrue(layer.getLeft() > 0);
		assertEquals(indicator.getWidth(), layer.getRight());
	}
}
