/*
 * Draws a four-tab bottom bar (home, found, shop, personal) inflated from a layout into this
 * RelativeLayout, each tab shown as an icon with a label. The selected tab uses its on bitmap and
 * the selected colour, the rest their off bitmap and the unselected colour. currentTab holds the
 * selected tab's MainTag value, and each select method repaints only the old and new tabs before
 * updating it. The bitmaps exist only between loadIcons and recycleIcons, so loadIcons has to run
 * before selectTab, and again after a recycle.
 */
package com.bratetix.onetwo.module.main.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;

import lib.util.BitmapUtil;

public class MainBottomView extends RelativeLayout {

    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout shopLL;
    private LinearLayout personalLL;

    private ImageView ivPlus;
    private ImageView ivHome;
    private ImageView ivFound;
    private ImageView ivShop;
    private ImageView ivPersonal;

    private TextView tvHome;
    private TextView tvFound;
    private TextView tvShop;
    private TextView tvPersonal;

    /**
     * Resolved once in initViews; the select methods only move labels between these two colours.
     */
    private int unselectedColor;
    private int selectedColor;

    /**
     * On and off bitmaps per tab, null until loadIcons decodes them and null again after
     * recycleIcons.
     */
    private Bitmap homeOnBitmap;
    private Bitmap homeOffBitmap;

    private Bitmap foundOnBitmap;
    private Bitmap foundOffBitmap;

    private Bitmap shopOnBitmap;
    private Bitmap shopOffBitmap;

    private Bitmap personalOnBitmap;
    private Bitmap personalOffBitmap;

    /**
     * Starts at 0, the value of MainTag.HOME, so selectTab(HOME) before any other selection paints
     * nothing.
     */
    private int currentTab = 0;

    /**
     * Every constructor ends in initViews, so the bar is built the same way from code or from XML.
     */
    public MainBottomView(Context context) {
        super(context);
        initViews();
    }

    public MainBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MainBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MainBottomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        // Inflating against this view with attachToRoot false gives the inflated root layout
        // params from this parent, and addView then attaches it.
        View view = mInflater.inflate(R.layout.layout_main_bottom, this, false);
        addView(view);

        homeLL = view.findViewById(R.id.homeLL);
        foundLL = view.findViewById(R.id.foundLL);
        shopLL = view.findViewById(R.id.shopLL);
        personalLL = view.findViewById(R.id.personalLL);

        ivPlus = view.findViewById(R.id.iv_plus);
        ivHome = view.findViewById(R.id.iv_home);
        ivFound = view.findViewById(R.id.iv_found);
        ivShop = view.findViewById(R.id.iv_shop);
        ivPersonal = view.findViewById(R.id.iv_personal);


        tvHome = view.findViewById(R.id.tv_home);
        tvFound = view.findViewById(R.id.tv_found);
        tvShop = view.findViewById(R.id.tv_shop);
        tvPersonal = view.findViewById(R.id.tv_personal);

