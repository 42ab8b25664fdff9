/*
 * Builds the personal-center screen of a bottom-tab layout. It shows the signed-in user's profile
 * from the App-wide UserInfo, a horizontal strip of up to three top contributors fetched over
 * HTTP, and a fixed three-column grid of twelve function tiles that each open another screen.
 * Setup runs through the base-class hooks: views are looked up, labels and listeners are set, then
 * afterOnCreate fills both lists, shows the cached profile and starts the contribution and
 * self-info requests. Network completion and cross-screen signals arrive as EventBus events
 * handled on the main thread, so the activity registers on the bus before its superclass's
 * onCreate and unregisters on destroy.
 */
package com.bratetix.onetwo.module.personal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.dynamic.mine.MyPublishActivity;
import com.bratetix.onetwo.module.found.FoundActivity;
import com.bratetix.onetwo.module.home.HomeActivity;
import com.bratetix.onetwo.module.identity.IdentingActivity;
import com.bratetix.onetwo.module.identity.IdentityActivity;
import com.bratetix.onetwo.module.identity.PIdentityActivity;
import com.bratetix.onetwo.module.main.MainBaseActivity;
import com.bratetix.onetwo.module.main.start.PlusFunctionActivity;
import com.bratetix.onetwo.module.main.view.MainTag;
import com.bratetix.onetwo.module.personal.balance.MyBalanceActivity;
import com.bratetix.onetwo.module.personal.edit.EditInfoActivity;
import com.bratetix.onetwo.module.personal.level.MyLevelActivity;
import com.bratetix.onetwo.module.personal.lianghao.MyLiangHaoActivity;
import com.bratetix.onetwo.module.personal.livetime.MyLiveTimeActivity;
import com.bratetix.onetwo.module.personal.shouyi.MyShouYiActivity;
import com.bratetix.onetwo.module.personal.sign.MySignActivity;
import com.bratetix.onetwo.module.personal.task.MyTaskActivity;
import com.bratetix.onetwo.module.personal.task.TaskToLiveEvent;
import com.bratetix.onetwo.module.personal.tuiguang.MyTuiGuangActivity;
import com.bratetix.onetwo.module.personal.zuojia.MyZuoJiaActivity;
import com.bratetix.onetwo.module.personal.zuojia.MyZuoJiaToZuoJiaEvent;
import com.bratetix.onetwo.module.rank.contribu.ContributionActivity;
import com.bratetix.onetwo.module.setting.SettingActivity;
import com.bratetix.onetwo.module.shop.ShopActivity;
import com.bratetix.onetwo.module.user.friend.FriendListActivity;
import com.bratetix.onetwo.net.BitmapCache;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.NumberFormatter;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.pojo.rank.ContributionItem;
import com.bratetix.onetwo.pojo.rank.ContributionResponse;
import com.bratetix.onetwo.widget.view.AvatarView;
import com.bratetix.onetwo.widget.view.InfoView;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.AutoMeasureGrideLayoutManager;
import lib.recyclerview.AutoMeasureLinearLayoutManager;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 个人中心页面
 */
public class PersonalActivity extends MainBaseActivity {

    /**
     * Posts a MainTag for the personal tab on the default EventBus before launching, so MainTag
     * subscribers see the tab switch even before this activity is created; the Intent carries no
     * extras.
     */
    public static void startFrom(Context context) {
        EventBus.getDefault().post(new MainTag(MainTag.PERSONAL));
        Intent intent = new Intent(context, PersonalActivity.class);
        context.startActivity(intent);
    }

    /**
     * Bottom tab bar views; of these, homeLL, foundLL, shopLL and iv_plus get this activity as
     * click listener in onSetListener.
     */
    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout shopLL;
    private LinearLayout personalLL;
    private ImageView iv_plus;
    private ImageView iv_home;
    private ImageView iv_found;
    private ImageView iv_shop;
    private ImageView iv_personal;
    private TextView tv_home;
    private TextView tv_found;
    private TextView tv_shop;
    private TextView tv_personal;
    private AvatarView avatarView;

