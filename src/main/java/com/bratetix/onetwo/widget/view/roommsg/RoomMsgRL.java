/*
 * Shows a room's chat feed as a bottom-aligned RecyclerView inside a RelativeLayout. Each show*
 * method turns an incoming event into a RoomMsgItem with styled text on one shared background
 * thread. postMsgItem then publishes it through the default EventBus, and onCallNotifyAdapter,
 * which runs on the main thread after register, trims the list, appends the item and scrolls. The
 * list wraps its content until it holds more than eight items or outgrows maxHeight, and from then
 * on its height is fixed at maxHeight. register and unregister switch the stopped flag that turns
 * show* calls into no-ops, and release shuts the worker down.
 */
package com.bratetix.onetwo.widget.view.roommsg;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.live.entity.AlertInfo;
import com.bratetix.live.entity.ByeInfo;
import com.bratetix.live.entity.HBFInfo;
import com.bratetix.live.entity.PublicMsg;
import com.bratetix.live.entity.SANInfo;
import com.bratetix.live.entity.SFMInfo;
import com.bratetix.live.entity.SGGInfo;
import com.bratetix.live.entity.SKKInfo;
import com.bratetix.live.entity.SYSInfo;
import com.bratetix.live.entity.WelcomInfo;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.shop.Gift;
import com.bratetix.onetwo.widget.view.LevelView;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.recyclerview.LinearLayoutManager;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class RoomMsgRL extends RelativeLayout {

    /**
     * Set by unregister and cleared by register. While it is true, every show* method returns
     * before submitting any work.
     */
    private boolean stopped = false;
    private MyRecyclerView msgList;
    /**
     * The same list object is handed to MsgAdapter, so adding or removing entries here changes
     * what the adapter shows. The notify calls in onCallNotifyAdapter keep the two in step.
     */
    private ArrayList<RoomMsgItem> msgItems;
    private MsgAdapter msgAdapter;
    private RelativeLayout.LayoutParams listParams;
    private RoomMsgListener listener;
    /**
     * Height the list is fixed at once it stops wrapping content. Its default is a quarter of the
     * content height.
     */
    private int maxHeight;
    private String roomUserId;
    /**
     * Loaded from preferences on the first gift message and reused for every later lookup.
     */
    private ArrayList<Gift> giftList;
    /**
     * Single-threaded, so messages are built and posted in the order their show* calls arrived.
     */
    private ExecutorService executor;
    /**
     * Caches one click listener per sender id, created on demand and emptied whenever a new
     * message is added or the view is released.
     */
    private HashMap<String, UserClickListener> clickListeners;

    public RoomMsgRL(Context context) {
        super(context);
        initView();
    }

    public RoomMsgRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RoomMsgRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoomMsgRL(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        msgList = new MyRecyclerView(getContext());
        // A single LayoutParams instance is kept and mutated by setMarginBottom and
        // onCallNotifyAdapter, then reapplied to msgList each time.
        listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        listParams.rightMargin = DisplayUtils.dpToPx(25.0F, getContext());
        listParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.addView(msgList);
        msgList.setLayoutParams(listParams);
        initAdapter();
        // This runs before setListener can have been called, so this first value never reaches a
        // listener.
        setMaxHeight((int) (DisplayUtils.getContentHeight(getContext()) / 4f));

        // New messages only scroll the list while it is idle, so a drag or fling in progress is
        // not interrupted.
        msgList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    autoScroll = true;
                } else {
                    autoScroll = false;
                }
            }
        });


    }

    private void initAdapter() {
        msgItems = new ArrayList<RoomMsgItem>();
        msgAdapter = new MsgAdapter(getContext(), msgItems);
        msgList.setLayoutManager(new LinearLayoutManager(getContext()));
        msgList.setAdapter(msgAdapter);
        // Without an item animator, inserts and removals take effect immediately, with no fade or
        // slide.
        msgList.setItemAnimator(null);
    }

    private void postMsgItem(RoomMsgItem roomMsgItem) {
        boolean needPost = true;
        MsgListChangeData changeData = new MsgListChangeData();
        // Heart messages are deduplicated. If the same user already has a heart among the last
        // checkWindow + 1 items, nothing is added. For example, with 20 items the scan covers
        // indexes 11 to 19.
        if (roomMsgItem.type == 3) {
            int start = msgItems.size() - 1 - checkWindow;
            if (start < 0) {
                start = 0;
            }
            int end = msgItems.size() - 1;
            for (int i = start; i <= end; i++) {
                // Any exception while reading the shared list ends the scan with whatever result
                // it has reached.
                try {
                    RoomMsgItem item = msgItems.get(i);
                    if (item.type == 3 && item.userid.equals(roomMsgItem.userid)) {
                        needPost = false;
                    }
                } catch (Exception e) {
                    break;
                }
            }
        }


        if (needPost) {
            changeData.roomMsgItem = roomMsgItem;
        }
        // The event is posted even when it carries no item, so onCallNotifyAdapter still runs its
        // height and trimming steps for a suppressed heart.
        EventBus.getDefault().post(changeData);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        if (listener != null) {
            // The value sent is the distance from the layout's bottom to the top of the message
            // area, the same as getMsgTop.
            listener.onHeightChanged(listParams.bottomMargin + maxHeight);
        }
    }

    public int getMsgTop() {
        return listParams.bottomMargin + maxHeight;
    }

    /**
     * Unlike setMaxHeight, this does not notify the listener, even though getMsgTop changes.
     */
    public void setMarginBottom(int marginBottom) {
        listParams.bottomMargin = marginBottom;
        msgList.setLayoutParams(listParams);
    }

    public void setRoomUserId(String userid) {
        roomUserId = userid;
    }

    // 以下 send类型的数据需要抛到线程处理
    public void showWelcome(WelcomInfo welcomInfo) {
        if (stopped) {
            return;
        }
        // The executor is created lazily on the first message, and every show* method below shares
        // it.
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String costumImg = "";
                float costumImgh = 0;
                // imgh must be a numeric string whenever img is set, because it is parsed into the
                // width-to-height ratio of the custom image.
                if (!TextUtils.isEmpty(welcomInfo.getImg())) {
                    costumImg = welcomInfo.getImg();
                    costumImgh = Float.valueOf(welcomInfo.getImgh());
                }

                String nicename = welcomInfo.getUserinfo().getNickname();
                String userid = welcomInfo.getUserinfo().getUserid();
                String level = String.valueOf(welcomInfo.getUserinfo().getRichlevel());

                RoomMsgItem roomMsgItem = new RoomMsgItem();
                roomMsgItem.type = RoomMsgItem.WELCOME;
                roomMsgItem.costumImg = costumImg;
                roomMsgItem.costumImgh = costumImgh;
                roomMsgItem.level = level;
                roomMsgItem.userid = userid;

                WelcomInfo.Car car = welcomInfo.getCar();
                String carName = "";
                if (car != null) {
                    carName = car.getGiftname();
                }

                SpannableString str;
                // Only the nickname is coloured; it starts after the indent and the three
                // characters of "欢迎 ". For example, an indent of 3 and the name "Amy" colour
                // characters 6 to 9.
                if (TextUtils.isEmpty(carName)) {
                    String indent = indentFor(roomMsgItem);
                    str = new SpannableString(indent + "欢迎 " + nicename + " 进入房间");
                    str.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.room_message_1)), indent.length() + "欢迎 ".length(), indent.length() + "欢迎 ".length() + nicename.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                } else {

                    String indent = indentFor(roomMsgItem);
                    str = new SpannableString(indent + "欢迎 " + nicename + " 乘坐 " + carName + " 进入房间");
                    str.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.room_message_1)), indent.length() + "欢迎 ".length(), indent.length() + "欢迎 ".length() + nicename.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                    // The car name gets a second colour. Its start skips the indent, the greeting,
                    // the nickname and the four characters of " 乘坐 ".
                    str.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.room_message_2)), indent.length() + "欢迎 ".length() + nicename.length() + " 乘坐 ".length(), indent.length() + "欢迎 ".length() + nicename.length() + " 乘坐 ".length() + carName.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                roomMsgItem.content = str;

                postMsgItem(roomMsgItem);
            }
        });

    }

    public void showBye(ByeInfo byeInfo) {
        if (stopped) {
            return;
        }
    }

    public void showPublicMsg(PublicMsg publicMsg) {
        if (stopped) {
            return;
        }
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String costumImg = "";
                float costumImgh = 0;
                if (!TextUtils.isEmpty(publicMsg.getImg())) {
                    costumImg = publicMsg.getImg();
                    costumImgh = Float.valueOf(publicMsg.getImgh());
                }

                String nicename = publicMsg.getFromname();
                String userid = publicMsg.getFromid();
                String level = publicMsg.getFromlevel();

                RoomMsgItem roomMsgItem = new RoomMsgItem();
                roomMsgItem.type = RoomMsgItem.PUB;
                roomMsgItem.costumImg = costumImg;
                roomMsgItem.costumImgh = costumImgh;
                roomMsgItem.level = level;
                roomMsgItem.userid = userid;

                String indent = indentFor(roomMsgItem);
                String toName = publicMsg.getToname();
                // A recipient of "ALL" means the message went to everyone, so no @ mention is
                // inserted.
                if (!"ALL".equals(toName)) {
                    toName = "@" + toName + " ";
                } else {
                    toName = "";
                }
                SpannableString str = new SpannableString(indent + nicename + "：" + toName + publicMsg.getContent());
                // The + 1 extends the colour over the full-width colon after the nickname.
                str.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.room_message_3)), indent.length(), indent.length() + nicename.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                roomMsgItem.content = str;

                postMsgItem(roomMsgItem);
            }
        });

    }

    public void showHeart(SKKInfo skkInfo) {
        if (stopped) {
            return;
        }
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                String costumImg = "";
                float costumImgh = 0;
                if (!TextUtils.isEmpty(skkInfo.getImg())) {
                    costumImg = skkInfo.getImg();
                    costumImgh = Float.valueOf(skkInfo.getImgh());
                }

                String nicename = skkInfo.getName();
                String userid = skkInfo.getUserid();
                String level = skkInfo.getLevel();

                RoomMsgItem roomMsgItem = new RoomMsgItem();
                // Type 3 is the heart message type. postMsgItem and the adapter check for this
                // literal value.
                roomMsgItem.type = 3;
                roomMsgItem.costumImg = costumImg;
                roomMsgItem.costumImgh = costumImgh;
                roomMsgItem.level = level;
                roomMsgItem.userid = userid;

                Random random = new Random();

                String indent = indentFor(roomMsgItem);
                String message = getResources().getString(R.string.ROOM_tip_23);
                // The literal "heart" is placeholder text; the image span set below covers exactly
                // its five characters, so the picture is drawn instead of the word.
                String heart = indent + nicename + message + "heart";

                SpannableString str = new SpannableString(heart);

                // nextInt(9) yields 0 to 8, which matches the nine drawables in resIds.
                int heartIndex = random.nextInt(9);


                int[] resIds = new int[]{R.drawable.heart0, R.drawable.heart1, R.drawable.heart2, R.drawable.heart3, R.drawable.heart4, R.drawable.heart5, R.drawable.heart6, R.drawable.heart7, R.drawable.heart8};

                int resId = resIds[heartIndex];
                FixedSizeImageSpan fis = new FixedSizeImageSpan(getContext(), resId);

                str.setSpan(fis, indent.length() + nicename.length() + message.length(), indent.length() + nicename.length() + message.length() + "heart".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                str.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.room_message_3)), indent.length(), indent.length() + nicename.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                roomMsgItem.content = str;

                postMsgItem(roomMsgItem);
            }

        });

    }

    public void showGift(SGGInfo sggInfo) {
        if (stopped) {
            return;
        }
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Both the lazy load and the lookup run on the single worker thread, so giftList
                // is only touched from that thread.
                if (giftList == null) {
                    giftList = App.getApp().getGiftListFromPreference();
                }
                // The gift name on the event is replaced by the name of the first cached gift with
                // a matching id. Without a match, the name the event already carried is used.
                for (Gift giftInfo : giftList) {
                    if (giftInfo.id.equals(sggInfo.getGiftid())) {
                        sggInfo.setGiftname(giftInfo.name);
                        break;
                    }
                }

                String costumImg = "";
                float costumImgh = 0;
                if (!TextUtils.isEmpty(sggInfo.getImg())) {
                    costumImg = sggInfo.getImg();
                    costumImgh = Float.valueOf(sggInfo.getImgh());
                }

                String nicename = sggInfo.getFromname();
                String userid = sggInfo.getFromid();
                String level = sggInfo.getFromlevel();

                RoomMsgItem roomMsgItem = new RoomMsgItem();
                roomMsgItem.type = RoomMsgItem.SGG;
                roomMsgItem.costumImg = costumImg;
                roomMsgItem.costumImgh = costumImgh;
                roomMsgItem.level = level;
                roomMsgItem.userid = userid;

                String indent = indentFor(roomMsgItem);
                SpannableString str = new SpannableString(indent + nicename + "送了" + sggInfo.getToname() + sggInfo.getGiftcount() + "个" + sggInfo.getGiftname());
                str.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.room_message_1)), indent.length(), indent.length() + nicename.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                str.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.room_message_1)), indent.length() + nicename.length() + "送了".length(), indent.length() + nicename.length() + "送了".length() + sggInfo.getToname().length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                // The gift name is coloured from just after the count and "个" to the end of the
                // text; the count itself keeps the default colour.
                str.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.room_message_2)), indent.length() + nicename.length() + "送了".length() + sggInfo.getToname().length() + sggInfo.getGiftcount().length() + "个".length(), str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                roomMsgItem.content = str;

                postMsgItem(roomMsgItem);
            }
        });

    }

    public void showSysMsg(SYSInfo sysInfo) {
        if (stopped) {
            return;
        }
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                // System-style rows have no sender, level or custom image, so their text gets no
                // indent and the whole string takes one colour.
                SpannableString str = new SpannableString(sysInfo.getMsg());
                int color = getContext().getResources().getColor(R.color.room_message_6);
                str.setSpan(new ForegroundColorSpan(color), 0, str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                RoomMsgItem roomMsgItem = new RoomMsgItem();
                roomMsgItem.type = RoomMsgItem.SYS;
                roomMsgItem.content = str;
                roomMsgItem.costumImgh = 0;

                postMsgItem(roomMsgItem);
            }
        });

    }

    public void showRoomTipOne() {
        if (stopped) {
            return;
        }
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                SpannableString str = new SpannableString(getResources().getString(R.string.ROOM_tip_21));
                int color = getContext().getResources().getColor(R.color.room_message_6);
                str.setSpan(new ForegroundColorSpan(color), 0, str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                RoomMsgItem roomMsgItem = new RoomMsgItem();
                roomMsgItem.type = RoomMsgItem.SYS;
                roomMsgItem.content = str;
                roomMsgItem.costumImgh = 0;

                postMsgItem(roomMsgItem);
            }
        });

    }

    public void showRoomTipTwo() {
        if (stopped) {
            return;
        }
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                SpannableString str = new SpannableString(getResources().getString(R.string.ROOM_tip_22));
                int color = getContext().getResources().getColor(R.color.room_message_6);
                str.setSpan(new ForegroundColorSpan(color), 0, str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                RoomMsgItem roomMsgItem = new RoomMsgItem();
                roomMsgItem.type = RoomMsgItem.SYS;
                roomMsgItem.content = str;
                roomMsgItem.costumImgh = 0;

                postMsgItem(roomMsgItem);
            }
        });

    }

    public void showAlert(AlertInfo alertInfo) {
        if (stopped) {
            return;
        }
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.submit(new Runnable() {
            @Override
            public void run() {
                SpannableString str = new SpannableString(alertInfo.getMsg());
                int color = getContext().getResources().getColor(R.color.room_message_7);
                str.setSpan(new ForegroundColorSpan(color), 0, str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                RoomMsgItem roomMsgItem = new RoomMsgItem();
                roomMsgItem.type = RoomMsgItem.ALERT;
                roomMsgItem.content = str;
                roomMsgItem.costumImgh = 0;

                postMsgItem(roomMsgItem);
            }
        });

    }

    public void showSFM(SFMInfo sfmInfo) {
        if (stopped) {
            return;
        }
    }

    public void showSAN(SANInfo sanInfo) {
        if (stopped) {
            return;
        }
    }

    public void showHBF(HBFInfo hbfInfo) {
        if (stopped) {
            return;
        }
    }

    /**
     * Builds the leading run of full-width spaces for sender messages. The count is the custom
     * image ratio (if an image is set and the ratio is at least 0.1), plus 2.5 when the sender is
     * the room's user, plus 2.5 for every message. The loop then emits ceil(count) spaces. For
     * example, ratio 1.5 and a non-room sender give 4.0, so four spaces; with no image, the room's
     * own user gets 5.0, so five spaces.
     */
    private String indentFor(RoomMsgItem roomMsgItem) {
        float count = 0;
        if (!TextUtils.isEmpty(roomMsgItem.costumImg)) {
            if (!(roomMsgItem.costumImgh < 0.1)) {
                count += roomMsgItem.costumImgh;
            }
        }
        // roomUserId must be set through setRoomUserId before any sender message is built, because
        // equals is called on it here.
        if (roomUserId.equals(roomMsgItem.userid)) {
            count += 2.5;
        }
        count += 2.5;

        String indent = "";
        for (int i = 0; i < count; i++) {
            indent += "　"; //全角
        }
        return indent;
    }


    /**
     * register must come before messages are expected, since onCallNotifyAdapter only receives
     * posts while this view is subscribed.
     */
    public void register() {
        EventBus.getDefault().register(this);
        stopped = false;
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
        stopped = true;
    }

    public void release() {
        if (executor != null) {
            // shutdown stops new work from being accepted, and shutdownNow then drops queued
            // builds and interrupts the running one.
            executor.shutdown();
            executor.shutdownNow();
        }
        clearClickListeners();
    }

    /**
     * The list is trimmed back to this size before each new message is added.
     */
    private int maxMsgCount = 20;
    private int checkWindow = 8; // 抛到eventbus前检查最后几个消息是否有同一用户的同类型消息
    /**
     * Written by the scroll listener and read in onCallNotifyAdapter, both on the main thread.
     */
    private boolean autoScroll = true;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallNotifyAdapter(MsgListChangeData msgListChangeData) {
        // The list switches from wrap-content to a fixed maxHeight once it holds more than
        // checkWindow items or has been measured taller than maxHeight. After that the switch is
        // never reversed.
        if (msgItems.size() > checkWindow || msgList.getHeight() > maxHeight) {
            if (listParams.height == RelativeLayout.LayoutParams.WRAP_CONTENT) {
                listParams.height = maxHeight;
                msgList.setLayoutParams(listParams);
            }
        }
        // Trimming happens before the add, so the list can briefly hold maxMsgCount + 1 items. For
        // example, 21 items drop to 20, and the new message brings the count back to 21.
        while (msgItems.size() > maxMsgCount) {
            msgItems.remove(0);
            msgAdapter.notifyItemRemoved(0);
        }
        if (msgListChangeData.roomMsgItem != null) {
            // Emptying the cache on each insert keeps it from growing across many senders. Rows
            // that are already bound keep the listener objects they were given.
            clearClickListeners();
            msgItems.add(msgListChangeData.roomMsgItem);
            msgAdapter.notifyItemInserted(msgItems.size() - 1);
            if (autoScroll) {
                msgList.scrollToPosition(msgItems.size() - 1);
            }
        }
    }

    /**
     * Rows from the same sender share one listener until the next clear.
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

    private class MsgAdapter extends BaseAdapter {

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder((MsgViewHolder) holder, position);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View convertView, int viewType) {
            return buildViewHolder(parent, convertView, viewType);
        }

        public MsgAdapter(Context context, ArrayList<RoomMsgItem> list) {
            super(context, list);
        }

        @Override
        public int getItemViewType(int position) {
            // Each message type is its own view type, so RecyclerView only reuses a holder for
            // rows of the same type.
            return getItem(position) == null ? 0 : ((RoomMsgItem) getItem(position)).type;
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            View itemView = null;
            // PUB, SGG and WELCOME share one layout, SYS and ALERT share another, and heart
            // messages have their own. Any other type yields no view.
            switch (viewType) {
                case RoomMsgItem.PUB:
                case RoomMsgItem.SGG:
                case RoomMsgItem.WELCOME:
                    itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_room_msg_pub,
                            parent, false);
                    break;

                case RoomMsgItem.SYS:
                case RoomMsgItem.ALERT:
                    itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_room_msg_sys,
                            parent, false);
                    break;
                case 3:
                    itemView = LayoutInflater.from(getContext()).inflate(R.layout.item_room_msg_skk,
                            parent, false);
                    break;
                default:
                    break;
            }
            return itemView;
        }

        protected MsgViewHolder buildViewHolder(ViewGroup parent, View convertView, int viewType) {
            // Wraps the view passed in as convertView; parent and viewType are not used.
            return new MsgViewHolder(convertView);
        }

        protected void bindViewHolder(MsgViewHolder holder, final int position) {
            RoomMsgItem item = (RoomMsgItem) getItem(position);

            if (holder.costumImage != null) {
                if (TextUtils.isEmpty(item.costumImg)) {
                    holder.costumImage.setVisibility(View.GONE);
                } else {
                    // The custom image is hidden when there is no URL or the ratio is under 0.1,
                    // the same cutoff indentFor uses, so indent and image stay consistent.
                    if (item.costumImgh < 0.1) {
                        holder.costumImage.setVisibility(View.GONE);
                    } else {
                        ViewGroup.LayoutParams lp = holder.costumImage.getLayoutParams();
                        int h = holder.costumImage.getLayoutParams().height;
                        // The width follows the layout height times the ratio. For example, a
                        // height of 40 and a ratio of 2.5 give a width of 100.
                        int w = (int) (h * item.costumImgh);
                        lp.width = w;
                        ImageLoader.loadSource(getContext(), holder.costumImage, ApiEndpoints.resolveUserIconUrl(item.costumImg));
                        holder.costumImage.setVisibility(View.VISIBLE);
                    }
                }
            }
            if (holder.anchorIcon != null) {
                // The anchor icon is shown only on rows whose sender is the room's user, which
                // matches the extra 2.5 spaces indentFor adds for them.
                if(roomUserId.equals(item.userid)){
                    holder.anchorIcon.setVisibility(View.VISIBLE);
                }else{
                    holder.anchorIcon.setVisibility(View.GONE);
                }
            }
            if (holder.levelView != null) {
                holder.levelView.setLevel(item.level);
            }

            holder.contentText.setText(item.content);
            // Only sender messages become clickable. Other types never get a listener, and because
            // their holders are separate, they never inherit one from a sender row.
            switch (item.type) {
                case RoomMsgItem.PUB:
                case 3:
                case RoomMsgItem.SGG:
                case RoomMsgItem.WELCOME:
                    holder.itemView.setOnClickListener(getClickListener(item.userid));
                    break;
                default:
                    break;
            }
        }
    }

    private class MsgViewHolder extends RecyclerView.ViewHolder {

        public TextView contentText;
        public ImageView costumImage;
        public ImageView anchorIcon;
        public LevelView levelView;

        /**
         * Views missing from a given layout come back as null, which is why bindViewHolder checks
         * each one before use.
         */
        public MsgViewHolder(View itemView) {
            super(itemView);
            contentText = (TextView) itemView.findViewById(R.id.tv_content);
            costumImage = (ImageView) itemView.findViewById(R.id.iv_costum);
            anchorIcon = (ImageView) itemView.findViewById(R.id.iv_anchor);
            levelView = (LevelView) itemView.findViewById(R.id.levelView);
        }
    }

    private class UserClickListener implements View.OnClickListener {
        public String userId;

        public UserClickListener(String userid) {
            userId = userid;
        }

        @Override
        public void onClick(View v) {
            // The outer listener is read at click time, so a listener set after binding still
            // receives clicks.
            if (listener != null) {
                listener.onUserClick(userId);
            }
        }
    }

    public interface RoomMsgListener {
        /**
         * msgTop is the list's bottom margin plus maxHeight.
         */
        void onHeightChanged(int msgTop);

        void onUserClick(String userid);
    }

    public void setListener(RoomMsgListener roomMsgListener) {
        listener = roomMsgListener;
    }

    public void setOffsetX(float x) {
        msgList.setTranslationX(x);
    }

    public void animateOffsetX(float x, long duration) {
        msgList.animate().translationX(x).setDuration(duration);
    }

    /**
     * Cancelling after the jump stops any running animation on msgList, including animateOffsetX,
     * which could otherwise overwrite the new position.
     */
    public void setOffsetY(float y) {
        msgList.setTranslationY(y);
        msgList.animate().cancel();
    }

    /**
     * The animation starts on its own on the next frame; calling setOffsetY interrupts it.
     */
    public void animateOffsetY(float y, long duration) {
        msgList.animate().translationY(y).setDuration(duration);
    }
}
