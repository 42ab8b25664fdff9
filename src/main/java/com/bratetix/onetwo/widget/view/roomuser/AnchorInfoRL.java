/*
 * Shows the room host's avatar, nickname, a count and a follow button, inflating its layout into
 * itself and passing avatar and follow taps to an AnchorActionListener. Follow and count changes
 * go through the default EventBus. postFollowChange and postViewCountChange post a reused event
 * object, and the @Subscribe handlers apply it on the main thread. Those handlers run only between
 * register() and unregister(), so register before setUserInfo or the follow state is not applied.
 * EventBus routes by event type, so every registered AnchorInfoRL receives each of these posts.
 */
package com.bratetix.onetwo.widget.view.roomuser;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.pojo.room.RoomInfo;
import com.bratetix.onetwo.widget.view.AvatarView;

import lib.util.DateUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AnchorInfoRL extends RelativeLayout implements View.OnClickListener {

    private View rootView;
    private TextView countView;
    private AvatarView avatarView;
    private TextView nickView;
    private TextView followView;
    /**
     * Read by onViewFollowChange when a follow change arrives. setFollowEnabled(true) shows the
     * button at once without looking at the last follow state.
     */
    private boolean followEnabled;
    private AnchorActionListener listener;
    /**
     * One instance of each is reused and overwritten on every post instead of allocating a new
     * event.
     */
    private FollowChangeData followChangeData = new FollowChangeData();
    private ViewCountChangeData viewCountChangeData = new ViewCountChangeData();


    public AnchorInfoRL(Context context) {
        super(context);
        initView();
    }

    public AnchorInfoRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AnchorInfoRL(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AnchorInfoRL(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        // Inflated with this as parent so the layout's root params are resolved, but attached by
        // the addView call below rather than by inflate.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_room_anchorinfo, this, false);
        addView(rootView);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        followView = rootView.findViewById(R.id.tv_follow);
        countView = rootView.findViewById(R.id.tv_count);
        nickView = rootView.findViewById(R.id.tv_nick);
        avatarView = rootView.findViewById(R.id.avatarView);
        followView.setOnClickListener(this);
        avatarView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both the avatar and the follow view route here by id, and taps do nothing until
        // setListener has been given a non-null listener.
        switch (v.getId()) {
            case R.id.avatarView:
                if (listener != null) {
                    listener.onAvatarClick();
                }
                break;
            case R.id.tv_follow:
                if (listener != null) {
                    listener.onFollowClick();
                }
                break;
        }
    }


    public void setFollowEnabled(boolean followEnabled) {
        this.followEnabled = followEnabled;
        if (followEnabled) {
            followView.setVisibility(VISIBLE);
        } else {
            followView.setVisibility(GONE);
        }
    }

    /**
     * Only takes effect through onViewFollowChange, so nothing changes on screen unless register()
     * has been called.
     */
    public void postFollowChange(boolean follow) {
        followChangeData.follow = follow;
        EventBus.getDefault().post(followChangeData);
    }

    /**
     * Empty or null input is shown as "0". For example, "" posts "0" and "35" posts "35".
     */
    public void postViewCountChange(String count) {
        if (TextUtils.isEmpty(count)) {
            count = "0";
        }
        viewCountChangeData.count = count;
        EventBus.getDefault().post(viewCountChangeData);
    }


    public void setUserInfo(RoomInfo roomInfo) {
        // Only the exact string "1" counts as followed. Any other value, including null, posts
        // false, which shows the button when follow is enabled.
        postFollowChange("1".equals(roomInfo.isfav));
        // A non-empty viplevel other than "0" marks the avatar as VIP by passing a time 10000 past
        // DateUtils.now(); otherwise "0" is passed.
        if (!TextUtils.isEmpty(roomInfo.viplevel) && !"0".equals(roomInfo.viplevel)) {
            avatarView.setVipTime(String.valueOf(DateUtils.now() + 10000L));
        } else {
            avatarView.setVipTime("0");
        }

        avatarView.setAvatarUrl(ApiEndpoints.buildAvatarUrl(roomInfo.userid, roomInfo.update_avatar_time));
        nickView.setText(roomInfo.nickname);
    }

    public void register() {
        EventBus.getDefault().register(this);
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewCountChange(ViewCountChangeData data) {
        countView.setText(data.count);
    }

    /**
     * Hide when followEnabled is false or the anchor is already followed. Show only when
     * followEnabled is true and follow is false.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewFollowChange(FollowChangeData change) {
        if (followEnabled) {
            if (change.follow) {
                followView.setVisibility(View.GONE);
            } else {
                followView.setVisibility(View.VISIBLE);
            }
        } else {
            followView.setVisibility(View.GONE);
        }
    }

    public void setListener(AnchorActionListener listener) {
        this.listener = listener;
    }

    public interface AnchorActionListener {
        void onAvatarClick();

        void onFollowClick();
    }

}
