/*
 * Builds one floating message banner from a background bitmap and a FlyMsgItem. bind stores the
 * bitmap and scales everything by screen height over 1334 pixels, then buildLayout inflates the
 * layout and cuts the bitmap into three horizontal patches: a left cap item.nl pixels wide, a
 * middle part and a right cap item.nr pixels wide, so only the middle stretches with the text. It
 * then sets the coloured single-line text and shows the avatar only when one is given. Each bind
 * call inflates and adds another child.
 */
package com.bratetix.onetwo.widget.view.roomflymsg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.net.ImageLoader;

import java.util.ArrayList;

import lib.shapeview.xfer.XfermodeImageView;
import lib.util.DisplayUtils;

import me.grantland.widget.AutofitTextView;

public class FlyMsgView extends RelativeLayout {

    private FlyMsgItem item;
    private int height;
    private int imageHeight;
    private int imageWidth;
    private Bitmap bitmap;
    /**
     * Stays 1.0 until bind sets it from the screen height.
     */
    private float scale = 1.0f;

    public FlyMsgView(Context context) {
        super(context);
    }

    public FlyMsgView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FlyMsgView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public FlyMsgView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returns 0 before bind, because the height is only set there.
     */
    public int getMyHeight() {
        return this.height;
    }

    public void bind(FlyMsgItem item, Bitmap bitmap) {
        this.bitmap = bitmap;
        this.item = item;
        imageHeight = bitmap.getHeight();
        imageWidth = bitmap.getWidth();

        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(getContext());
        // For example, a 2001-pixel-high screen gives scale 1.5, so a 100-pixel-high bitmap makes
        // the banner 150 pixels high.
        scale = dm.heightPixels / 1334.0f;

        height = (int) (scale * imageHeight);
        buildLayout();
    }

    private void buildLayout() {
        // FrameLayout params, since the container that adds this banner is a FrameLayout and keeps
        // these params on addView.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height);

        //设置位置
        params.gravity = Gravity.CENTER_HORIZONTAL;

        setLayoutParams(params);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with a null root, so the XML root's own layout params are dropped and the
        // explicit params on addView apply instead.
        View view = inflater.inflate(R.layout.layout_costumfly, null);
        addView(view, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, height));

        NinePathCanvasView im1 = view.findViewById(R.id.im1);
        NinePathCanvasView im2 = view.findViewById(R.id.im2);
        NinePathCanvasView im3 = view.findViewById(R.id.im3);

        int marginLeft = item.nl;
        int marginRight = item.nr;
        // These casts require im1 to im3 to sit directly inside a RelativeLayout in the layout
        // file.
        LayoutParams im1Params = (LayoutParams) im1.getLayoutParams();
        LayoutParams im2Params = (LayoutParams) im2.getLayoutParams();
        LayoutParams im3Params = (LayoutParams) im3.getLayoutParams();

        // background is split into left cap, stretched middle and right cap
        im1.setPatchBitmap(bitmap, 0, 0, marginLeft, this.imageHeight);
        // Cut coordinates are in bitmap pixels while view widths are scaled, e.g. nl 20 at scale
        // 1.5 gives a 30-pixel-wide left cap.
        im1Params.width = (int) (marginLeft * scale);
        im1Params.height = height;
        im1.setLayoutParams(im1Params);

        // The middle patch spans from nl to width minus nr; its view width is left as the layout
        // file sets it so it can grow with the text.
        im2.setPatchBitmap(bitmap, marginLeft, 0, this.imageWidth - marginRight, this.imageHeight);
        im2Params.height = height;
        im2.setLayoutParams(im2Params);

        im3.setPatchBitmap(bitmap, this.imageWidth - marginRight, 0, this.imageWidth, this.imageHeight);
        im3Params.width = (int) (marginRight * scale);
        im3Params.height = height;
        im3.setLayoutParams(im3Params);

        // For example, txtsize 24 at scale 1.5 gives 36-pixel text, sizeTop 6 and a text view 48
        // pixels high.
        float sizeTop = item.txtsize * scale / 6.0f;

        AutofitTextView textView = view.findViewById(R.id.textview);
        LayoutParams tParams = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (item.txtsize * scale + 2 * sizeTop));
        SpannableString ss = new SpannableString(item.msg);

        ArrayList<MColor> colors = item.colors;
        if (colors != null) {
            for (MColor c : colors) {
                // Ends beyond the message are clamped to its length; a span whose start then
                // exceeds its end is skipped.
                if (c.end > item.msg.length()) {
                    c.end = item.msg.length();
                }
                if (c.start > c.end) {
                    continue;
                }
                // Color.parseColor throws on a colour string it cannot parse, which aborts the
                // rest of the layout.
                ss.setSpan(new ForegroundColorSpan(Color.parseColor(c.color)), c.start, c.end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }

        textView.setText(ss);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.txtsize * scale);
        textView.setTextColor(Color.parseColor(item.txtcolor));
        textView.setSingleLine(true);
        textView.setMaxLines(1);
        textView.setPadding((int) (item.paddingleft * scale), 0, (int) (item.paddingright * scale), 0);
        textView.setMaxWidth(DisplayUtils.getDisplayMetrics(getContext()).widthPixels);
        textView.setGravity(Gravity.CENTER);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        // The top margin is pulled up by sizeTop to offset the extra room added above the text,
        // e.g. paddingtop 10 at scale 1.5 gives 15 - 6 = 9.
        tParams.topMargin = (int) (item.paddingtop * scale - (int) sizeTop);
        textView.setLayoutParams(tParams);

        XfermodeImageView avatarView = view.findViewById(R.id.avatar);
        // Avatar size and margins use the same scale as the background, so the avatar keeps its
        // place on the artwork.
        if (!TextUtils.isEmpty(item.avatar)) {
            avatarView.setVisibility(VISIBLE);
            LayoutParams avatarParams = new LayoutParams((int) (item.avatarsize * scale), (int) (item.avatarsize * scale));
            avatarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            avatarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            avatarParams.topMargin = (int) (item.avatar_martop * scale);
            avatarParams.leftMargin = (int) (item.avatar_marleft * scale);
            avatarView.setLayoutParams(avatarParams);
            avatarView.setBackgroundResource(R.drawable.default_shape_round);

            ImageLoader.loadSource(getContext(), avatarView, item.avatar);
        } else {
            avatarView.setVisibility(GONE);
        }
    }
}
