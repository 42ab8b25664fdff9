/*
 * Shows one or more pictures in a full-screen pager. Callers pass either a list with a start
 * position or a single picture path. onGetIntent reduces both to one non-null list, afterOnCreate
 * builds an adapter that creates one LargePicFragment per item, and the banner then moves to the
 * start position. The back area closes the screen.
 */
package com.bratetix.onetwo.widget.activity.largepic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseListFragmentAdapter;

import java.util.ArrayList;
import java.util.List;

import lib.viewpager.banner.ConvenientBanner;

public class LargePicActivity extends BaseActivity {

    private ConvenientBanner cb_photo;


    /**
     * The caller's intent must carry the position and either the list or the picpath extra; with
     * neither, an empty list is shown.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, LargePicActivity.class);
        } else {
            intent.setClass(context, LargePicActivity.class);
        }
        context.startActivity(intent);
    }

    /**
     * The list goes in as a Serializable extra, so every PicItem travels by serialization.
     */
    public static void startFrom(Context context, int position, ArrayList<PicItem> list) {
        Intent it = new Intent();
        it.setClass(context, LargePicActivity.class);
        it.putExtra("position", position);
        it.putExtra("list", list);
        context.startActivity(it);
    }

    /**
     * Wraps one address as both thumbnail and large picture and sends it under picpath rather than
     * list.
     */
    public static void startFrom(Context context, String pic) {
        Intent it = new Intent();
        PicItem item = new PicItem();
        item.thum = pic;
        item.large = pic;
        it.setClass(context, LargePicActivity.class);
        it.putExtra("position", 0);
        it.putExtra("picpath", item);
        context.startActivity(it);
    }

    private RelativeLayout backRL;

    private int currentPosition;
    private ArrayList<PicItem> mImages;
    private PicItem mPhoto;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_largepic);
    }

    @Override
    protected void onGetIntent(Intent it) {
        currentPosition = it.getIntExtra("position", 0);
        mImages = (ArrayList<PicItem>) it.getSerializableExtra("list");
        mPhoto = (PicItem) it.getSerializableExtra("picpath");

        // A non-empty list wins. With no list and a single picture, that picture becomes a
        // one-item list, and with neither the list ends up empty. Null entries are dropped from a
        // supplied list, so [a, null, b] becomes [a, b].
        if ((mImages != null && mImages.size() != 0) || mPhoto == null) {
            if (mImages == null) {
                mImages = new ArrayList<>();
            }
            List<PicItem> deleteList = new ArrayList<PicItem>();
            for (PicItem item : mImages) {
                if (item == null) {
                    deleteList.add(item);
                }
            }
            mImages.removeAll(deleteList);
        } else {
            mImages = new ArrayList<>();
            mImages.add(mPhoto);
        }
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        PicPagerAdapter adapter = new PicPagerAdapter(LargePicActivity.this, getSupportFragmentManager(), mImages);
        cb_photo.setAdapter(adapter);
        // A single picture gets no indicator and no looping; several pictures get one indicator
        // dot each, centred at the bottom, and looping.
        if (mImages.size() == 1) {
            cb_photo.setIndicatorVisible(false);
            cb_photo.setCanLoop(false);
        } else {
            cb_photo.setIndicatorVisible(true);
            cb_photo.setIndicatorDrawables(new int[]{R.drawable.shape_indicator_no,
                    R.drawable.shape_indicator_on}, mImages.size());
            cb_photo.setIndicatorAlign(ConvenientBanner.PageIndicatorAlign.BOTTOM, ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
            cb_photo.setIndicatorBackground(R.drawable.shape_largepic_indecator_bg);
            cb_photo.setCanLoop(true);

        }
        // Applied after the adapter is set so the position refers to the loaded list.
        cb_photo.setCurrentItem(currentPosition);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        backRL = (RelativeLayout) findViewById(R.id.backRL);
        cb_photo = (ConvenientBanner) findViewById(R.id.cb_photo);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        backRL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backRL:
                finish();
                break;
        }
    }

    /**
     * Creates a new LargePicFragment for each requested position from the list item at that
     * position.
     */
    private class PicPagerAdapter extends BaseListFragmentAdapter {

        @Override
        public Fragment createFragment(int position) {
            return getPicFragment(position);
        }

        public PicPagerAdapter(Context context, FragmentManager fm, ArrayList<PicItem> list) {
            super(context, fm, list);
        }

        public LargePicFragment getPicFragment(int position) {
            return new LargePicFragment((PicItem) getItem(position));
        }
    }
}
