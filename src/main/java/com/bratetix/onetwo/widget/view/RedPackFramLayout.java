/*
 * Shows stacked red-pack cards. showPack posts the pack info on the default EventBus, and while
 * this layout is registered, onNewPack inflates a card on the main thread with the sender's
 * avatar, name and words. Each card is inserted beneath the existing ones, and all cards are
 * fanned out across the screen width after every add or removal. Closing a card removes it;
 * opening one also reports its uuid to the listener. register and unregister attach this layout to
 * the bus and clear or set the paused flag.
 */
package com.bratetix.onetwo.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.live.entity.HBFInfo;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.net.BitmapCache;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.widget.view.redpack.NewRedPackData;

import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RedPackFramLayout extends FrameLayout {

    private OpenListener listener;

    /**
     * While set, showPack drops packs instead of posting them.
     */
    private boolean paused = false;

    public RedPackFramLayout(Context context) {
        super(context);
    }

    public RedPackFramLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RedPackFramLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void showPack(HBFInfo info) {
        if (paused) {
            return;
        }
        NewRedPackData packData = new NewRedPackData();
        packData.hbfInfo = info;
        // Posting lets showPack be called from any thread, and onNewPack then adds the view on the
        // main thread. A new event object is created on each
        // call.
        EventBus.getDefault().post(packData);
    }

    /**
     * Every NewRedPackData posted on the default bus reaches each registered subscriber, not only
     * the layout whose showPack posted it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewPack(NewRedPackData newRedPackData) {
        // No per-card listener is passed, so the open click falls back to the listener given
        // through setListener.
        addPackView(newRedPackData.hbfInfo, null);

    }

    private void addPackView(final HBFInfo hbfInfo, final OpenListener openListener) {
        final View packView = LayoutInflater.from(getContext()).inflate(R.layout.layout_redpack, this, false);

        TextView tv_open = (TextView) packView.findViewById(R.id.tv_open);
        TextView tv_name = (TextView) packView.findViewById(R.id.tv_name);
        TextView tv_content = (TextView) packView.findViewById(R.id.tv_content);
        ImageView iv_bg = (ImageView) packView.findViewById(R.id.iv_bg);
        ImageView iv_avatar = (ImageView) packView.findViewById(R.id.iv_avatar);
        ImageView iv_close = (ImageView) packView.findViewById(R.id.iv_close);

        iv_bg.setImageBitmap(BitmapCache.get(R.drawable.redpackbg));

        ImageLoader.loadResized(getContext(), iv_avatar, 100, 100, ApiEndpoints.buildAvatarUrl(hbfInfo.getFromid(), hbfInfo.getAvatartime()));
        tv_name.setText(hbfInfo.getFromname());
        tv_content.setText(hbfInfo.getWord());

        iv_close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeView(packView);
                relayoutPacks();
            }
        });

        tv_open.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (openListener != null) {
                    openListener.onOpen(hbfInfo.getUuid());
                } else if (listener != null) {
                    listener.onOpen(hbfInfo.getUuid());
                }
                removeView(packView);
                relayoutPacks();
            }
        });

        LayoutParams lp = new LayoutParams(DisplayUtils.dpToPx(251f, getContext()), DisplayUtils.dpToPx(359f, getContext()));
        lp.gravity = Gravity.CENTER;
        packView.setLayoutParams(lp);
        // Index 0 puts the newest card first in drawing order, under the older ones, and
        // relayoutPacks gives it the right-most offset.
        addView(packView, 0);
        relayoutPacks();
    }

    private void relayoutPacks() {
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(getContext());
        float widthPixels = dm.widthPixels;

        float pixel = DisplayUtils.dpToPx(251f, getContext());

        // The sideways range is the screen width minus one card width. Example: on a 1080 px
        // screen where 251 dp is 753 px, the range is 327. With three cards the step is 163.5,
        // giving offsets of 163.5, 0 and −163.5 from the centre.
        float totalRang = widthPixels - pixel;

        int childCount = getChildCount();
        if (childCount == 0) {

        } else if (childCount == 1) {
            View v = getChildAt(0);
            v.setTranslationX(0);
        } else {
            float chang = totalRang / (childCount - 1);
            for (int i = 0; i < childCount; i++) {
                View v = getChildAt(i);
                v.setTranslationX(totalRang / 2 - i * chang);
            }
        }
    }

    public void register() {
        // EventBus throws if the same subscriber is registered twice, so register and unregister
        // calls have to alternate.
        EventBus.getDefault().register(this);
        paused = false;
    }

    public void unregister() {
        EventBus.getDefault().unregister(this);
        paused = true;
    }

    public void setListener(OpenListener listener) {
        // Only the first listener set is kept; later calls are ignored while one is held.
        if (this.listener == null) {
            this.listener = listener;
        }
    }


    public static class OpenListener {
        public void onOpen(String uuid) {

        }
    }
}
