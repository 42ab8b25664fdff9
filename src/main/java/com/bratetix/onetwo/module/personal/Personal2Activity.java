/*
 * Android screen for the signed-in user's profile: avatar, nickname, number, counters and balance,
 * plus a short list of entries that each open another screen. Every displayed value is read from
 * the UserInfo cached in App; onResume and pull-to-refresh call the inherited getSelfUserInfo, and
 * the screen redraws whenever a UserInfo event reaches onUserInfoChange on the EventBus, which
 * also ends the refresh and hides the progress indicator. Bottom tab taps start another main
 * screen and finish this one, and several EventBus subscribers lead to the same kind of exit. Each
 * list entry's tag is turned into a destination by a click listener that is cached per position
 * and cleared in onDestroy.
 */
package com.bratetix.onetwo.module.personal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.dynamic.mine.MyPublishActivity;
import com.bratetix.onetwo.module.home.ZhuaWaWaActivity;
import com.bratetix.onetwo.module.identity.IdentingActivity;
import com.bratetix.onetwo.module.identity.IdentityActivity;
import com.bratetix.onetwo.module.identity.PIdentityActivity;
import com.bratetix.onetwo.module.login.LoginOutData;
import com.bratetix.onetwo.module.main.MainBaseActivity;
import com.bratetix.onetwo.module.main.view.MainTag;
import com.bratetix.onetwo.module.personal.balance.MyBalance2Activity;
import com.bratetix.onetwo.module.personal.edit.EditInfoActivity;
import com.bratetix.onetwo.module.personal.level.MyLevelActivity;
import com.bratetix.onetwo.module.personal.lianghao.MyLiangHaoActivity;
import com.bratetix.onetwo.module.personal.livetime.MyLiveTimeActivity;
import com.bratetix.onetwo.module.personal.shouhuoaddress.ShouHuoAddressActivity;
import com.bratetix.onetwo.module.personal.shouyi.MyShouYiActivity;
import com.bratetix.onetwo.module.personal.sign.SignActivity;
import com.bratetix.onetwo.module.personal.task.MyTaskActivity;
import com.bratetix.onetwo.module.personal.task.TaskToLiveEvent;
import com.bratetix.onetwo.module.personal.tuiguang.MyTuiGuangActivity;
import com.bratetix.onetwo.module.personal.wawa.MyWaWaActivity;
import com.bratetix.onetwo.module.personal.wawa.extra.JiCunToShopData;
import com.bratetix.onetwo.module.personal.zuojia.MyZuoJiaActivity;
import com.bratetix.onetwo.module.personal.zuojia.MyZuoJiaToZuoJiaEvent;
import com.bratetix.onetwo.module.rank.Rank2Activity;
import com.bratetix.onetwo.module.setting.SettingActivity;
import com.bratetix.onetwo.module.setting.help.FeedBackActivity;
import com.bratetix.onetwo.module.setting.help.HelpActivity;
import com.bratetix.onetwo.module.shop.ShopActivity;
import com.bratetix.onetwo.module.shop.WaWaShopActivity;
import com.bratetix.onetwo.net.NumberFormatter;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.pojo.rank.ContributionItem;
import com.bratetix.onetwo.pojo.sign.SignResponse;
import com.bratetix.onetwo.widget.view.AvatarView;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.pulllayout.PullLayout;
import lib.recyclerview.AutoMeasureLinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Extends MainBaseActivity, whose hooks (onSetContentView, onFindView, onInitViews, onSetListener,
 * afterOnCreate) fill in the views; afterOnCreate dereferences pullView and rv_function, so
 * onFindView must run before it.
 */
public class Personal2Activity extends MainBaseActivity {
    private LinearLayout homeLL;
    private LinearLayout foundLL;
    private LinearLayout shopLL;
    private LinearLayout personalLL;

    private ImageView iv_home;
    private ImageView iv_found;
    private ImageView iv_shop;
    private ImageView iv_personal;

