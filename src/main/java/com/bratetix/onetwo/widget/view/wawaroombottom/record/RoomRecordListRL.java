/*
 * Horizontal strip of room-user avatars fed by two sources: paged server loads and a queue of
 * welcome and bye events. Page loads run on a shared executor under pageLock and either replace
 * records or extend them. A single worker drains pendingOperations, inserting or removing records.
 * After either path, a RecordListChangeData event is posted, and the main-thread subscriber copies
 * records into displayRecords for the adapter. Queue work waits while loading is set, skips
 * redraws while the user scrolls, and does not start after unregister() until register() is
 * called.
 */
package com.bratetix.onetwo.widget.view.wawaroombottom.record;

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

import com.google.gson.Gson;
import com.bratetix.live.entity.WelcomInfo;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.room.RoomRecord;
import com.bratetix.onetwo.pojo.room.RoomRecordList;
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
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

//房间用户列表
public class RoomRecordListRL extends RelativeLayout implements View.OnClickListener {
    private LinearLayout rootLayout;
    private MyRecyclerView recordRecyclerView;

    private RecordAdapter adapter;
    /**
     * Main-thread list given to the adapter; only onCallNotifyAdapter refills it, so background
     * threads change records rather than this list.
     */
    private ArrayList<RoomRecord> displayRecords;
    /**
     * Shared by the worker, the page loads and the subscriber; every change to it is made while
     * holding this list's own monitor.
     */
    private ArrayList<RoomRecord> records;//所有的数据
    /**
     * FIFO queue guarded by this view's monitor; it is created on the first add, so it stays null
     * until then, and each entry is popped only after it has been handled.
     */
    private ArrayList<OperateRecord> pendingOperations; //待操作的列表
    private int pageSize = 10;//每页10条数据
    private ExecutorService executor;
    private String roomNumber;
    private HashMap<String, UserClickListener> clickListeners;
    /**
     * Set by the scroll listener for any non-idle state; while it is true, the worker still
     * updates records but skips posting the change event.
     */
    private boolean scrolling = false;
    /**
     * This flag and pendingWelcome mark a bye or welcome that was applied during a scroll without
     * a redraw; resetPending clears both.
     */
    private boolean pendingBye = false;
    private boolean pendingWelcome = false;
    private OnRecordClickListener listener;
    /**
     * While true, processOperations returns without submitting anything, so queued items wait for
     * register().
     */
    private boolean paused = false;
    private RecordListChangeData changeEvent = new RecordListChangeData();
    private RecordComparator recordComparator = new RecordComparator();
    /**
     * True while loadPage runs; it is volatile because the worker polls it from another thread so
     * that it does not edit records during a page replacement.
     */
    private volatile boolean loading = false;
    /**
     * True while a worker is draining the queue; hasPendingOperations sets it false under the same
     * lock when the queue empties.
     */
    private boolean processing = false;
    /**
     * Serializes first-page and next-page loads so that one load never computes its page from a
     * list another load is rewriting.
     */
    private final Object pageLock = new Object();
    /**
     * Cap on the number of records kept after a welcome insert: the size after the last page load,
     * but at least pageSize.
     */
    private int visibleCount = pageSize;

    public RoomRecordListRL(Context context) {
        super(context);
        init();
    }