    /**
     * Profile header views filled by showInfo; tv_costtip and tv_contribute get labels that
     * combine a string resource with names taken from the app config.
     */
    private InfoView infoView;
    private TextView tv_number;
    private TextView tv_costtip;
    private TextView tv_cost;//消费总额
    private TextView tv_contribute;
    private ImageView iv_setting;
    private ImageView iv_edit;
    private LinearLayout contributionLL;
    private LinearLayout fansLL;
    private LinearLayout focusLL;
    private LinearLayout costLL;

    /**
     * Pull-to-refresh container; a pull reloads profile and contributors, and finishRefresh is
     * called only from onContribuListChange.
     */
    private PullLayout pullView;
    private MyRecyclerView rv_contribution;
    private ContributionAdapter mContributionAdapter;
    /**
     * Same list instance the ContributionAdapter was built with; getContribution changes it in
     * place and the adapter is then notified through an event.
     */
    private ArrayList<ContributionItem> mContributionItems;

    private MyRecyclerView rv_function;
    private FunctionAdapter mFunctionAdapter;
    /**
     * Fixed twelve-entry tile list, built once in initFunctionList and never changed afterwards.
     */
    private ArrayList<Function> functions;

    private TextView tv_fannum;
    private TextView tv_favnum;
    private TextView tv_numbertype;

