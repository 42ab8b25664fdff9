/*
 * Draws a four-slot bottom bar inflated from a layout, where each slot is an icon plus a label and
 * the selected slot shows its on bitmap and the selected colour. The slots' views are named home,
 * found, shop and personal, but they display the zhuawawa, wawashop, rank and personal bitmaps and
 * answer to MainTag HOME, SHOP, RANK and PERSONAL. currentTab holds the MainTag value of the
 * selected slot, and each select method repaints the old and new slots before updating it.
 * loadIcons has to run before selectTab, and again after recycleIcons.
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

public class Main2BottomView extends RelativeLayout {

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

    private int unselectedColor;
    private int selectedColor;

    /**
     * Bitmaps for the home slot; the wawashop pair goes to the found slot's views and the rank
     * pair to the shop slot's views.
     */
    private Bitmap zhuawawaOnBitmap;
    private Bitmap zhuawawaOffBitmap;

    private Bitmap wawashopOnBitmap;
    private Bitmap wawashopOffBitmap;

    private Bitmap rankOnBitmap;
    private Bitmap rankOffBitmap;

    private Bitmap personalOnBitmap;
    private Bitmap personalOffBitmap;

    /**
     * Holds a MainTag value rather than a slot position: the found slot is tracked as SHOP (2) and
     * the shop slot as RANK (5). Its starting value 0 equals HOME.
     */
    private int currentTab = 0;

    /**
     * Every constructor ends in initViews, so the bar is built the same way from code or from XML.
     */
    public Main2BottomView(Context context) {
        super(context);
        initViews();
    }

    public Main2BottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public Main2BottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Main2BottomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        // Inflating against this view with attachToRoot false gives the inflated root layout
        // params from this parent, and addView then attaches it.
        View view = mInflater.inflate(R.layout.layout_main2_bottom, this, false);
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

        // Both colours are read once here; the select methods only switch labels between them.
        unselectedColor = getResources().getColor(R.color.main_bottom_txt_no);
        selectedColor = getResources().getColor(R.color.main_bottom_txt_on);

    }

    /**
     * Must run before selectTab, because the select methods assign these bitmaps and they are null
     * until decoded here. Home is always drawn as selected, and currentTab is reset to HOME to match.
     */
    public void loadIcons() {
        zhuawawaOnBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.zhuawawa_on);
        zhuawawaOffBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.zhuawawa_no);
        wawashopOnBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.wawashop_on);
        wawashopOffBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.wawashop_no);
        rankOnBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.rank_on);
        rankOffBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.rank_no);
        personalOnBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.mine);
        personalOffBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.mine_un);

        // Paints the home state directly because currentTab may already be HOME, in which case
        // selectHome would skip all drawing.
        ivHome.setImageBitmap(zhuawawaOnBitmap);
        ivFound.setImageBitmap(wawashopOffBitmap);
        ivShop.setImageBitmap(rankOffBitmap);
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

        if (zhuawawaOnBitmap != null) {
            if (!zhuawawaOnBitmap.isRecycled()) {
                zhuawawaOnBitmap.recycle();
            }
            zhuawawaOnBitmap = null;
        }

        if (zhuawawaOffBitmap != null) {
            if (!zhuawawaOffBitmap.isRecycled()) {
                zhuawawaOffBitmap.recycle();
            }
            zhuawawaOffBitmap = null;
        }

        if (wawashopOnBitmap != null) {
            if (!wawashopOnBitmap.isRecycled()) {
                wawashopOnBitmap.recycle();
            }
            wawashopOnBitmap = null;
        }

        if (wawashopOffBitmap != null) {
            if (!wawashopOffBitmap.isRecycled()) {
                wawashopOffBitmap.recycle();
            }
            wawashopOffBitmap = null;
        }

        if (rankOnBitmap != null) {
            if (!rankOnBitmap.isRecycled()) {
                rankOnBitmap.recycle();
            }
            rankOnBitmap = null;
        }

        if (rankOffBitmap != null) {
            if (!rankOffBitmap.isRecycled()) {
                rankOffBitmap.recycle();
            }
            rankOffBitmap = null;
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
     * Maps MainTag values onto slots by tag rather than by method name: SHOP goes to selectFound
     * and RANK to selectShop. FOUND (1) and GAME (4) have no case and change nothing.
     */
    public void selectTab(int id) {
        switch (id) {
            case MainTag.HOME:
                selectHome();
                break;
            case MainTag.SHOP:
                selectFound();
                break;
            case MainTag.PERSONAL:
                selectPersonal();
                break;
            case MainTag.RANK:
                selectShop();
                break;
        }
    }

    /**
     * Greys out the slot currentTab names, then paints the home slot as selected. From SHOP (2),
     * the found-slot label turns unselected with wawashopOffBitmap, home gets zhuawawaOnBitmap,
     * and currentTab becomes 0.
     */
    private void selectHome() {
        // The guard makes a repeat selection of the current slot repaint nothing.
        if (currentTab != MainTag.HOME) {
            if (currentTab == MainTag.SHOP) {
                tvFound.setTextColor(unselectedColor);
                ivFound.setImageBitmap(wawashopOffBitmap);
            } else if (currentTab == MainTag.RANK) {
                tvShop.setTextColor(unselectedColor);
                ivShop.setImageBitmap(rankOffBitmap);
            } else if (currentTab == MainTag.PERSONAL) {
                tvPersonal.setTextColor(unselectedColor);
                ivPersonal.setImageBitmap(personalOffBitmap);
            }

            tvHome.setTextColor(selectedColor);
            ivHome.setImageBitmap(zhuawawaOnBitmap);

            currentTab = MainTag.HOME;
        }

    }

    /**
     * Selects the shop slot, which stands for RANK: coming from HOME, home gets zhuawawaOffBitmap,
     * the shop-slot icon gets rankOnBitmap, and currentTab becomes RANK (5).
     */
    private void selectShop() {
        if (currentTab != MainTag.RANK) {
            if (currentTab == MainTag.SHOP) {
                tvFound.setTextColor(unselectedColor);
                ivFound.setImageBitmap(wawashopOffBitmap);
            } else if (currentTab == MainTag.HOME) {
                tvHome.setTextColor(unselectedColor);
                ivHome.setImageBitmap(zhuawawaOffBitmap);
            } else if (currentTab == MainTag.PERSONAL) {
                tvPersonal.setTextColor(unselectedColor);
                ivPersonal.setImageBitmap(personalOffBitmap);
            }

            tvShop.setTextColor(selectedColor);
            ivShop.setImageBitmap(rankOnBitmap);

            currentTab = MainTag.RANK;
        }
    }

    /**
     * Selects the found slot, which stands for SHOP and shows the wawashop bitmaps; currentTab
     * becomes SHOP (2), and a repeat call while SHOP is current does nothing.
     */
    private void selectFound() {
        if (currentTab != MainTag.SHOP) {
            if (currentTab == MainTag.HOME) {
                tvHome.setTextColor(unselectedColor);
                ivHome.setImageBitmap(zhuawawaOffBitmap);
            } else if (currentTab == MainTag.RANK) {
                tvShop.setTextColor(unselectedColor);
                ivShop.setImageBitmap(rankOffBitmap);
            } else if (currentTab == MainTag.PERSONAL) {
                tvPersonal.setTextColor(unselectedColor);
                ivPersonal.setImageBitmap(personalOffBitmap);
            }

            tvFound.setTextColor(selectedColor);
            ivFound.setImageBitmap(wawashopOnBitmap);

            currentTab = MainTag.SHOP;
        }
    }


    /**
     * Selects personal; the old slot is recognised by its MainTag value, so coming from RANK it is
     * the shop-slot views that go back to rankOffBitmap.
     */
    private void selectPersonal() {
        if (currentTab != MainTag.PERSONAL) {
            if (currentTab == MainTag.SHOP) {
                tvFound.setTextColor(unselectedColor);
                ivFound.setImageBitmap(wawashopOffBitmap);
            } else if (currentTab == MainTag.RANK) {
                tvShop.setTextColor(unselectedColor);
                ivShop.setImageBitmap(rankOffBitmap);
            } else if (currentTab == MainTag.HOME) {
                tvHome.setTextColor(unselectedColor);
                ivHome.setImageBitmap(zhuawawaOffBitmap);
            }

            tvPersonal.setTextColor(selectedColor);
            ivPersonal.setImageBitmap(personalOnBitmap);

            currentTab = MainTag.PERSONAL;
        }
    }

}
