/*
 * Shows a bottom sheet that fetches the game list from the server and lays it out as swipeable
 * pages of eight games, two rows of four, with one dot indicator per page. setupList creates the
 * adapter over the shared games list when the dialog is created. Each time the dialog is shown,
 * onShow registers with EventBus and starts the request. On success, the HTTP callback pads and
 * reorders the response into games and posts a GameListEvent, which the main-thread subscriber
 * handles by refreshing the adapter and rebuilding the indicators. A tap on a game goes through a
 * cached per-id click listener to selectGame, which notifies the GameSelectListener and dismisses
 * the dialog; dismissal unregisters from EventBus.
 */
package com.bratetix.onetwo.module.room.extra;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseDialog;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.game.GameItem;
import com.bratetix.onetwo.pojo.game.GameListResponse;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.recyclerview.GridLayoutManager;
import lib.recyclerview.helper.PagingScrollHelper;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GameListDialog extends BaseDialog implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener {

    private MyRecyclerView gameList;

    /**
     * Backing list shared with the adapter; it is only assigned in setupList and afterwards filled
     * in place, so the adapter always sees the current contents.
     */
    private ArrayList<GameItem> games;

    private GameAdapter adapter;

    /**
     * Reused event instance, created on the first load and posted after each successful response.
     */
    private GameListEvent event;

    /**
     * Cell size in pixels, computed in afterViews and applied to every cell when it is bound.
     */
    private int itemWidth;
    private int itemHeight;

    private PagingScrollHelper pagingHelper;
    /**
     * One dot per page of eight, rebuilt after each load; currentIndicator holds the highlighted
     * index, or -1 when none is highlighted.
     */
    private View[] indicators;
    private int currentIndicator = -1;
    private LinearLayout indicatorLayout;

    private GameSelectListener listener;
    private HashMap<String, GameItemClickListener> itemClickListeners;

    public GameListDialog(@NonNull Context context) {
        super(context);
    }

    public GameListDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    protected GameListDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.dialog_startshow_gamelist);
    }

    @Override
    protected void onAfterCreate(Bundle savedInstanceState) {
        setupList();
    }

    @Override
    protected void bindViews(Bundle savedInstanceState) {
        gameList = findViewById(R.id.rv_gamelist);
        indicatorLayout = findViewById(R.id.indeLL);
    }

    @Override
    protected void afterViews(Bundle savedInstanceState) {
        super.afterViews(savedInstanceState);
        // A quarter of the screen width gives four columns per page; on a 1080 px wide screen a
        // cell is 270 px wide and 324 px tall.
        itemWidth = DisplayUtils.getDisplayMetrics(getContext()).widthPixels / 4;
        itemHeight = (int) (itemWidth * 1.2f);
        // Two rows plus 35 dp, passed as a fraction of the content height so the sheet fits two
        // rows of cells; with 324 px cells that is 648 px plus 35 dp.
        float height = itemHeight * 2 + DisplayUtils.dpToPx(35f, getContext());
        applyLayout(1f, height / DisplayUtils.getContentHeight(getContext()), Gravity.BOTTOM);
    }

    @Override
    protected void afterShow(Bundle savedInstanceState) {
        super.afterShow(savedInstanceState);
        // The dialog is its own show and dismiss listener, which ties EventBus registration to the
        // time it is visible.
        setOnShowListener(this);
        setOnDismissListener(this);
    }


    @Override
    public void onShow(DialogInterface dialog) {
        // Registration comes before loadGameList so the event posted from the response finds this
        // subscriber.
        EventBus.getDefault().register(this);
        loadGameList();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Balances the register call in onShow, so a dismissed dialog no longer receives list
        // events.
        EventBus.getDefault().unregister(this);
    }

    private void setupList() {
        games = new ArrayList<>();
        adapter = new GameAdapter(getContext(), games);
        // Two rows laid out horizontally: positions fill a column top then bottom before moving
        // right, which is why the loaded list is reordered.
        gameList.setLayoutManager(new GridLayoutManager(getContext(), 2, GridLayoutManager.HORIZONTAL, false));
        gameList.setAdapter(adapter);

    }


    private void loadGameList() {
        if (event == null) {
            event = new GameListEvent();
        }
        // The callback only acts on success; a failure leaves games and the shown grid unchanged.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/game/list?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
            }

            @Override
            public void onSuccess(String json) {
                super.onSuccess(json);
                // Anything thrown while parsing or reordering is caught here and ends the update
                // with nothing posted.
                try {
                    GameListResponse response = new Gson().fromJson(json, GameListResponse.class);
                    // Only an api_code of "200" updates the list; any other code leaves the
                    // previous games and posts no event.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<GameItem> lst = response.data;
                        // Cleared before refilling, so a null or empty data list leaves an empty
                        // grid while the event still posts, giving zero pages.
                        games.clear();
                        if (lst != null && lst.size() != 0) {
                            // pad to full pages of 8 and reorder so the horizontal 2-row grid reads row by row
                            int leftGames = lst.size() % 8;
                            // For example, 10 games leave 2 on the last page, so 6 null
                            // placeholders are appended to reach 16.
                            if (leftGames != 0) {
                                for (int i = 0; i < 8 - leftGames; i++) {
                                    lst.add(null);
                                }
                            }
                            int all = lst.size();
                            // Within each block of eight the output takes list indexes
                            // 0,4,1,5,2,6,3,7, so column-wise filling puts items 0 to 3 across the
                            // top row and 4 to 7 across the bottom row.
                            for (int i = 0; i < all; i++) {
                                if (i % 8 == 0) {
                                    games.add(lst.get(i));
                                } else if (i % 8 == 1) {
                                    games.add(lst.get(i + 3));
                                } else if (i % 8 == 2) {
                                    games.add(lst.get(i - 1));
                                } else if (i % 8 == 3) {
                                    games.add(lst.get(i + 2));
                                } else if (i % 8 == 4) {
                                    games.add(lst.get(i - 2));
                                } else if (i % 8 == 5) {
                                    games.add(lst.get(i + 1));
                                } else if (i % 8 == 6) {
                                    games.add(lst.get(i - 3));
                                } else if (i % 8 == 7) {
                                    games.add(lst.get(i));
                                }
                            }
                            // Empties the response's own list once its items have been copied into
                            // games.
                            lst.clear();
                        }
                        // The event carries no data; the subscriber reads games directly.
                        EventBus.getDefault().post(event);
                    }
                } catch (Exception e) {
                }
            }
        });
    }


    private class GameAdapter extends BaseAdapter {

        public GameAdapter(Context context, ArrayList<GameItem> lst) {
            super(context, lst);
        }


        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createGameViewHolder(parent, itemView, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindGameItem(((GameViewHolder) holder), position);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_startshow_gamelist, parent, false);
        }

        protected GameViewHolder createGameViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new GameViewHolder(itemView);
        }

        protected void bindGameItem(GameViewHolder holder, int position) {
            // Null entries are the padding placeholders added in loadGameList.
            GameItem item = (GameItem) getItem(position);
            // Every cell gets the fixed size computed in afterViews, which replaces the item
            // layout's own size.
            holder.itemView.getLayoutParams().width = itemWidth;
            holder.itemView.getLayoutParams().height = itemHeight;
            if (item == null) {
                // Placeholders keep their space in the grid but show nothing. Their click listener
                // is removed because a recycled view may still hold one from a real game.
                holder.iconView.setVisibility(View.INVISIBLE);
                holder.nameView.setVisibility(View.INVISIBLE);
                holder.itemView.setOnClickListener(null);
            } else {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.nameView.setVisibility(View.VISIBLE);
                holder.iconView.getLayoutParams().width = (int) (itemWidth * 0.65f);
                holder.iconView.getLayoutParams().height = (int) (itemWidth * 0.65f);
                holder.nameView.setText(item.name);
                // Icons are requested at 150 by 150 whatever the cell size.
                ImageLoader.loadResized(getContext(), holder.iconView, 150, 150, item.icon);
                // The listener comes from the per-id cache instead of being created anew on every
                // bind.
                holder.itemView.setOnClickListener(getItemClickListener(item.gameid, item));
            }
        }
    }


    private class GameViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView iconView;

        public GameViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_name);
            iconView = itemView.findViewById(R.id.iv_ico);
        }
    }

    /**
     * Dismissing here triggers onDismiss, which unregisters from EventBus.
     */
    private void selectGame(GameItem item) {
        if (listener != null) {
            listener.onGameSelected(item);
        }
        dismiss();
    }

    public void setListener(GameSelectListener mylistener) {
        this.listener = mylistener;
    }

    /**
     * Runs on the main thread after the network callback posts, because it touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGameListChanged(GameListEvent event) {
        if (games != null) {
            // Clearing first makes the rebind below build listeners that point at the newly loaded
            // items rather than at items from an earlier load.
            clearClickListeners();
            adapter.notifyDataSetChanged();
            // Pages are whole blocks of eight; the padding keeps games.size() a multiple of 8, so
            // 16 entries give 2 pages.
            int count = games.size() / 8;
            // The paging helper is attached once and reused across reloads.
            if (pagingHelper == null) {
                pagingHelper = new PagingScrollHelper();
                pagingHelper.attachToRecyclerView(gameList);
            }
            indicators = new View[count];
            currentIndicator = -1;
            indicatorLayout.removeAllViews();
            int width = DisplayUtils.dpToPx(8f, getContext());
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(width, width);
            // These margins are raw pixels, unlike the dot size, which is given in dp.
            imgParams.leftMargin = 5;
            imgParams.rightMargin = 5;
            for (int i = 0; i < count; i++) {
                View item = new View(getContext());
                item.setBackgroundResource(R.drawable.shape_indicator_1_no);
                indicatorLayout.addView(item, imgParams);
                indicators[i] = item;
            }
            // Replaced on each reload so page changes update the freshly built dot array.
            pagingHelper.setOnPageChangeListener(new PagingScrollHelper.OnPageChangeListener() {
                @Override
                public void onPageChange(int page) {
                    selectIndicator(page);
                }
            });
            // With zero pages, selectIndicator returns at once and no dot is highlighted.
            selectIndicator(0);
        }
    }

    private void selectIndicator(int index) {
        // Ignores any page index beyond the dots that exist, which covers every index when there
        // are no dots.
        if (indicators == null || indicators.length <= index) {
            return;
        }
        // -1 means no dot has been highlighted since the last rebuild, so there is no previous dot
        // to reset.
        if (currentIndicator != -1) {
            indicators[currentIndicator].setBackgroundResource(R.drawable.shape_indicator_no);
        }
        if (indicators.length != 0) {
            indicators[index].setBackgroundResource(R.drawable.shape_indicator_on);
        }

        currentIndicator = index;
    }


    /**
     * One listener per game id, built on first request. A later item with the same id reuses it,
     * so a tap reports the first GameItem seen for that id since the last reload. The map is
     * cleared each time the list is reloaded.
     */
    private GameItemClickListener getItemClickListener(String gameId, GameItem item) {
        if (itemClickListeners == null) {
            itemClickListeners = new HashMap<>();
        }
        GameItemClickListener tmpListener = itemClickListeners.get(gameId);
        if (tmpListener == null) {
            tmpListener = new GameItemClickListener(item);
            itemClickListeners.put(gameId, tmpListener);
        }
        return tmpListener;
    }

    /**
     * Called before every adapter refresh.
     */
    private void clearClickListeners() {
        if (itemClickListeners != null) {
            itemClickListeners.clear();
        }
    }

    /**
     * Holds the GameItem it was created for; getItemClickListener controls how instances are
     * shared.
     */
    private class GameItemClickListener implements View.OnClickListener {

        private GameItem item;

        public GameItemClickListener(GameItem tmpitem) {
            this.item = tmpitem;
        }

        @Override
        public void onClick(View v) {
            selectGame(item);
        }
    }
}