    public RoomRecordListRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoomRecordListRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoomRecordListRL(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    /**
     * Inflates the layout, sets up the adapter and, each time scrolling stops, decides whether to
     * load more, reload, or just redraw.
     */
    private void init() {
        rootLayout = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.layout_room_record, this, false);
        this.recordRecyclerView = (MyRecyclerView) rootLayout.findViewById(R.id.rv_users);
        addView(rootLayout);
        initAdapter();
        this.recordRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int lastVisible = ((MyRecyclerView) recyclerView).getLastCompleteVisiblePosition();
                    // Last item fully in view, so fetch the next page; for example, 10 records end
                    // at index 9, which leads to a request for page 2.
                    if (lastVisible == recyclerView.getAdapter().getItemCount() - 1) {
                        loadNextPage();
                    } else if (((MyRecyclerView) recyclerView).getFirstCompleteVisiblePosition() == 0) {
                        loadFirstPage();
                    } else {
                        resetPending();
                    }
                    scrolling = false;
                } else {
                    scrolling = true;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    private void initAdapter() {
        this.displayRecords = new ArrayList<>();
        this.records = new ArrayList<>();
        this.adapter = new RecordAdapter(getContext(), displayRecords);
        this.recordRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayout.HORIZONTAL, false));
        this.recordRecyclerView.setAdapter(adapter);
    }

    /**
     * Either branch leaves both flags false, and the change event is posted even when neither flag
     * was set.
     */
    private void resetPending() {
        if (pendingWelcome) {
            pendingWelcome = false;
            pendingBye = false;
        } else if (pendingBye) {
            pendingBye = false;
        }
        postChangeEvent();
    }


    /**
     * Queues a removal by user id while holding this view's monitor, the same lock the worker uses
     * to read and pop the queue.
     */
    public synchronized void addByeUser(String userid) {
        if (pendingOperations == null) {
            pendingOperations = new ArrayList<>();
        }
        OperateRecord record = new OperateRecord(userid);
        pendingOperations.add(record);
        // A worker is submitted only when none is running; later adds are taken by that worker's
        // loop, which runs until the queue is empty.
        if (!processing) {
            processOperations();
        }
    }

    public void refresh() {
        loadFirstPage();
    }

    /**
     * Queues an insertion built from a welcome message, using the same queue and worker rules as
     * addByeUser.
     */
    public synchronized void addWelcome(WelcomInfo welcomInfo) {
        if (pendingOperations == null) {
            pendingOperations = new ArrayList<>();
        }
        OperateRecord operateRecord = new OperateRecord(welcomInfo);
        pendingOperations.add(operateRecord);
        if (!processing) {
            processOperations();
        }
    }

    /**
     * Sets processing before submitting so that concurrent adds do not start a second worker; when
     * paused, nothing is submitted and processing stays false.
     */
    private synchronized void processOperations() {
        if (paused) {
            return;
        }
        // The executor is created by whichever of this method and the page loaders runs first, and
        // all of them then share it.
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        processing = true;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Each pass handles the head item and pops it only afterwards, so items added in
                // the meantime are seen by the next check.
                while (hasPendingOperations()) {
                    // Holds off while a page load runs, polling every 250 ms; an interrupt, such
                    // as the one from destroy's shutdownNow, ends the worker.
                    while (loading) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                    OperateRecord operateRecord = firstOperation();
                    WelcomInfo welcomInfo = operateRecord.welcomInfo;
                    if (welcomInfo != null) {
                        WelcomInfo.UserInfo userInfo = welcomInfo.getUserinfo();
                        // Compares the welcomed user's number with the value given to
                        // setRoomNumber.
                        if (roomNumber.equals(userInfo.getUsernumber())) {
                            //主播进入房间的情况下，不需要显示，继续处理别的消息
                            removeFirstOperation();
                            continue;
                        }
                        RoomRecord record = new RoomRecord();
                        record.userid = userInfo.getUserid();
                        record.update_avatar_time = userInfo.getUpdate_avatar_time();
                        record.viplevel = userInfo.getViplevel();
                        record.richlevel = String.valueOf(userInfo.getRichlevel());
                        record.totalcost = userInfo.getTotalcost();
                        record.usernumber = userInfo.getUsernumber();

                        // Insert, sort in descending order, then trim to visibleCount; for
                        // example, with visibleCount 10 and 10 records, an 11th record that sorts
                        // first pushes whatever lands at index 10 out of the list.
                        synchronized (records) {
                            records.add(record);
                            Collections.sort(records, recordComparator);
                            int oldsize = records.size();
                            if (oldsize > visibleCount) {
                                for (int i = oldsize - 1; i >= visibleCount; i--) {
                                    records.remove(i);
                                }
                            }
                        }
                        // Mid-scroll: keep the data change but skip the redraw; continue also
                        // skips the bye branch and the post below.
                        if (scrolling) {
                            pendingWelcome = true;
                            removeFirstOperation();
                            continue;
                        }
                    }
                    // A welcome item reaches this point only when not scrolling; its byeUserId is
                    // null, so it skips this branch and goes straight to the post.
                    String userid = operateRecord.byeUserId;
                    if (!TextUtils.isEmpty(userid)) {
                        RoomRecord toremove = null;
                        synchronized (records) {
                            for (RoomRecord record : records) {
                                // Only the first record with this id is removed; an unknown id
                                // leaves the list unchanged but still leads to a redraw.
                                if (record.userid.equals(userid)) {
                                    toremove = record;
                                    break;
                                }
                            }
                            if (toremove != null) {
                                records.remove(toremove);
                            }
                        }
                        if (scrolling) {
                            pendingBye = true;
                            removeFirstOperation();
                            continue;
                        }
                    }
                    // One redraw per applied item while not scrolling.
                    postChangeEvent();
                    removeFirstOperation();
                }
            }
        });

    }

    /**
     * Stores the result in processing under the lock, which lets the next add start a new worker
     * once this one finishes.
     */
    private synchronized boolean hasPendingOperations() {
        processing = pendingOperations.size() > 0;
        return processing;
    }

    private synchronized OperateRecord firstOperation() {
        return pendingOperations.get(0);
    }

    private synchronized void removeFirstOperation() {
        pendingOperations.remove(0);
    }

    /**
     * Runs off the main thread because loadPage blocks on the network; the event is posted after
     * pageLock is released.
     */
    private void loadNextPage() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                synchronized (pageLock) {
                    // Integer division: 10 records give page 2, 15 give page 2 again (loadPage
                    // drops the extra 5 first), and 20 give page 3.
                    int page = (records.size()) / pageSize + 1;//下一页=现在的长度/页大小
                    loadPage(page);
                }
                postChangeEvent();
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
                synchronized (pageLock) {
                    // Page 1 clears records before adding, so this is a full reload.
                    loadPage(1);
                }
                postChangeEvent();
            }
        });
    }

    /**
     * Clears paused so new queue work may start, and starts a worker for items queued while paused.
     */
    public void register() {
        // Registration lets onCallNotifyAdapter receive the posted change events.
        EventBus.getDefault().register(this);
        paused = false;
        synchronized (this) {
            if (!processing && pendingOperations != null && pendingOperations.size() > 0) {
                processOperations();
            }
        }
    }

    /**
     * Stops redraw events and pauses the queue; a worker that is already running keeps draining
     * until the queue is empty.
     */
    public void unregister() {
        EventBus.getDefault().unregister(this);
        paused = true;
    }

    /**
     * shutdownNow tries to stop running tasks by interrupting them, which ends a worker in its
     * sleep; the click-listener cache is dropped as well.
     */
    public void destroy() {
        if (executor != null) {
            executor.shutdown();
            executor.shutdownNow();
        }
        clearClickListeners();
    }

    /**
     * Always posts the same instance; the subscriber reads records, not the event.
     */
    private void postChangeEvent() {
        EventBus.getDefault().post(changeEvent);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallNotifyAdapter(RecordListChangeData event) {
        // Scrolling is stopped and the view disabled while the backing list is emptied and
        // refilled.
        recordRecyclerView.setEnabled(false);
        recordRecyclerView.stopScroll();
        displayRecords.clear();
        synchronized (records) {
            displayRecords.addAll(records);
        }
        recordRecyclerView.setEnabled(true);
        adapter.notifyDataSetChanged();
    }

    private class RecordAdapter extends BaseAdapter {
        public RecordAdapter(Context context, ArrayList<RoomRecord> records) {
            super(context, records);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_room_recordlist, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View view, int viewTyp) {
            return createRecordHolder(parent, view, viewTyp);
        }

        protected RecordViewHolder createRecordHolder(ViewGroup parent, View view, int viewType) {
            return new RecordViewHolder(view);
        }


        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindRecordHolder((RecordViewHolder) holder, position);
        }

        /**
         * The avatar URL is built from the user id and avatar update time, and the click listener
         * for each user id is reused from the cache.
         */
        protected void bindRecordHolder(RecordViewHolder holder, int position) {
            RoomRecord record = (RoomRecord) getItem(position);
            String url = ApiEndpoints.buildAvatarUrl(record.userid, record.update_avatar_time);
            holder.avatar.setAvatarUrl(url);
            // A VIP level that is non-empty and not "0" gets a VIP time 10000 past
            // DateUtils.now(); every other level gets "0".
            if (!TextUtils.isEmpty(record.viplevel) && !"0".equals(record.viplevel)) {
                holder.avatar.setVipTime(String.valueOf(DateUtils.now() + 10000L));
            } else {
                holder.avatar.setVipTime("0");
            }
            holder.itemView.setOnClickListener(getClickListener(record.userid));
        }
    }

    private class RecordViewHolder extends RecyclerView.ViewHolder {
        public AvatarView avatar;

        public RecordViewHolder(View itemView) {
            super(itemView);
            this.avatar = (AvatarView) itemView.findViewById(R.id.avatarView);
        }
    }


    /**
     * Must be set before welcome items are processed or pages load; it is sent as roomnumber and
     * compared against each welcomed user.
     */
    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    /**
     * Blocking fetch of one page, called only from executor tasks that hold pageLock.
     */
    private void loadPage(int page) {
        // Makes the queue worker wait until this load finishes.
        loading = true;
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.setAction("getuserlist");
        param.put("roomnumber", roomNumber);
        param.put("rand", String.valueOf(DateUtils.now()));
        param.put("pagesize", String.valueOf(pageSize));
        param.put("page", String.valueOf(page));

        // Synchronous call; a null response skips parsing but still resets visibleCount and
        // loading.
        Response response = HttpClient.getInstance().getSync(ApiEndpoints.API_BASE_URL + "iumobile/apis/index.php?", param, new HttpCallback() {
        });
        if (response != null) {
            try {
                String content = response.body().string();
                RoomRecordList list = new Gson().fromJson(content, RoomRecordList.class);
                ArrayList<RoomRecord> records = list.user;
                // An empty or missing user list leaves records as they were, even when page is 1.
                if (records == null || records.size() == 0) {
                    //返回数据为空
                } else {
                    synchronized (this.records) {
                        if (page == 1) {
                            //第一页的情况，要把现在的列表清空
                            this.records.clear();
                            // Cached click listeners are dropped together with the records they
                            // served.
                            clearClickListeners();
                        } else {
                            //非第一页的情况，把超过当前页的数据删除掉
                            int oldsize = page - 1;
                            oldsize = oldsize * pageSize;
                            int nowsize = this.records.size();
                            for (int i = nowsize - 1; i >= oldsize; i--) {
                                this.records.remove(i);
                            }
                        }
                        this.records.addAll(records);
                    }
                }
            } catch (Exception e) {

            }
        }
        // Runs whether the load succeeded or threw, since any read or parse exception is swallowed
        // above; for example, 7 records give visibleCount 10 and 23 records give 23.
        visibleCount = records.size();
        if (visibleCount < pageSize) {
            visibleCount = pageSize;//不够一页点满一页
        }
        // Cleared last, so the worker resumes only after records and visibleCount are updated.
        loading = false;
    }

    /**
     * Builds the cache on first use and returns one listener per user id, creating it on the first
     * request.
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

    public void setListener(OnRecordClickListener listener) {
        this.listener = listener;
    }

    /**
     * Click handler bound to one user id, which it forwards to the OnRecordClickListener if one is
     * set.
     */
    private class UserClickListener implements OnClickListener {
        public String userId;

        public UserClickListener(String userId) {
            this.userId = userId;
        }

        @Override
        public void onClick(View v) {
            notifyListener(userId);
        }
    }

    private void notifyListener(String userId) {
        if (listener != null) {
            listener.onUserClick(userId);
        }
    }

    /**
     * Callback for avatar taps that receives the tapped user's id.
     */
    public interface OnRecordClickListener {
        void onUserClick(String userId);
    }

    /**
     * Orders records in descending order of sort value, comparing numeric fields from left to
     * right.
     */
    private class RecordComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return compareRecords((RoomRecord) o1, (RoomRecord) o2);
        }

        public int compareRecords(RoomRecord o1, RoomRecord o2) {
            String sort1 = o1.getSortvalue();
            String sort2 = o2.getSortvalue();
            // The regex ",\\|" splits on the two-character sequence ",|", with the bar escaped.
            String[] arr1 = sort1.split(",\\|");
            String[] arr2 = sort2.split(",\\|");
            // The loop length follows the first record's field count.
            int len = arr1.length;
            for (int i = 0; i < len; i++) {
                String str1 = arr1[i];
                String str2 = arr2[i];
                // Empty or "null" fields count as 0, so they sort after any positive value.
                if (TextUtils.isEmpty(str1) || "null".equals(str1)) {
                    str1 = "0";
                }
                if (TextUtils.isEmpty(str2) || "null".equals(str2)) {
                    str2 = "0";
                }
                Long value1 = Long.valueOf(str1);
                Long value2 = Long.valueOf(str2);
                // The larger value returns -1 and so sorts first; for example, "5,|3" against
                // "5,|7" ties on 5, then 3 < 7 returns 1 and the second record goes first, and
                // equal fields throughout give 0.
                if (value1 > value2) {
                    return -1;
                } else if (value1 < value2) {
                    return 1;
                } else {
                    continue;
                }
            }
            return 0;
        }
    }
}
