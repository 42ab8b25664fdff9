/*
 * Shows a sheet of share targets, sends a web link card through ShareAction and reports the
 * outcome to the caller. The caller fills extras such as mode, platform, title, description, URL,
 * picture, show title, nickname and room number, and onGetIntent reads them. share() may then
 * overwrite them from the app config and user info, depending on the mode, before it builds the
 * UMWeb card. The activity is its own UMShareListener, so the SDK callbacks close it, and the
 * overridden finish() adds "shareresult" from isShareSuccess. In start-broadcast mode the sheet is
 * hidden and sharing begins right after creation.
 */
package com.bratetix.onetwo.widget.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.TransActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.AppConfig;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.net.HttpClient;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import lib.okhttp.simple.HttpCallback;

public class ShareActivity extends TransActivity implements UMShareListener {
    /**
     * Mode values read from the "mode" extra. share() uses this value to decide how the title,
     * description, picture and URL are filled.
     */
    public static final int MODE_STARTSHOW_KAIBO = 0;//直播分享模式
    public static final int MODE_WEB_SHARE = 1;//网页分享模式
    public static final int MODE_ROOM_SHARE = 2;//房间分享模式
    public static final int MODE_WAWA_SHARE = 3;//娃娃机游戏邀请分享
    public static final int MODE_OTHER_SHARE = 3;//通用分享


    /**
     * Platform codes read from the "platform" extra. Only start-broadcast mode uses them, mapping
     * each code to a SHARE_MEDIA value in share().
     */
    public static final int QQ = 0;
    public static final int QQZONE = 1;
    public static final int WX = 2;
    public static final int WXCIRCLE = 3;
    public static final int SINA = 4;

    private RelativeLayout parentRL;
    private LinearLayout optionLL;
    private RelativeLayout cancelRL;
    private TextView tv_cancel;

    private LinearLayout wxcircleLL;
    private LinearLayout wxLL;
    private LinearLayout qqLL;
    private LinearLayout qzoneLL;
    private LinearLayout sinaLL;


    /**
     * onGetIntent replaces both fields, using these same values as fallbacks.
     */
    private int mMode = MODE_ROOM_SHARE;//当前弹的模式
    private int mPlatform = QQ;

    private String shareTitle;
    private String shareImg;
    private String shareDes;
    private String shareUrl;
    private String showTitle;
    private String nickName;
    private String roomNumber;

    /**
     * Only the share callbacks set this flag. It stays false when the user leaves through the
     * backdrop or the cancel button, and finish() reports it as "shareresult".
     */
    private boolean isShareSuccess = false;


