/*
 * Pages over data items with fragments made on demand. instantiateItem and destroyItem only queue
 * adds and removes on one shared transaction, begun lazily. finishUpdate commits it at the end of
 * each pager update, so the fragment views exist by the time isViewFromObject compares them.
 */
package com.bratetix.onetwo.application.base;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A pager over a list of data items, each page a fragment made by createFragment. getItem gives
 * the data item; a page's fragment is removed when the pager drops it and made again when needed.
 */
public abstract class BaseListFragmentAdapter<T> extends PagerAdapter {
    private FragmentManager fragmentManager;
    private ArrayList<T> datas;
    /**
     * Shared between the calls of a single pager update; null between updates.
     */
    private FragmentTransaction transaction;

    public BaseListFragmentAdapter(Context context, FragmentManager fm, ArrayList<T> datas) {
        this.fragmentManager = fm;
        this.datas = datas;
    }

    public T getItem(int position) {
        return datas.get(position);
    }

    public abstract Fragment createFragment(int position);

    @Override
    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        Fragment fragment = createFragment(position);
        // The container must have a view id, since the fragment is added under that id.
        transaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.remove((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Commits synchronously so the fragments' views exist at once, and allows state loss
            // so an update after the state is saved does not throw.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Before the commit the fragment has no view, so this does not match until finishUpdate
        // has run.
        return ((Fragment) object).getView() == view;
    }
}
