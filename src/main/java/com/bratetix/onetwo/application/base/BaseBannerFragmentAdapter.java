package com.bratetix.onetwo.application.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * A pager over a fixed list of fragments, one page each, kept by the fragment manager.
 */
public class BaseBannerFragmentAdapter<T extends Fragment> extends FragmentPagerAdapter {
    private ArrayList<T> fragments;

    public BaseBannerFragmentAdapter(Context context, FragmentManager fm, ArrayList<T> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public T getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments == null ? 0 : fragments.size();
    }
}