    /**
     * Reuses the caller's intent and its extras when one is given, only retargeting it to this
     * class. A null intent starts the sheet with every extra at its default.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, ShareActivity.class);
        } else {
            intent.setClass(context, ShareActivity.class);
        }
        context.startActivity(intent);
    }

    /**
     * 结束时会在带出参数中添加 shareresult，代表分享结果
     *
     * @param context
     * @param intent
     */
    public static void startFromResult(Activity context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, ShareActivity.class);
        } else {
            intent.setClass(context, ShareActivity.class);
        }
        // Request code 1 is the code the caller receives in onActivityResult.
        context.startActivityForResult(intent, 1);
    }

    /**
     * 结束时会在带出参数中添加 shareresult，代表分享结果
     *
     * @param fragment
     * @param intent
     */
    public static void startFromResult(Fragment fragment, Intent intent) {
        if (intent == null) {
            intent = new Intent(fragment.getActivity(), ShareActivity.class);
        } else {
            intent.setClass(fragment.getActivity(), ShareActivity.class);
        }
        fragment.startActivityForResult(intent, 1);
    }


    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_share);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mMode = intent.getIntExtra("mode", MODE_ROOM_SHARE);
        mPlatform = intent.getIntExtra("platform", QQ);
        shareTitle = intent.getStringExtra("sharetitle");
        shareDes = intent.getStringExtra("sharedes");
        shareUrl = intent.getStringExtra("shareurl");
        shareImg = intent.getStringExtra("sharepic");

        // A null show title or nickname becomes an empty string, because both are later passed to
        // String.replace, which throws on a null replacement.
        showTitle = intent.getStringExtra("showtitle") != null ? intent.getStringExtra("showtitle") : "";
        nickName = intent.getStringExtra("nickname") != null ? intent.getStringExtra("nickname") : "";
        roomNumber = intent.getStringExtra("roomnumber");
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The QQ argument matters only if mPlatform holds none of the five codes. Otherwise
        // share() swaps it for the platform that mPlatform names in this mode.
        if (mMode == MODE_STARTSHOW_KAIBO) {//开播分享时直接调起分享，平台由 mPlatform 决定
            share(SHARE_MEDIA.QQ);
        }
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Start-broadcast mode hides the option and cancel rows. INVISIBLE keeps their space in
        // the layout, unlike GONE.
        if (mMode == MODE_STARTSHOW_KAIBO) {
            optionLL.setVisibility(View.INVISIBLE);
            cancelRL.setVisibility(View.INVISIBLE);
        } else {
            optionLL.setVisibility(View.VISIBLE);
            cancelRL.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        parentRL = (RelativeLayout) findViewById(R.id.parentRL);
        optionLL = (LinearLayout) findViewById(R.id.optionLL);
        cancelRL = (RelativeLayout) findViewById(R.id.cancelRL);

        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        wxcircleLL = (LinearLayout) findViewById(R.id.wxcircleLL);
        wxLL = (LinearLayout) findViewById(R.id.wxLL);
        qqLL = (LinearLayout) findViewById(R.id.qqLL);
        qzoneLL = (LinearLayout) findViewById(R.id.qzoneLL);
        sinaLL = (LinearLayout) findViewById(R.id.sinaLL);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        parentRL.setOnClickListener(this);

        tv_cancel.setOnClickListener(this);
        wxcircleLL.setOnClickListener(this);
        wxLL.setOnClickListener(this);
        qqLL.setOnClickListener(this);
        qzoneLL.setOnClickListener(this);
        sinaLL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            // Tapping the dimmed backdrop or cancel closes the sheet with isShareSuccess still
            // false.
            case R.id.parentRL:
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.wxLL:
                share(SHARE_MEDIA.WEIXIN);
                break;
            case R.id.qqLL:
                share(SHARE_MEDIA.QQ);
                break;
            case R.id.wxcircleLL:
                share(SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.qzoneLL:
                share(SHARE_MEDIA.QZONE);
                break;
            case R.id.sinaLL:
                share(SHARE_MEDIA.SINA);
                break;
        }
    }


    private void share(SHARE_MEDIA shareMedia) {
        // The branches overwrite some of shareTitle, shareDes, shareImg and shareUrl before the
        // card is built below. Web sharing and any unlisted mode keep the values from the extras.
        // In start-broadcast mode the clicked platform is ignored: mPlatform 2, for example, turns
        // the call into a WEIXIN share, and a code outside 0 to 4 keeps the passed shareMedia.
        if (mMode == MODE_STARTSHOW_KAIBO) {
            shareKaiBoSet();
            if (mPlatform == QQ) {
                shareMedia = SHARE_MEDIA.QQ;
            } else if (mPlatform == QQZONE) {
                shareMedia = SHARE_MEDIA.QZONE;
            } else if (mPlatform == WX) {
                shareMedia = SHARE_MEDIA.WEIXIN;
            } else if (mPlatform == WXCIRCLE) {
                shareMedia = SHARE_MEDIA.WEIXIN_CIRCLE;
            } else if (mPlatform == SINA) {
                shareMedia = SHARE_MEDIA.SINA;
            }
        } else if (mMode == MODE_WEB_SHARE) {
            // 网页分享直接使用传入的参数
        } else if (mMode == MODE_ROOM_SHARE) {
            shareRoomSet();
        } else if (mMode == MODE_WAWA_SHARE || mMode == MODE_WAWA_SHARE) {
            shareWaWaSet();
        }
        // The card is a web link with a title, a description and a thumbnail loaded from shareImg.
        // This activity is the callback that receives onStart, onResult, onError and onCancel.
        ShareAction shareAction = new ShareAction(this);
        UMImage image = new UMImage(this, shareImg);
        UMWeb web = new UMWeb(shareUrl);
        web.setTitle(shareTitle);
        web.setThumb(image);
        web.setDescription(shareDes);//描述
        shareAction.setPlatform(shareMedia).withMedia(web).setCallback(ShareActivity.this);
        shareAction.share();
    }

    @Override
    public void onStart(SHARE_MEDIA share_media) {
        // The progress dialog opened here is closed by whichever of onResult, onError or onCancel
        // follows.
        showProgress();
    }

    @Override
    public void onResult(SHARE_MEDIA share_media) {
        // On success a GET with no parameters is sent to the share success endpoint, and then the
        // flag is set and the activity closes.
        HttpClient hc = HttpClient.getInstance();
        hc.get(ApiEndpoints.API_BASE_URL + "w11/share/success?", null, new HttpCallback());
        dismissProgress();
        isShareSuccess = true;
        finish();
    }

    @Override
    public void onError(SHARE_MEDIA share_media, Throwable throwable) {
        dismissProgress();
        isShareSuccess = false;
        finish();
    }

    @Override
    public void onCancel(SHARE_MEDIA share_media) {
        dismissProgress();
        isShareSuccess = false;
        finish();
    }

    @Override
    protected void onDestroy() {
        // Frees the share SDK resources tied to this activity before the base teardown runs.
        UMShareAPI.get(this).release();
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Every path through finish sets RESULT_OK together with the "shareresult" boolean, so
        // callers tell outcomes apart by that extra and not by the result code.
        Intent intent = new Intent();
        intent.putExtra("shareresult", isShareSuccess);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    private void shareKaiBoSet() {
        // Builds the card for the signed-in user's own broadcast from the app config templates:
        // [nickname] becomes the user's nickname and [title] the show title. With the template
        // "[nickname] is live: [title]", nickname "Ann" and title "Music", the title reads "Ann is
        // live: Music". The picture is the user's avatar URL, and the link is the share address
        // plus /live/ and the user number.
        UserInfo ui = App.getApp().getUserInfo();
        AppConfig appConfig = App.getApp().getAppConfig();
        shareTitle = appConfig.room_share_name;
        shareDes = appConfig.room_share_des;
        // An empty configured template falls back to the default string resource, which still goes
        // through the replacements.
        if (TextUtils.isEmpty(shareTitle)) {
            shareTitle = getResources().getString(R.string.Share_default);
        }
        shareTitle = shareTitle.replace("[nickname]", ui.nickname);
        shareTitle = shareTitle.replace("[title]", showTitle);

        if (TextUtils.isEmpty(shareDes)) {
            shareDes = getResources().getString(R.string.Share_default);
        }
        shareDes = shareDes.replace("[nickname]", ui.nickname);
        shareDes = shareDes.replace("[title]", showTitle);

        shareImg = ApiEndpoints.buildAvatarUrl(ui.userid, ui.update_avatar_time);
        shareUrl = appConfig.room_share_address + "/live/" + ui.usernumber;
    }

    private void shareRoomSet() {
        // Works like the start-broadcast setup but for another user's room. The nickname and room
        // number come from the extras, and shareImg keeps the "sharepic" value.
        AppConfig appConfig = App.getApp().getAppConfig();
        shareTitle = appConfig.room_share_name;
        shareDes = appConfig.room_share_des;
        if (TextUtils.isEmpty(shareTitle)) {
            shareTitle = getResources().getString(R.string.Share_default);
        }
        shareTitle = shareTitle.replace("[nickname]", nickName);
        shareTitle = shareTitle.replace("[title]", showTitle);

        if (TextUtils.isEmpty(shareDes)) {
            shareDes = getResources().getString(R.string.Share_default);
        }
        shareDes = shareDes.replace("[nickname]", nickName);
        shareDes = shareDes.replace("[title]", showTitle);
        shareUrl = appConfig.room_share_address + "/live/" + roomNumber;
    }


    private void shareWaWaSet() {
        // Clears the show title and sets the room number to "0" first, so [title] is replaced with
        // nothing. The link is the user's qr_link, not a room address.
        showTitle = "";
        roomNumber = "0";
        AppConfig appConfig = App.getApp().getAppConfig();
        shareTitle = appConfig.room_share_name;
        shareDes = appConfig.room_share_des;
        if (TextUtils.isEmpty(shareTitle)) {
            // This fallback appends the user id to a different default string from the one the
            // description uses.
            shareTitle = getResources().getString(R.string.Share_default2) + App.getApp().getUserInfo().userid;
        }
        shareTitle = shareTitle.replace("[nickname]", nickName);
        shareTitle = shareTitle.replace("[title]", showTitle);

        if (TextUtils.isEmpty(shareDes)) {
            shareDes = getResources().getString(R.string.Share_default);
        }
        shareDes = shareDes.replace("[nickname]", nickName);
        shareDes = shareDes.replace("[title]", showTitle);
        shareUrl = App.getApp().getUserInfo().qr_link;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results from activities that the platforms open back to the share SDK, so it
        // can fire the listener callbacks.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