        unselectedColor = getResources().getColor(R.color.main_bottom_txt_no);
        selectedColor = getResources().getColor(R.color.main_bottom_txt_on);

    }

    /**
     * Call before selectTab, since the select methods assign these bitmaps and they are null until
     * this runs. Home is always drawn as selected, and currentTab is set to home to match.
     */
    public void loadIcons() {
        homeOnBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.live);
        homeOffBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.live_un);
        foundOnBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.find);
        foundOffBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.find_un);
        shopOnBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.shop);
        shopOffBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.shop_un);
        personalOnBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.mine);
        personalOffBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.mine_un);

        // Home is painted here directly rather than through selectHome, because currentTab may
        // already be HOME and selectHome would then draw nothing.
        ivHome.setImageBitmap(homeOnBitmap);
        ivFound.setImageBitmap(foundOffBitmap);
        ivShop.setImageBitmap(shopOffBitmap);
        ivPersonal.setImageBitmap(personalOffBitmap);

        tvHome.setTextColor(selectedColor);
        tvFound.setTextColor(unselectedColor);
        tvShop.setTextColor(unselectedColor);
        tvPersonal.setTextColor(unselectedColor);
        currentTab = MainTag.HOME;


    }

    /**
     * Frees all eight bitmaps and nulls their fields; the null and isRecycled checks make a repeat
     * call, or one before loadIcons, do nothing.
     */
    public void recycleIcons() {

        if (homeOnBitmap != null) {
            if (!homeOnBitmap.isRecycled()) {
                homeOnBitmap.recycle();
            }
            homeOnBitmap = null;
        }

        if (homeOffBitmap != null) {
            if (!homeOffBitmap.isRecycled()) {
                homeOffBitmap.recycle();
            }
            homeOffBitmap = null;
        }

        if (foundOnBitmap != null) {
            if (!foundOnBitmap.isRecycled()) {
                foundOnBitmap.recycle();
            }
            foundOnBitmap = null;
        }

        if (foundOffBitmap != null) {
            if (!foundOffBitmap.isRecycled()) {
                foundOffBitmap.recycle();
            }
            foundOffBitmap = null;
        }

        if (shopOnBitmap != null) {
            if (!shopOnBitmap.isRecycled()) {
                shopOnBitmap.recycle();
            }
            shopOnBitmap = null;
        }

        if (shopOffBitmap != null) {
            if (!shopOffBitmap.isRecycled()) {
                shopOffBitmap.recycle();
            }
            shopOffBitmap = null;
        }

        if (personalOnBitmap != null) {
            if (!personalOnBitmap.isRecycled()) {
                personalOnBitmap.recycle();
            }
            personalOnBitmap = null;
        }

        if (personalOffBitmap != null) {
            if (!personalOffBitmap.isRecycled()) {
                personalOffBitmap.recycle();
            }
            personalOffBitmap = null;
        }

    }


    /**
     * Dispatches on a MainTag value; only HOME, FOUND, PERSONAL and SHOP have a case, so GAME (4)
     * or RANK (5) leave the bar unchanged.
     */
    public void selectTab(int id) {
        switch (id) {
            case MainTag.HOME:
                selectHome();
                break;
            case MainTag.FOUND:
                selectFound();
                break;
            case MainTag.PERSONAL:
                selectPersonal();
                break;
            case MainTag.SHOP:
                selectShop();
                break;
        }
    }

    /**
     * Greys out the tab currentTab names, then paints home as selected. From SHOP (2), the shop
     * label turns unselected with shopOffBitmap, home gets homeOnBitmap, and currentTab becomes 0.
     */
    private void selectHome() {
        // The guard makes a repeated tap on the current tab repaint nothing.
        if (currentTab != MainTag.HOME) {
            if (currentTab == MainTag.FOUND) {
                tvFound.setTextColor(unselectedColor);
                ivFound.setImageBitmap(foundOffBitmap);
            } else if (currentTab == MainTag.SHOP) {
                tvShop.setTextColor(unselectedColor);
                ivShop.setImageBitmap(shopOffBitmap);
            } else if (currentTab == MainTag.PERSONAL) {
                tvPersonal.setTextColor(unselectedColor);
                ivPersonal.setImageBitmap(personalOffBitmap);
            }

            // Painting the new tab after clearing the old one keeps a single tab drawn as
            // selected, as long as currentTab names the one on screen.
            tvHome.setTextColor(selectedColor);
            ivHome.setImageBitmap(homeOnBitmap);

            currentTab = MainTag.HOME;
        }

    }

    /**
     * Same pattern for shop: coming from found (1), found goes off, shop gets shopOnBitmap, and
     * currentTab becomes SHOP (2).
     */
    private void selectShop() {
        if (currentTab != MainTag.SHOP) {
            if (currentTab == MainTag.FOUND) {
                tvFound.setTextColor(unselectedColor);
                ivFound.setImageBitmap(foundOffBitmap);
            } else if (currentTab == MainTag.HOME) {
                tvHome.setTextColor(unselectedColor);
                ivHome.setImageBitmap(homeOffBitmap);
            } else if (currentTab == MainTag.PERSONAL) {
                tvPersonal.setTextColor(unselectedColor);
                ivPersonal.setImageBitmap(personalOffBitmap);
            }

            tvShop.setTextColor(selectedColor);
            ivShop.setImageBitmap(shopOnBitmap);

            currentTab = MainTag.SHOP;
        }
    }

    /**
     * Same pattern for found, ending with currentTab set to FOUND (1); a repeat call while found
     * is current does nothing.
     */
    private void selectFound() {
        if (currentTab != MainTag.FOUND) {
            if (currentTab == MainTag.HOME) {
                tvHome.setTextColor(unselectedColor);
                ivHome.setImageBitmap(homeOffBitmap);
            } else if (currentTab == MainTag.SHOP) {
                tvShop.setTextColor(unselectedColor);
                ivShop.setImageBitmap(shopOffBitmap);
            } else if (currentTab == MainTag.PERSONAL) {
                tvPersonal.setTextColor(unselectedColor);
                ivPersonal.setImageBitmap(personalOffBitmap);
            }

            tvFound.setTextColor(selectedColor);
            ivFound.setImageBitmap(foundOnBitmap);

            currentTab = MainTag.FOUND;
        }
    }


    /**
     * Same pattern for personal, ending with currentTab set to PERSONAL (3).
     */
    private void selectPersonal() {
        if (currentTab != MainTag.PERSONAL) {
            if (currentTab == MainTag.FOUND) {
                tvFound.setTextColor(unselectedColor);
                ivFound.setImageBitmap(foundOffBitmap);
            } else if (currentTab == MainTag.SHOP) {
                tvShop.setTextColor(unselectedColor);
                ivShop.setImageBitmap(shopOffBitmap);
            } else if (currentTab == MainTag.HOME) {
                tvHome.setTextColor(unselectedColor);
                ivHome.setImageBitmap(homeOffBitmap);
            }

            tvPersonal.setTextColor(selectedColor);
            ivPersonal.setImageBitmap(personalOnBitmap);

            currentTab = MainTag.PERSONAL;
        }
    }

}
