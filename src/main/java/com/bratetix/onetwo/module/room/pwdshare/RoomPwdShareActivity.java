/*
 * Shows a room password as a card of up to six character boxes, and lets the user share it to
 * WeChat or QQ through the Umeng share SDK or copy it to the clipboard. The password and title
 * arrive as intent extras in onGetIntent, which also sets passwordlen. onInitViews shows one box
 * per character, and afterOnCreate fills the boxes. The card background is decoded on a cached
 * thread pool and posted as a BitmapData event, which onLoadBitmap applies on the main thread.
 * Once share() starts, every share outcome reported to the listener closes the activity.
 */
package com.bratetix.onetwo.module.room.pwdshare;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.TransActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.AppConfig;
import com.bratetix.onetwo.entity.UserInfo;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.util.BitmapUtil;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RoomPwdShareActivity extends TransActivity implements UMShareListener {
    private RelativeLayout parentRL;
    private RelativeLayout cardRL;
    private ImageView iv_card;
    private ImageView iv_close;
    private LinearLayout qqLL;
    private LinearLayout wxLL;
    private LinearLayout fzLL;
    private TextView tv_1;
    private TextView tv_2;
    private TextView tv_3;
    private TextView tv_4;
    private TextView tv_5;
    private TextView tv_6;

    private View v_p_1;
    private View v_p_2;
    private View v_p_3;
    private View v_p_4;
    private View v_p_5;

    private String mPwd;
    private String showTitle;

    private ExecutorService mExecutorService;
    private BitmapData bitmapData;

    /**
     * Box count used when no password is supplied: four boxes are shown and left blank.
     */
    private int passwordlen = 4;

    private String shareTitle;
    private String shareDes;
    private String shareImg;
    private String shareUrl;


    /**
     * Keeps the caller's intent and its extras and only retargets it to this activity. A null
     * intent becomes a bare intent with no extras, which gives no password and four empty boxes.
     */
    public static void startFrom(Activity from, Intent intent) {
        if (intent == null) {
            intent = new Intent(from, RoomPwdShareActivity.class);
        } else {
            intent.setClass(from, RoomPwdShareActivity.class);
        }
        from.startActivity(intent);
    }

    /**
     * The extra keys must match the ones read in onGetIntent.
     */
    public static void startFrom(Activity from, String showTitle, String roompwd) {
        Intent intent = new Intent(from, RoomPwdShareActivity.class);
        intent.putExtra("showtitle", showTitle);
        intent.putExtra("roompwd", roompwd);
        from.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_room_pwd_share);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mPwd = intent.getStringExtra("roompwd");
        // A missing or empty title is stored as "" because share() passes showTitle to
        // String.replace, which throws on a null replacement.
        showTitle = TextUtils.isEmpty(intent.getStringExtra("showtitle")) ? "" : intent.getStringExtra("showtitle");
        // The box count follows the password length, so "123456" gives six boxes; charAt in
        // afterOnCreate then stays in range.
        if (!TextUtils.isEmpty(mPwd)) {
            passwordlen = mPwd.length();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registers before super.onCreate, so the subscriber exists before anything the base
        // onCreate starts, including the bitmap load that posts the event.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        loadBitmap();
        // Fills one box per character, and only when a password exists. Characters past index 5
        // match no branch, so "12345678" shows only "123456".
        for (int i = 0; i < passwordlen && !TextUtils.isEmpty(mPwd); i++) {
            if (i == 0) {
                tv_1.setText(String.valueOf(mPwd.charAt(i)));
            } else if (i == 1) {
                tv_2.setText(String.valueOf(mPwd.charAt(i)));
            } else if (i == 2) {
                tv_3.setText(String.valueOf(mPwd.charAt(i)));
            } else if (i == 3) {
                tv_4.setText(String.valueOf(mPwd.charAt(i)));
            } else if (i == 4) {
                tv_5.setText(String.valueOf(mPwd.charAt(i)));
            } else if (i == 5) {
                tv_6.setText(String.valueOf(mPwd.charAt(i)));
            }
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
        cardRL = (RelativeLayout) findViewById(R.id.cardRL);
        iv_card = (ImageView) findViewById(R.id.iv_card);
        iv_close = (ImageView) findViewById(R.id.iv_close);
        qqLL = (LinearLayout) findViewById(R.id.qqLL);
        wxLL = (LinearLayout) findViewById(R.id.wxLL);
        fzLL = (LinearLayout) findViewById(R.id.fzLL);
        tv_1 = (TextView) findViewById(R.id.tv_1);
        tv_2 = (TextView) findViewById(R.id.tv_2);
        tv_3 = (TextView) findViewById(R.id.tv_3);
        tv_4 = (TextView) findViewById(R.id.tv_4);
        tv_5 = (TextView) findViewById(R.id.tv_5);
        tv_6 = (TextView) findViewById(R.id.tv_6);
        v_p_1 = findViewById(R.id.v_p_1);
        v_p_2 = findViewById(R.id.v_p_2);
        v_p_3 = findViewById(R.id.v_p_3);
        v_p_4 = findViewById(R.id.v_p_4);
        v_p_5 = findViewById(R.id.v_p_5);


    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        DisplayMetrics disp = DisplayUtils.getDisplayMetrics(this);
        // The card is 75% of the screen width, and its height is 1.115 times that. On a 1080 px
        // wide screen the card is 810 x 903 (810 * 1.115 = 903.15, truncated).
        float w = disp.widthPixels * 0.75f;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardRL.getLayoutParams();
        params.width = (int) w;
        params.height = (int) (w * 1.115f);
        cardRL.setLayoutParams(params);
        // Walks all six boxes, so boxes beyond passwordlen are hidden instead of left at their
        // layout default. Each v_p_N follows tv_N, and tv_6 has no partner view. With passwordlen
        // 4, tv_1 to tv_4 and v_p_1 to v_p_4 are visible, while tv_5, v_p_5 and tv_6 are gone.
        for (int i = 0; i < 6; i++) {
            if (i < passwordlen) {
                if (i == 0) {
                    tv_1.setVisibility(View.VISIBLE);
                    v_p_1.setVisibility(View.VISIBLE);
                } else if (i == 1) {
                    tv_2.setVisibility(View.VISIBLE);
                    v_p_2.setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    tv_3.setVisibility(View.VISIBLE);
                    v_p_3.setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    tv_4.setVisibility(View.VISIBLE);
                    v_p_4.setVisibility(View.VISIBLE);
                } else if (i == 4) {
                    tv_5.setVisibility(View.VISIBLE);
                    v_p_5.setVisibility(View.VISIBLE);
                } else if (i == 5) {
                    tv_6.setVisibility(View.VISIBLE);
                }
            } else {
                if (i == 0) {
                    tv_1.setVisibility(View.GONE);
                    v_p_1.setVisibility(View.GONE);
                } else if (i == 1) {
                    tv_2.setVisibility(View.GONE);
                    v_p_2.setVisibility(View.GONE);
                } else if (i == 2) {
                    tv_3.setVisibility(View.GONE);
                    v_p_3.setVisibility(View.GONE);
                } else if (i == 3) {
                    tv_4.setVisibility(View.GONE);
                    v_p_4.setVisibility(View.GONE);
                } else if (i == 4) {
                    tv_5.setVisibility(View.GONE);
                    v_p_5.setVisibility(View.GONE);
                } else if (i == 5) {
                    tv_6.setVisibility(View.GONE);
                }
            }
        }
    }


    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        // A tap on the outer layout closes the screen, the same as the close icon.
        parentRL.setOnClickListener(this);
        iv_close.setOnClickListener(this);
        qqLL.setOnClickListener(this);
        wxLL.setOnClickListener(this);
        fzLL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.parentRL:
            case R.id.iv_close:
                finish();
                break;
            case R.id.wxLL:
                share(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.qqLL:
                share(SHARE_MEDIA.QQ);
                break;
            case R.id.fzLL:
                ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText(mPwd);
                showToastLong(getResources().getString(R.string.Pwd_txt_9));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // shutdown stops new tasks, and shutdownNow then interrupts a decode that is still
        // running, so the worker ends with the activity.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Frees the Umeng share resources held for this activity.
        UMShareAPI.get(this).release();
        super.onDestroy();
    }


    /**
     * Creates the pool lazily, then runs the decode off the main thread. The task reuses the
     * bitmap already held in bitmapData and decodes again only when it is null or recycled. In
     * every case it posts the holder, so the subscriber always gets an event.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                if (bitmapData == null) {
                    bitmapData = new BitmapData();
                }
                Bitmap bm = bitmapData.bitmap;
                if (bm == null || bm.isRecycled()) {
                    Bitmap bitmap = BitmapUtil.decodeResource(getResources(), R.drawable.card_room_pwd);
                    bitmapData.bitmap = bitmap;
                }
                EventBus.getDefault().post(bitmapData);
            }
        });
    }

    /**
     * Runs on the main thread because it touches iv_card. A recycled bitmap is skipped because
     * drawing one throws.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData bitmapData) {
        if (bitmapData != null) {
            Bitmap bitmap = bitmapData.bitmap;
            if (bitmap != null && !bitmap.isRecycled()) {
                iv_card.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Builds the share text from AppConfig templates. If a template is empty, the fallback is the
     * nickname plus a default string. The [nickname] and [title] tokens are then replaced.
     * Example: the template "[nickname] is live: [title]" with nickname X and title Y gives "X is
     * live: Y".
     */
    private void share(SHARE_MEDIA share) {
        UserInfo userInfo = App.getApp().getUserInfo();
        AppConfig appConfig = App.getApp().getAppConfig();
        shareTitle = appConfig.room_share_name;
        shareDes = appConfig.room_share_des;
        if (TextUtils.isEmpty(shareTitle)) {
            shareTitle = userInfo.nickname + getResources().getString(R.string.Share_default);
        }
        shareTitle = shareTitle.replace("[nickname]", userInfo.nickname);
        shareTitle = shareTitle.replace("[title]", showTitle);

        if (TextUtils.isEmpty(shareDes)) {
            shareDes = userInfo.nickname + getResources().getString(R.string.Share_default);
        }
        shareDes = shareDes.replace("[nickname]", userInfo.nickname);
        shareDes = shareDes.replace("[title]", showTitle);

        // The thumbnail is the user's avatar URL, and the link is room_share_address + "/live/" +
        // usernumber.
        shareImg = ApiEndpoints.buildAvatarUrl(userInfo.userid, userInfo.update_avatar_time);
        shareUrl = appConfig.room_share_address + "/live/" + userInfo.usernumber;

        ShareAction shareAction = new ShareAction(this);
        UMImage image = new UMImage(this, shareImg);
        UMWeb web = new UMWeb(shareUrl);
        web.setTitle(shareTitle);
        web.setThumb(image);
        // The description starts with a localized label, then the password, then a comma and the
        // templated description.
        String shareContent = getResources().getString(R.string.Pwd_txt_10) + mPwd + "," + shareDes;
        web.setDescription(shareContent);
        // This activity is the callback: onStart shows progress, and the three terminal callbacks
        // clear it.
        shareAction.setPlatform(share).withMedia(web).setCallback(this);
        shareAction.share();
    }

    @Override
    public void onStart(SHARE_MEDIA share_media) {
        showProgress();
    }

    /**
     * Success, error and cancel all dismiss the progress and finish, so any share attempt ends
     * this screen.
     */
    @Override
    public void onResult(SHARE_MEDIA share_media) {
        dismissProgress();
        finish();
    }

    @Override
    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
        dismissProgress();
        finish();
    }

    @Override
    public void onCancel(SHARE_MEDIA share_media) {
        dismissProgress();
        finish();
    }

    /**
     * Passes activity results on to UMShareAPI so the SDK can finish the share flow and call this
     * listener after the target app returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get( this ).onActivityResult( requestCode, resultCode, data);
    }
}
