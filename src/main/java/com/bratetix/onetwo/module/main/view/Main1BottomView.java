/*
 * Draws a four-tab bottom bar (home, found, game, personal) inflated from a layout into this
 * RelativeLayout, each tab being an icon plus a label. The selected tab shows its on bitmap and
 * the selected text colour, the others their off bitmap and the unselected colour. currentTab
 * records which tab is painted as selected, and each select method repaints only the previous tab
 * and the new one before updating it. loadIcons has to run before selectTab, and again after
 * recycleIcons, for the icons to be there.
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

public class Main1BottomView extends RelativeLayout {

    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout gameLL;
    private LinearLayout personalLL;

    private ImageView ivPlus;
    private ImageView ivHome;
    private ImageView ivFound;
    private ImageView ivGame;
    private ImageView ivPersonal;

    private TextView tvHome;
    private TextView tvFound;
    private TextView tvGame;
    private TextView tvPersonal;

    /**
     * Text colours resolved once in initViews; the select methods only swap labels between these
     * two values.
     */
    private int unselectedColor;
    private int selectedColor;

    /**
     * Each tab has an on and an off bitmap, decoded in loadIcons and released in recycleIcons;
     * outside that span these fields are null.
     */
    private Bitmap homeOnBitmap;
    private Bitmap homeOffBitmap;

    private Bitmap foundOnBitmap;
    private Bitmap foundOffBitmap;

    private Bitmap gameOnBitmap;
    private Bitmap gameOffBitmap;

    private Bitmap personalOnBitmap;
    private Bitmap personalOffBitmap;

    /**
     * Starts at 0, which equals MainTag.HOME, so a selectTab(HOME) before any other selection
     * returns without painting anything.
     */
    private int currentTab = 0;

    /**
     * Every constructor ends in initViews, so the bar is built the same way whether it is created
     * in code or from XML.
     */
    public Main1BottomView(Context context) {
        super(context);
        initViews();
    }

    public Main1BottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public Main1BottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Main1BottomView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        // Inflating against this view with attachToRoot false gives the inflated root layout
        // params from this parent; addView then attaches it as a child.
        View view = mInflater.inflate(R.layout.layout_main1_bottom, this, false);
        addView(view);

        homeLL = view.findViewById(R.id.homeLL);
        foundLL = view.findViewById(R.id.foundLL);
        gameLL = view.findViewById(R.id.gameLL);
        personalLL = view.findViewById(R.id.personalLL);

        ivPlus = view.findViewById(R.id.iv_plus);
        ivHome = view.findViewById(R.id.iv_home);
        ivFound = view.findViewById(R.id.iv_found);
        ivGame = view.findViewById(R.id.iv_game);
        ivPersonal = view.findViewById(R.id.iv_personal);


        tvHome = view.findViewById(R.id.tv_home);
        tvFound = view.findViewById(R.id.tv_found);
        tvGame = view.findViewById(R.id.tv_game);
        tvPersonal = view.findViewById(R.id.tv_personal);

        unselectedColor = getResources().getColor(R.color.main_bottom_txt_no);
        selectedColor = getResources().getColor(R.color.main_bottom_txt_on);

    }

    /**
     * Must run before selectTab, because the select methods assign these bitmaps and they stay
     * null until decoded here. It always draws home as selected and sets currentTab to match.
     */
    public void loadIcons() {
        homeOnBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.live);
        homeOffBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.live_un);
        foundOnBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.find);
        foundOffBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.find_un);
        gameOnBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.game);
        gameOffBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.game_un);
        personalOnBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.mine);
        personalOffBitmap = BitmapUtil.decodeResource(this.getResources(), R.drawable.mine_un);

        // Home is painted directly instead of through selectHome because currentTab may already
        // equal HOME, and selectHome would then skip all drawing.
        ivHome.setImageBitmap(homeOnBitmap);
        ivFound.setImageBitmap(foundOffBitmap);
        ivGame.setImageBitmap(gameOffBitmap);
        ivPersonal.setImageBitmap(personalOffBitmap);

        tvHome.setTextColor(selectedColor);
        tvFound.setTextColor(unselectedColor);
        tvGame.setTextColor(unselectedColor);
        tvPersonal.setTextColor(unselectedColor);
        currentTab = MainTag.HOME;


    }

    /**
     * Frees all eight bitmaps and nulls their fields; the null and isRecycled checks make a second
     * call, or a call before loadIcons, do nothing.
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

        if (gameOnBitmap != null) {
            if (!gameOnBitmap.isRecycled()) {
                gameOnBitmap.recycle();
            }
            gameOnBitmap = null;
        }

        if (gameOffBitmap != null) {
            if (!gameOffBitmap.isRecycled()) {
                gameOffBitmap.recycle();
            }
            gameOffBitmap = null;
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
     * Dispatches on a MainTag value; only HOME, FOUND, PERSONAL and GAME have a case, so SHOP (2)
     * or RANK (5) leave the bar as it is.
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
            case MainTag.GAME:
                selectGame();
                break;
        }
    }

    /**
     * Greys out whichever tab currentTab names, then paints home as selected. For example, with
     * currentTab FOUND (1) the found label turns unselected and gets foundOffBitmap, home gets
     * homeOnBitmap, and currentTab becomes 0.
     */
    private void selectHome() {
        // The guard makes a repeated tap on the current tab repaint nothing.
        if (currentTab != MainTag.HOME) {
            if (currentTab == MainTag.FOUND) {
                tvFound.setTextColor(unselectedColor);
                ivFound.setImageBitmap(foundOffBitmap);
            } else if (currentTab == MainTag.GAME) {
                tvGame.setTextColor(unselectedColor);
                ivGame.setImageBitmap(gameOffBitmap);
            } else if (currentTab == MainTag.PERSONAL) {
                tvPersonal.setTextColor(unselectedColor);
                ivPersonal.setImageBitmap(personalOffBitmap);
            }

            // The new tab is painted after the old one is cleared, which keeps a single tab drawn
            // as selected as long as currentTab names the one on screen.
            tvHome.setTextColor(selectedColor);
            ivHome.setImageBitmap(homeOnBitmap);

            currentTab = MainTag.HOME;
        }

    }

    /**
     * Same pattern for game: coming from home (0), home goes to its off bitmap, game to its on
     * bitmap, and currentTab becomes GAME (4).
     */
    private void selectGame() {
        if (currentTab != MainTag.GAME) {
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

            tvGame.setTextColor(selectedColor);
            ivGame.setImageBitmap(gameOnBitmap);

            currentTab = MainTag.GAME;
        }
    }

    /**
     * Same pattern for found; it ends with currentTab set to FOUND (1), and a repeat call while
     * found is current does nothing.
     */
    private void selectFound() {
        if (currentTab != MainTag.FOUND) {
            if (currentTab == MainTag.HOME) {
                tvHome.setTextColor(unselectedColor);
                ivHome.setImageBitmap(homeOffBitmap);
            } else if (currentTab == MainTag.GAME) {
                tvGame.setTextColor(unselectedColor);
                ivGame.setImageBitmap(gameOffBitmap);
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
            } else if (currentTab == MainTag.GAME) {
                tvGame.setTextColor(unselectedColor);
                ivGame.setImageBitmap(gameOffBitmap);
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
