/*
 * Horizontal strip of room users plus a guibin count, kept up to date from two sources: paged
 * getuserlist requests and a queue of join and leave operations. Both run on a cached thread pool,
 * change users under usersLock, then call notifyListChanged. onCallNotifyAdapter handles the
 * posted UserListChangeData on the main thread by copying users into displayUsers for the adapter.
 * Stopping a scroll at the end loads the next page, and stopping at the start reloads page 1.
 * Handlers run only between register() and unregister(), and unregister() also holds back a new
 * queue worker until register().
 */
package com.bratetix.onetwo.widget.view.roomuser;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.live.entity.WelcomInfo;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.room.RoomUserList;
import com.bratetix.onetwo.widget.view.AvatarView;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.recyclerview.LinearLayoutManager;
import lib.util.DateUtils;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomUserListRL extends RelativeLayout implements View.OnClickListener {

    private LinearLayout rootView;
    private TextView countView;
    private LinearLayout guibinLayout;
    private MyRecyclerView userListView;
    private UserListAdapter adapter;
    /**
     * Main-thread copy the adapter shows, refilled in place by onCallNotifyAdapter.
     */
    private ArrayList<RoomUser> displayUsers;
    /**
     * Working list changed from pool threads under usersLock. It is sorted only when a join is
     * applied; page loads keep server order.
     */
    private ArrayList<RoomUser> users;
    private ExecutorService executor;
    private UserActionListener listener;
    private int pageSize = 10;
    private UserListChangeData listChangeData = new UserListChangeData();
    private GuiBinCountChangeData guibinCountData = new GuiBinCountChangeData();
    private String roomNumber;
    /**
     * One listener per userid, reused across binds and emptied on a page-1 load and on release().
     */
    private HashMap<String, UserClickListener> clickListeners;
    /**
     * Tracked by the scroll listener. While true, queued operations change users but skip their
     * redraw.
     */
    private boolean scrolling = false;
    /**
     * Entries are removed only after processing. An add that leaves size 1 therefore means no
     * worker was running and one must be started.
     */
    private ArrayList<OperateUser> pendingOperations;
    /**
     * True while loadPage runs. It is volatile because one pool thread writes it while the queue
     * worker polls it on another.
     */
    private volatile boolean loading = false;
    private boolean pendingLeave = false;
    private boolean pendingJoin = false;
    private boolean paused = false;
    private boolean queueHeld = false;
    /**
     * usersLock guards the contents of users, and loadLock keeps page loads one at a time.
     */
    private final Object usersLock = new Object();
    private final Object loadLock = new Object();
    /**
     * Upper bound on users after a join. Each load sets it to users.size() but never below
     * pageSize, so 23 loaded users give 23 and 7 give 10.
     */
    private int loadedCount = pageSize;

    private UserSortComparator userComparator = new UserSortComparator();

    private class UserSortComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareUsers((RoomUser) o1, (RoomUser) o2);
        }

        /**
         * Splits both keys on ",|" and compares them part by part, reading empty or "null" as 0
         * and putting the larger number first. For example, "2,|5,|0,|9" against "1,|9,|0,|9"
         * returns -1 at the first part. Every part must parse as a long.
         */
        public int compareUsers(RoomUser user1, RoomUser user2) {
            String sortValue1 = user1.getSortvalue();
            String sortValue2 = user2.getSortvalue();
            String[] values1 = sortValue1.split(",\\|");
            String[] values2 = sortValue2.split(",\\|");
            for (int i = 0, length = values1.length; i < length; i++) {
                String value1 = values1[i];
                String value2 = values2[i];
                if (TextUtils.isEmpty(value1) || "null".equals(value1)) {
                    value1 = "0";
                }
                if (TextUtils.isEmpty(value2) || "null".equals(value2)) {
                    value2 = "0";
                }
                Long longValue1 = Long.valueOf(value1);
                Long longValue2 = Long.valueOf(value2);
                if (longValue1 > longValue2) {
                    return -1;
                }
                if (longValue1 < longValue2) {
                    return 1;
                }
            }
            return 0;
        }
    }

    public RoomUserListRL(Context context) {
        super(context);
        initView();
    }

    public RoomUserListRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RoomUserListRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoomUserListRL(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        rootView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_room_user, this, false);
        countView = rootView.findViewById(R.id.tv_count);
        guibinLayout = rootView.findViewById(R.id.guibinLL);
        userListView = rootView.findViewById(R.id.rv_users);
        addView(rootView);
        createAdapter();
        guibinLayout.setOnClickListener(this);
        userListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {//运动停止了
                    MyRecyclerView myRV = (MyRecyclerView) recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // The checks run in this order, so a short list whose first and last items are
                    // both fully visible loads the next page rather than page 1. Any other resting
                    // spot just redraws via resumePending.
                    if (myRV.getLastCompleteVisiblePosition() == (adapter.getItemCount() - 1))//到底部了
                    {
                        loadNextPage();
                    } else if (myRV.getFirstCompleteVisiblePosition() == 0)//返回到顶部了
                    {
                        loadFirstPage();
                    } else {
                        resumePending();
                    }
                    scrolling = false;
                } else {//运动了
                    scrolling = true;
                }


            }//onScrollStateChanged
        });//addOnScrollListener
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.guibinLL:
                onGuibinClick();
                break;
        }
    }

    /**
     * displayUsers is given to the adapter here and later refilled in place, never replaced.
     */
    private void createAdapter() {
        displayUsers = new ArrayList<>();
        users = new ArrayList<>();
        adapter = new UserListAdapter(getContext(), displayUsers);
        userListView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        userListView.setAdapter(adapter);
    }


    /**
     * Clears the pending flags and always posts a redraw, so changes applied while scrolling show
     * once the list comes to rest.
     */
    private void resumePending() {
        if (pendingJoin) {
            pendingJoin = false;
            pendingLeave = false;
        } else {
            if (pendingLeave) {
                pendingLeave = false;
            }
        }
        notifyListChanged();
    }


    /**
     * Synchronized on this like peekOperation and removeOperation, so adding and removing queue
     * entries never interleave.
     */
    public synchronized void queueLeave(String userId) {
        if (pendingOperations == null) {
            pendingOperations = new ArrayList<>();
        }
        pendingOperations.add(new OperateUser(userId));
        if (pendingOperations.size() == 1) {
            startOperationQueue();
        }

    }

    public void reload() {
        loadFirstPage();
    }

    public synchronized void queueJoin(WelcomInfo welcomInfo) {
        if (pendingOperations == null) {
            pendingOperations = new ArrayList<>();
        }
        pendingOperations.add(new OperateUser(welcomInfo));
        if (pendingOperations.size() == 1) {
            startOperationQueue();
        }

    }

    /**
     * A single worker drains the queue in order, processing the head and then removing it, until
     * removeOperation reports the queue empty.
     */
    private void startOperationQueue() {
        // While paused nothing is started and entries stay queued until register().
        if (paused) {
            // Remembers the skipped start so register() can launch the worker for the entries
            // already queued.
            queueHeld = true;
            return;
        }
        // Created lazily and shared with page loads.
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    while (loading) { //等待用户加载完，不然会插入重复数据
                        try {
                            // An interrupt, such as from release(), ends the worker and leaves the
                            // remaining entries unprocessed.
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;

                        }
                    }
                    // Peeked, not removed, so the queue stays non-empty and concurrent queue calls
                    // do not start a second worker.
                    OperateUser user = peekOperation();
                    WelcomInfo welcomInfo = user.welcomInfo;
                    if (welcomInfo != null) {
                        WelcomInfo.UserInfo userinfo = welcomInfo.getUserinfo();
                        // roomNumber must be set through setRoomNumber before any join is
                        // processed.
                        if (roomNumber.equals(userinfo.getUsernumber())) {//如果是主播自己进来，就不添加到队列
                            if (!removeOperation()) {
                                return;
                            }
                            continue;
                        }
                        // Only the fields used for sorting and binding are copied; nickname and
                        // the rest stay null.
                        RoomUser roomUser = new RoomUser();
                        roomUser.userid = userinfo.getUserid();
                        roomUser.update_avatar_time = userinfo.getUpdate_avatar_time();

                        roomUser.viplevel = userinfo.getViplevel();
                        roomUser.richlevel = String.valueOf(userinfo.getRichlevel());

                        roomUser.totalcost = userinfo.getTotalcost();
                        roomUser.usernumber = userinfo.getUsernumber();
                        synchronized (usersLock) {
                            users.add(roomUser);
                            // Example: with loadedCount 10 and ten users, the join makes eleven,
                            // the sort orders them and index 10 is removed. A joiner that sorts
                            // last is therefore dropped at once.
                            Collections.sort(users, userComparator);
                            int size = users.size();
                            if (size > loadedCount) {
                                for (int i = size - 1; i >= loadedCount; i--) {
                                    users.remove(i);
                                }
                            }
                        }
                        // While scrolling, the redraw is left to resumePending when the scroll
                        // stops.
                        if (scrolling) {
                            pendingJoin = true;
                            if (!removeOperation()) {
                                return;
                            }
                            continue;
                        }
                    }

                    String byeuserid = user.byeUserId;
                    // Join entries have no byeUserId and skip this. A leave removes the first user
                    // with that id, and an id not in the list still triggers a redraw.
                    if (!TextUtils.isEmpty(byeuserid)) {
                        RoomUser leaveUser = null;
                        synchronized (usersLock) {
                            for (RoomUser roomUser : users) {
                                if (roomUser.userid.equals(byeuserid)) {
                                    leaveUser = roomUser;
                                    break;
                                }
                            }
                            if (leaveUser != null) {
                                users.remove(leaveUser);
                            }
                        }
                        if (scrolling) {
                            pendingLeave = true;
                            if (!removeOperation()) {
                                return;
                            }
                            continue;
                        }
                    }
                    notifyListChanged();



                    if (!removeOperation()) {
                        return;
                    }
                }
            }
        });
    }


    /**
     * Callers rely on the queue holding at least one entry.
     */
    private synchronized OperateUser peekOperation() {
        return pendingOperations.get(0);
    }

    /**
     * Returns whether more entries remain; false tells the worker to exit.
     */
    private synchronized boolean removeOperation() {
        pendingOperations.remove(0);
        return pendingOperations.size() > 0;
    }

    private void loadNextPage() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (loadLock) {
                    // Integer division gives the page after the ones held. For example, 20 users
                    // gives page 3, and 23 also gives 3, which loadPage handles by trimming to 20
                    // before appending.
                    int nextPage = users.size() / pageSize + 1;//计算下一页
                    loadPage(nextPage);
                }
                notifyListChanged();
            }
        });
    }

    private void loadFirstPage() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (loadLock) {
                    loadPage(1);
                }
                notifyListChanged();
            }
        });
    }

    /**
     * Synchronized with the queue methods, so a queue add racing this call either starts the
     * worker itself or leaves queueHeld set for this to act on.
     */
    public synchronized void register() {
        EventBus.getDefault().register(this);
        paused = false;
        if (queueHeld) {
            queueHeld = false;
            startOperationQueue();
        }
    }

    public synchronized void unregister() {
        EventBus.getDefault().unregister(this);
        // A worker already running keeps going, but its redraw posts do not reach this view until
        // register(). After that, the next post copies the whole list.
        paused = true;
    }

    /**
     * shutdownNow interrupts running tasks, which ends a queue worker waiting in its sleep.
     */
    public void release() {
        if (executor != null) {
            executor.shutdown();
            executor.shutdownNow();
        }
        clearClickListeners();
    }

    private void notifyListChanged() {
        EventBus.getDefault().post(listChangeData);
    }

    /**
     * The copy is made under usersLock so pool threads cannot change users halfway through.
     * Scrolling is stopped and the view disabled while the data is swapped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallNotifyAdapter(UserListChangeData data) {
        userListView.setEnabled(false);
        userListView.stopScroll();
        displayUsers.clear();
        synchronized (usersLock) {
            displayUsers.addAll(users);
        }
        userListView.setEnabled(true);
        adapter.notifyDataSetChanged();
    }

    /**
     * Empty or null becomes "0" before posting.
     */
    public void postGuibinCount(String count) {
        if (TextUtils.isEmpty(count)) {
            count = "0";
        }
        guibinCountData.count = count;
        EventBus.getDefault().post(guibinCountData);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewCountChange(GuiBinCountChangeData data) {
        countView.setText(data.count);
    }


    private void onGuibinClick() {
        if (listener != null) {
            listener.onGuibinClick();
        }
    }

    private void notifyUserClick(String userid) {
        if (listener != null) {
            listener.onUserClick(userid);
        }
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    /**
     * Runs the request synchronously on the calling pool thread. loading stays true until the end
     * so the queue worker waits.
     */
    private void loadPage(int page) {
        loading = true;
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.setAction("getuserlist");
        actionParam.put("roomnumber", roomNumber);
        actionParam.put("rand", String.valueOf(DateUtils.now()));
        actionParam.put("pagesize", String.valueOf(pageSize));
        actionParam.put("page", String.valueOf(page));
        Response response = HttpClient.getInstance().getSync(ApiEndpoints.API_BASE_URL + "iumobile/apis/index.php?", actionParam, new HttpCallback() {
        });
        if (response != null) {
            try {
                String jsonstr = response.body().string();
                Gson gson = new Gson();
                RoomUserList roomUserList = gson.fromJson(jsonstr, RoomUserList.class);
                ArrayList<RoomUser> newuser = roomUserList.user;
                // An empty or missing user array, a null response or a parse error leaves users as
                // it was.
                if (newuser == null || newuser.size() == 0) {

                } else {
                    synchronized (usersLock) {
                        // Page 1 replaces the whole list. A later page first trims users to the
                        // rows of earlier pages (page 3 trims to 20), so re-requesting a page does
                        // not duplicate it.
                        if (page == 1) {
                            users.clear();
                            clearClickListeners();
                        } else {
                            while (users.size() > ((page - 1) * pageSize)) {
                                users.remove(users.size() - 1);
                            }
                        }
                        users.addAll(newuser);
                    }
                }
            } catch (Exception e) {

            }
        }
        // Runs even when the request or parsing failed, recomputing the cap from whatever list is
        // held.
        loadedCount = users.size();
        if (loadedCount < pageSize) {
            loadedCount = pageSize;
        }
        loading = false;
    }

    /**
     * Creates a listener for a userid on first use and reuses it afterwards.
     */
    private UserClickListener getClickListener(String userid) {
        if (clickListeners == null) {
            clickListeners = new HashMap<>();
        }
        UserClickListener listener = clickListeners.get(userid);
        if (listener == null) {
            listener = new UserClickListener(userid);
            clickListeners.put(userid, listener);
        }
        return listener;
    }

    private void clearClickListeners() {
        if (clickListeners != null) {
            clickListeners.clear();
        }
    }


    private class UserListAdapter extends BaseAdapter<RoomUser, UserViewHolder> {


        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_room_userlist, parent, false);
        }

        @Override
        protected UserViewHolder createViewHolder(ViewGroup parent, View view, int viewType) {
            return new UserViewHolder(view);
        }

        @Override
        protected void afterBindViewHolder(UserViewHolder holder, int position) {
            RoomUser user = (RoomUser) getItem(position);
            holder.avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(user.userid, user.update_avatar_time));

            // Same VIP rule as AnchorInfoRL: a non-empty viplevel other than "0" passes a time
            // 10000 past now, otherwise "0".
            if (!TextUtils.isEmpty(user.viplevel) && !"0".equals(user.viplevel)) {
                holder.avatarView.setVipTime(String.valueOf(DateUtils.now() + 10000L));
            } else {
                holder.avatarView.setVipTime("0");
            }

            // Rebinding reuses the cached listener instead of allocating one per bind.
            holder.itemView.setOnClickListener(getClickListener(user.userid));
        }

        public UserListAdapter(Context context, ArrayList<RoomUser> data) {
            super(context, data);
        }
    }


    private class UserViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatarView;

        public UserViewHolder(View itemView) {
            super(itemView);
            this.avatarView = (AvatarView) itemView.findViewById(R.id.avatarView);
        }
    }

    private class UserClickListener implements View.OnClickListener {
        public String userId;

        public UserClickListener(String userId) {
            this.userId = userId;
        }

        @Override
        public void onClick(View v) {
            notifyUserClick(userId);
        }
    }

    public void setListener(UserActionListener listener) {
        this.listener = listener;
    }

    public interface UserActionListener {
        void onGuibinClick();

        void onUserClick(String userid);
    }

}
