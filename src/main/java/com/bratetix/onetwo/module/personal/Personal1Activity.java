/*
 * Runs the personal tab screen: a profile header filled from the app's cached UserInfo, a
 * horizontal strip of up to three top contributors fetched over HTTP, a three-column grid of
 * feature shortcuts, and a bottom bar that switches to other tabs. afterOnCreate builds both
 * lists, draws the header, shows progress and starts the contribution and user-info requests;
 * pull-to-refresh repeats the two requests. The contribution callback refills mContributionItems
 * and then posts contribuListData on EventBus, and the main-thread subscriber ends the refresh,
 * hides progress and redraws the strip. UserInfo events re-run showInfo, so the activity stays
 * registered with EventBus from onCreate until onDestroy. Grid click listeners are cached by
 * position and cleared on destroy.
 */
package com.bratetix.onetwo.module.personal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import com.bratetix.onetwo.module.found.Found1Activity;
import com.bratetix.onetwo.module.game.GameActivity;
import com.bratetix.onetwo.module.home.Home1Activity;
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
import com.bratetix.onetwo.module.personal.shouyi.MyShouYi1Activity;
import com.bratetix.onetwo.module.personal.sign.MySignActivity;
import com.bratetix.onetwo.module.personal.task.MyTaskActivity;
import com.bratetix.onetwo.module.personal.task.TaskToLiveEvent;
import com.bratetix.onetwo.module.personal.tuiguang.MyTuiGuangActivity;
import com.bratetix.onetwo.module.personal.zuojia.MyZuoJiaActivity;
import com.bratetix.onetwo.module.personal.zuojia.MyZuoJiaToZuoJiaEvent;
import com.bratetix.onetwo.module.rank.contribu.ContributionActivity;
import com.bratetix.onetwo.module.setting.SettingActivity;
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
 * Every view field stays null until onFindView assigns it, so the later hooks that set images,
 * text and listeners depend on that lookup having run first.
 */
public class Personal1Activity extends MainBaseActivity {

    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout shopLL;
    private LinearLayout personalLL;

    private ImageView iv_plus;

    private ImageView iv_home;
    private ImageView iv_found;
    private ImageView iv_shop;
    private ImageView iv_personal;

    private ImageView iv_setting;
    private ImageView iv_edit;

    private TextView tv_home;
    private TextView tv_found;
    private TextView tv_shop;
    private TextView tv_personal;

    private AvatarView avatarView;
    private InfoView infoView;
    private TextView tv_number;
    private LinearLayout focusLL;
    private LinearLayout fansLL;
    private LinearLayout costLL;
    private TextView tv_fannum;
    private TextView tv_favnum;
    private TextView tv_cost;
    private TextView tv_costtip;
    private TextView tv_contribute;
    private TextView tv_numbertype;

    private LinearLayout contributionLL;
    private MyRecyclerView rv_contribution;
    private PullLayout pullView;
    /**
     * Holds the contributors shown in the strip; getContribution clears and refills it, and the
     * adapter is only told to redraw once onContribuListChange runs.
     */
    private ArrayList<ContributionItem> mContributionItems;
    private ContributionAdapter mContributionAdapter;

    /**
     * Built once in initFunctionList over the functions list; each position in that list is also
     * the key for the cached click listener of the grid cell.
     */
    private FunctionAdapter mFunctionAdapter;
    private MyRecyclerView rv_function;

    private ArrayList<Function> functions;

    /**
     * The same instance is posted after every contribution request ends, on success, on error or
     * on a parse exception, and it serves as the signal that ends refresh and progress.
     */
    private ContribuListData contribuListData = new ContribuListData();

