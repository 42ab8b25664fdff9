/*
 * Shows a two-column grid of game rooms requested from the server, with a text view for the user's
 * balance, a background image and pull-to-refresh. The background bitmap is decoded on a worker
 * thread and handed to the main thread through the default EventBus. Each list request also ends
 * by posting a GameListData event, which stops the refresh and redraws the grid. Cards are bound
 * from mGames, which the request callback refills and the bus handler then redraws. Tapping a
 * card's play view opens WatchLiveActivity for that room through listeners cached by game id.
 * onDestroy stops the worker, recycles the bitmap under the fragment's lock and unregisters from
 * the bus.
 */
package com.bratetix.onetwo.module.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.personal.balance.MyBalance2Activity;
import com.bratetix.onetwo.module.room.PasswordEntryActivity;
import com.bratetix.onetwo.module.room.WatchLiveActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.game.GameItem;
import com.bratetix.onetwo.pojo.game.GameListResponse;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.GridLayoutManager;
import lib.util.BitmapUtil;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GameFragment extends BaseFragment {

    private ImageView iv_bg;
    private ImageView iv_entermima;
    private ImageView iv_plus;
    private MyRecyclerView rv_games;
    private TextView tv_youxibi;
    private AppBarLayout appbar;
    private PullLayout pullView;

    private GameAdapter mGameAdapter;
    private ArrayList<GameItem> mGames;

    private HashMap<String, GameClickListener> mGameListeners;

    private BitmapData bitmapData;
    private ExecutorService mExecutorService;

    private GameListData gameListData = new GameListData();

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_game);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate so the subscriber methods are on the bus before
        // anything is posted; non-sticky BitmapData or GameListData events posted with no
        // subscriber are dropped, not queued.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        loadBitmap();
        // The pull layout watches rv_games to decide when a pull may start; with the footer off
        // and a zero stay time, only the head refresh is used.
        pullView.setPullableView(rv_games);
        pullView.setNeedFooter(false);
        pullView.setFooterStayTime(0L);
        pullView.setDelayDist(150.0F);
        // initGameList must run before getGames, because the request callback writes into mGames
        // and the bus handler calls mGameAdapter, and both are null until then.
        initGameList();
        showProgress();
        getGames();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reread on every resume, so the balance is current again after returning from the balance
        // screen.
        tv_youxibi.setText(App.getApp().getUserInfo().balance);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        iv_plus = (ImageView) findViewById(R.id.iv_plus);
        iv_entermima = (ImageView) findViewById(R.id.iv_entermima);
        tv_youxibi = (TextView) findViewById(R.id.tv_youxibi);
        rv_games = (MyRecyclerView) findViewById(R.id.rv_games);
        appbar = (AppBarLayout) findViewById(R.id.appbar);
        pullView = (PullLayout) findViewById(R.id.pullView);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_plus.setOnClickListener(this);
        iv_entermima.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {
                getGames();
            }
        });

        // Pulling to refresh is only allowed while the app bar is fully expanded
        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                pullView.setCanPullHead(i == 0);
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_plus: {
                MyBalance2Activity.startFrom(getActivity(), null);
            }
            break;
            case R.id.iv_entermima: {
                PasswordEntryActivity.startFrom(getActivity());
            }
            break;
        }
    }


    @Override
    public void onDestroy() {
        // shutdown stops new tasks and shutdownNow then interrupts a decode already running; from
        // here on, the task's isShutdown checks return true.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }

        // Runs under the same lock as the worker's store, so a freshly decoded bitmap can't be put
        // into bitmapData while it is being recycled; a worker that finishes later sees the
        // shutdown and recycles its own bitmap.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap bitmap = bitmapData.bitmap;
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                bitmapData = null;
            }
        }
        EventBus.getDefault().unregister(this);

        // Drops the cached listeners, which hold references to GameItem objects.
        clearGameListener();
        super.onDestroy();
    }

    /**
     * Lazily creates the thread pool and submits one task that reuses the shared BitmapData
     * holder, decodes gamelistbg only when the holder has no live bitmap, and posts the holder for
     * onLoadBitmap. The first locked check stops before a holder is made once onDestroy has run;
     * the second recycles the just-decoded bitmap in that case, so nothing decoded is left behind
     * after onDestroy.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                BitmapData data;
                synchronized (GameFragment.this) {
                    if (mExecutorService.isShutdown()) {
                        return;
                    }
                    if (bitmapData == null) {
                        bitmapData = new BitmapData();
                    }
                    data = bitmapData;
                }
                // Decoding runs outside the lock, so onDestroy never waits on a slow decode.
                if (data.bitmap == null || data.bitmap.isRecycled()) {
                    Bitmap bitmap = BitmapUtil.decodeResource(getResources(), R.drawable.gamelistbg);
                    synchronized (GameFragment.this) {
                        if (mExecutorService.isShutdown()) {
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        data.bitmap = bitmap;
                    }
                }
                // Posted outside the lock, so the bitmap may already be recycled when the event is
                // delivered; onLoadBitmap checks for that.
                EventBus.getDefault().post(data);
            }
        });
    }

    /**
     * Delivered on the main thread. Any BitmapData posted on the default bus is accepted, not only
     * this fragment's; a null holder, a missing bitmap or a recycled one is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        if (data != null && data.bitmap != null && !data.bitmap.isRecycled()) {
            iv_bg.setImageBitmap(data.bitmap);
        }
    }

    private void initGameList() {
        mGames = new ArrayList<>();
        mGameAdapter = new GameAdapter(getActivity(), mGames);
        // Two columns; bindItem's card height and left/right padding are worked out for this
        // count.
        rv_games.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        rv_games.setAdapter(mGameAdapter);
    }

    /**
     * Both outcomes dismiss the progress view and post the event that ends the refresh and redraws
     * the list.
     */
    private void getGames() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("datatype", "room");
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/game/list?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                dismissProgress();
                EventBus.getDefault().post(gameListData);
            }

            @Override
            public void onSuccess(String response) {
                try {
                    GameListResponse gameListResponse = new Gson().fromJson(response, GameListResponse.class);
                    // Only an api_code of "200" replaces the list: mGames is cleared and refilled,
                    // so a null or empty data array leaves the grid empty. Any other code keeps
                    // the old entries. Any exception, such as from a response that won't parse or
                    // a null api_code, is swallowed and also keeps the old list.
                    if (gameListResponse.getApi_code().equals("200")) {
                        ArrayList<GameItem> data = gameListResponse.data;
                        mGames.clear();
                        if (data != null && data.size() != 0) {
                            mGames.addAll(data);
                        }
                    }
                } catch (Exception e) {
                }
                dismissProgress();
                EventBus.getDefault().post(gameListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGameListChange(GameListData gameListData) {
        pullView.finishRefresh();
        mGameAdapter.notifyDataSetChanged();
    }


    /**
     * Returns one listener per game id, created on first use, so bindItem can call this on every
     * bind without allocating. The GameItem stored is the first one seen for that id; later items
     * with the same id, even from a refreshed list, get the cached listener until
     * clearGameListener runs. HashMap allows a null key, so all items with a null gameid share one
     * listener.
     */
    private GameClickListener addGameListener(String gameid, GameItem gameItem) {
        if (mGameListeners == null) {
            mGameListeners = new HashMap<>();
        }
        GameClickListener listener = mGameListeners.get(gameid);
        if (listener == null) {
            listener = new GameClickListener(gameItem);
            mGameListeners.put(gameid, listener);
        }
        return listener;
    }

    private void clearGameListener() {
        if (mGameListeners != null) {
            mGameListeners.clear();
        }
    }


    private class GameClickListener implements View.OnClickListener {

        private GameItem gameItem;

        public GameClickListener(GameItem gameItem) {
            this.gameItem = gameItem;
        }

        /**
         * Builds a bare Intent carrying the room number and a mode2 extra of 1, and hands it to
         * WatchLiveActivity.startFrom.
         */
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("roomnumber", gameItem.roomnumber);
            intent.putExtra("mode2", 1);
            WatchLiveActivity.startFrom(getContext(), intent);
        }
    }

    /**
     * Holds the views of one card: the online count, the play view that gets the click listener,
     * and the icon.
     */
    private class GameViewHolder extends RecyclerView.ViewHolder {
        public TextView tvNum;
        public TextView tvPlay;
        public ImageView ivIcon;

        public GameViewHolder(View itemView) {
            super(itemView);
            tvNum = (TextView) itemView.findViewById(R.id.tv_num);
            tvPlay = (TextView) itemView.findViewById(R.id.tv_play);
            ivIcon = (ImageView) itemView.findViewById(R.id.iv_ico);
        }
    }

    /**
     * Grid adapter over mGames; the overrides inflate item_game_card_list, wrap it in a
     * GameViewHolder and fill it in bindItem.
     */
    private class GameAdapter extends BaseAdapter {

        public GameAdapter(Context context, ArrayList<GameItem> arrayList) {
            super(context, arrayList);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the item itself; passing
            // parent still gives the item layout params from the parent.
            return LayoutInflater.from(getContext()).inflate(R.layout.item_game_card_list, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View convertView, int viewType) {
            return buildViewHolder(parent, convertView, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            GameViewHolder gholder = (GameViewHolder) holder;
            bindItem(gholder, position);
        }

        protected GameViewHolder buildViewHolder(ViewGroup parent, View convertView, final int viewType) {
            return new GameViewHolder(convertView);
        }

        /**
         * Card height comes from half the screen width, halved with integer division before the
         * 1.4 factor: at 1080px wide, 540 * 1.4 = 756px. Padding makes each card's outer side 1.5
         * units and inner side 0.5 units, where a unit is 10dp: at 30px per unit, the left card
         * gets 45/30/15/0 and the right card 15/30/45/0, giving a 30px gap between the columns and
         * 45px at the screen edges.
         */
        protected void bindItem(GameViewHolder h, int position) {
            // Two columns; each card is 1.4 times as tall as it is wide
            h.itemView.getLayoutParams().height = (int) (DisplayUtils.getDisplayMetrics(getContext()).widthPixels / 2 * 1.4F);
            int padding = DisplayUtils.dpToPx(10.0F, getContext());
            if (position % 2 == 0) {
                h.itemView.setPadding((int) (padding * 1.5f), padding, (int) (padding * 0.5f), 0);
            } else {
                h.itemView.setPadding((int) (padding * 0.5f), padding, (int) (padding * 1.5f), 0);
            }
            GameItem data = (GameItem) getItem(position);

            h.tvNum.setText(String.valueOf(data.online));
            ImageLoader.loadSource(getContext(), h.ivIcon, data.imgbig);
            // Listener comes from the per-id cache, so rebinding a recycled view never creates a
            // new one for a game already seen.
            h.tvPlay.setOnClickListener(addGameListener(data.gameid, data));
        }

    }
}