    private TextView tv_home;
    private TextView tv_found;
    private TextView tv_shop;
    private TextView tv_personal;

    private AvatarView avatarView;
    private TextView infoView;

    private TextView tv_number;
    private TextView tv_balancename;

    private ImageView iv_setting;
    private ImageView iv_edit;

    private PullLayout pullView;

    private MyRecyclerView rv_function;

    private LinearLayout wawaLL;
    private LinearLayout balanceLL;

    private TextView tv_balance;
    private TextView tv_wawa;

    private TextView tv_numbertype;
    private TextView tv_point;
    private TextView tv_integral;


    /**
     * Backing list for mFunctionAdapter; built once in initFunctionList and never changed
     * afterwards in this class.
     */
    private ArrayList<Function> functions;

    private FunctionAdapter mFunctionAdapter;

    /**
     * Posts MainTag.PERSONAL before starting the activity, so subscribers to MainTag learn the
     * personal tab is now current even while this screen is still being created.
     */
    public static void startFrom(Context context) {
        EventBus.getDefault().post(new MainTag(MainTag.PERSONAL));
        Intent intent = new Intent(context, Personal2Activity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_personal1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration happens before super.onCreate so the subscriptions exist from the very
        // start of creation; it is paired with the unregister in onDestroy, and without that
        // pairing the bus would keep delivering events to a destroyed activity.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // A stay time of 0 and no header or footer leaves only the pull gesture itself; its
        // onRefresh callback is set in onSetListener.
        pullView.setStayTime(0L);
        pullView.setNeedHeader(false);
        pullView.setNeedFooter(false);

        initFunctionList();
        showInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only the first; the progress shown here is
        // dismissed in onUserInfoChange, so it stays up until a UserInfo event arrives.
        showProgress();
        getSelfUserInfo();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        homeLL = (LinearLayout) findViewById(R.id.homeLL);
        foundLL = (LinearLayout) findViewById(R.id.foundLL);
        shopLL = (LinearLayout) findViewById(R.id.shopLL);
        personalLL = (LinearLayout) findViewById(R.id.personalLL);

        iv_home = (ImageView) findViewById(R.id.iv_home);
        iv_found = (ImageView) findViewById(R.id.iv_found);
        iv_shop = (ImageView) findViewById(R.id.iv_shop);
        iv_personal = (ImageView) findViewById(R.id.iv_personal);

        tv_home = (TextView) findViewById(R.id.tv_home);
        tv_found = (TextView) findViewById(R.id.tv_found);
        tv_shop = (TextView) findViewById(R.id.tv_shop);
        tv_personal = (TextView) findViewById(R.id.tv_personal);


        avatarView = (AvatarView) findViewById(R.id.avatarView);
        infoView = (TextView) findViewById(R.id.infoView);
        tv_number = (TextView) findViewById(R.id.tv_number);
        tv_balancename = (TextView) findViewById(R.id.tv_balancename);
        iv_setting = (ImageView) findViewById(R.id.iv_setting);
        iv_edit = (ImageView) findViewById(R.id.iv_edit);
        pullView = (PullLayout) findViewById(R.id.pullView);

        rv_function = (MyRecyclerView) findViewById(R.id.rv_function);

        wawaLL = (LinearLayout) findViewById(R.id.wawaLL);
        balanceLL = (LinearLayout) findViewById(R.id.balanceLL);

        tv_balance = (TextView) findViewById(R.id.tv_balance);
        tv_wawa = (TextView) findViewById(R.id.tv_wawa);

        tv_numbertype = (TextView) findViewById(R.id.tv_numbertype);
        tv_integral = (TextView) findViewById(R.id.tv_integral);
        tv_point = (TextView) findViewById(R.id.tv_point);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The label is the resource text followed directly by the configured balance name, with no
        // separator added here.
        tv_balancename.setText(getResources().getString(R.string.Personal_txt_25)
                + App.getApp().getAppConfig().balance_name);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // personalLL, the tab for this screen, gets no listener here, so only the other three tabs
        // navigate.
        homeLL.setOnClickListener(this);
        foundLL.setOnClickListener(this);
        shopLL.setOnClickListener(this);

        iv_setting.setOnClickListener(this);
        iv_edit.setOnClickListener(this);
        avatarView.setOnClickListener(this);

        wawaLL.setOnClickListener(this);
        balanceLL.setOnClickListener(this);

        // A pull refresh requests data without showProgress; onUserInfoChange still calls
        // dismissProgress and finishRefresh, which covers both this path and the onResume path.
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {
                getSelfUserInfo();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Tapping the avatar or the edit icon opens the same editor. Each tab case calls finish
        // after starting its target, so this screen leaves the back stack; note that shopLL opens
        // Rank2Activity and foundLL opens WaWaShopActivity.
        switch (v.getId()) {
            case R.id.iv_setting:
                SettingActivity.startFrom(this);
                break;
            case R.id.avatarView:
            case R.id.iv_edit:
                EditInfoActivity.startFrom(this, null);
                break;
            case R.id.wawaLL:
                MyWaWaActivity.startFrom(this, null);
                break;
            case R.id.balanceLL:
                MyBalance2Activity.startFrom(this, null);
                break;
            case R.id.homeLL:
                ZhuaWaWaActivity.startFrom(this);
                finish();
                break;
            case R.id.foundLL:
                WaWaShopActivity.startFrom(this);
                finish();
                break;
            case R.id.shopLL:
                Rank2Activity.startFrom(this);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters first so no bus event can call showInfo or callOnClick during teardown, then
        // drops the cached item listeners.
        EventBus.getDefault().unregister(this);
        clearItemListener();
        super.onDestroy();
    }


    private void initFunctionList() {
        functions = new ArrayList<>();
        // Each tag picks a branch in FunctionClickListener.onClick, so only those branches can be
        // reached from this list. For example, TAG_WDJB opens MyBalance2Activity, the same screen
        // as balanceLL.
        functions.add(new Function(Function.TAG_WDJB, getResources().getString(R.string.Personal_txt_10), R.drawable.mycharge));
        functions.add(new Function(Function.TAG_WTFK, getResources().getString(R.string.Personal_txt_21), R.drawable.mywtfk));
        functions.add(new Function(Function.TAG_XSBZ, getResources().getString(R.string.Personal_txt_22), R.drawable.myxsbz));
        functions.add(new Function(Function.TAG_SHDZ, getResources().getString(R.string.Personal_txt_23), R.drawable.myshdz));

        // The adapter is given the list itself, and bindFunctionItem reads entries from it by
        // position.
        mFunctionAdapter = new FunctionAdapter(this, functions);
        rv_function.setLayoutManager(new AutoMeasureLinearLayoutManager(this));
        rv_function.setAdapter(mFunctionAdapter);
    }

    // 显示用户信息
    private void showInfo() {
        // The whole body shares one try block: if getUserInfo returns null or any setter throws,
        // the exception is logged and every view after the failing line keeps its previous text.
        // Only the balance is passed through NumberFormatter; the other counters are shown as
        // stored.
        try {
            UserInfo userInfo = App.getApp().getUserInfo();
            avatarView.setAvatarUrl(ApiEndpoints.resolveImageUrl(userInfo.avatar));
            avatarView.setVipTime(userInfo.vip_util);
            infoView.setText(userInfo.nickname);
            tv_number.setText(userInfo.usernumber);
            tv_wawa.setText(userInfo.ww_count);
            tv_point.setText(userInfo.point);
            tv_integral.setText(userInfo.totalintegral);
            tv_balance.setText(NumberFormatter.formatNumber(userInfo.balance));
        } catch (Exception e) {
            Log.w("Personal2Activity", "showInfo failed", e);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChange(UserInfo userInfo) {
        // The event's own UserInfo is not read; showInfo rereads App.getApp().getUserInfo(), so
        // the screen shows whatever App holds at delivery time.
        pullView.finishRefresh();
        dismissProgress();
        showInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginOut(LoginOutData data) {
        // Replays the home tab click, which starts ZhuaWaWaActivity and finishes this screen, the
        // same as a user tap.
        homeLL.callOnClick();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTaskToLive(TaskToLiveEvent event) {
        // Only TASK_TO_PERSONAL leaves this screen; any other tag is ignored.
        if (event.tag == TaskToLiveEvent.TASK_TO_PERSONAL) {
            ZhuaWaWaActivity.startFrom(this);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMyZuoJiaToZuoJia(MyZuoJiaToZuoJiaEvent event) {
        // Only MYZUOJIA_TO_PERSONAL opens the shop at index 0 and finishes this screen; any other
        // tag is ignored.
        if (event.tag == MyZuoJiaToZuoJiaEvent.MYZUOJIA_TO_PERSONAL) {
            ShopActivity.startFrom(this, 0);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJiCunToShop(JiCunToShopData data) {
        // Only PERSONAL reacts, by replaying the foundLL click, which opens WaWaShopActivity and
        // finishes this screen.
        if (data.tag == JiCunToShopData.PERSONAL) {
            foundLL.callOnClick();
        }
    }

    /**
     * Supplies BaseAdapter's hooks: an item layout, a FunctionViewHolder, and binding of one
     * Function per row.
     */
    private class FunctionAdapter extends BaseAdapter {

        public FunctionAdapter(Context context, ArrayList<Function> arrayList) {
            super(context, arrayList);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself; passing the
            // parent still applies its layout params.
            return LayoutInflater.from(getContext()).inflate(R.layout.item_personal_list, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return buildViewHolder(parent, itemView, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindFunctionItem((FunctionViewHolder) viewHolder, position);
        }


        protected FunctionViewHolder buildViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new FunctionViewHolder(itemView);
        }

        protected void bindFunctionItem(FunctionViewHolder viewHolder, int position) {
            // The cast assumes every item in the list is a Function, which holds for the list
            // built in initFunctionList.
            Function function = (Function) getItem(position);
            viewHolder.name.setText(function.name);
            viewHolder.icon.setImageResource(function.icon);
            // Rows that RecyclerView recycles are rebound to the cached listener for the new
            // position, so each row always triggers its own entry's destination.
            viewHolder.itemView.setOnClickListener(addItemListener(position, function));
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
            divider = (View) itemView.findViewById(R.id.line_right);
        }
    }

    private HashMap<Integer, FunctionClickListener> mFunctionClickListeners;
    /**
     * Lazily creates the map, then returns one listener per adapter position. The listener keeps
     * the Function it was created with: position 0 first bound with TAG_WDJB keeps opening
     * MyBalance2Activity on every later bind, even if the list were changed, until
     * clearItemListener empties the cache.
     */
    private FunctionClickListener addItemListener(int position, Function function) {
        if (mFunctionClickListeners == null) {
            mFunctionClickListeners = new HashMap<Integer, FunctionClickListener>();
        }
        FunctionClickListener listener = mFunctionClickListeners.get(position);
        if (listener == null) {
            listener = new FunctionClickListener(function);
            mFunctionClickListeners.put(position, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        // The null check covers a screen destroyed before any row was bound, when the map was
        // never created.
        if (mFunctionClickListeners != null) {
            mFunctionClickListeners.clear();
        }
    }

    private class FunctionClickListener implements View.OnClickListener {
        private Function function;

        public FunctionClickListener(Function function) {
            this.function = function;
        }

        @Override
        public void onClick(View v) {
            // Dispatches purely on function.tag; a tag with no case does nothing. Most targets get
            // null as their extra argument, and sign-in instead gets a fresh empty SignResponse.
            switch (function.tag) {
                case Function.TAG_WDFB://我的发布
                    MyPublishActivity.startFrom(Personal2Activity.this, null);
                    break;
                case Function.TAG_WDTG://分享有礼
                    MyTuiGuangActivity.startFrom(Personal2Activity.this, null);
                    break;
                case Function.TAG_WDSY://礼物收益
                    MyShouYiActivity.startFrom(Personal2Activity.this, null);
                    break;
                case Function.TAG_WDJB://我的余额
                    MyBalance2Activity.startFrom(Personal2Activity.this, null);
                    break;
                case Function.TAG_WDDJ://等级
                    MyLevelActivity.startFrom(Personal2Activity.this, null);
                    break;
                case Function.TAG_WDLH://靓号
                    MyLiangHaoActivity.startFrom(Personal2Activity.this, null);
                    break;
                case Function.TAG_WDZJ://座驾
                    MyZuoJiaActivity.startFrom(Personal2Activity.this, null);
                    break;
                case Function.TAG_WDRW://任务
                    MyTaskActivity.startFrom(Personal2Activity.this, null);
                    break;
                case Function.TAG_WDQD://签到
                    SignActivity.startFrom(Personal2Activity.this, new SignResponse());
                    break;
                case Function.TAG_ZBSC://直播间时长
                    MyLiveTimeActivity.startFrom(Personal2Activity.this, null);
                    break;
                case Function.TAG_SFRZ://实名认证
                    // Opens the submission screen only when the user is neither verified nor being
                    // verified; for example, a user with isVerified true, or one whose request is
                    // pending, goes to IdentingActivity instead.
                    if (!App.getApp().getUserInfo().isVerified() && !App.getApp().getUserInfo().isVerifing()) {
                        IdentityActivity.startFrom(Personal2Activity.this, null);
                    } else {
                        IdentingActivity.startFrom(Personal2Activity.this, null);
                    }
                    break;
                case Function.TAG_DRRZ://个人认证
                    // Personal verification requires basic verification first; without it a toast
                    // is shown and the break skips the rest.
                    if (!App.getApp().getUserInfo().isVerified()) {
                        showToastShort(getResources().getString(R.string.Personal_txt_19));
                        break;
                    }
                    // When the user is already personally verified or pending, nothing happens on
                    // tap, with no screen and no toast.
                    if (!App.getApp().getUserInfo().isPVerified() && !App.getApp().getUserInfo().isPVerifing()) {
                        PIdentityActivity.startFrom(Personal2Activity.this, null);
                    }
                    break;
                case Function.TAG_WTFK://问题反馈
                    FeedBackActivity.startFrom(Personal2Activity.this);
                    break;
                case Function.TAG_XSBZ://帮助中心
                    HelpActivity.startFrom(Personal2Activity.this);
                    break;
                case Function.TAG_SHDZ://收货地址
                    ShouHuoAddressActivity.startFrom(Personal2Activity.this);
                    break;
            }

        }
    }


    /**
     * Holds only an AvatarView for one contribution row.
     */
    private class AvatarViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatar;

        public AvatarViewHolder(View itemView) {
            super(itemView);
            avatar = (AvatarView) itemView.findViewById(R.id.avatarView);
        }
    }

    /**
     * Adapter over ContributionItem entries, each rendered as an avatar with VIP state; it mirrors
     * FunctionAdapter's three hooks.
     */
    private class ContributionAdapter extends BaseAdapter {
        public ContributionAdapter(Context context, ArrayList<ContributionItem> arrayList) {
            super(context, arrayList);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_personal_contribution, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return buildViewHolder(parent, itemView, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindContributionItem((AvatarViewHolder) viewHolder, position);
        }

        protected AvatarViewHolder buildViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new AvatarViewHolder(itemView);
        }

        protected void bindContributionItem(AvatarViewHolder viewHolder, int position) {
            // The cast assumes every item is a ContributionItem; a null consumer would make the
            // next lines throw, as there is no guard.
            ContributionItem item = (ContributionItem) getItem(position);
            User user = item.consumer;
            // Unlike showInfo, which resolves a stored avatar path, this URL is built from the
            // user's id and avatar update time.
            viewHolder.avatar.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
            viewHolder.avatar.setVipTime(user.vip_util);
        }


    }
}
