/*
 * Binds PullToRefreshBase to a ListView: it builds the list and reports it as ready to pull when
 * its first row sits at the top. It also forwards the adapter, listeners and scrollbar setting to
 * the list. An empty view given to the list is moved into this layout, under the header, so the
 * pull works over an empty list too.
 */
package com.lorririx.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lorririx.widget.pulltorefresh.internal.EmptyViewMethodAccessor;

/**
 * A ListView that can be pulled down from its first row to refresh; the list's own calls are
 * passed on to it.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        return new InternalListView(context);
    }

    @Override
    protected boolean isReadyForPull() {
        View first = mRefreshableView.getChildAt(0);
        // A list with no children is always ready. Otherwise adapter position 0 must be the first
        // shown, and its top must not be scrolled above the list's top padding.
        return first == null || mRefreshableView.getFirstVisiblePosition() == 0
                && first.getTop() >= mRefreshableView.getPaddingTop();
    }

    public void setAdapter(ListAdapter adapter) {
        mRefreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mRefreshableView.setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        mRefreshableView.setOnScrollListener(listener);
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean verticalScrollBarEnabled) {
        // The scrollbar setting goes to the list instead of this layout, so the visible scrollbar
        // is the list's.
        mRefreshableView.setVerticalScrollBarEnabled(verticalScrollBarEnabled);
    }

    /** The list; an empty view given to it is placed in this layout, so that it can be pulled too. */
    private class InternalListView extends ListView implements EmptyViewMethodAccessor {

        InternalListView(Context context) {
            super(context);
            // Uses the framework id android.R.id.list, the id that ListActivity and ListFragment
            // look up.
            setId(android.R.id.list);
        }

        @Override
        public void setEmptyView(View emptyView) {
            // An unattached empty view is added to this layout after the list, with weight 1, so
            // it shares the space below the header. A view that already has a parent stays where
            // it is.
            if (emptyView.getParent() == null) {
                PullToRefreshListView.this.addView(emptyView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            }
            // Goes through setEmptyViewInternal, so callers using EmptyViewMethodAccessor reach
            // the same ListView call without the re-parenting.
            setEmptyViewInternal(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            // Hands the view to AdapterView, which shows either the list or the empty view
            // depending on whether the adapter is empty.
            super.setEmptyView(emptyView);
        }
    }
}