    /**
     * Posts a MainTag for the personal tab before starting the activity, so subscribers to MainTag
     * get the tab change even before this screen is created.
     */
    public static void startFrom(Context context) {
        EventBus.getDefault().post(new MainTag(MainTag.PERSONAL));
        Intent intent = new Intent(context, Personal1Activity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_personal);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        // Each cast must match the widget type declared in activity_personal, otherwise the cast
        // throws a ClassCastException while the screen is being set up.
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
        // The labels join a localized string with names from the app config; the cost tip puts the
        // string before balance_name, while the contribution label puts point_name before its
        // string.
        tv_costtip.setText(getResources().getString(R.string.Personal_txt_5) + App.getApp().getAppConfig().balance_name);
        tv_contribute.setText(App.getApp().getAppConfig().point_name + getResources().getString(R.string.Personal_txt_6));
    }


    @Override
    protected void onSetListener(Bundle savedInstanceState) {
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

        // A pull re-runs both requests, but only the contribution result ends the refresh, because
        // finishRefresh is called from onContribuListChange.
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout layout) {
                getSelfUserInfo();
                getContribution();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Ids without a case, such as personalLL, which gets no listener here, fall through with
        // no action beyond the base class handling.
        switch (v.getId()) {
            case R.id.avatarView:
            case R.id.iv_edit:
                EditInfoActivity.startFrom(this, null);
                break;
            case R.id.focusLL:
                // The follow and fans blocks open the same friend list and differ only in the int
                // argument, 1 for the follow block and 0 for the fans block.
                FriendListActivity.startFrom(this, 1);
                break;
            case R.id.fansLL:
                FriendListActivity.startFrom(this, 0);
                break;
            case R.id.contributionLL:
                // The ranking opened here is always the one for the logged-in user, read from the
                // app's current UserInfo.
                ContributionActivity.startFrom(Personal1Activity.this, App.getApp().getUserInfo().userid);
                break;
            case R.id.iv_setting:
                SettingActivity.startFrom(Personal1Activity.this);
                break;
            case R.id.iv_plus:
                PlusFunctionActivity.startFrom(Personal1Activity.this, null);
                break;
            case R.id.homeLL:
                // Switching tabs starts the target screen and then finishes this one, so the
                // personal screen is not left underneath the new tab.
                Home1Activity.startFrom(Personal1Activity.this);
                finish();
                break;
            case R.id.foundLL:
                Found1Activity.startFrom(Personal1Activity.this);
                finish();
                break;
            case R.id.shopLL:
                GameActivity.startFrom(Personal1Activity.this);
                finish();
                break;
        }
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // A stay time of 0 with no header or footer means the pull layout only reports pulls to
        // the listener and draws no refresh indicators of its own.
        pullView.setStayTime(0);
        pullView.setNeedHeader(false);
        pullView.setNeedFooter(false);
        initContributionList();
        initFunctionList();
        showInfo();
        // Progress is shown before both requests start; dismissProgress is called from
        // onContribuListChange, so the contribution request is what hides it.
        showProgress();
        getContribution();
        getSelfUserInfo();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, so the subscriber methods are in place before
        // the base class's creation work runs.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops events from reaching a destroyed activity; the listener cache is
        // then emptied so it no longer holds Function objects.
        EventBus.getDefault().unregister(this);
        clearItemListener();
        super.onDestroy();
    }

