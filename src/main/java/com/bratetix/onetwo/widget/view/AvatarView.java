/*
 * Stacks an avatar image that fills the view with a small badge pinned to the bottom-right corner,
 * and keeps both sized together. Each constructor reads an optional width and height from
 * attributes, then builds the two children and sizes them; setSize can be called again later to
 * resize everything. The badge shows a downloaded image, one of the bundled level icons, or level
 * 1 while a timestamp is ahead of the clock, and is hidden otherwise.
 */
package com.bratetix.onetwo.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.net.BitmapCache;
import com.bratetix.onetwo.net.ImageLoader;

import lib.shapeview.xfer.XfermodeImageView;
import lib.util.DateUtils;
import lib.util.DisplayUtils;

public class AvatarView extends RelativeLayout {

    /**
     * Pixel size read from attributes. It stays 0 for the single-argument constructor, which skips
     * readAttributes.
     */
    private int width;
    private int height;

    private XfermodeImageView avatarImage;
    private ImageView vipImage;

    public AvatarView(Context context) {
        super(context);
        initViews();
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0, 0);
        initViews();
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr, 0);
        initViews();
    }

    @RequiresApi(api = 21)
    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Reads indexes 3 and 4 of the ConstraintSet styleable as pixel dimensions, each
        // defaulting to 0 when absent.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ConstraintSet, defStyleAttr, defStyleRes);
        width = a.getDimensionPixelSize(3, 0);
        height = a.getDimensionPixelSize(4, 0);
        a.recycle();

    }

    private void initViews() {
        avatarImage = new XfermodeImageView(getContext());
        LayoutParams fl = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(avatarImage, fl);
        avatarImage.setBackgroundResource(R.drawable.default_shape_round);

        vipImage = new ImageView(getContext());
        // The fixed 20x20 is only a starting size; setSize replaces it at the end of initViews.
        LayoutParams vfl = new LayoutParams(20, 20);
        vfl.addRule(ALIGN_PARENT_BOTTOM);
        vfl.addRule(ALIGN_PARENT_RIGHT);
        addView(vipImage, vfl);
        vipImage.setVisibility(INVISIBLE);

        setSize(width, height);
    }

    /**
     * Gives the view and the avatar the requested size and makes the badge a third of each side,
     * capped at 18dp. For 90x90 the badge would be 30x30, but the cap cuts it to 18dp in pixels;
     * for 30x30 it stays 10x10. If the view has no layout params yet, new ones are created so the
     * size can still be stored.
     */
    public void setSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        params.width = width;
        params.height = height;
        setLayoutParams(params);

        ViewGroup.LayoutParams avatarParams = avatarImage.getLayoutParams();
        avatarParams.width = width;
        avatarParams.height = height;
        avatarImage.setLayoutParams(avatarParams);

        ViewGroup.LayoutParams vipParams = vipImage.getLayoutParams();
        vipParams.width = width / 3;
        vipParams.height = height / 3;
        int defaultVipSize = DisplayUtils.dpToPx(18.0f, getContext());
        if (vipParams.width > defaultVipSize) {
            vipParams.width = defaultVipSize;
        }
        if (vipParams.height > defaultVipSize) {
            vipParams.height = defaultVipSize;
        }
        vipImage.setLayoutParams(vipParams);
    }

    public void setAvatarUrl(String url) {
        ImageLoader.loadSource(getContext(), avatarImage, url);
    }

    public void setVipUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            vipImage.setVisibility(INVISIBLE);
        } else {
            vipImage.setVisibility(VISIBLE);
            ImageLoader.loadSource(getContext(), vipImage, url);
        }
    }

    /**
     * Levels 1 to 3 each map to their own icon, any higher level reuses the level 1 icon, and zero
     * or a negative level hides the badge.
     */
    public void setVipLevel(int level) {
        if (level <= 0) {
            vipImage.setVisibility(INVISIBLE);
        } else {
            vipImage.setVisibility(VISIBLE);
            if (level == 1) {
                vipImage.setImageBitmap(BitmapCache.get(R.drawable.vip1));
            } else if (level == 2) {
                vipImage.setImageBitmap(BitmapCache.get(R.drawable.vip2));
            } else if (level == 3) {
                vipImage.setImageBitmap(BitmapCache.get(R.drawable.vip3));
            } else {
                vipImage.setImageBitmap(BitmapCache.get(R.drawable.vip1));
            }
        }
    }

    /**
     * Text that is not an integer, including null, hides the badge through level -1.
     */
    public void setVipLevel(String leveltxt) {
        try {
            int vip_level = Integer.valueOf(leveltxt);
            setVipLevel(vip_level);
        } catch (NumberFormatException e) {
            setVipLevel(-1);
        }
    }

    /**
     * Parses vip_time and compares it with DateUtils.now() divided by 1000. While that quotient is
     * below vip_time, the badge shows level 1; otherwise it is hidden. Zero, a negative value or
     * unparsable text also hides it.
     */
    public void setVipTime(String vip_time) {
        try {
            long time = Long.valueOf(vip_time);
            if (time > 0) {
                long now = DateUtils.now();
                if (now / 1000 < time) {
                    setVipLevel(1);
                } else {
                    setVipLevel(0);
                }
            } else {
                setVipLevel(0);
            }

        } catch (NumberFormatException e) {
            setVipLevel(0);
        }
    }
}
