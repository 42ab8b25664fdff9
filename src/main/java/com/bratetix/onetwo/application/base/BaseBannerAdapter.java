/*
 * Adapts a list of data items to ViewPager pages without recycling: every instantiateItem builds a
 * fresh view, makes its holder and binds it. The view itself is returned as the page key, which
 * isViewFromObject matches by identity and destroyItem removes from the container. Subclasses
 * supply only the three abstract steps.
 */
package com.bratetix.onetwo.application.base;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import lib.viewpager.banner.adapter.BannerViewHolder;

/**
 * The pager adapter of the banners: one page per item of type T, built through a holder of type
 * VH, in the same three steps as the list adapters.
 */
public abstract class BaseBannerAdapter<T, VH extends BannerViewHolder> extends PagerAdapter {
    private Context context;
    private ArrayList<T> datas;

    public BaseBannerAdapter(Context context, ArrayList<T> datas) {
        this.context = context;
        this.datas = datas;
    }

    public Context getContext() {
        return context;
    }

    public T getItem(int position) {
        // Throws for a position outside the list, so callers should stay within getCount.
        return datas.get(position);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the pager shows no pages.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Order matters: the view is made and bound before it is added, so it is already filled
        // when it is attached.
        View itemView = createItemView(container, position);
        VH holder = createViewHolder(container, itemView, position);
        onBindViewHolder(holder, position);
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public abstract View createItemView(ViewGroup parent, int position);

    public abstract VH createViewHolder(ViewGroup parent, View itemView, int position);

    public abstract void onBindViewHolder(VH holder, int position);
}