    private void initContributionList() {
        // The strip scrolls horizontally and uses an auto-measuring layout manager, so the row can
        // size itself inside the outer scrolling layout.
        mContributionItems = new ArrayList<ContributionItem>();
        mContributionAdapter = new ContributionAdapter(this, mContributionItems);
        rv_contribution.setLayoutManager(new AutoMeasureLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rv_contribution.setAdapter(mContributionAdapter);
    }

    private void initFunctionList() {
        functions = new ArrayList<>();
        // The order of these adds fixes each shortcut's grid position, which also decides its
        // divider visibility in bindItem and its key in the listener cache.
        functions.add(new Function(Function.TAG_WDFB, getResources().getString(R.string.Personal_txt_7), R.drawable.mypublish));

        functions.add(new Function(Function.TAG_WDSY, getResources().getString(R.string.Personal_txt_9), R.drawable.myearn));
        functions.add(new Function(Function.TAG_WDJB, getResources().getString(R.string.Personal_txt_10), R.drawable.mybalance));
        functions.add(new Function(Function.TAG_WDDJ, getResources().getString(R.string.Personal_txt_11), R.drawable.mylevel));
        functions.add(new Function(Function.TAG_WDLH, getResources().getString(R.string.Personal_txt_12), R.drawable.myhaoma));
        functions.add(new Function(Function.TAG_WDZJ, getResources().getString(R.string.Personal_txt_13), R.drawable.myzuojia));

        functions.add(new Function(Function.TAG_WDRW, getResources().getString(R.string.Personal_txt_14), R.drawable.mytask));
        functions.add(new Function(Function.TAG_WDQD, getResources().getString(R.string.Personal_txt_15), R.drawable.mysign));
        functions.add(new Function(Function.TAG_ZBSC, getResources().getString(R.string.Personal_txt_18), R.drawable.mytimelong));

        mFunctionAdapter = new FunctionAdapter(this, functions);
        // The span count of 3 must stay in step with bindItem, which uses position % 3 for
        // dividers and a third of the screen width for the cell size.
        rv_function.setLayoutManager(new AutoMeasureGrideLayoutManager(this, 3));
        rv_function.setAdapter(mFunctionAdapter);
    }

    private void showInfo() {
        UserInfo userInfo = App.getApp().getUserInfo();
        // The avatar URL is built from the user id together with update_avatar_time, so a new
        // avatar upload produces a different URL from the one used before.
        String url = ApiEndpoints.buildAvatarUrl(userInfo.userid, userInfo.update_avatar_time);
        avatarView.setAvatarUrl(url);
        avatarView.setVipTime(userInfo.vip_util);
        infoView.applyShadowStyle();
        infoView.setNickStyle(160, Color.WHITE);
        infoView.setNick(userInfo.nickname);
        infoView.setGender(userInfo.gender);
        infoView.setLevel(userInfo.rank_id);
        tv_number.setText(userInfo.usernumber);
        tv_fannum.setText(userInfo.fans_num);
        tv_favnum.setText(userInfo.follow_num);
        // totalcost goes through NumberFormatter before display, unlike the fan and follow counts,
        // which are set as they are.
        tv_cost.setText(NumberFormatter.formatNumber(userInfo.totalcost));
    }

    /**
     * 获取贡献榜单
     */
    private void getContribution() {
        // The request asks for the first page with three entries of the user's total ranking,
        // which matches the three slots that the strip keeps.
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.put("page", "0");
        param.put("num", "3");
        param.put("userid", App.getApp().getUserInfo().userid);
        param.put("type", "total");
        // The callback runs on a thread this code does not choose, so the UI work is handed to the
        // ThreadMode.MAIN subscriber through the EventBus post.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/rankinglist/person?", param, new HttpCallback() {
            @Override
            public void onSuccess(String json) {

                try {
                    Gson gson = new Gson();
                    ContributionResponse response = gson.fromJson(json, ContributionResponse.class);
                    // The list is only replaced when api_code is "200"; for any other code the old
                    // entries stay, and the event is still posted so that refresh and progress
                    // still end.
                    if (response.getApi_code().equals("200")) {
                        ArrayList<ContributionItem> data = response.data;
                        // Clearing happens before the null check, so a 200 response with null or
                        // empty data leaves the strip empty and does not keep the earlier
                        // contributors.
                        mContributionItems.clear();
                        if (data == null || data.size() == 0) {

                        } else {
                            int dataSize = data.size();
                            // The count is capped at three even if the server returns more, for
                            // example 5 entries gives 3 added and 2 entries gives 2 added.
                            if (dataSize < 3) {
                            } else {
                                dataSize = 3;
                            }
                            for (int i = 0; i < dataSize; i++) {
                                mContributionItems.add(data.get(i));
                            }
                        }
                    }
                } catch (Exception e) {

                }
                // This post runs after the try block, so a malformed body or a null api_code that
                // throws still ends the refresh and hides progress.
                EventBus.getDefault().post(contribuListData);
            }

            @Override
            public void onFailure(Throwable e) {
                // On a network failure the list is left as it was, and the same event only ends
                // the refresh and dismisses progress.
                EventBus.getDefault().post(contribuListData);
            }
        });


    }


    /**
     * The event's UserInfo argument is not used; showInfo reads App.getApp().getUserInfo(), so the
     * header shows whatever the app holds when the event arrives.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfo userInfo) {
        showInfo();
    }


    /**
     * All three steps are UI calls and rely on ThreadMode.MAIN, because the event is posted from
     * the HTTP callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContribuListChange(ContribuListData data) {
        pullView.finishRefresh();
        dismissProgress();
        mContributionAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskToLive(TaskToLiveEvent event) {
        // Only TASK_TO_PERSONAL leaves this screen. Any other tag is ignored.
        if (event.tag == TaskToLiveEvent.TASK_TO_PERSONAL) {
            Home1Activity.startFrom(Personal1Activity.this);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyZuoJiaToZuoJia(MyZuoJiaToZuoJiaEvent event) {
        // Only MYZUOJIA_TO_PERSONAL opens the Found tab with index 0 and closes this screen.
        if (event.tag == MyZuoJiaToZuoJiaEvent.MYZUOJIA_TO_PERSONAL) {
            Found1Activity.startFrom(Personal1Activity.this, 0);
            finish();
        }
    }

    /*** 功能 点击事件***/
    private HashMap<Integer, FunctionClickListener> mFunctionClickListeners;

    /**
     * A listener is created once per position and reused on later binds, so it keeps the Function
     * it was first built with; the map is created lazily on the first bind.
     */
    private FunctionClickListener addItemListener(int postion, Function function) {
        if (mFunctionClickListeners == null) {
            mFunctionClickListeners = new HashMap<>();
        }
        FunctionClickListener listener = mFunctionClickListeners.get(postion);
        if (listener == null) {
            listener = new FunctionClickListener(function);
            mFunctionClickListeners.put(postion, listener);
        }
        return listener;
    }

    /**
     * Dispatches on the Function's tag rather than its position, so reordering the grid does not
     * change which screen a shortcut opens.
     */
    private class FunctionClickListener implements View.OnClickListener {

        private Function function;

        public FunctionClickListener(Function function) {
            this.function = function;
        }

        @Override
        public void onClick(View v) {
            switch (function.tag) {
                case Function.TAG_WDFB:
                    MyPublishActivity.startFrom(Personal1Activity.this, null);
                    break;
                case Function.TAG_WDTG:
                    MyTuiGuangActivity.startFrom(Personal1Activity.this, null);
                    break;
                case Function.TAG_WDSY:
                    MyShouYi1Activity.startFrom(Personal1Activity.this, null);
                    break;
                case Function.TAG_WDJB:
                    MyBalanceActivity.startFrom(Personal1Activity.this, null);
                    break;
                case Function.TAG_WDDJ:
                    MyLevelActivity.startFrom(Personal1Activity.this, null);
                    break;
                case Function.TAG_WDLH:
                    MyLiangHaoActivity.startFrom(Personal1Activity.this, null);
                    break;
                case Function.TAG_WDZJ:
                    MyZuoJiaActivity.startFrom(Personal1Activity.this, null);
                    break;
                case Function.TAG_WDRW:
                    MyTaskActivity.startFrom(Personal1Activity.this, null);
                    break;
                case Function.TAG_WDQD:
                    MySignActivity.startFrom(Personal1Activity.this, null);
                    break;
                case Function.TAG_ZBSC:
                    MyLiveTimeActivity.startFrom(Personal1Activity.this, null);
                    break;
                case Function.TAG_SFRZ:
                    // The identity flow opens the submission screen only if the user is neither
                    // verified nor verifying; in every other state it opens the in-progress
                    // screen.
                    if (!App.getApp().getUserInfo().isVerified() && !App.getApp().getUserInfo().isVerifing()) {
                        IdentityActivity.startFrom(Personal1Activity.this, null);
                    } else {
                        IdentingActivity.startFrom(Personal1Activity.this, null);
                    }
                    break;
                case Function.TAG_DRRZ:
                    // A user who is not verified only gets a toast; a verified user opens
                    // PIdentityActivity only when neither isPVerified nor isPVerifing is true, and
                    // in all other cases the click does nothing.
                    if (!App.getApp().getUserInfo().isVerified()) {
                        showToastShort(getResources().getString(R.string.Personal_txt_19));
                    } else {
                        if (!App.getApp().getUserInfo().isPVerified() && !App.getApp().getUserInfo().isPVerifing()) {
                            PIdentityActivity.startFrom(Personal1Activity.this, null);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * The null check covers a screen destroyed before any grid cell was bound, when the map was
     * never created.
     */
    private void clearItemListener() {
        if (mFunctionClickListeners != null) {
            mFunctionClickListeners.clear();
        }
    }

    private class ContributionViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;

        public ContributionViewHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
        }
    }

    /**
     * Binds contributors from mContributionItems into item_personal_contribution views, and each
     * cell shows only an avatar with its VIP time.
     */
    private class ContributionAdapter extends BaseAdapter<ContributionItem, ContributionViewHolder> {

        public ContributionAdapter(Context context, ArrayList<ContributionItem> values) {
            super(context, values);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_personal_contribution, parent, false);
        }

        @Override
        protected ContributionViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return new ContributionViewHolder(view);
        }

        @Override
        protected void afterBindViewHolder(ContributionViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        protected void bindHolder(ContributionViewHolder holder, int position) {
            ContributionItem contributionItem = getItem(position);
            // Each entry's consumer user provides the id and avatar time for the URL, built the
            // same way showInfo builds the header avatar.
            User user = contributionItem.consumer;
            holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
            holder.avatarView.setVipTime(user.vip_util);
        }
    }

    private class FunctionViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView name;
        public View divider;

        public FunctionViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_icon);
            name = (TextView) itemView.findViewById(R.id.tv_name);
            divider = itemView.findViewById(R.id.line_right);
        }
    }

    /**
     * Binds each Function to an item_personal_grid cell and sizes every cell from the screen
     * width, not from the RecyclerView's width.
     */
    private class FunctionAdapter extends BaseAdapter<Function, FunctionViewHolder> {

        public FunctionAdapter(Context context, ArrayList<Function> values) {
            super(context, values);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_personal_grid, parent, false);

        }

        @Override
        protected FunctionViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return new FunctionViewHolder(view);
        }

        @Override
        protected void afterBindViewHolder(FunctionViewHolder holder, int position) {
            bindItem(holder, position);

        }

        protected void bindItem(FunctionViewHolder holder, int position) {

            // For example, position 5 gives index 2, the right-hand cell of the second row, while
            // position 4 gives 1, a middle cell.
            int index = position % 3;
            // Only the last cell of each row hides its right divider.
            if (index != 2) {
                holder.divider.setVisibility(View.VISIBLE);
            } else {
                holder.divider.setVisibility(View.INVISIBLE);
            }
            // square cells, three per row
            holder.itemView.getLayoutParams().width = DisplayUtils.getDisplayMetrics(getContext()).widthPixels / 3 - 2;
            // Height is set equal to the width computed just above; for example, a 1080 px wide
            // screen gives 1080 / 3 - 2 = 358 px for each side.
            holder.itemView.getLayoutParams().height = holder.itemView.getLayoutParams().width;
            Function function = getItem(position);
            holder.name.setText(function.name);
            holder.icon.setImageResource(function.icon);

            // The listener comes from the per-position cache, so rebinding a recycled cell does
            // not create a new listener.
            holder.itemView.setOnClickListener(addItemListener(position, function));
        }
    }
}
