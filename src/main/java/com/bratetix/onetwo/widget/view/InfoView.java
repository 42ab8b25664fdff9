/*
 * Shows a nickname, a gender icon and a level badge in one row, all scaled from one size value.
 * Constructors read the size from attributes, build the three children, then apply the size and a
 * default nick style of at most 120dp wide in the common_txt_1 color. The setters afterwards
 * change the text and the icon, and whether the level shows.
 */
package com.bratetix.onetwo.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.net.BitmapCache;

import lib.util.DisplayUtils;

public class InfoView extends LinearLayout {

    private int defaultSize = 15;
    /**
     * Default cap on the nick width, in dp; setNickStyle converts it to pixels.
     */
    private int maxWidth = 120;

    private TextView nickView;
    private ImageView genderView;
    private LevelView levelView;

    /**
     * Pixel size from attributes; it is 0 for the single-argument constructor, which skips
     * readAttributes.
     */
    private int size;
    private int textColor;

    public InfoView(Context context) {
        super(context);
        initViews();
    }

    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0, 0);
        initViews();
    }

    public InfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr, 0);
        initViews();
    }

    @RequiresApi(api = 21)
    public InfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Reads index 4 of the ConstraintSet styleable as a pixel dimension, defaulting to 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ConstraintSet, defStyleAttr, 0);
        size = a.getDimensionPixelSize(4, 0);
        a.recycle();
    }

    private void initViews() {
        setGravity(Gravity.CENTER_VERTICAL);
        textColor = getResources().getColor(R.color.common_txt_1);
        nickView = new TextView(getContext());
        ViewGroup.LayoutParams nickParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(nickView, nickParams);
        nickView.setMaxLines(1);
        nickView.setSingleLine(true);
        nickView.setGravity(Gravity.CENTER_VERTICAL);

        genderView = new ImageView(getContext());
        LayoutParams genderParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The margin of 5 is in raw pixels, not dp.
        genderParams.leftMargin = 5;
        addView(genderView, genderParams);
        genderView.setScaleType(ImageView.ScaleType.FIT_XY);

        levelView = new LevelView(getContext());
        LayoutParams levelParems = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        levelParems.leftMargin = 5;
        addView(levelView, levelParems);

        setSize(size);
        setNickStyle(maxWidth, textColor);
    }

    /**
     * maxWidth is taken in dp and converted here; textColor is a color value, not a resource id.
     */
    public void setNickStyle(int maxWidth, int textColor) {
        nickView.setMaxWidth(DisplayUtils.dpToPx(maxWidth, getContext()));
        nickView.setTextColor(textColor);
    }

    /**
     * The text, the gender icon's sides and the level view all use 65% of size. Size 40 gives 26px
     * text, a 26x26 icon and levelView.setSize(26).
     */
    public void setSize(int size) {
        nickView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.65f);
        ViewGroup.LayoutParams pp = genderView.getLayoutParams();
        pp.width = (int) (size * 0.65f);
        pp.height = (int) (size * 0.65f);
        genderView.setLayoutParams(pp);

        levelView.setSize((int) (size * 0.65f));

    }

    public void applyShadowStyle() {
        nickView.setTextAppearance(getContext(), R.style.shadow);
    }

    public void setNick(String nick) {
        nickView.setText(nick);
    }

    /**
     * null hides the icon. "1" shows the boy image, and any other value, including an empty
     * string, shows the girl image.
     */
    public void setGender(String gender) {
        if (gender == null) {
            genderView.setVisibility(GONE);
        } else {
            genderView.setVisibility(VISIBLE);
            if ("1".equals(gender)) {
                genderView.setImageBitmap(BitmapCache.get(R.drawable.boy));
            } else {
                genderView.setImageBitmap(BitmapCache.get(R.drawable.girl));
            }
        }
    }

    /**
     * The index string is handed to LevelView unchanged.
     */
    public void setLevel(String levelIndex) {
        levelView.setLevel(levelIndex);
    }

    /**
     * GONE frees the level view's space, so the row shrinks to the nick and gender icon.
     */
    public void setNeedLevel(boolean need) {
        if (!need) {
            levelView.setVisibility(GONE);
        } else {
            levelView.setVisibility(VISIBLE);
        }
    }
}
