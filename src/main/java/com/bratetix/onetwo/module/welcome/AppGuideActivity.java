/*
 * Runs a three-page, non-looping swipe guide, then hands off to WelcomImgActivity, forwarding the
 * "picpath" extra it received. The user leaves either by tapping the last page or by dragging on
 * the last page without the pager settling to another page, which onPageScrollStateChanged detects
 * through misScrolled. Each page bitmap is decoded lazily on first bind, cached in a field and
 * recycled in onDestroy.
 */
package com.bratetix.onetwo.module.welcome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseBannerAdapter;

import java.util.ArrayList;

import lib.util.BitmapUtil;
import lib.viewpager.banner.ConvenientBanner;
import lib.viewpager.banner.adapter.BannerViewHolder;

public class AppGuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private ConvenientBanner cb_guide;
    private Bitmap guide1, guide2, guide3;
    private String mLauncherImg;
    /**
     * False only while a drag is in progress that has not started settling; reaching the idle
     * state while it is still false means the drag changed no page.
     */
    private boolean misScrolled = false;

    /**
     * A caller-supplied intent keeps its extras and is only retargeted to this activity; null
     * builds a bare intent.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, AppGuideActivity.class);
        } else {
            intent.setClass(context, AppGuideActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_appguide);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The values 0, 1 and 2 are page positions, and bindItem picks the image by position.
        ArrayList<Integer> datas = new ArrayList<>();
        datas.add(0);
        datas.add(1);
        datas.add(2);
        cb_guide.setAdapter(new GuideBannerAdapter(AppGuideActivity.this, datas));
        cb_guide.setCanLoop(false);
        cb_guide.setIndicatorOrientation(ConvenientBanner.PageIndicatorOrientation.HORIZONTAL);
        cb_guide.setIndicatorAlign(ConvenientBanner.PageIndicatorAlign.BOTTOM, ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);
        cb_guide.setIndicatorVisible(true);
        // 设置两个点图片做为翻页指示器
        cb_guide.setIndicatorDrawables(new int[]{R.drawable.shape_indicator_no, R.drawable.shape_indicator_on}, 3);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        cb_guide = (ConvenientBanner) findViewById(R.id.cb_guide);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        // Stored only so it can be passed on unchanged to the next screen.
        mLauncherImg = intent.getStringExtra("picpath");
    }

    private void nextActivity() {
        Intent intent = new Intent();
        intent.putExtra("picpath", mLauncherImg);
        WelcomImgActivity.startFrom(AppGuideActivity.this, intent);
        // Finished after starting the next screen, so Back does not return to the guide.
        finish();
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        cb_guide.setOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // 在最后一页继续滑动时进入下一页面
        switch (state) {
            case 0:
                // Cases follow the ViewPager scroll states: 0 idle, 1 dragging, 2 settling. A drag
                // on the last page goes 1 then 0 with misScrolled still false, so the guide exits.
                // A swipe from page 2 to page 3 passes through 2 and sets misScrolled true, so
                // arriving on the last page does not exit by itself.
                if (cb_guide.getCurrentItem() == cb_guide.getAdapter().getCount() - 1 && !misScrolled) {
                    nextActivity();
                }
                // Set to true after any idle state, so a later idle without a new drag cannot
                // trigger the exit.
                misScrolled = true;
                break;
            case 1:
                misScrolled = false;
                break;
            case 2:
                misScrolled = true;
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases each cached guide bitmap once and nulls its field; pages that were never bound
        // are skipped.
        if (guide1 != null) {
            if (!guide1.isRecycled()) {
                guide1.recycle();
            }
            guide1 = null;
        }
        if (guide2 != null) {
            if (!guide2.isRecycled()) {
                guide2.recycle();
            }
            guide2 = null;
        }
        if (guide3 != null) {
            if (!guide3.isRecycled()) {
                guide3.recycle();
            }
            guide3 = null;
        }
        super.onDestroy();
    }

    private class GuideBannerAdapter extends BaseBannerAdapter {
        public GuideBannerAdapter(Context c, ArrayList<Integer> datas) {
            super(c, datas);
        }

        @Override
        public GuideViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createGuideViewHolder(parent, itemView, viewType);
        }

        @Override
        public void onBindViewHolder(BannerViewHolder holder, int position) {
            bindItem((GuideViewHolder) holder, position);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_appguide, parent, false);
        }

        public GuideViewHolder createGuideViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new GuideViewHolder(itemView);
        }

        public void bindItem(GuideViewHolder viewHolder, int position) {
            // Positions outside 0 to 2 bind nothing.
            if (position == 0) {
                if (guide1 == null) {
                    guide1 = BitmapUtil.decodeResource(AppGuideActivity.this.getResources(), R.drawable.guide1);
                }
                viewHolder.ivImg.setImageBitmap(guide1);
                // The listener is cleared because a holder previously bound to the last page may
                // be reused here and would otherwise still exit on tap.
                viewHolder.ivImg.setOnClickListener(null);
            } else if (position == 1) {
                if (guide2 == null) {
                    guide2 = BitmapUtil.decodeResource(AppGuideActivity.this.getResources(), R.drawable.guide2);
                }
                viewHolder.ivImg.setImageBitmap(guide2);
                viewHolder.ivImg.setOnClickListener(null);
            } else if (position == 2) {
                if (guide3 == null) {
                    guide3 = BitmapUtil.decodeResource(AppGuideActivity.this.getResources(), R.drawable.guide3);
                }
                viewHolder.ivImg.setImageBitmap(guide3);
                // Only the last page exits on tap.
                viewHolder.ivImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextActivity();
                    }
                });
            }
        }
    }

    private class GuideViewHolder extends BannerViewHolder {
        public ImageView ivImg;

        public GuideViewHolder(View itemView) {
            super(itemView);
            ivImg = (ImageView) itemView.findViewById(R.id.iv_img);
        }
    }
}
