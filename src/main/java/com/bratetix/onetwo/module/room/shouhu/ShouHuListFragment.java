/*
 * Shows a room's guard list as a four-column grid over a card background, with a button that opens
 * KaiShouHu2Activity. The room, nickname, user id and anchor flag come from the fragment
 * arguments. afterOnCreate then loads a label, starts a background decode of the card image, sets
 * up the grid and requests the guard list. The request callback fills mUsers and posts a
 * ShouHuListData event, and onGuardListChange uses it to pick the button text on the main thread.
 * The host closes the fragment through the DismissListener passed to setListener.
 */
package com.bratetix.onetwo.module.room.shouhu;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.room.shouhu.kaitong.KaiShouHu2Activity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.room.RoomUserList;
import com.bratetix.onetwo.widget.view.AvatarView;
import com.bratetix.onetwo.widget.view.MyRecyclerView;
import com.bratetix.onetwo.widget.view.roomuser.RoomUser;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.recyclerview.GridLayoutManager;
import lib.util.BitmapUtil;
import lib.util.DateUtils;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShouHuListFragment extends BaseFragment {
    private RelativeLayout parentRL;
    private LinearLayout cardLL;
    private ImageView iv_card;
    private TextView tv_kaitong;
    private MyRecyclerView rv_list;
    private RelativeLayout bottomLL;
    private UserListAdapter mAdapter;
    private ArrayList<RoomUser> mUsers;
    /**
     * A single instance per fragment: the request callbacks set isGuard on it and post it again
     * each time.
     */
    private ShouHuListData shouHuListData = new ShouHuListData();
    private BitmapData bitmapData;
    private ExecutorService mExecutorService;

    private String mRoomNumber;
    private String mNickName;
    private String mUserId;
    /**
     * Prefix placed before each guard's time in the list rows. It is filled in afterOnCreate.
     */
    private String haisheng;
    /**
     * When true, the bottom bar with the open button is hidden.
     */
    private boolean isAnchor;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_shouhu_list);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        // Bundle.getString returns null for a missing key, and these values go straight into the
        // request and the open call.
        mRoomNumber = bundle.getString("roomnumber");
        mNickName = bundle.getString("nickname");
        mUserId = bundle.getString("userid");
        isAnchor = bundle.getBoolean("isanchor");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers before super.onCreate so both subscribers exist before the bitmap and list
        // events are posted.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Must be set before the list gets items, because bindHolder puts it in front of each
        // guard time.
        haisheng = getResources().getString(R.string.KaiShouHu_txt_12);
        loadBitmap();
        initList();
        getGuardList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
        cardLL = (LinearLayout) findViewById(R.id.cardLL);
        iv_card = (ImageView) findViewById(R.id.iv_card);
        tv_kaitong = (TextView) findViewById(R.id.tv_kaitong);
        rv_list = (MyRecyclerView) findViewById(R.id.rv_list);
        bottomLL = (RelativeLayout) findViewById(R.id.bottomLL);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        DisplayMetrics disp = DisplayUtils.getDisplayMetrics(getContext());
        // Card height is 1.07 times the screen width, applied to both the container and the image.
        // A 1080 px wide screen gives 1155 (1155.6, truncated).
        float h = disp.widthPixels * 1.07f;
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) cardLL.getLayoutParams();
        params1.height = (int) h;
        cardLL.setLayoutParams(params1);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv_card.getLayoutParams();
        params.height = (int) h;
        iv_card.setLayoutParams(params);
        // The anchor does not see the bottom bar and its button.
        bottomLL.setVisibility(isAnchor ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_kaitong.setOnClickListener(this);
        parentRL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.parentRL:
                // The listener may be null if the host never called setListener, so it is checked
                // before each dismiss.
                if (listener != null) {
                    listener.onDismiss();
                }
                break;
            case R.id.tv_kaitong:
                // Starts the next screen and then asks the host to close this one.
                KaiShouHu2Activity.startFrom(getActivity(), mRoomNumber, mUserId, mNickName);
                if (listener != null) {
                    listener.onDismiss();
                }
                break;
        }
    }


    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        // shutdownNow interrupts a decode still in progress, so the worker ends with the fragment.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        super.onDestroy();
    }


    /**
     * Same pattern as the password card, but with this fragment's drawable. Events use this
     * package's BitmapData type, so only subscribers that take that type receive them.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                if (bitmapData == null) {
                    bitmapData = new BitmapData();
                }
                Bitmap bm = bitmapData.bitmap;
                if (bm == null || bm.isRecycled()) {
                    Bitmap bitmap = BitmapUtil.decodeResource(getResources(), R.drawable.shouhudialogbg);
                    bitmapData.bitmap = bitmap;
                }
                EventBus.getDefault().post(bitmapData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData bitmapData) {
        if (bitmapData != null) {
            Bitmap bitmap = bitmapData.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_card.setImageBitmap(bitmap);
            }
        }
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mAdapter = new UserListAdapter(getContext(), mUsers);
        // Four columns; bindHolder sets each cell to a quarter of the screen width to match.
        rv_list.setLayoutManager(new GridLayoutManager(getContext(), 4));
        rv_list.setAdapter(mAdapter);
    }


    /**
     * Asks the server for the room's user list with guard=1. Every path posts a ShouHuListData
     * event, so the button text is always set.
     */
    private void getGuardList() {
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.setAction("getuserlist");
        param.put("roomnumber", mRoomNumber);
        param.put("guard", "1");

        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "iumobile/apis/index.php?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable error) {
                shouHuListData.isGuard = false;//如果获取列表失败，则认为没开通
                EventBus.getDefault().post(shouHuListData);
            }

            @Override
            public void onSuccess(String t) {
                // A parse error, or any other exception in this block, falls to the catch, so the
                // user is treated as not a guard.
                try {
                    RoomUserList userList = new Gson().fromJson(t, RoomUserList.class);
                    ArrayList<RoomUser> guardlist = userList.user;
                    // Only a non-empty result replaces mUsers. isGuard is true only when the
                    // current user's id matches a guard's id. Example: guards "a" and "b" with
                    // current id "b" give true.
                    if (guardlist != null && guardlist.size() != 0) {
                        mUsers.clear();
                        mUsers.addAll(guardlist);
                        mAdapter.notifyDataSetChangedHandler();
                        String myUserId = App.getApp().getUserInfo().userid;
                        shouHuListData.isGuard = false;
                        for (RoomUser u : guardlist) {
                            if (myUserId.equals(u.userid)) {
                                shouHuListData.isGuard = true;
                                break;
                            }
                        }
                    } else {
                        shouHuListData.isGuard = false;//如果获取列表是空的，则认为没开通
                    }
                } catch (Exception e) {
                    shouHuListData.isGuard = false;//如果获取列表错误，则认为没开通
                }
                EventBus.getDefault().post(shouHuListData);
            }
        });
    }


    /**
     * Chooses between the two button labels and refreshes the whole grid.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGuardListChange(ShouHuListData shouHuListData) {
        if (shouHuListData.isGuard) {
            tv_kaitong.setText(getResources().getString(R.string.KaiShouHu_txt_11));
        } else {
            tv_kaitong.setText(getResources().getString(R.string.KaiShouHu_txt_1));
        }
        mAdapter.notifyDataSetChanged();
    }

    private class UserListAdapter extends BaseAdapter {

        public UserListAdapter(Context context, ArrayList<RoomUser> datas) {
            super(context, datas);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_shouhu_list, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View view, int viewtype) {
            return createHolder(parent, view, viewtype);
        }

        protected UserViewHolder createHolder(ViewGroup parent, View view, int viewtype) {
            return new UserViewHolder(view);
        }

        protected void bindHolder(UserViewHolder holder, int position) {
            DisplayMetrics disp = DisplayUtils.getDisplayMetrics(getContext());
            // Each cell is set to a quarter of the screen width, for example 270 px on a 1080 px
            // screen.
            holder.itemView.getLayoutParams().width = disp.widthPixels / 4;

            RoomUser item = (RoomUser) getItem(position);
            holder.avatar.setAvatarUrl(ApiEndpoints.buildAvatarUrl(item.userid, item.update_avatar_time));
            // A non-empty viplevel other than "0" passes DateUtils.now() + 10000 as the VIP time;
            // otherwise it passes "0".
            if (!TextUtils.isEmpty(item.viplevel) && !"0".equals(item.viplevel)) {
                holder.avatar.setVipTime(String.valueOf(DateUtils.now() + 10000L));
            } else {
                holder.avatar.setVipTime("0");
            }
            holder.nick.setText(item.nickname);
            holder.time.setText(haisheng + item.guard_time);

        }

        /**
         * The base adapter calls this after binding. The cast always holds because
         * createViewHolder only returns UserViewHolder.
         */
        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((UserViewHolder) holder, position);
        }
    }

    private class UserViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatar;
        public TextView nick;
        public TextView time;

        public UserViewHolder(View itemView) {
            super(itemView);
            avatar = (AvatarView) itemView.findViewById(R.id.avatarView);
            nick = (TextView) itemView.findViewById(R.id.tv_nick);
            time = (TextView) itemView.findViewById(R.id.tv_time);
        }
    }

    /**
     * Callback supplied by the host. It is called on a background tap and after KaiShouHu2Activity
     * is opened.
     */
    public interface DismissListener {
        void onDismiss();
    }

    private DismissListener listener;

    public void setListener(DismissListener listener) {
        this.listener = listener;
    }
}
