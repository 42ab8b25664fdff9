/*
 * Shows a bottom-aligned room card with the owner's avatar, nickname and optional summary plus a
 * follow button, and passes taps to a FollowTipListener. Each constructor runs initViews, which
 * inflates the layout and caches the child views. setInfo then fills those views from a RoomInfo,
 * and setListener picks who receives onFollow or onCardClick. Taps on the follow button and on the
 * whole card both go through the single onClick.
 */
package com.bratetix.onetwo.widget.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.pojo.room.RoomInfo;

public class RoomFollowTipView extends RelativeLayout implements View.OnClickListener {
    private AvatarView avatar;
    private TextView nickText;
    private TextView summaryText;
    private TextView followButton;
    private RoomInfo roomInfo;
    private FollowTipListener listener;

    public RoomFollowTipView(Context context) {
        super(context);
        initViews();
    }

    public RoomFollowTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public RoomFollowTipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RoomFollowTipView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    private void initViews() {
        // Inflated with this as parent but not attached, so the layout's own params give way to
        // the full-width, bottom-aligned params added below.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_room_followtip, this, false);
        RelativeLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        addView(root, lp);
        avatar = (AvatarView) root.findViewById(R.id.avatarView);
        nickText = (TextView) root.findViewById(R.id.tv_nick);
        summaryText = (TextView) root.findViewById(R.id.tv_summry);
        followButton = (TextView) root.findViewById(R.id.tv_follow);

        followButton.setOnClickListener(this);
        // The card itself uses this listener too. Its id is not tv_follow, so a tap anywhere
        // outside the follow button reaches the default branch and fires onCardClick.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_follow:
                if (listener != null) {
                    listener.onFollow();
                }
                break;
            default:
                if (listener != null) {
                    listener.onCardClick();
                }
                break;
        }
    }

    /**
     * info must be non-null because its fields are read directly. A null or empty gxqm hides the
     * summary line with GONE so it takes no space; otherwise the line is shown with that text.
     */
    public void setInfo(RoomInfo info) {
        roomInfo = info;
        if (avatar != null) {
            avatar.setAvatarUrl(ApiEndpoints.buildAvatarUrl(roomInfo.userid, roomInfo.update_avatar_time));
            nickText.setText(roomInfo.nickname);
            if (TextUtils.isEmpty(roomInfo.gxqm)) {
                summaryText.setVisibility(GONE);
            } else {
                summaryText.setVisibility(VISIBLE);
                summaryText.setText(roomInfo.gxqm);
            }
        }

    }

    public interface FollowTipListener {
        void onFollow();

        void onCardClick();
    }

    public void setListener(FollowTipListener listener) {
        this.listener = listener;
    }
}
