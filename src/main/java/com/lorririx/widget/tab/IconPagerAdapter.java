package com.lorririx.widget.tab;

/**
 * Supplies an icon resource per page index, alongside the page count the adapter already reports.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at <code>index</code> in the adapter.
     */
    int getIconResId(int index);

    // From PagerAdapter
    /**
     * Return the number of views available.
     */
    int getCount();
}
