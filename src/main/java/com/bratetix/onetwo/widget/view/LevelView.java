/*
 * Shows a user level as white, centred, single-line text laid over an image that fills the layout.
 * The height comes from a dimension attribute read before init, or from a later setSize call, and
 * the width, text offset and text size are fixed multiples of it. setLevel fills in the image and
 * text from the level record the app holds for a key, or hides the view when there is none.
 */
package com.bratetix.onetwo.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.UserLevel;

public class LevelView extends RelativeLayout {

    private ImageView levelImage;
    private TextView levelText;

    /**
     * Height in pixels. It stays 0 when the view is built from code without attributes, until
     * setSize is called.
     */
    private int size;
    private int textSize = 18;
    private int padding = 8;

    public LevelView(Context context) {
        super(context);
        init();
    }

    public LevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 读取属性
        readAttributes(context, attrs,0, 0);
        init();
    }

    public LevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr, 0);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LevelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * 读取属性
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ConstraintSet,defStyleAttr, 0);
        // Reads the dimension at index 4, defaulting to 0, so a missing attribute gives a
        // zero-height view.
        size = array.getDimensionPixelSize(4, 0);
        array.recycle();
    }

    private void init() {
        levelImage = new ImageView(getContext());
        LayoutParams levelLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(levelImage, levelLP);
        levelText = new TextView(getContext());
        LayoutParams levelTextLP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(levelText, levelTextLP);
        levelText.setMaxLines(1);
        levelText.setGravity(Gravity.CENTER);
        levelText.setSingleLine();
        levelText.setTextColor(Color.parseColor("#ffffff"));
        // Runs after readAttributes in the attribute constructors, so the attribute size is
        // applied here. The child views must already exist because setSize reads the text's layout
        // params.
        setSize(size);
    }

    public void setSize(int size) {
        this.size = size;
        ViewGroup.LayoutParams param = this.getLayoutParams();
        if (param == null) {
            // A view that is not yet attached has no layout params, so a wrap_content pair is made
            // just to carry the sizes set below.
            param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Example: size 28 gives a width of (int) 65.9988 = 65, a text left margin of (int) 29.997
        // = 29 and a text size of (int) 18.2 = 18 px.
        param.width = (int) (size * 2.3571f);
        param.height = size;
        this.setLayoutParams(param);

        // The cast holds because init added the text with RelativeLayout params.
        LayoutParams levelTextLP = (LayoutParams) levelText.getLayoutParams();
        levelTextLP.leftMargin = (int) (size * 2.3571f * 0.4545f);
        levelText.setLayoutParams(levelTextLP);
        textSize = (int) (size * 0.65f);
        levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
    }

    public void setLevel(String level) {
        UserLevel levelObj = App.getApp().getLevel(level);
        if (levelObj == null) {
            // INVISIBLE rather than GONE, so the badge keeps its space in the parent while no
            // level matches.
            setVisibility(INVISIBLE);
        } else {
            ImageLoader.loadSource(getContext(), levelImage, ApiEndpoints.resolveImageUrl(levelObj.img));
            levelText.setText(levelObj.level);
            setVisibility(VISIBLE);
        }
    }

}
