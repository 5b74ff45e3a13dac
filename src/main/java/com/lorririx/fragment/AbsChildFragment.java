/*
 * Base for child fragments that keeps an album title bar set by subclasses, plus a flag, set and
 * read through logging accessors, for whether an SD card search is on.
 */
package com.lorririx.fragment;

import com.lorririx.log.Log;
import com.lorririx.widget.AlbumTitleBar;

public abstract class AbsChildFragment extends AbsBaseFragment {
    private static final String TAG = AbsChildFragment.class.getSimpleName();

    protected AlbumTitleBar mAlbumTitleBar;
    protected boolean searchSdCard;

    protected void setAlbumTitleBar(AlbumTitleBar alTitleBar) {
        mAlbumTitleBar = alTitleBar;
    }

    public void setSearchSdCardStatus(boolean bSearchSDCard) {
        Log.i(TAG, "setSearchSdCardStatus searchSDCard " + bSearchSDCard);
        searchSdCard = bSearchSDCard;
    }

    public boolean getSearchSdCardStatus() {
        Log.i(TAG, "getSearchSdCardStatus");
        return searchSdCard;
    }
}
