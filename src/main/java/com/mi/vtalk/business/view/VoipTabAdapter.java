/*
 * Returns fragments by position from the caller's list, which is stored as given rather than
 * copied. FragmentPagerAdapter calls getItem only for positions it has no fragment for yet.
 */
package com.mi.vtalk.business.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of VoipTabHost: one fragment a tab, in the order the tabs were added.
 */
class VoipTabAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragments;

    VoipTabAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        mFragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }
}
