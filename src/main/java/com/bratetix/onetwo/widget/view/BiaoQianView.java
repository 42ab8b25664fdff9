/*
 * Shows up to three short text tags in a row, each on a background drawn at random from thirteen
 * shapes. The three TextViews are created once in the constructor and sized together by setSize.
 * setYingXiang fills them from a list, shows only as many tags as there are entries, and hides the
 * whole row when the list is empty.
 */
package com.bratetix.onetwo.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.pojo.home.YingXiang;

import java.util.ArrayList;
import java.util.Random;

public class BiaoQianView extends LinearLayout {

    private int textColor;

    private TextView tagView1;
    private TextView tagView2;
    private TextView tagView3;
    private int padding;
    /**
     * Pixel size from attributes; it is 0 for the single-argument constructor, which skips
     * readAttributes.
     */
    private int size;

    public BiaoQianView(Context context) {
        super(context);
        initViews();
    }

    public BiaoQianView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0, 0);
        initViews();
    }

    public BiaoQianView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs, defStyleAttr, 0);
        initViews();
    }

    @RequiresApi(api = 21)
    public BiaoQianView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Reads index 4 of the ConstraintSet styleable as a pixel dimension. The style resource is
        // passed as 0 whatever the caller supplies.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ConstraintSet, defStyleAttr, 0);
        size = a.getDimensionPixelSize(4, 0);
        a.recycle();
    }

    private void initViews() {
        textColor = Color.parseColor("#ffffff");
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams tagParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tagView1 = new TextView(getContext());
        addView(tagView1, tagParams);
        tagView1.setTextColor(textColor);
        tagView1.setGravity(Gravity.CENTER);


        tagView2 = new TextView(getContext());
        addView(tagView2, tagParams);
        tagView2.setTextColor(textColor);
        tagView2.setGravity(Gravity.CENTER);

        tagView3 = new TextView(getContext());
        addView(tagView3, tagParams);
        tagView3.setTextColor(textColor);
        tagView3.setGravity(Gravity.CENTER);

        setSize(size);
    }

    /**
     * Derives every tag dimension from size. Padding and left margin are a quarter of it, height
     * is 70% and text is 40%, so size 40 gives 10px padding and margin, 28px height and 16px text.
     */
    public void setSize(int size) {
        this.padding = (int) (size * 0.25f);

        LayoutParams tagParams = (LayoutParams) tagView1.getLayoutParams();
        tagParams.height = (int) (size * 0.7f);
        tagParams.leftMargin = padding;
        tagParams = (LayoutParams) tagView2.getLayoutParams();
        tagParams.height = (int) (size * 0.7f);
        tagParams.leftMargin = padding;
        tagParams = (LayoutParams) tagView3.getLayoutParams();
        tagParams.height = (int) (size * 0.7f);
        tagParams.leftMargin = padding;

        tagView1.setPadding(padding, 0, padding, 0);
        tagView2.setPadding(padding, 0, padding, 0);
        tagView3.setPadding(padding, 0, padding, 0);

        tagView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.4f);
        tagView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.4f);
        tagView3.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.4f);
    }

    /**
     * A null or empty list makes the row INVISIBLE, so it still takes up its space. Otherwise tags
     * fill in order: one entry hides tags 2 and 3, two entries hide tag 3, and entries past the
     * third are ignored. Backgrounds are drawn anew on each call.
     */
    public void setYingXiang(ArrayList<YingXiang> list) {
        if (list == null || list.size() == 0) {
            setVisibility(INVISIBLE);
            return;
        }
        int[] bgResIds = pickRandomBackgrounds();
        int count = list.size();

        if (count >= 1) {
            tagView1.setBackgroundResource(bgResIds[0]);
            tagView1.setVisibility(VISIBLE);
            tagView1.setText(list.get(0).name);
        }
        if (count >= 2) {
            tagView2.setBackgroundResource(bgResIds[1]);
            tagView2.setVisibility(VISIBLE);
            tagView2.setText(list.get(1).name);
        } else {
            tagView2.setVisibility(GONE);
            tagView3.setVisibility(GONE);
        }
        if (count >= 3) {
            tagView3.setBackgroundResource(bgResIds[2]);
            tagView3.setVisibility(VISIBLE);
            tagView3.setText(list.get(2).name);
        } else {
            tagView3.setVisibility(GONE);
        }
        setVisibility(VISIBLE);
    }

    // Picks three distinct tag backgrounds at random.
    private int[] pickRandomBackgrounds() {
        ArrayList<Integer> bglist = new ArrayList<>();
        bglist.add(R.drawable.shape_tag_1_on);
        bglist.add(R.drawable.shape_tag_2_on);
        bglist.add(R.drawable.shape_tag_3_on);
        bglist.add(R.drawable.shape_tag_4_on);
        bglist.add(R.drawable.shape_tag_5_on);
        bglist.add(R.drawable.shape_tag_6_on);
        bglist.add(R.drawable.shape_tag_7_on);
        bglist.add(R.drawable.shape_tag_8_on);
        bglist.add(R.drawable.shape_tag_9_on);
        bglist.add(R.drawable.shape_tag_10_on);
        bglist.add(R.drawable.shape_tag_11_on);
        bglist.add(R.drawable.shape_tag_12_on);
        bglist.add(R.drawable.shape_tag_13_on);

        Random ran = new Random();
        // The bounds 13, 12 and 11 match the list length before each removal, so every index is
        // valid. r2 and r3 index the shortened list, not the original order.
        int r1 = ran.nextInt(13);
        int r2 = ran.nextInt(12);
        int r3 = ran.nextInt(11);

        // Because bglist holds Integers and r1 is an int, this calls remove by position and
        // unboxes the removed drawable id.
        int t1 = bglist.remove(r1);
        int t2 = bglist.remove(r2);
        int t3 = bglist.remove(r3);
        return new int[]{t1, t2, t3};
    }
}