    /**
     * Lazily created cache of click listeners keyed by adapter position, so rebinding a recycled
     * tile reuses the listener instead of allocating a new one.
     */
    private HashMap<Integer, FunctionClickListener> mFunctionClickListeners;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_personal);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers before delegating to the superclass, so the @Subscribe handlers can already
        // receive events posted during the superclass's creation work; onDestroy does the matching
        // unregister.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        pullView.setStayTime(0);
        pullView.setNeedHeader(false);
        pullView.setNeedFooter(false);

        // Both adapters must exist before the requests below, since the contribution callback
        // writes into mContributionItems and its event handler notifies mContributionAdapter.
        initContributionList();
        initFunctionList();

        // Renders whatever UserInfo App already holds, so the header is filled before any fresh
        // data arrives.
        showInfo();

        // This progress is dismissed in onContribuListChange, which getContribution triggers on
        // success, failure and parse errors alike, so only the contribution request ends it.
        showProgress();
        getContribution();
        getSelfUserInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        // Every view used by later hooks is looked up here; afterOnCreate and onSetListener
        // dereference these fields, so this lookup must have run before them.
        homeLL = (LinearLayout) findViewById(R.id.homeLL);
        foundLL = (LinearLayout) findViewById(R.id.foundLL);
        shopLL = (LinearLayout) findViewById(R.id.shopLL);
        personalLL = (LinearLayout) findViewById(R.id.personalLL);
        iv_plus = (ImageView) findViewById(R.id.iv_plus);
        iv_home = (ImageView) findViewById(R.id.iv_home);
        iv_found = (ImageView) findViewById(R.id.iv_found);
        iv_shop = (ImageView) findViewById(R.id.iv_shop);
        iv_personal = (ImageView) findViewById(R.id.iv_personal);
        tv_home = (TextView) findViewById(R.id.tv_home);
        tv_found = (TextView) findViewById(R.id.tv_found);
        tv_shop = (TextView) findViewById(R.id.tv_shop);
        tv_personal = (TextView) findViewById(R.id.tv_personal);
        avatarView = (AvatarView) findViewById(R.id.avatarView);
        infoView = (InfoView) findViewById(R.id.infoView);
        tv_number = (TextView) findViewById(R.id.tv_number);
        tv_costtip = (TextView) findViewById(R.id.tv_costtip);
        tv_contribute = (TextView) findViewById(R.id.tv_contribute);
        iv_setting = (ImageView) findViewById(R.id.iv_setting);
        iv_edit = (ImageView) findViewById(R.id.iv_edit);

        contributionLL = (LinearLayout) findViewById(R.id.contributionLL);

        pullView = (PullLayout) findViewById(R.id.pullView);
        rv_contribution = (MyRecyclerView) findViewById(R.id.rv_contribution);
        rv_function = (MyRecyclerView) findViewById(R.id.rv_function);

        fansLL = (LinearLayout) findViewById(R.id.fansLL);
        focusLL = (LinearLayout) findViewById(R.id.focusLL);
        costLL = (LinearLayout) findViewById(R.id.costLL);

        tv_cost = (TextView) findViewById(R.id.tv_cost);
        tv_fannum = (TextView) findViewById(R.id.tv_fannum);
        tv_favnum = (TextView) findViewById(R.id.tv_favnum);
        tv_numbertype = (TextView) findViewById(R.id.tv_numbertype);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        iv_plus.setImageBitmap(BitmapCache.get(R.drawable.main_start));

        // Labels are built at runtime: the string resource is prefixed to the configured balance
        // name here and suffixed to the configured point name on the next line.
        tv_costtip.setText(getResources().getString(R.string.Personal_txt_5) + App.getApp().getAppConfig().balance_name);
        tv_contribute.setText(App.getApp().getAppConfig().point_name + getResources().getString(R.string.Personal_txt_6));
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        // The tab containers, plus icon and header views share this activity's onClick; costLL and
        // personalLL get no listener here.
        super.onSetListener(savedInstanceState);
        homeLL.setOnClickListener(this);
        foundLL.setOnClickListener(this);
        shopLL.setOnClickListener(this);
        iv_plus.setOnClickListener(this);

        iv_setting.setOnClickListener(this);
        iv_edit.setOnClickListener(this);
        avatarView.setOnClickListener(this);
        fansLL.setOnClickListener(this);
        focusLL.setOnClickListener(this);
        contributionLL.setOnClickListener(this);
        // A pull refreshes both profile and contributors; only the contributor request reports
        // back through ContribuListData, which is what stops the refresh.
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {
                getSelfUserInfo();
                getContribution();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The superclass sees the click first; the switch below covers only this page's own view
        // ids and ignores any other.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.avatarView:
            case R.id.iv_edit:
                EditInfoActivity.startFrom(PersonalActivity.this, null);
                break;
            case R.id.focusLL:
                // The integer picks what FriendListActivity shows: 1 for the focus entry, 0 for
                // the fans entry.
                FriendListActivity.startFrom(this, 1);
                break;
            case R.id.fansLL:
                FriendListActivity.startFrom(this, 0);
                break;
            case R.id.contributionLL:
                // Opens the contribution ranking for the current user's own id.
                ContributionActivity.startFrom(this, App.getApp().getUserInfo().userid);
                break;
            case R.id.iv_setting:
                SettingActivity.startFrom(this);
                break;
            case R.id.iv_plus:
                PlusFunctionActivity.startFrom(this, null);
                break;
            case R.id.homeLL:
                // Each tab switch starts the target screen and finishes this one, so this page
                // does not stay on the back stack behind it.
                HomeActivity.startFrom(this);
                finish();
                break;
            case R.id.foundLL:
                FoundActivity.startFrom(this);
                finish();
                break;
            case R.id.shopLL:
                ShopActivity.startFrom(this);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters from EventBus before the superclass teardown and drops the cached listeners,
        // which as inner-class instances hold references to this activity.
        EventBus.getDefault().unregister(this);
        clearItemListener();
        super.onDestroy();
    }

    /**
     * 初始化荣誉榜
     */
    private void initContributionList() {
        // The horizontal strip is backed by mContributionItems, which starts empty and receives at
        // most three entries from getContribution.
        mContributionItems = new ArrayList<>();
        mContributionAdapter = new ContributionAdapter(this, mContributionItems);

        rv_contribution.setLayoutManager(new AutoMeasureLinearLayoutManager(this, LinearLayout.HORIZONTAL, false));
        rv_contribution.setAdapter(mContributionAdapter);
    }

    /**
     * 初始化功能列表
     */
    private void initFunctionList() {
        functions = new ArrayList<>();
        // List order is display order, and tag is the key that FunctionClickListener switches on,
        // so the two differ. For example, position 0 shows TAG_WDTG and the last position, 11,
        // shows TAG_ZBSC. Twelve entries fill four rows of three.
        functions.add(new Function(Function.TAG_WDTG, getResources().getString(R.string.Personal_txt_8), R.drawable.mytuiguang));
        functions.add(new Function(Function.TAG_WDFB, getResources().getString(R.string.Personal_txt_7), R.drawable.mypublish));
        functions.add(new Function(Function.TAG_WDSY, getResources().getString(R.string.Personal_txt_9), R.drawable.myearn));
        functions.add(new Function(Function.TAG_WDJB, getResources().getString(R.string.Personal_txt_10), R.drawable.mybalance));
        functions.add(new Function(Function.TAG_WDDJ, getResources().getString(R.string.Personal_txt_11), R.drawable.mylevel));
        functions.add(new Function(Function.TAG_WDLH, getResources().getString(R.string.Personal_txt_12), R.drawable.myhaoma));
        functions.add(new Function(Function.TAG_WDZJ, getResources().getString(R.string.Personal_txt_13), R.drawable.myzuojia));
        functions.add(new Function(Function.TAG_WDRW, getResources().getString(R.string.Personal_txt_14), R.drawable.mytask));
        functions.add(new Function(Function.TAG_WDQD, getResources().getString(R.string.Personal_txt_15), R.drawable.mysign));
        functions.add(new Function(Function.TAG_SFRZ, getResources().getString(R.string.Personal_txt_16), R.drawable.iden));
        functions.add(new Function(Function.TAG_DRRZ, getResources().getString(R.string.Personal_txt_17), R.drawable.idenda));
        functions.add(new Function(Function.TAG_ZBSC, getResources().getString(R.string.Personal_txt_18), R.drawable.mytimelong));

        mFunctionAdapter = new FunctionAdapter(this, functions);
        // Three-column grid; bindFunction sizes each tile to a third of the screen width to match.
        rv_function.setLayoutManager(new AutoMeasureGrideLayoutManager(this, 3));
        rv_function.setAdapter(mFunctionAdapter);
    }

    /**
     * Reads the App-wide UserInfo rather than any event payload, so it serves both initial display
     * and every later UserInfo event; total cost goes through NumberFormatter before display.
     */
    private void showInfo() {
        UserInfo user = App.getApp().getUserInfo();
        avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
        avatarView.setVipTime(user.vip_util);
        infoView.applyShadowStyle();
        infoView.setNickStyle(160, Color.WHITE);
        infoView.setNick(user.nickname);
        infoView.setGender(user.gender);
        infoView.setLevel(user.rank_id);
        tv_number.setText(user.usernumber);
        tv_fannum.setText(user.fans_num);
        tv_favnum.setText(user.follow_num);
        tv_cost.setText(NumberFormatter.formatNumber(user.totalcost));
    }

    /**
     * Requests page 0 of the user's total contribution ranking, limited to three entries, and
     * hands completion to the main thread through the shared contribuListData event.
     */
    private void getContribution() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("page", "0");
        actionParam.put("num", "3");
        actionParam.put("userid", App.getApp().getUserInfo().userid);
        actionParam.put("type", "total");

        // Both callbacks end by posting contribuListData, so progress and pull refresh always
        // stop; the list itself is changed only when a parsed response carries code 200.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/rankinglist/person?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                // On network failure the list keeps its previous entries; posting the event still
                // ends the refresh and progress.
                EventBus.getDefault().post(contribuListData);
            }

            @Override
            public void onSuccess(String t) {
                try {
                    Gson gson = new Gson();
                    ContributionResponse response = gson.fromJson(t, ContributionResponse.class);
                    // A code other than "200" leaves the list untouched; a null code makes equals
                    // throw, and the empty catch absorbs it.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<ContributionItem> lists = response.data;

                        // Cleared before copying, so a 200 response with null or empty data leaves
                        // an empty strip.
                        mContributionItems.clear();
                        if (lists != null && lists.size() != 0) {
                            int size = lists.size();
                            // Caps the copy at three even if the server returns more: five items
                            // give size 3 and copy indexes 0 to 2, while two items copy both.
                            if (size >= 3) {
                                size = 3;
                            }
                            for (int i = 0; i < size; i++) {
                                mContributionItems.add(lists.get(i));
                            }
                        }
                    }
                } catch (Exception e) {
                }
                // Posted outside the try, so it also runs after a parse exception.
                EventBus.getDefault().post(contribuListData);
            }

        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfo user) {
        showInfo();
    }

    /**
     * One instance reused for every post; the handler never reads it, so it only signals that the
     * contribution request has finished.
     */
    private ContribuListData contribuListData = new ContribuListData();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContribuListChange(ContribuListData data) {
        // Runs on the main thread, so the adapter notify and view updates happen on the UI thread
        // whichever thread ran the HTTP callback.
        pullView.finishRefresh();
        dismissProgress();
        mContributionAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskToLive(TaskToLiveEvent event) {
        // Only TASK_TO_PERSONAL leaves this page for home; other tags are ignored here.
        if (event.tag == TaskToLiveEvent.TASK_TO_PERSONAL) {
            HomeActivity.startFrom(this);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyZuoJiaToZuoJia(MyZuoJiaToZuoJiaEvent event) {
        // Only MYZUOJIA_TO_PERSONAL switches to the shop and closes this page.
        if (event.tag == MyZuoJiaToZuoJiaEvent.MYZUOJIA_TO_PERSONAL) {
            ShopActivity.startFrom(this, 0);
            finish();
        }
    }

    /**
     * 按位置缓存功能项的点击监听
     */
    private FunctionClickListener addItemListener(int position, Function function) {
        // The map is created on first bind; a cached listener keeps the Function it was built
        // with, which matches because each position always holds the same Function in the fixed
        // tile list.
        if (mFunctionClickListeners == null) {
            mFunctionClickListeners = new HashMap<>();
        }
        FunctionClickListener listener = mFunctionClickListeners.get(position);
        if (listener == null) {
            listener = new FunctionClickListener(function);
            mFunctionClickListeners.put(position, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mFunctionClickListeners != null) {
            // The null check covers a destroy before any tile was bound, since the map is only
            // created in addItemListener.
            mFunctionClickListeners.clear();
        }
    }

    /**
     * One grid tile: icon, label and the right-hand divider that bindFunction hides in the last
     * column.
     */
    private class FunctionHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;
        public View lineRight;

        public FunctionHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            lineRight = (View) itemView.findViewById(R.id.line_right);
        }
    }

    private class FunctionAdapter extends BaseAdapter {

        public FunctionAdapter(Context mContext, ArrayList<Function> mLists) {
            super(mContext, mLists);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_personal_grid, parent, false);
        }

        @Override
        protected FunctionHolder createViewHolder(ViewGroup parent, View convertView, int viewType) {
            return new FunctionHolder(convertView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            FunctionHolder functionHolder = (FunctionHolder) holder;
            bindFunction(functionHolder, position);
        }

        protected void bindFunction(FunctionHolder holder, int position) {
            // Column index within the row: position 5 gives 5 % 3 = 2, the last column, so its
            // divider is hidden, while position 4 gives 1 and keeps it visible.
            int p = position % 3;
            if (p == 2) {//每行最后一列隐藏右侧分割线
                holder.lineRight.setVisibility(View.INVISIBLE);
            } else {
                holder.lineRight.setVisibility(View.VISIBLE);
            }
            DisplayMetrics metrics = DisplayUtils.getDisplayMetrics(getContext());
            // Each tile is made square at a third of the screen width minus 2 pixels; on a
            // 1080-pixel-wide screen that is 1080 / 3 - 2 = 358 pixels for both width and height.
            holder.itemView.getLayoutParams().width = metrics.widthPixels / 3 - 2;
            holder.itemView.getLayoutParams().height = holder.itemView.getLayoutParams().width;
            Function function = (Function) getItem(position);
            holder.name.setText(function.name);
            holder.icon.setImageResource(function.icon);
            // Reuses the listener cached for this position, so repeated binds of the same tile
            // allocate nothing new.
            holder.itemView.setOnClickListener(addItemListener(position, function));
        }
    }

    /**
     * Holds the single AvatarView of a contributor cell.
     */
    private class AvatarHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;

        public AvatarHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
        }
    }

    private class ContributionAdapter extends BaseAdapter {

        public ContributionAdapter(Context mContext, ArrayList<ContributionItem> mLists) {
            super(mContext, mLists);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_personal_contribution, parent, false);
        }

        @Override
        protected AvatarHolder createViewHolder(ViewGroup parent, View convertView, int viewType) {
            return new AvatarHolder(convertView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AvatarHolder avatarHolder = (AvatarHolder) holder;
            bindContribution(avatarHolder, position);
        }

        /**
         * Only the avatar and VIP time of the item's consumer User are bound; no name or amount is
         * shown.
         */
        protected void bindContribution(AvatarHolder holder, int position) {
            ContributionItem contributionItem = (ContributionItem) getItem(position);
            User user = contributionItem.consumer;
            holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
            holder.avatarView.setVipTime(user.vip_util);
        }
    }

    /**
     * Routes a tile tap by the Function's tag, not by its position; a tag without a case does
     * nothing.
     */
    private class FunctionClickListener implements View.OnClickListener {
        private Function function;

        public FunctionClickListener(Function function) {
            this.function = function;
        }

        @Override
        public void onClick(View v) {
            switch (function.tag) {
                case Function.TAG_WDFB://我的发布
                    MyPublishActivity.startFrom(PersonalActivity.this, null);
                    break;
                case Function.TAG_WDTG://我的推广
                    MyTuiGuangActivity.startFrom(PersonalActivity.this, null);
                    break;
                case Function.TAG_WDSY://我的收益
                    MyShouYiActivity.startFrom(PersonalActivity.this, null);
                    break;
                case Function.TAG_WDJB://我的钱包
                    MyBalanceActivity.startFrom(PersonalActivity.this, null);
                    break;
                case Function.TAG_WDDJ://我的等级
                    MyLevelActivity.startFrom(PersonalActivity.this, null);
                    break;
                case Function.TAG_WDLH://我的靓号
                    MyLiangHaoActivity.startFrom(PersonalActivity.this, null);
                    break;
                case Function.TAG_WDZJ://我的座驾
                    MyZuoJiaActivity.startFrom(PersonalActivity.this, null);
                    break;
                case Function.TAG_WDRW://我的任务
                    MyTaskActivity.startFrom(PersonalActivity.this, null);
                    break;
                case Function.TAG_WDQD: //我的签到
                    MySignActivity.startFrom(PersonalActivity.this, null);
                    break;
                case Function.TAG_ZBSC: //我的直播时长
                    MyLiveTimeActivity.startFrom(PersonalActivity.this, null);
                    break;
                // Both verification branches read status from App's UserInfo at tap time, so they
                // follow the latest cached user.
                case Function.TAG_SFRZ://认证
                    //已认证或审核中，跳转到审核状态页
                    if (App.getApp().getUserInfo().isVerified() || App.getApp().getUserInfo().isVerifing()) {
                        IdentingActivity.startFrom(PersonalActivity.this, null);
                    } else { // 其他状态，跳转到认证页
                        IdentityActivity.startFrom(PersonalActivity.this, null);
                    }
                    break;
                case Function.TAG_DRRZ:

                    // TAG_DRRZ requires the basic verification first; without it, only a toast is
                    // shown.
                    if (App.getApp().getUserInfo().isVerified()){
                        // If the user is already P-verified or under P-review, the tap does
                        // nothing: no screen opens and no toast is shown.
                        if (!App.getApp().getUserInfo().isPVerified() && !App.getApp().getUserInfo().isPVerifing()){// 未认证且不在审核中时，跳转到申请页面
                            PIdentityActivity.startFrom(PersonalActivity.this,null);
                        }
                    }else {
                        showToastShort(getResources().getString(R.string.Personal_txt_19));
                    }
                    break;
            }
        }
    }

}
