package com.lorririx.widget.pulltorefresh;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Interface that defines a layout which will be used as the "header" and
 * "footer" of the PullToRefreshBase. Provides setters so that the Views can be
 * updated when needed.
 */
public interface ILoadingLayout {
    /**
     * Set the last update label. Will be used to display the correct details in
     * association with {@link PullToRefreshBase#setLastUpdatedLabel(CharSequence)
     * PullToRefreshBase.setLastUpdatedLabel(CharSequence)}
     * 
     * @param label
     *            - Label to set
     */
    public void setLastUpdatedLabel(CharSequence label);

    /**
     * Set the drawable used in the loading layout. This is usually a arrow
     * image which is shown when the user can pull.
     * 
     * @param imageDrawable
     *            - Drawable to display
     */
    public void setLoadingDrawable(Drawable imageDrawable);

    /**
     * Set the text to be displayed when the user can pull.
     * 
     * @param pullLabel
     *            - Label to set
     */
    public void setPullLabel(CharSequence pullLabel);

    /**
     * Set the text to be displayed while refreshing.
     * 
     * @param refreshingLabel
     *            - Label to set
     */
    public void setRefreshingLabel(CharSequence refreshingLabel);

    /**
     * Set the text to be displayed when the user has released their finger and
     * the Refresh will occur.
     * 
     * @param releaseLabel
     *            - Label to set
     */
    public void setReleaseLabel(CharSequence releaseLabel);

    /**
     * Set Typeface.
     * 
     * @param tf
     */
    public void setTextTypeface(Typeface tf);
}
