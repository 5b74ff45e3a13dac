/*
 * Stacks a header, first at height 0, above the subclass's refreshable view inside a vertical
 * LinearLayout. onInterceptTouchEvent takes the gesture from the child once a downward move passes
 * the touch slop, provided the subclass reports isReadyForPull and no refresh is running.
 * onTouchEvent then resizes the header and switches its label during the move, and decides on
 * release whether to open it as refreshing or close it. mRefreshing blocks new drags from the
 * release past the threshold until onRefreshComplete resets it.
 */
package com.lorririx.widget.pulltorefresh;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorririx.magiceye.R;

/**
 * A view that can be pulled down from its top to refresh: a header above the refreshable view T
 * grows with the pull (at half the finger's distance); released past the header's height it stays
 * open, showing that it refreshes, and calls the OnRefreshListener once; onRefreshComplete closes it.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Called once per release past the threshold; the caller ends that refresh with
     * onRefreshComplete.
     */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * The header grows one pixel for every two pixels of finger travel.
     */
    private static final float FRICTION = 2.0f;

    private final LoadingLayout mHeader;
    /**
     * 64 dp in pixels, so 128 on a density-2 screen. It serves as the release threshold and as the
     * height held while refreshing.
     */
    private final int mHeaderHeight;
    /**
     * Pulls shorter than the system touch slop stay with the child, so taps and small jitters
     * still reach the list.
     */
    private final int mTouchSlop;
    protected final T mRefreshableView;
    private OnRefreshListener<T> mOnRefreshListener;
    /**
     * Set on a release past the threshold and cleared only by onRefreshComplete; while it is set,
     * no drag starts and ACTION_DOWN is not claimed.
     */
    private boolean mRefreshing;
    private boolean mBeingDragged;
    /**
     * Y of the last ACTION_DOWN; every pull distance is measured from this point.
     */
    private float mInitialY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = (int) (64 * getResources().getDisplayMetrics().density);
        mHeader = new LoadingLayout(context);
        // A height of 0 hides the header until a pull sets its layout height.
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        // This runs inside the base constructor, so a subclass override must not rely on the
        // subclass's own field initialisers having run.
        mRefreshableView = createRefreshableView(context, attrs);
        // Height 0 with weight 1 gives the refreshable view all the space the header leaves.
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the refreshable view shows its very top, so that a pull down opens the header. */
    protected abstract boolean isReadyForPull();

    /**
     * Hands out the header itself, so callers can change its labels, drawable and typeface.
     */
    public final ILoadingLayout getLoadingLayoutProxy() {
        return mHeader;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final void onRefreshComplete() {
        mRefreshing = false;
        // Closes the header at once, with no animation; its label stays as it was until the next
        // pull sets one.
        setHeaderHeight(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // DOWN is never intercepted, so the child still receives it; it only resets the drag and
        // records where the gesture began.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mInitialY = event.getY();
            mBeingDragged = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            startDrag(event);
        }
        // Once this returns true, the child gets ACTION_CANCEL and the rest of the gesture comes
        // to onTouchEvent.
        return mBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mInitialY = event.getY();
            // Reached when no child took the DOWN. Claiming it only when a pull could start is
            // what keeps the following MOVE events coming here.
            return !mRefreshing && isReadyForPull();
        case MotionEvent.ACTION_MOVE:
            if (startDrag(event)) {
                // Measured from the DOWN point, halved, and floored at 0 so that moving back above
                // the start closes the header. 300 px down gives 150.
                int pulled = (int) Math.max(0, (event.getY() - mInitialY) / FRICTION);
                // The label flips to release once the header would reach full height; with a 128
                // px threshold that takes 256 px of finger travel.
                mHeader.show(pulled >= mHeaderHeight ? mHeader.mReleaseLabel : mHeader.mPullLabel, false);
                setHeaderHeight(pulled);
            }
            // true even before the slop is passed, so this view keeps receiving the gesture.
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mBeingDragged) {
                mBeingDragged = false;
                // The decision uses the height set by the last move, so pulling back under the
                // threshold before letting go cancels the refresh.
                if (mHeader.getLayoutParams().height >= mHeaderHeight) {
                    mRefreshing = true;
                    mHeader.show(mHeader.mRefreshingLabel, true);
                    // Snaps the header to exactly the threshold height, however far it was pulled.
                    setHeaderHeight(mHeaderHeight);
                    if (mOnRefreshListener != null) {
                        // The listener runs synchronously on the UI thread, inside the touch
                        // event.
                        mOnRefreshListener.onRefresh(this);
                    }
                } else {
                    setHeaderHeight(0);
                }
                return true;
            }
        }
        // Also reached for UP or CANCEL without a drag and for any other action, which are left
        // unhandled.
        return false;
    }

    private boolean startDrag(MotionEvent event) {
        // Only downward travel counts: the finger must be more than the slop below the DOWN point.
        // Once set, the flag stays true until DOWN, UP or CANCEL clears it.
        if (!mBeingDragged && !mRefreshing && isReadyForPull() && event.getY() - mInitialY > mTouchSlop) {
            mBeingDragged = true;
        }
        return mBeingDragged;
    }

    private void setHeaderHeight(int height) {
        // Changes the existing LayoutParams in place; requestLayout makes the LinearLayout apply
        // the height on its next pass.
        mHeader.getLayoutParams().height = height;
        mHeader.requestLayout();
    }

    /** The header: a spinner while refreshing, the state's label and the last-updated label. */
    private static class LoadingLayout extends LinearLayout implements ILoadingLayout {
        private final ProgressBar mProgress;
        private final TextView mText;
        private final TextView mSubText;
        /**
         * Package-visible so the outer onTouchEvent can read the current label for each state. A
         * setter's new text appears at the next show call, not at once.
         */
        CharSequence mPullLabel, mReleaseLabel, mRefreshingLabel;

        LoadingLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            // BOTTOM gravity keeps the spinner and labels at the header's lower edge, next to the
            // list, while the header grows from 0.
            setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            mText = new TextView(context);
            mSubText = new TextView(context);
            addView(mProgress);
            addView(mText);
            addView(mSubText);
            mPullLabel = context.getString(R.string.pull_to_refresh_pull_label);
            mReleaseLabel = context.getString(R.string.pull_to_refresh_release_label);
            mRefreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);
        }

        void show(CharSequence label, boolean refreshing) {
            mText.setText(label);
            // GONE rather than INVISIBLE, so the labels take up the spinner's space when no
            // refresh is running.
            mProgress.setVisibility(refreshing ? VISIBLE : GONE);
        }

        @Override
        public void setLastUpdatedLabel(CharSequence label) {
            mSubText.setText(label);
        }

        @Override
        public void setLoadingDrawable(Drawable imageDrawable) {
            // The drawable sits to the left of the main label.
            mText.setCompoundDrawablesWithIntrinsicBounds(imageDrawable, null, null, null);
        }

        @Override
        public void setPullLabel(CharSequence pullLabel) {
            mPullLabel = pullLabel;
        }

        @Override
        public void setRefreshingLabel(CharSequence refreshingLabel) {
            mRefreshingLabel = refreshingLabel;
        }

        @Override
        public void setReleaseLabel(CharSequence releaseLabel) {
            mReleaseLabel = releaseLabel;
        }

        @Override
        public void setTextTypeface(Typeface tf) {
            mText.setTypeface(tf);
            mSubText.setTypeface(tf);
        }
    }
}
