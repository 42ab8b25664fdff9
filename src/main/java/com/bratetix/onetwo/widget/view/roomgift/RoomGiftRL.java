/*
 * Builds a gift panel: a horizontal category strip above a two-row, paged gift grid with page
 * dots, a quantity picker, a balance row with a top-up link, and a send button that turns into a
 * timed combo button. Callers construct it, call initData to register with the default EventBus
 * and fill both lists from the gifts and categories App has stored, set an OnGiftSendListener, and
 * call release to stop the timer and unregister. Each category owns a range of grid pages, so
 * swiping reselects the category and tapping a category jumps to its first page. Sends go out
 * through the listener, while a single-thread scheduler posts TimeData events that return on the
 * main thread to drive the combo countdown.
 */
package com.bratetix.onetwo.widget.view.roomgift;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.personal.balance.MyBalanceActivity;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.shop.Gift;
import com.bratetix.onetwo.pojo.shop.GiftCateItem;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lib.recyclerview.GridLayoutManager;
import lib.recyclerview.LinearLayoutManager;
import lib.recyclerview.helper.PagingScrollHelper;
import lib.util.DateUtils;
import lib.util.DisplayUtils;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomGiftRL extends RelativeLayout implements View.OnClickListener {
    private View rootView;
    private MyRecyclerView cateRecycler;
    private MyRecyclerView giftRecycler;
    private CateAdapter cateAdapter;
    private GiftAdapter giftAdapter;
    private TextView balanceText;
    private LinearLayout giftPlusLayout;
    private TextView sendText;
    private AutofitTextView giftDescText;
    private LinearLayout indicatorLayout;
    private LinearLayout chargeLayout;
    private TextView giftPlusText;
    private RelativeLayout scrollLayout;
    private LinearLayout countLayout;
    private TextView selectedCountText;
    private TextView count1Text;
    private TextView count5Text;
    private TextView count10Text;
    private TextView count13Text;
    private TextView count14Text;
    private TextView count20Text;
    private TextView count99Text;
    private TextView count100Text;
    private TextView count520Text;
    private TextView count888Text;
    private TextView count999Text;
    private TextView count1314Text;
    private TextView count3344Text;

    /**
     * Categories in strip order; rebuildGiftPages writes each item's startindex and endindex as
     * page numbers in the grid, and exactly one item is kept with selected set.
     */
    private ArrayList<GiftCateItem> cateList;
    /**
     * Adapter data for the grid: every category's gifts in display order, padded with nulls to
     * whole pages of 10. It holds the same Gift objects as allGifts, so a selected flag set
     * through one list shows in the other.
     */
    private ArrayList<Gift> pageGifts;
    /**
     * Every stored gift, unpadded; getSelectedGift scans this list.
     */
    private ArrayList<Gift> allGifts;
    private int cateWidth;
    private int giftWidth;
    /**
     * One dot per page of the selected category, rebuilt by buildIndicators.
     */
    private View[] pageIndicators;
    /**
     * Page index within the selected category whose dot is lit; -1 means no dot is lit yet.
     */
    private int currentPage = -1;
    /**
     * Quantity picked in the count picker, sent with each plain send or combo tap.
     */
    private int selectedCount = 1;
    private OnGiftSendListener listener;
    /**
     * Non-null only while a combo window runs; stopCountdown nulls it so the next send creates a
     * new scheduler.
     */
    private ScheduledExecutorService countdownExecutor;
    private TimeData timeData = new TimeData();
    /**
     * Time of the last send or combo tap, read by CountdownTask under the same lock that
     * startCountdown holds when writing it.
     */
    private long startTime;
    /**
     * Running total for the current combo: a plain send resets it to selectedCount and each combo
     * tap adds selectedCount, e.g. 10, then 20, then 30.
     */
    private int giftCount = selectedCount;
    /**
     * Gift name that marks the red pack cell; matching is by name, not id.
     */
    private String redPackName;
    /**
     * Makes revealPanel act only once.
     */
    private boolean panelShown = false;
    /**
     * Adapter position of the last clicked gift cell, whose selected flag is cleared when another
     * gift is picked.
     */
    private int selectedIndex = 0;
    /**
     * Image currently pulsing; at most one runs at a time because the three animator fields are
     * shared.
     */
    private ImageView selectedImage;
    private AnimatorSet animSet;
    private ObjectAnimator scaleXAnim;
    private ObjectAnimator scaleYAnim;

    public RoomGiftRL(Context context) {
        super(context);
        initViews();
    }

    public RoomGiftRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RoomGiftRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoomGiftRL(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        redPackName = getResources().getString(R.string.ROOM_txt_6);
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_roomgift, this, false);
        this.addView(rootView);
        rootView.setVisibility(INVISIBLE);
        // Five category tabs and five gift columns fit the screen width, e.g. 1080 px wide gives
        // 216 px cells.
        cateWidth = DisplayUtils.getDisplayMetrics(getContext()).widthPixels / 5;
        giftWidth = DisplayUtils.getDisplayMetrics(getContext()).widthPixels / 5;
        // Two gift rows plus 100 dp for the strip, buttons and dots, plus three extra pixels.
        rootView.getLayoutParams().height = giftWidth * 2 + DisplayUtils.dpToPx(100.0F, getContext()) + 1 + 1 + 1;
        cateRecycler = (MyRecyclerView) rootView.findViewById(R.id.rv_cate);
        giftRecycler = (MyRecyclerView) rootView.findViewById(R.id.rv_gifts);
        balanceText = (TextView) rootView.findViewById(R.id.tv_money);
        giftPlusLayout = (LinearLayout) rootView.findViewById(R.id.giftplusLL);
        sendText = (TextView) rootView.findViewById(R.id.tv_sendgift);
        giftDescText = (AutofitTextView) rootView.findViewById(R.id.tv_giftdes);
        indicatorLayout = (LinearLayout) rootView.findViewById(R.id.giftinde);
        chargeLayout = (LinearLayout) rootView.findViewById(R.id.chargeLL);
        giftPlusText = (TextView) rootView.findViewById(R.id.tv_giftplus);
        scrollLayout = (RelativeLayout) rootView.findViewById(R.id.scrollRL);
        countLayout = (LinearLayout) rootView.findViewById(R.id.countLL);
        selectedCountText = (TextView) rootView.findViewById(R.id.tv_selectedcount);
        count1Text = (TextView) rootView.findViewById(R.id.tv_count_1);
        count5Text = (TextView) rootView.findViewById(R.id.tv_count_5);
        count10Text = (TextView) rootView.findViewById(R.id.tv_count_10);
        count13Text = (TextView) rootView.findViewById(R.id.tv_count_13);
        count14Text = (TextView) rootView.findViewById(R.id.tv_count_14);
        count20Text = (TextView) rootView.findViewById(R.id.tv_count_20);
        count99Text = (TextView) rootView.findViewById(R.id.tv_count_99);
        count100Text = (TextView) rootView.findViewById(R.id.tv_count_100);
        count520Text = (TextView) rootView.findViewById(R.id.tv_count_520);
        count888Text = (TextView) rootView.findViewById(R.id.tv_count_888);
        count999Text = (TextView) rootView.findViewById(R.id.tv_count_999);
        count1314Text = (TextView) rootView.findViewById(R.id.tv_count_1314);
        count3344Text = (TextView) rootView.findViewById(R.id.tv_count_3344);


        // The count picker overlay starts hidden and is opened by tapping countLL.
        scrollLayout.setVisibility(INVISIBLE);

        sendText.setOnClickListener(this);
        giftPlusLayout.setOnClickListener(this);
        chargeLayout.setOnClickListener(this);
        countLayout.setOnClickListener(this);
        scrollLayout.setOnClickListener(this);

        count3344Text.setOnClickListener(this);
        count1314Text.setOnClickListener(this);
        count999Text.setOnClickListener(this);
        count888Text.setOnClickListener(this);
        count520Text.setOnClickListener(this);
        count100Text.setOnClickListener(this);
        count99Text.setOnClickListener(this);
        count20Text.setOnClickListener(this);
        count14Text.setOnClickListener(this);
        count13Text.setOnClickListener(this);
        count10Text.setOnClickListener(this);
        count5Text.setOnClickListener(this);
        count1Text.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Views are told apart by id, so every view registered in initViews needs a case here; an
        // id with no case does nothing.
        switch (v.getId()) {
            case R.id.chargeLL:
                MyBalanceActivity.startFrom(getContext(), null);
                break;
            // The listener is required, and a send needs a selected gift. Gifts that isRmbGift
            // reports true for skip the quantity and the combo timer and send only their price.
            case R.id.tv_sendgift:
                if (listener != null) {
                    Gift gift = getSelectedGift();
                    if (gift != null) {
                        if (gift.isRmbGift()) {
                            listener.onSendRmbGift(gift.id, gift.price);
                        } else {
                            // A plain send starts a new combo total at the chosen quantity.
                            giftCount = selectedCount;
                            listener.onSendGift(gift.id, selectedCount, giftCount);
                            startCountdown();
                        }

                    }

                }
                break;
            // The combo button sends the same gift again and extends the running total instead of
            // resetting it.
            case R.id.giftplusLL:
                if (listener != null) {
                    Gift gift = getSelectedGift();
                    if (gift != null) {
                        if (gift.isRmbGift()) {
                            listener.onSendRmbGift(gift.id, gift.price);
                        } else {
                            // startCountdown below resets the 3 s window, so taps keep the combo
                            // button up as long as each comes within 3 s of the last.
                            giftCount += selectedCount;
                            listener.onSendGift(gift.id, selectedCount, giftCount);
                            startCountdown();
                        }
                    }

                }
                break;
            // Opens the quantity picker; choosing a value or tapping the overlay closes it.
            case R.id.countLL:
                scrollLayout.setVisibility(VISIBLE);
                break;
            case R.id.tv_count_1:
                setSelectedCount(1);
                break;
            case R.id.tv_count_5:
                setSelectedCount(5);
                break;
            case R.id.tv_count_10:
                setSelectedCount(10);
                break;

            case R.id.tv_count_13:
                setSelectedCount(13);
                break;
            case R.id.tv_count_14:
                setSelectedCount(14);
                break;
            case R.id.tv_count_20:
                setSelectedCount(20);
                break;
            case R.id.tv_count_99:
                setSelectedCount(99);
                break;
            case R.id.tv_count_100:
                setSelectedCount(100);
                break;
            case R.id.tv_count_520:
                setSelectedCount(520);
                break;
            case R.id.tv_count_888:
                setSelectedCount(888);
                break;
            case R.id.tv_count_999:
                setSelectedCount(999);
                break;
            case R.id.tv_count_1314:
                setSelectedCount(1314);
                break;
            case R.id.tv_count_3344:
                setSelectedCount(3344);
                break;
            // Tapping the overlay outside a value closes the picker without changing the quantity.
            case R.id.scrollRL:
                scrollLayout.setVisibility(INVISIBLE);
                break;
        }
    }

    /**
     * Set up in initData; turns the horizontal grid into whole-page swipes and reports page
     * changes.
     */
    private PagingScrollHelper pagingHelper;

    /**
     * Must run before the panel is shown and be matched by release, because it registers this view
     * on the default EventBus that delivers the TimeData and UserInfo events.
     */
    public void initData() {
        EventBus.getDefault().register(this);
        cateList = App.getApp().getGiftCateFromPreference();
        // With no stored categories, a single category with id "-1" is created; rebuildGiftPages
        // puts every gift into a "-1" category.
        if (cateList == null || cateList.size() == 0) {
            cateList = new ArrayList<>();
            GiftCateItem item = new GiftCateItem();
            item.catename = getResources().getString(R.string.Gift_txt_7);
            item.giftcateid = "-1";
            cateList.add(item);
        }
        // The first category starts selected so buildIndicators has a category to draw dots for.
        cateList.get(0).selected = true;
        cateAdapter = new CateAdapter(getContext(), cateList);
        cateRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        cateRecycler.setAdapter(cateAdapter);

        pageGifts = new ArrayList<>();
        allGifts = App.getApp().getGiftListFromPreference();
        // A gift may already carry selected from the stored list; without one the send button
        // stays disabled until a cell is tapped.
        Gift gift = getSelectedGift();
        if (gift == null) {
            sendText.setEnabled(false);
        }
        balanceText.setText(App.getApp().getUserInfo().balance);
        giftPlusLayout.setVisibility(INVISIBLE);
        sendText.setVisibility(VISIBLE);
        giftAdapter = new GiftAdapter(getContext(), pageGifts);
        // Two rows laid out horizontally, so positions fill columns top to bottom: 0 and 1 form
        // the first column, 2 and 3 the second.
        giftRecycler.setLayoutManager(new GridLayoutManager(getContext(), 2, LinearLayoutManager.HORIZONTAL, false));
        giftRecycler.setAdapter(giftAdapter);
        // The grid is exactly two cells high, matching the square cells sized in bindGift.
        giftRecycler.getLayoutParams().height = DisplayUtils.getDisplayMetrics(getContext()).widthPixels / 5 * 2;
        pagingHelper = new PagingScrollHelper();
        pagingHelper.attachToRecyclerView(giftRecycler);
        // On each swipe the category whose page range holds the new page is selected first, then
        // dots are rebuilt for that category.
        pagingHelper.setOnPageChangeListener(new PagingScrollHelper.OnPageChangeListener() {
            @Override
            public void onPageChange(int index) {
                selectCateByPage(index);
                buildIndicators(index);
            }
        });
        // Needs the adapter and paging helper set above, since it notifies the adapter and resets
        // the scroll and the dots.
        rebuildGiftPages();
    }


    /**
     * Lays out every category one after another in pageGifts and records each category's first and
     * last page. A gift in several matching categories, such as a "-1" category and its own,
     * appears at more than one position as the same object.
     */
    private void rebuildGiftPages() {
        currentPage = -1;
        pageGifts.clear();
        int cateStart = 0;
        final int pageSize = 10;
        for (GiftCateItem item : cateList) {
            ArrayList<Gift> tempList = new ArrayList<>();
            for (Gift gift : allGifts) {
                if ("-1".equals(item.giftcateid)) {
                    tempList.add(gift);
                } else {
                    if (gift.giftcateid.equals(item.giftcateid)) {
                        tempList.add(gift);
                    }
                }
            }

            // Example: 13 gifts leave remain 3, so 7 nulls are added for 20 cells on 2 pages; with
            // remain 0 the loop below runs but adds nothing.
            int remain = tempList.size() % pageSize;

            // pad each category to whole pages of 10
            for (int i = 0; i < (pageSize - remain); i++) {
                if (remain > 0) {
                    tempList.add(null);
                }
            }

            int size = tempList.size();

            // the two-row grid fills column by column; reorder each page so it reads row by row
            for (int i = 0; i < size; i++) {
                // Worked example for one page holding t0..t9: positions 0..9 take t0, t5, t1, t6,
                // t2, t7, t3, t8, t4, t9, so the top row shows t0 to t4 and the bottom row t5 to
                // t9.
                int cellInPage = i % 10;
                if (cellInPage == 0) {
                    pageGifts.add(tempList.get(i));
                } else if (cellInPage == 1) {
                    pageGifts.add(tempList.get(i + 4));
                } else if (cellInPage == 2) {
                    pageGifts.add(tempList.get(i - 1));
                } else if (cellInPage == 3) {
                    pageGifts.add(tempList.get(i + 3));
                } else if (cellInPage == 4) {
                    pageGifts.add(tempList.get(i - 2));
                } else if (cellInPage == 5) {
                    pageGifts.add(tempList.get(i + 2));
                } else if (cellInPage == 6) {
                    pageGifts.add(tempList.get(i - 3));
                } else if (cellInPage == 7) {
                    pageGifts.add(tempList.get(i + 1));
                } else if (cellInPage == 8) {
                    pageGifts.add(tempList.get(i - 4));
                } else if (cellInPage == 9) {
                    pageGifts.add(tempList.get(i));
                }
            }

            tempList.clear();

            // Example: categories of 13 and 5 gifts get pages 0 to 1 and 2 to 2. An empty category
            // gets endindex one below startindex and so no dots.
            int pageCount = size / pageSize;
            item.startindex = cateStart;
            item.endindex = (pageCount + cateStart) - 1;
            cateStart = item.endindex + 1;
        }
        // Scrolls back to the first page and draws dots for whichever category is selected, with
        // page 0 as the current page.
        giftAdapter.notifyDataSetChanged();
        giftRecycler.scrollToPosition(0);
        buildIndicators(0);
    }

    /**
     * 设置选中的礼物分类
     */
    private void setGiftCateSelected(int selectedIndex) {
        // The parameter shadows the field of the same name, so the field keeps the last clicked
        // gift position.
        for (GiftCateItem item : cateList) {
            if (item.selected) {
                item.selected = false;
            }
        }
        cateList.get(selectedIndex).selected = true;
        cateAdapter.notifyDataSetChanged();
        // Scrolls the strip so the chosen tab sits two slots from the left edge, clamped at 0;
        // e.g. tab 5 puts tab 3 first.
        selectedIndex -= 2;
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        cateRecycler.scrollToPositionWithOffset(selectedIndex, 0);
        // Runs after selected is moved, since it jumps the grid to the newly selected category's
        // first page.
        scrollToSelectedCate();
    }

    /**
     * Index is relative to the selected category, e.g. page 3 of a category starting at page 2
     * lights dot 1.
     */
    private void setGiftPage(int index) {
        int allSize = pageIndicators.length;
        // Both checks keep stale or out-of-range indexes from touching the array; a category with
        // no pages has an empty array.
        if (currentPage != -1 && currentPage < allSize) {
            pageIndicators[currentPage].setBackgroundResource(R.drawable.shape_indicator_2_no);
        }
        if (allSize != 0 && index < allSize) {
            pageIndicators[index].setBackgroundResource(R.drawable.shape_indicator_on);
        }
        currentPage = index;
    }

    /**
     * Takes an absolute grid page and redraws the dots for the selected category only.
     */
    private void buildIndicators(int index) {
        GiftCateItem selitem = null;
        for (GiftCateItem item : cateList) {
            if (item.selected) {
                selitem = item;
                break;
            }
        }
        if (selitem != null) {
            // The old dot array is discarded, so there is no previous dot to switch off.
            currentPage = -1;
            indicatorLayout.removeAllViews();
            int count = selitem.endindex - selitem.startindex + 1;
            pageIndicators = new View[count];
            int dotSize = DisplayUtils.dpToPx(8.0F, getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dotSize, dotSize);
            // Margins are raw pixels, unlike the dot size, which is converted from 8 dp.
            lp.leftMargin = 5;
            lp.rightMargin = 5;

            for (int i = 0; i < count; i++) {
                View v = new View(getContext());
                v.setBackgroundResource(R.drawable.shape_indicator_2_no);
                indicatorLayout.addView(v, lp);
                pageIndicators[i] = v;
            }
            // Converts the absolute page to a dot index for setGiftPage.
            setGiftPage(index - selitem.startindex);
        }
    }

    /**
     * If no category's range holds the page, category 0 is selected; if several do, the last match
     * wins.
     */
    private void selectCateByPage(int page) {
        int selectindex = 0;
        for (int i = 0; i < cateList.size(); i++) {
            GiftCateItem item = cateList.get(i);
            if (item.selected) {
                item.selected = false;
            }
            if (item.startindex <= page && item.endindex >= page) {
                selectindex = i;
            }
        }
        cateList.get(selectindex).selected = true;
        cateAdapter.notifyDataSetChanged();
        // Same two-slot offset as setGiftCateSelected, so the strip looks the same whether a tab
        // is tapped or pages are swiped.
        selectindex -= 2;
        if (selectindex < 0) {
            selectindex = 0;
        }
        cateRecycler.scrollToPositionWithOffset(selectindex, 0);
    }

    private void scrollToSelectedCate() {
        GiftCateItem selitem = null;
        for (GiftCateItem item : cateList) {
            if (item.selected) {
                selitem = item;
                break;
            }
        }
        if (selitem != null) {
            // Each page holds 10 adapter positions, so the category's first page starts at
            // startindex * 10, e.g. page 2 is position 20.
            giftRecycler.scrollToPositionWithOffset(selitem.startindex * 10, 0);
            // Tells the paging helper the page the grid now shows, since this jump is not a swipe.
            pagingHelper.setCurrentPage(selitem.startindex);
            pagingHelper.setCurrentPage(selitem.startindex);
            buildIndicators(selitem.startindex);
        }
    }


    /**
     * Returns the last gift in allGifts with selected set, or null when none is; null entries are
     * skipped.
     */
    private Gift getSelectedGift() {
        Gift gift = null;
        for (Gift item : allGifts) {
            if (item != null) {
                if (item.selected) {
                    gift = item;
                }
            }
        }
        return gift;
    }

    /**
     * Updates the label and closes the picker; gifts already sent keep their earlier quantities.
     */
    private void setSelectedCount(int count) {
        selectedCount = count;
        selectedCountText.setText(String.valueOf(selectedCount));
        scrollLayout.setVisibility(INVISIBLE);
    }

    /**
     * Called when position 9 is bound. The panel becomes visible shifted down by its own height,
     * so a caller can slide it in with animateViewTranslation(0, ...).
     */
    private void revealPanel() {
        if (!panelShown) {
            panelShown = true;
            rootView.setTranslationY(getViewHeight());
            rootView.setVisibility(VISIBLE);
        }
    }

    /**
     * Zero until the root view has been laid out.
     */
    public int getViewHeight() {
        return rootView.getHeight();
    }

    /**
     * Stops the scheduler without posting END, drops the cached click listeners, unregisters from
     * EventBus and cancels the pulse; each null check covers a timer or animation that never
     * started.
     */
    public void release() {
        if (countdownExecutor != null) {
            countdownExecutor.shutdown();
            countdownExecutor.shutdownNow();
        }
        clearCateListeners();
        clearGiftListeners();
        // Pairs with the register call in initData.
        EventBus.getDefault().unregister(this);
        if (animSet != null) {
            animSet.cancel();
        }
        if (scaleXAnim != null) {
            scaleXAnim.cancel();
        }
        if (scaleYAnim != null) {
            scaleYAnim.cancel();
        }
    }

    /**
     * Click listeners per category position, made once and reused each time a tab is rebound.
     */
    private HashMap<Integer, CateClickListener> cateListeners;

    private CateClickListener getCateListener(int index) {
        if (cateListeners == null) {
            cateListeners = new HashMap<>();
        }
        CateClickListener clickListener = cateListeners.get(index);
        if (clickListener == null) {
            clickListener = new CateClickListener(index);
            cateListeners.put(index, clickListener);
        }
        return clickListener;
    }

    private void clearCateListeners() {
        if (cateListeners != null) {
            cateListeners.clear();
        }
    }

    /**
     * Selects the category at the fixed position it was built for.
     */
    private class CateClickListener implements View.OnClickListener {
        private int index;

        public CateClickListener(int index) {
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            setGiftCateSelected(index);
        }
    }

    /**
     * Click listeners per gift position. A cached listener keeps the Gift it was built with, and
     * the map is emptied only in release.
     */
    private HashMap<Integer, GiftItemClickListener> giftListeners;

    private GiftItemClickListener getGiftListener(int index, Gift gift) {
        if (giftListeners == null) {
            giftListeners = new HashMap<>();
        }
        GiftItemClickListener clickListener = giftListeners.get(index);
        if (clickListener == null) {
            clickListener = new GiftItemClickListener(gift, index);
            giftListeners.put(index, clickListener);
        }
        return clickListener;
    }

    private void clearGiftListeners() {
        if (giftListeners != null) {
            giftListeners.clear();
        }
    }

    /**
     * A red pack cell, found by name, goes to onRedPackClick; every other cell toggles selection.
     * Neither happens while no OnGiftSendListener is set.
     */
    private class GiftItemClickListener implements View.OnClickListener {
        private Gift gift;
        private int index;

        public GiftItemClickListener(Gift gift, int index) {
            this.gift = gift;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                if (redPackName.equals(gift.name)) {
                    listener.onRedPackClick();
                } else {
                    onGiftItemClicked(gift, index);
                }
            }
        }
    }

    /**
     * Any tap on a gift ends a running combo first, and the END event that follows brings back the
     * send button.
     */
    private void onGiftItemClicked(Gift gift, int index) {
        stopCountdown();
        // Tapping the selected gift again deselects it and disables sending; the combo button
        // stays hidden because stopCountdown already posted END.
        if (gift.selected) {
            gift.selected = false;
            sendText.setEnabled(false);
        } else {
            giftPlusLayout.setVisibility(INVISIBLE);
            sendText.setVisibility(VISIBLE);
            // Clears the flag on the previously clicked cell, which holds the same Gift object
            // that getSelectedGift would otherwise find.
            pageGifts.get(selectedIndex).selected = false;
            gift.selected = true;
            sendText.setEnabled(true);
        }
        giftDescText.setText(gift.intr);
        // Rebinding both cells stops the pulse on the old one and starts it on the new one through
        // bindGift.
        giftAdapter.notifyItemChanged(selectedIndex);
        giftAdapter.notifyItemChanged(index);
        selectedIndex = index;
        giftRecycler.requestFocus();
    }

    /**
     * Counts the 3 second combo window down in tenths of a second.
     */
    private class CountdownTask implements Runnable {

        @Override
        public void run() {
            // Takes the same lock as the synchronized startCountdown and stopCountdown, so
            // startTime and the scheduler are never read while they are being replaced.
            synchronized (RoomGiftRL.this) {
                // Milliseconds left in the window, e.g. 1250 ms after the last send leaves 1750.
                long diff = 3000 - (DateUtils.now() - startTime);
                // Past 3 s the task shuts down its own scheduler, and END restores the send
                // button.
                if (diff < 0) {
                    stopCountdown();
                } else {
                    // Whole tenths left, e.g. 1750 ms gives 17, shown on the combo button.
                    int n = (int) (diff / 100);
                    timeData = new TimeData();
                    timeData.time = String.valueOf(n);
                    timeData.tag = TimeData.NOTIFY;
                    // Posted from the scheduler thread; the MAIN thread mode on onTimeChange moves
                    // the update to the UI thread.
                    EventBus.getDefault().post(timeData);
                }
            }
        }

    }

    /**
     * START swaps the send button for the combo button. The executor is created only when none is
     * running, so repeated sends just reset startTime and restart the 3 s window.
     */
    private synchronized void startCountdown() {
        // A new TimeData is created for each post, so the event the main thread receives is not
        // changed by the next tick.
        timeData = new TimeData();
        timeData.tag = TimeData.START;
        EventBus.getDefault().post(timeData);
        // The first tick comes 100 ms later and then every 100 ms.
        if (countdownExecutor == null) {
            countdownExecutor = Executors.newSingleThreadScheduledExecutor();
            countdownExecutor.scheduleAtFixedRate(new CountdownTask(), 100, 100, TimeUnit.MILLISECONDS);
        }
        // Set on every call, so each combo tap gives a full 3 s again.
        startTime = DateUtils.now();
    }

    /**
     * Called both from the main thread and from the countdown task once the window expires. END
     * restores the send button.
     */
    private synchronized void stopCountdown() {
        // Both shutdown calls run while the lock is held, which lets CountdownTask call this from
        // inside its own run.
        if (countdownExecutor != null) {
            countdownExecutor.shutdown();
            countdownExecutor.shutdownNow();
            countdownExecutor = null;
        }
        // END is posted even when no countdown was running, so a gift tap always shows the send
        // button again.
        timeData = new TimeData();
        timeData.tag = TimeData.END;
        EventBus.getDefault().post(timeData);
    }

    /**
     * START shows the combo button, END shows the send button, NOTIFY updates the remaining tenths.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeChange(TimeData data) {
        // Events arrive only while this view is registered, between initData and release.
        if (data.tag == TimeData.NOTIFY) {
            giftPlusText.setText(data.time);
        } else if (data.tag == TimeData.START) {
            giftPlusLayout.setVisibility(VISIBLE);
            sendText.setVisibility(INVISIBLE);
        } else if (data.tag == TimeData.END) {
            giftPlusLayout.setVisibility(INVISIBLE);
            sendText.setVisibility(VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfo info) {
        // The event's own fields are not used; the balance is read again from App.
        balanceText.setText(App.getApp().getUserInfo().balance);
    }

    private class CateViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText;

        public CateViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }

    private class CateAdapter extends BaseAdapter<GiftCateItem, CateViewHolder> {

        public CateAdapter(Context context, ArrayList<GiftCateItem> list) {
            super(context, list);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_room_giftcate, parent, false);
        }

        @Override
        protected CateViewHolder createViewHolder(ViewGroup parent, View rootView, int viewType) {
            return new CateViewHolder(rootView);
        }

        @Override
        protected void afterBindViewHolder(CateViewHolder holder, int position) {
            bindCate(holder, position);
        }

        protected void bindCate(CateViewHolder holder, int position) {
            // Every tab is one fifth of the screen wide, so five show at once.
            holder.nameText.getLayoutParams().width = cateWidth;
            GiftCateItem item = (GiftCateItem) getItem(position);
            holder.nameText.setText(item.catename);
            holder.nameText.setSelected(item.selected);
            // Cached per position; see getCateListener.
            holder.itemView.setOnClickListener(getCateListener(position));
        }
    }

    private class GiftViewHolder extends RecyclerView.ViewHolder {
        public ImageView giftImage;
        public TextView priceText;
        public TextView nameText;
        public TextView countText;
        public View bottomLine;
        public View rightLine;

        public GiftViewHolder(View itemView) {
            super(itemView);
            giftImage = (ImageView) itemView.findViewById(R.id.iv_gift);
            priceText = (TextView) itemView.findViewById(R.id.tv_price);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            countText = (TextView) itemView.findViewById(R.id.tv_count);
            bottomLine = itemView.findViewById(R.id.bottom);
            rightLine = itemView.findViewById(R.id.right);
        }
    }

    private class GiftAdapter extends BaseAdapter<Gift, GiftViewHolder> {
        public GiftAdapter(Context context, ArrayList<Gift> list) {
            super(context, list);
        }

        /**
         * 0 is the red pack, 1 a plain gift, 2 a padding cell, 3 a gift that isRmbGift reports
         * true for; padding cells reuse the red pack layout.
         */
        @Override
        public int getItemViewType(int position) {
            Gift gift = (Gift) getItem(position);
            if (gift == null) {
                return 2;
            } else {
                if (redPackName.equals(gift.name)) {
                    return 0;
                } else {
                    if (gift.isRmbGift()) {
                        return 3;
                    } else {
                        return 1;
                    }
                }
            }
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View v = null;
            switch (viewType) {
                case 0:
                case 2:
                    v = LayoutInflater.from(getContext()).inflate(R.layout.item_giftlist_redpack, parent, false);
                    break;
                case 1:
                    v = LayoutInflater.from(getContext()).inflate(R.layout.item_giftlist, parent, false);
                    break;
                case 3:
                    v = LayoutInflater.from(getContext()).inflate(R.layout.item_giftlist_rmb, parent, false);
                    break;
            }
            return v;
        }

        @Override
        protected GiftViewHolder createViewHolder(ViewGroup parent, View rootView, int viewType) {
            return new GiftViewHolder(rootView);
        }

        @Override
        protected void afterBindViewHolder(GiftViewHolder holder, int position) {
            bindGift(holder, position);
        }

        /**
         * Cells are square at one fifth of the screen width, matching the grid height set in
         * initData.
         */
        protected void bindGift(GiftViewHolder holder, int position) {
            holder.itemView.getLayoutParams().width = giftWidth;
            holder.itemView.getLayoutParams().height = giftWidth;
            Gift gift = (Gift) getItem(position);
            // Padding cells hide the image and get no click listener, so tapping them does
            // nothing.
            if (gift == null) {
                holder.giftImage.setVisibility(INVISIBLE);
                if (position % 2 == 0) {
                    holder.bottomLine.setVisibility(VISIBLE);
                } else {
                    holder.bottomLine.setVisibility(INVISIBLE);
                }
            } else {
                // A recycled view may hold the shrunken scale of a cancelled pulse, so scale goes
                // back to 1 before the image loads.
                holder.giftImage.clearAnimation();
                holder.giftImage.setScaleX(1);
                holder.giftImage.setScaleY(1);
                ImageLoader.loadResized(getContext(), holder.giftImage, 150, 150, ApiEndpoints.resolveGiftUrl(gift.icon));
                // The red pack cell shows only its image: no price, name or selected state.
                if (!redPackName.equals(gift.name)) {
                    holder.priceText.setText(String.valueOf(gift.price));
                    holder.nameText.setText(gift.name);
                    holder.itemView.setSelected(gift.selected);
                    // Starting a pulse cancels the previous one, so only the newest selected cell
                    // animates.
                    if (gift.selected) {
                        if (animSet != null) {
                            animSet.cancel();
                        }
                        if (scaleXAnim != null) {
                            scaleXAnim.cancel();
                        }
                        if (scaleYAnim != null) {
                            scaleYAnim.cancel();
                        }
                        selectedImage = holder.giftImage;
                        animSet = new AnimatorSet();
                        // Shrinks to 70% and back over 950 ms, repeating until cancelled.
                        scaleXAnim = ObjectAnimator.ofFloat(selectedImage, "scaleX", 1, 0.7f, 1).setDuration(950);
                        scaleXAnim.setRepeatMode(ValueAnimator.RESTART);
                        scaleXAnim.setRepeatCount(ValueAnimator.INFINITE);
                        scaleYAnim = ObjectAnimator.ofFloat(selectedImage, "scaleY", 1, 0.7f, 1).setDuration(950);
                        scaleYAnim.setRepeatMode(ValueAnimator.RESTART);
                        scaleYAnim.setRepeatCount(ValueAnimator.INFINITE);
                        animSet.playTogether(scaleXAnim, scaleYAnim);
                        animSet.start();
                    } else {
                        // Cancels only if this holder owns the running pulse, which covers both a
                        // deselect and a recycled view now showing another gift.
                        if (selectedImage == holder.giftImage) {
                            if (animSet != null) {
                                animSet.cancel();
                            }
                            if (scaleXAnim != null) {
                                scaleXAnim.cancel();
                            }
                            if (scaleYAnim != null) {
                                scaleYAnim.cancel();
                            }
                        }
                    }
                }
                // Cached per position; see getGiftListener.
                holder.itemView.setOnClickListener(getGiftListener(position, gift));
            }

            // Even positions are the top row in the column-filled grid, so only the top row shows
            // the line under it. This also overrides the padding cell setting above.
            if (position % 2 == 0) {
                holder.bottomLine.setVisibility(VISIBLE);
            } else {
                holder.bottomLine.setVisibility(GONE);
            }

            // the first page has been laid out, so the panel height is known
            if (position == 9) {
                revealPanel();
            }
        }
    }

    /**
     * Callbacks for a tap on send, combo or the red pack cell; all of them run on the UI thread
     * from click handlers.
     */
    public interface OnGiftSendListener {
        /**
         * Count is the quantity of this tap; allCount is the running combo total, e.g. count 10
         * and allCount 30 on the second combo tap.
         */
        void onSendGift(String giftid, int count, int allCount);

        /**
         * Used for gifts that isRmbGift reports true for, which skip the quantity and the combo
         * timer.
         */
        void onSendRmbGift(String giftid, long price);

        void onRedPackClick();
    }

    /**
     * Needed before any send, combo or gift tap has effect, since each of those checks it first.
     */
    public void setListener(OnGiftSendListener listener) {
        this.listener = listener;
    }

    /**
     * Moves the panel at once, e.g. to hide it by its getViewHeight().
     */
    public void setViewTranslationY(float translationY) {
        rootView.setTranslationY(translationY);
    }

    /**
     * Starts a slide at once; there is no end callback.
     */
    public void animateViewTranslation(float translationY, long duration) {
        rootView.animate().translationY(translationY).setDuration(duration);
    }
}
