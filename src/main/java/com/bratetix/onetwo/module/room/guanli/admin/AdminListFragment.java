/*
 * Lists a room's admins, fetched from the room's guard list endpoint for the "roomnumber"
 * argument, in a pull-to-refresh RecyclerView. Every request, successful or not, ends by posting
 * the shared AdminListData instance through EventBus. The fragment's own main-thread subscriber
 * then stops the refresh and progress indicators and redraws the list. An empty result is replaced
 * by a single null entry that the adapter draws as a full-size empty layout. Tapping a row's
 * delete icon reports the admin's user id to the host and drops the row locally. The fragment
 * registers with EventBus in onCreate and unregisters in onDestroy.
 */
package com.bratetix.onetwo.module.room.guanli.admin;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.BitmapCache;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.pojo.room.Admin;
import com.bratetix.onetwo.pojo.room.AdminListResponse;
import com.bratetix.onetwo.widget.view.AvatarView;
import com.bratetix.onetwo.widget.view.InfoView;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.pulllayout.PullLayout;
import lib.recyclerview.LinearLayoutManager;

import me.grantland.widget.AutofitTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AdminListFragment extends BaseFragment {

    private ImageView iv_back;
    private OnAdminListListener listener;

    private MyRecyclerView rv_users;
    private AdminAdapter mUserAdapter;
    private ArrayList<Admin> mUsers;
    /**
     * Switches the adapter between real rows and the single empty placeholder; only
     * onListDataChange sets it.
     */
    private boolean haveListData = true;

    private PullLayout pullView;

    /**
     * One reused event object with no fields; only its type matters for delivery to
     * onListDataChange.
     */
    private AdminListData userListData = new AdminListData();

    private String defaultSumary;
    /**
     * One click listener per user id, reused across rebinds and cleared whenever the list is
     * reloaded or the fragment is destroyed.
     */
    private HashMap<String, AdminItemClickListener> mUserInfoListeners;

    private String mRoomNumber;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_admin_list);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        this.mRoomNumber = bundle.getString("roomnumber");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registration must be in place before any request is made, otherwise the completion event
        // has no receiver and the progress indicator would stay up.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Only pull-down refresh is used, and it reloads the whole list through getUserList.
        pullView.setCanPullFoot(false);

        defaultSumary = getResources().getString(R.string.UserItem_txt_1);

        initList();
        showProgress();
        getUserList();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        rv_users = (MyRecyclerView) findViewById(R.id.rv_users);
        pullView = (PullLayout) findViewById(R.id.pullView);

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        pullView.setPullListener(new PullLayout.PullListener() {
            @Override
            public void onRefresh(PullLayout pullLayout) {
                getUserList();
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                if (listener != null) {
                    listener.onBack();
                }
                break;
        }
    }


    @Override
    public void onDestroy() {
        clearItemListener();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void initList() {
        mUsers = new ArrayList<>();
        mUserAdapter = new AdminAdapter(getActivity(), mUsers);
        rv_users.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_users.setAdapter(mUserAdapter);
    }

    private void getUserList() {
        HttpClient.ActionParam ap = new HttpClient.ActionParam();
        // Asks for page 0 with up to 1000 entries, so the whole admin list comes in one response
        // and there is no paging.
        ap.put("num", "1000");
        ap.put("page", "0");
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11//live/" + mRoomNumber + "/guard/list?", ap, new HttpCallback() {
            @Override
            public void onFailure(Throwable error) {
                EventBus.getDefault().post(userListData);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    AdminListResponse rp = new Gson().fromJson(result, com.bratetix.onetwo.pojo.room.AdminListResponse.class);

                    // Only api code "200" replaces the list; any other code, or an exception while
                    // parsing, leaves mUsers unchanged.
                    if (rp.getApi_code().equals("200")) {
                        ArrayList<Admin> rest = rp.data;
                        mUsers.clear();
                        // Clearing the listeners with the list keeps a reused listener from
                        // holding an Admin object from an earlier load.
                        clearItemListener();
                        if (rest != null && rest.size() != 0) {
                            mUsers.addAll(rest);
                        }
                    }
                } catch (Exception e) {

                }

                // Posted on every outcome, so the refresh and progress indicators always stop.
                EventBus.getDefault().post(userListData);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onListDataChange(AdminListData userListData) {
        // ThreadMode.MAIN delivers this on the UI thread whatever thread the HTTP callback used,
        // so touching views here is allowed.
        pullView.finishRefresh();
        pullView.finishLoadMore();
        dismissProgress();
        // Drops an earlier placeholder so it is not counted as data. For example, after an empty
        // load mUsers is [null]; a refresh that returns a non-200 code leaves [null], this removes
        // it, the size is 0, and the placeholder is added back.
        if (mUsers != null) mUsers.remove(null);
        if (mUsers == null || mUsers.size() == 0) {
            haveListData = false;
            // The null gives the adapter exactly one item to draw as the empty layout.
            mUsers.add(null);
        } else {
            haveListData = true;
        }
        mUserAdapter.notifyDataSetChanged();
    }


    /**
     * Keyed by user id, so binding the same row again while scrolling reuses the listener created
     * the first time, together with the Admin it captured.
     */
    private AdminItemClickListener addItemListener(String userid, Admin admin) {
        if (mUserInfoListeners == null) {
            mUserInfoListeners = new HashMap<>();
        }
        AdminItemClickListener listener = mUserInfoListeners.get(userid);
        if (listener == null) {
            listener = new AdminItemClickListener(admin);
            mUserInfoListeners.put(userid, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mUserInfoListeners != null) {
            mUserInfoListeners.clear();
        }
    }

    private void removeAdmin(Admin admin) {
        if (listener != null) {
            // The host is told the guard's user id before the row is removed locally; the list
            // does not wait for a server reply.
            listener.onRemoveAdmin(admin.guard.userid);
        }
        mUsers.remove(admin);
        mUserAdapter.notifyDataSetChanged();
    }


    public void setListener(OnAdminListListener listener) {
        this.listener = listener;
    }

    /**
     * Only clicks from the view with id iv_status remove the admin; any other id, such as a row
     * tap sharing this listener, falls through the switch.
     */
    private class AdminItemClickListener implements View.OnClickListener {
        private Admin admin;
        private User guard;

        public AdminItemClickListener(Admin admin) {
            this.admin = admin;
            this.guard = admin.guard;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_status:
                    removeAdmin(admin);
                    break;
            }
        }
    }

    private class AdminViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;//头像
        public InfoView infoView;
        public ImageView statusView;
        public AutofitTextView summaryView;

        public AdminViewHolder(View itemView) {
            super(itemView);
            avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
            infoView = (InfoView) itemView.findViewById(R.id.infoView);
            statusView = (ImageView) itemView.findViewById(R.id.iv_status);
            summaryView = (AutofitTextView) itemView.findViewById(R.id.tv_sumary);

        }
    }

    private class AdminAdapter extends BaseAdapter {
        public AdminAdapter(Context context, ArrayList<Admin> list) {
            super(context, list);
        }

        // 0: 数据项, 1: 空数据占位
        @Override
        public int getItemViewType(int position) {
            if (haveListData) {
                return 0;
            }
            return 1;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View convertView;
            // The layout is chosen from the same flag as getItemViewType, so the view type and the
            // layout always agree; the viewType argument is not consulted.
            if (haveListData) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_userlist_admin_list, parent, false);
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_emptydata, parent, false);
            }
            return convertView;
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createAdminViewHolder(parent, itemView, viewType);
        }

        protected AdminViewHolder createAdminViewHolder(ViewGroup parent, View itemView, int viewType) {
            // Also used for the empty layout; there its fields are null because those ids are not
            // found, and only itemView is touched.
            return new AdminViewHolder(itemView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            // The cast holds because createViewHolder builds an AdminViewHolder for every view
            // type.
            bindAdminViewHolder((AdminViewHolder) holder, i);
        }


        protected void bindAdminViewHolder(AdminViewHolder holder, int position) {
            if (haveListData) {
                Admin admin = (Admin) getItem(position);
                // Skips the null placeholder element should it still be bound while haveListData
                // is true.
                if (admin != null) {
                    User user = admin.guard;
                    // The avatar URL is built from the user id and the time the avatar was last
                    // updated.
                    holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));
                    holder.avatarView.setVipTime(user.vip_util);
                    holder.infoView.setNickStyle(140, AdminListFragment.this.getResources().getColor(R.color.item_userlist_name_txt));
                    holder.infoView.setNick(user.nickname);
                    holder.infoView.setGender(user.gender);
                    holder.infoView.setLevel(user.rank_id);

                    // An empty summary falls back to the default text loaded in afterOnCreate.
                    if (TextUtils.isEmpty(user.summary)) {
                        holder.summaryView.setText(defaultSumary);
                    } else {
                        holder.summaryView.setText(user.summary);
                    }

                    holder.statusView.setImageBitmap(BitmapCache.get(R.drawable.black_delete));
                    holder.statusView.setOnClickListener(addItemListener(user.userid, admin));
                    holder.itemView.setOnClickListener(addItemListener(user.userid, admin));
                }
            } else {
                // Sizes the placeholder to the RecyclerView's current size, so the empty layout
                // fills the list area.
                holder.itemView.getLayoutParams().height = rv_users.getHeight();
                holder.itemView.getLayoutParams().width = rv_users.getWidth();
            }
        }
    }

    /**
     * Implemented by the host. onRemoveAdmin receives the guard's user id of the row whose delete
     * icon was tapped.
     */
    public interface OnAdminListListener {//上个界面监听回来

        void onBack();

        public void onRemoveAdmin(String userid);
    }


}
