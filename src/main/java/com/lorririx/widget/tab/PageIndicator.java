package com.lorririx.widget.tab;

import android.support.v4.view.ViewPager;

/**
 * Indicator views receive page change callbacks directly because setViewPager registers them as
 * the pager's listener, so any outside listener must go through setOnPageChangeListener instead.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /**
     * <p>
     * The view will implement this method to for binding the ViewPager.At the
     * point of binding the ViewPager,the adapter associated with the
     * ViewPagerwill be checked.If an adapter is not set, an
     * IllegalStateException is thrown at this point.
     * </p>
     * <p>
     * An IllegalStateException is also thrown if the adapter is null when the
     * view attempts to render the view names or icons, the error message should
     * direct the developer to the appropriate support class to extend.
     * </p>
     * 
     * @param view
     */
    void setViewPager(ViewPager view);

    /**
     * <p>
     * The view will implement this method to for binding the ViewPager.At the
     * point of binding the ViewPager,the adapter associated with the
     * ViewPagerwill be checked.If an adapter is not set, an
     * IllegalStateException is thrown at this point.
     * </p>
     * <p>
     * An IllegalStateException is also thrown if the adapter is null when the
     * view attempts to render the view names or icons, the error message should
     * direct the developer to the appropriate support class to extend.
     * </p>
     * 
     * 
     * @param view
     * @param initialPosition
     *            - Ensures that the current position is set at the selected
     *            index.
     */
    void setViewPager(ViewPager view, int initialPosition);

    /**
     * Binds the selected index of the ViewPager and the indicator view.
     * 
     * @param item
     */
    void setCurrentItem(int item);

    /**
     * Set this rather than calling setOnPageChangeListener on the ViewPager, since binding
     * replaces the pager's listener with the indicator; the indicator forwards each callback here.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Call after the adapter's titles or page count change so the indicator rereads them.
     */
    void notifyDataSetChanged();
}
