package com.lorririx.widget.pulltorefresh.internal;

import android.view.View;

/**
 * Simple Interface used so that the {@link PullToRefreshBase} can access the
 * `setEmptyViewInternal` method in {@link PullToRefreshAdapterViewBase}.
 */
public interface EmptyViewMethodAccessor {

    /**
     * Calls the `setEmptyViewInternal` method on implementers.
     * 
     * @param emptyView
     *            - to call with
     */
    public void setEmptyViewInternal(View emptyView);

    /**
     * Call the `setEmptyView` method on the implementer.
     * 
     * @param emptyView
     *            - to call with
     */
    public void setEmptyView(View emptyView);
}
