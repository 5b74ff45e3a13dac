package com.lorririx.slidingmenu;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.lorririx.magiceye.R;

/**
 * A menu behind the content: showing the menu moves the content to the right, so that the menu
 * shows all but the behind offset at the right edge; showing the content moves it back.
 */
public class SlidingMenu extends ViewGroup {

	private View mMenu;
	private View mContent;
	private boolean mMenuShowing;
	private int mBehindOffset;

	public SlidingMenu(Context context) {
		super(context);
		mBehindOffset = getResources().getDimensionPixelSize(R.dimen.slidingmenu_offset);
	}

	public void setMenu(View v) {
		if (mMenu != null) {
			removeView(mMenu);
		}
		mMenu = v;
		mMenu.setVisibility(mMenuShowing ? VISIBLE : INVISIBLE);
		// the menu lies below the content
		addView(mMenu, 0);
	}

	public void setContent(View v) {
		if (mContent != null) {
			removeView(mContent);
		}
		mContent = v;
		addView(mContent);
	}

	public void showMenu() {
		show(true);
	}

	public void showContent() {
		show(false);
	}

	private void show(boolean menu) {
		mMenuShowing = menu;
		if (mMenu != null) {
			mMenu.setVisibility(menu ? VISIBLE : INVISIBLE);
		}
		requestLayout();
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		int h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (mContent != null) {
			mContent.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), h);
		}
		if (mMenu != null) {
			mMenu.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY), h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int menuWidth = Math.max(0, width - mBehindOffset);
		if (mMenu != null) {
			mMenu.layout(0, 0, menuWidth, b - t);
		}
		if (mContent != null) {
			int x = mMenuShowing ? menuWidth : 0;
			mContent.layout(x, 0, x + width, b - t);
		}
	}
}
