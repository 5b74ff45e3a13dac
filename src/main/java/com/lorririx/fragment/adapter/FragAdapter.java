/*
 * Supplies a ViewPager with AbsBaseFragment pages kept in insertion order, together with their tab
 * titles and one shared tab icon. Pages are added through addChildView, and FragmentPagerAdapter
 * then asks for them by index through getItem and getCount.
 */
package com.lorririx.fragment.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.lorririx.fragment.AbsBaseFragment;
import com.lorririx.magiceye.R;
import com.lorririx.widget.tab.IconPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class FragAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
    // 子视图集合
    protected List<AbsBaseFragment> mAbsBaseFragments;

    /**
     * 构造函数
     */
    public FragAdapter(FragmentManager fm) {
        super(fm);
        mAbsBaseFragments = new ArrayList<AbsBaseFragment>();

    }

    public void addChildView(AbsBaseFragment pFrag) {
        // contains uses equals, so null and a page already in the list are both skipped.
        if (pFrag != null && !mAbsBaseFragments.contains(pFrag)) {
            mAbsBaseFragments.add(pFrag);
        }
    }

    /**
     * 清空集合元素
     */
    public void clear() {
        if (mAbsBaseFragments != null) {
            mAbsBaseFragments.clear();
        }
    }

    @Override
    public CharSequence getPageTitle(int i) {
        // An out-of-range index returns an empty title instead of throwing; getItem likewise
        // returns null.
        if (i >= 0 && i < mAbsBaseFragments.size()) {
            return mAbsBaseFragments.get(i).getTitle();
        } else {
            return "";
        }
    }

    @Override
    public Fragment getItem(int index) {

        if (index >= 0 && index < mAbsBaseFragments.size()) {
            return mAbsBaseFragments.get(index);
        } else {
            return null;
        }
    }

    @Override
    public int getCount() {
        return mAbsBaseFragments.size();
    }

    @Override
    public int getIconResId(int index) {
        // Every tab uses the same selector, whatever the index.
        return R.drawable.tab_indicator_selector;
    }

}
