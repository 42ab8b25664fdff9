/*
 * Lays out floating advert images over a frame, each sized and placed by fractions of the screen,
 * and opens a web page for an advert when it is tapped. setAdvList removes every previous image on
 * each call, so passing null or an empty list leaves the frame empty.
 */
package com.bratetix.onetwo.widget.view;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.room.RoomAdv;
import com.bratetix.onetwo.widget.activity.WebActivity;

import java.util.ArrayList;

import lib.util.DisplayUtils;

public class FloatAdvFL extends FrameLayout {

    private ArrayList<RoomAdv> advList;

    public FloatAdvFL(@NonNull Context context) {
        super(context);
    }

    public FloatAdvFL(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatAdvFL(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = 21)
    public FloatAdvFL(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setAdvList(ArrayList<RoomAdv> advList) {
        this.advList = advList;
        this.removeAllViews();
        // Width comes from the display metrics and height from DisplayUtils.getContentHeight;
        // every size and position below scales against these two.
        int screenWidth = DisplayUtils.getDisplayMetrics(getContext()).widthPixels;
        int height = DisplayUtils.getContentHeight(getContext());
        if (this.advList == null || this.advList.size() == 0) {
            return;
        }
        for (final RoomAdv adv : advList) {
            // Image width is img_w_scale times the screen width, and height is that width divided
            // by uimgh. On a 1080px screen, 0.3 and 1.5 give 324x216.
            float ws = Float.valueOf(adv.img_w_scale);
            float wh = Float.valueOf(adv.uimgh);
            int wd = (int) (ws * screenWidth);
            int hg = (int) (wd / wh);

            ImageView imageView = new ImageView(getContext());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(wd,hg);
            addView(imageView,params);
            ImageLoader.loadSource(getContext(),imageView,adv.img);
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap passes the advert's address as url and its image as sharepic to
                    // WebActivity.
                    Intent intent = new Intent();
                    intent.putExtra("url",adv.address);
                    intent.putExtra("sharepic",adv.img);
                    WebActivity.startFrom(getContext(),intent);
                }
            });

            float xs = Float.valueOf(adv.x);
            float ys = Float.valueOf(adv.y);

            // x and y are fractions of width and height. An image that would pass the right or
            // bottom edge is pulled back flush with it: x 0.9 gives 972px, and since 972+324
            // exceeds 1080, it moves to 756.
            float xw = xs * screenWidth;
            float yh = ys * height;

            if (xw + wd > screenWidth) {
                xw=screenWidth-wd;
            }
            if (yh + hg > height) {
                yh = height - hg;
            }

            // Each child starts at the frame's top-left, so this translation is its final offset.
            imageView.setTranslationX(xw);
            imageView.setTranslationY(yh);

        }
    }
}
