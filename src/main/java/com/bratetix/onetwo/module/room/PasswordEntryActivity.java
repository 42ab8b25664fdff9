/*
 * Numeric keypad screen that collects a fixed-length code and either sends it to the server to
 * find a room to watch, or compares it with a password the caller supplied. startFrom opens
 * request mode and startFromForResult opens verify mode, which reports RESULT_OK through ok() on a
 * match. Key presses go through onClick into addNumber or deleteNumber, which edit inputPassword;
 * refreshNumber then copies it into up to six display slots, and ok() dispatches on mode.
 * Separately, loadBitmap decodes the background on a pool thread and hands it to onLoadBitmap on
 * the main thread via EventBus, while mBitmapLock and mBitmapReleased coordinate that thread with
 * onDestroy, which recycles the bitmap.
 */
package com.bratetix.onetwo.module.room;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.HttpClient.ActionParam;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.util.BitmapUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class PasswordEntryActivity extends BaseActivity {

    /**
     * Request mode passes no password extra, so passwordlen keeps its default of 4.
     */
    public static void startFrom(Context context) {
        Intent intent = new Intent(context, PasswordEntryActivity.class);
        intent.putExtra("mode",MODE_REQUEST);
        context.startActivity(intent);
    }

    /**
     * Verify mode with request code 16; passwordlen becomes the length of the given password when
     * it is non-empty.
     */
    public static void startFromForResult(Activity activity,String password) {
        Intent intent = new Intent(activity, PasswordEntryActivity.class);
        intent.putExtra("mode",MODE_VERIFY);
        intent.putExtra("password",password);
        activity.startActivityForResult(intent,16);
    }

    private ImageView iv_close;
    private ImageView iv_bg;

    private TextView tv_p_1;
    private TextView tv_p_2;
    private TextView tv_p_3;
    private TextView tv_p_4;
    private TextView tv_p_5;
    private TextView tv_p_6;

    private View v_p_1;
    private View v_p_2;
    private View v_p_3;
    private View v_p_4;
    private View v_p_5;

    private TextView tv_0;
    private TextView tv_1;
    private TextView tv_2;
    private TextView tv_3;
    private TextView tv_4;
    private TextView tv_5;
    private TextView tv_6;
    private TextView tv_7;
    private TextView tv_8;
    private TextView tv_9;
    private TextView tv_ok;

    private ImageView iv_ok;

    private RelativeLayout backRL;

    /**
     * Shared with the loader thread; it is read and written only while holding mBitmapLock, and
     * onDestroy nulls it after recycling its bitmap.
     */
    private PwdBgBitmapData bitmapData;

    private final Object mBitmapLock = new Object();

    /**
     * Set once, in onDestroy under mBitmapLock; the loader checks it before and after decoding, so
     * it neither starts work nor keeps a bitmap after teardown.
     */
    private boolean mBitmapReleased = false;

    /**
     * Created lazily by loadBitmap and shut down in onDestroy.
     */
    private ExecutorService mExecutorService;

    public static final int MODE_REQUEST=0;//输入密码，请求进入
    public static final int MODE_VERIFY=1;//输入密码，本地验证是否成功
    /**
     * onGetIntent replaces this on every launch and falls back to MODE_REQUEST when the intent
     * carries no mode extra.
     */
    private int mode= MODE_VERIFY;
    /**
     * Expected code in verify mode; null in request mode, where no password extra is set.
     */
    private String okPassward;

    /**
     * Digits required before ok() accepts the entry, e.g. a password of "123456" makes it 6; only
     * six display slots exist.
     */
    private int passwordlen=4;
    /**
     * Set on a successful match so that onDestroy does not follow RESULT_OK with RESULT_CANCELED.
     */
    private boolean verifyed=false;
    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_passwordentry);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mode = intent.getIntExtra("mode", MODE_REQUEST);
        okPassward = intent.getStringExtra("password");
        // An empty or missing password leaves passwordlen at 4.
        if(!TextUtils.isEmpty(okPassward)){
            passwordlen=okPassward.length();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered ahead of super.onCreate so the subscription exists before the base class's
        // creation work; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Starts the background decode once the views are set up, so onLoadBitmap has iv_bg to
        // draw into.
        loadBitmap();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_close = findViewById(R.id.iv_close);
        iv_bg = findViewById(R.id.iv_bg);

        tv_p_1 = findViewById(R.id.tv_p_1);
        tv_p_2 = findViewById(R.id.tv_p_2);
        tv_p_3 = findViewById(R.id.tv_p_3);
        tv_p_4 = findViewById(R.id.tv_p_4);
        tv_p_5 = findViewById(R.id.tv_p_5);
        tv_p_6 = findViewById(R.id.tv_p_6);

        v_p_1 = findViewById(R.id.v_p_1);
        v_p_2 = findViewById(R.id.v_p_2);
        v_p_3 = findViewById(R.id.v_p_3);
        v_p_4 = findViewById(R.id.v_p_4);
        v_p_5 = findViewById(R.id.v_p_5);

        tv_0 = findViewById(R.id.tv_0);
        tv_1 = findViewById(R.id.tv_1);
        tv_2 = findViewById(R.id.tv_2);
        tv_3 = findViewById(R.id.tv_3);
        tv_4 = findViewById(R.id.tv_4);
        tv_5 = findViewById(R.id.tv_5);
        tv_6 = findViewById(R.id.tv_6);
        tv_7 = findViewById(R.id.tv_7);
        tv_8 = findViewById(R.id.tv_8);
        tv_9 = findViewById(R.id.tv_9);
        tv_ok = findViewById(R.id.tv_ok);
        iv_ok = findViewById(R.id.iv_ok);
        backRL = findViewById(R.id.backRL);

    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // Shows exactly passwordlen slots and hides the rest; with passwordlen 4, tv_p_1..4 and
        // v_p_1..4 are visible while tv_p_5, v_p_5 and tv_p_6 are gone. It reads passwordlen, so
        // it must run after onGetIntent.
        for(int i=0;i<6;i++){
            if(i<passwordlen){
                if(i==0){
                    tv_p_1.setVisibility(View.VISIBLE);
                    v_p_1.setVisibility(View.VISIBLE);
                }else if(i==1){
                    tv_p_2.setVisibility(View.VISIBLE);
                    v_p_2.setVisibility(View.VISIBLE);
                }else if(i==2){
                    tv_p_3.setVisibility(View.VISIBLE);
                    v_p_3.setVisibility(View.VISIBLE);
                }else if(i==3){
                    tv_p_4.setVisibility(View.VISIBLE);
                    v_p_4.setVisibility(View.VISIBLE);
                }else if(i==4){
                    tv_p_5.setVisibility(View.VISIBLE);
                    v_p_5.setVisibility(View.VISIBLE);
                }else if(i==5){
                    // The sixth slot has no matching v_p_ view.
                    tv_p_6.setVisibility(View.VISIBLE);
                }
            }else{
                if(i==0){
                    tv_p_1.setVisibility(View.GONE);
                    v_p_1.setVisibility(View.GONE);
                }else if(i==1){
                    tv_p_2.setVisibility(View.GONE);
                    v_p_2.setVisibility(View.GONE);
                }else if(i==2){
                    tv_p_3.setVisibility(View.GONE);
                    v_p_3.setVisibility(View.GONE);
                }else if(i==3){
                    tv_p_4.setVisibility(View.GONE);
                    v_p_4.setVisibility(View.GONE);
                }else if(i==4){
                    tv_p_5.setVisibility(View.GONE);
                    v_p_5.setVisibility(View.GONE);
                }else if(i==5){
                    tv_p_6.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_close.setOnClickListener(this);

        tv_0.setOnClickListener(this);
        tv_1.setOnClickListener(this);
        tv_2.setOnClickListener(this);
        tv_3.setOnClickListener(this);
        tv_4.setOnClickListener(this);
        tv_5.setOnClickListener(this);
        tv_6.setOnClickListener(this);
        tv_7.setOnClickListener(this);
        tv_8.setOnClickListener(this);
        tv_9.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
        iv_ok.setOnClickListener(this);
        backRL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each digit key appends its digit; both OK views confirm the entry.
        switch (v.getId()) {
            case R.id.tv_0:
                addNumber("0");
                break;
            case R.id.tv_1:
                addNumber("1");
                break;
            case R.id.tv_2:
                addNumber("2");
                break;
            case R.id.tv_3:
                addNumber("3");
                break;
            case R.id.tv_4:
                addNumber("4");
                break;
            case R.id.tv_5:
                addNumber("5");
                break;
            case R.id.tv_6:
                addNumber("6");
                break;
            case R.id.tv_7:
                addNumber("7");
                break;
            case R.id.tv_8:
                addNumber("8");
                break;
            case R.id.tv_9:
                addNumber("9");
                break;
            case R.id.tv_ok:
            case R.id.iv_ok:
                ok();
                break;
            case R.id.iv_close:
                // Leaves without calling setResult; in verify mode onDestroy then sets
                // RESULT_CANCELED.
                finish();
                break;
            case R.id.backRL:
                // Clears the whole entry, not just the last digit.
                deleteNumber();
                break;
        }
    }

    private void loadBitmap() {
        // A second call reuses the same pool.
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                PwdBgBitmapData data;
                Bitmap bm;
                // Takes a snapshot of the holder under the lock, then releases it so that decoding
                // does not block onDestroy.
                synchronized (mBitmapLock) {
                    if (mBitmapReleased) {
                        return;
                    }
                    // The holder is created on the first run and reused later, so an already
                    // decoded, unrecycled bitmap is posted again without a second decode.
                    if (bitmapData == null) {
                        bitmapData = new PwdBgBitmapData();
                    }
                    data = bitmapData;
                    bm = data.bitmap;
                }
                if (bm == null || bm.isRecycled()) {
                    // Decoding happens outside the lock because it can be slow.
                    bm = BitmapUtil.decodeResource(getResources(), R.drawable.passwardentrybg);
                    synchronized (mBitmapLock) {
                        // If onDestroy ran during the decode, the fresh bitmap is recycled here,
                        // because nothing else would ever release it.
                        if (mBitmapReleased) {
                            if (bm != null && !bm.isRecycled()) {
                                bm.recycle();
                            }
                            return;
                        }
                        data.bitmap = bm;
                    }
                }
                // Posting a PwdBgBitmapData rather than a BitmapData keeps this event type apart
                // from PlayLiveActivity's, since EventBus delivers by event class.
                EventBus.getDefault().post(data);
            }
        });

    }

    /**
     * MAIN delivery puts the ImageView update on the UI thread, whichever pool thread posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(PwdBgBitmapData data) {
        if (data != null) {
            Bitmap bm = data.bitmap;
            // onDestroy may recycle the bitmap between the post and this delivery, so a recycled
            // bitmap is skipped.
            if (bm != null && !bm.isRecycled()) {
                iv_bg.setImageBitmap(bm);
            }
        }
    }

    /**
     * Null until the first key press; addNumber keeps its length at or below passwordlen.
     */
    private String inputPassword;
    private void addNumber(String number){
        if(inputPassword==null){
            inputPassword="";
        }
        // Presses past the limit are ignored, e.g. with passwordlen 4 and "1234" already entered,
        // a fifth digit changes nothing.
        if(inputPassword.length()<passwordlen){
            inputPassword=inputPassword +number;
            refreshNumber();
        }
    }

    private void deleteNumber() {
        inputPassword="";
        refreshNumber();
    }

    private void refreshNumber(){
        if(inputPassword==null){
            inputPassword="";
        }

        int len = inputPassword.length();
        // Blanks the slots after the entered digits, e.g. with len 2 and passwordlen 4 slots 3 and
        // 4 are cleared; this is what erases the digits after deleteNumber.
        for(int i = len; i<passwordlen; i++){
            if(i==0){
                tv_p_1.setText("");
            }else if(i==1){
                tv_p_2.setText("");
            }else if(i==2){
                tv_p_3.setText("");
            }else if(i==3){
                tv_p_4.setText("");
            }else if(i==4){
                tv_p_5.setText("");
            }else if(i==5){
                tv_p_6.setText("");
            }
        }

        // Writes one character per filled slot, from left to right.
        for(int i=0;i<len;i++){
            if(i==0){
                tv_p_1.setText(inputPassword.charAt(i)+"");
            }else if(i==1){
                tv_p_2.setText(inputPassword.charAt(i)+"");
            }else if(i==2){
                tv_p_3.setText(inputPassword.charAt(i)+"");
            }else if(i==3){
                tv_p_4.setText(inputPassword.charAt(i)+"");
            }else if(i==4){
                tv_p_5.setText(inputPassword.charAt(i)+"");
            }else if(i==5){
                tv_p_6.setText(inputPassword.charAt(i)+"");
            }
        }
    }

    private void ok() {
        // A null or short entry shows the same prompt and starts neither a request nor a
        // comparison.
        if(inputPassword==null){
            showToastShort(getResources().getString(R.string.ROOM_tip_7));
        }else if(inputPassword.length()<passwordlen){
            showToastShort(getResources().getString(R.string.ROOM_tip_7));
        }else{
            if(mode==MODE_REQUEST){
                request();
            }else if(mode==MODE_VERIFY){
                // verifyed is set before finish so that onDestroy keeps the RESULT_OK.
                if(verify()){
                    verifyed=true;
                    setResult(RESULT_OK);
                    finish();
                }else{
                    // On a mismatch the entry is kept as typed; the user clears it with backRL.
                    showToastShort(getResources().getString(R.string.ROOM_tip_8));
                }
            }
        }
    }

    private void request() {
        ActionParam param = new ActionParam();
        // Asks the server which room uses this code, sending the user's token with it.
        param.setAction("get_roomnumber");
        param.put("pwd", inputPassword);
        param.put("token", App.getApp().getUserInfo().token);
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "iumobile/apis/index.php?", param, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                super.onFailure(throwable);
                // On a network failure the screen stays open with the entry intact, so the user
                // can retry.
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                try {
                    JSONObject json = new JSONObject(result);
                    // optString returns an empty string when the key is absent, so a missing
                    // roomnumber falls through to ROOM_tip_9 along with "0".
                    String rn = json.optString("roomnumber");
                    if (!TextUtils.isEmpty(rn) && !"0".equals(rn)) {
                        //如果返回<>0，就是直播，跳转到观看直播的页面
                        Intent intent = new Intent(PasswordEntryActivity.this, WatchLiveActivity.class);
                        // pwdentry=true tells WatchLiveActivity that the room was entered by
                        // password.
                        intent.putExtra("roomnumber", rn);
                        intent.putExtra("pwdentry", true);//判断是不是密码进入，如果为true密码进入，false不是密码进入
                        startActivity(intent);
                        finish();
                    } else {
                        showToastShort(getResources().getString(R.string.ROOM_tip_9));
                    }

                } catch (JSONException e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    private boolean verify(){
        // Exact string match; a null expected password never matches.
        if(okPassward!=null&&okPassward.equals(inputPassword)){
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Covers every exit other than a match, such as the close button or back.
        if(mode==MODE_VERIFY&&!verifyed){
            setResult(RESULT_CANCELED);
        }
        if (mExecutorService != null) {
            // shutdownNow interrupts a running decode task in addition to stopping queued ones.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Setting the flag under the loader's lock means that a decode finishing later sees it and
        // recycles its own bitmap instead of storing it.
        synchronized (mBitmapLock) {
            mBitmapReleased = true;
            if (bitmapData != null) {
                Bitmap bm = bitmapData.bitmap;
                if (bm != null) {
                    if (!bm.isRecycled()) {
                        bm.recycle();
                    }
                }
                bitmapData = null;
            }
        }
        // Unregistered before super.onDestroy, so no further events reach this instance.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
