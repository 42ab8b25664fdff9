/*
 * Shows a seven-day sign-in reward card built from a SignResponse passed in the starting intent: a
 * reward amount per day, signed days drawn with the signitem_on icon and the rest with
 * signitem_no, and a button to sign today. A large background bitmap is decoded on a worker thread
 * and handed back to the main thread as an EventBus BitmapData event. Signing sends a request; on
 * success it increments the local day count, marks today signed and posts a SignData event whose
 * handler redraws through showData. onDestroy shuts the executor down and recycles the bitmaps,
 * coordinating with the loader through a lock on the activity.
 */
package com.bratetix.onetwo.module.personal.sign;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.sign.SignResponse;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.util.BitmapUtil;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SignActivity extends BaseActivity {
    private ImageView iv_back;
    /**
     * Set from the "sign" extra in onGetIntent, where the daily amounts, day count and today's
     * flag are copied out of it once.
     */
    private SignResponse mSignResponse;
    private ImageView iv_bg;
    private boolean isSignToday = false;
    private ExecutorService mExecutorService;
    private BitmapData bitmapData;
    private RelativeLayout signbgRL;
    private RelativeLayout day1RL;
    private RelativeLayout day2RL;
    private RelativeLayout day3RL;
    private RelativeLayout day4RL;
    private RelativeLayout day5RL;
    private RelativeLayout day6RL;
    private RelativeLayout day7RL;
    private View vleft;
    private View vright;
    private TextView tv_1;
    private TextView tv_2;
    private TextView tv_3;
    private TextView tv_4;
    private TextView tv_5;
    private TextView tv_6;
    private TextView tv_7;
    private TextView tv_status;
    private ImageView iv_1;
    private ImageView iv_2;
    private ImageView iv_3;
    private ImageView iv_4;
    private ImageView iv_5;
    private ImageView iv_6;
    private ImageView iv_7;
    private Bitmap itemOn;
    private Bitmap itemNo;
    private ArrayList<Integer> signGetBalances;
    /**
     * Number of days signed so far; showData marks that many of the seven day icons, and a
     * successful sign() adds one.
     */
    private int signDay;

    /**
     * Passes the response as a serializable extra under "sign", the key onGetIntent reads back.
     */
    public static void startFrom(Context context, SignResponse signResponse) {
        Intent intent = new Intent(context, SignActivity.class);
        intent.putExtra("sign", signResponse);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_sign);
    }

    @Override
    protected void onGetIntent(Intent data) {
        super.onGetIntent(data);
        // Requires the "sign" extra; without it mSignResponse is null and the next line throws.
        mSignResponse = (SignResponse) data.getSerializableExtra("sign");
        signGetBalances = mSignResponse.give_money;
        signDay = mSignResponse.leiji;
        isSignToday = mSignResponse.isSignToday();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration precedes super.onCreate and is undone in onDestroy, so BitmapData and
        // SignData events reach this activity while it lives.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The decode starts off the main thread before showData runs; the background appears
        // whenever onLoadBitmap receives the result.
        loadBitmap();
        showData();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        signbgRL = (RelativeLayout) findViewById(R.id.signbgRL);
        day1RL = (RelativeLayout) findViewById(R.id.day1RL);
        day2RL = (RelativeLayout) findViewById(R.id.day2RL);
        day3RL = (RelativeLayout) findViewById(R.id.day3RL);
        day4RL = (RelativeLayout) findViewById(R.id.day4RL);
        day5RL = (RelativeLayout) findViewById(R.id.day5RL);
        day6RL = (RelativeLayout) findViewById(R.id.day6RL);
        day7RL = (RelativeLayout) findViewById(R.id.day7RL);
        vleft = (View) findViewById(R.id.vleft);
        vright = (View) findViewById(R.id.vright);

        tv_1 = (TextView) findViewById(R.id.tv_1);
        tv_2 = (TextView) findViewById(R.id.tv_2);
        tv_3 = (TextView) findViewById(R.id.tv_3);
        tv_4 = (TextView) findViewById(R.id.tv_4);
        tv_5 = (TextView) findViewById(R.id.tv_5);
        tv_6 = (TextView) findViewById(R.id.tv_6);
        tv_7 = (TextView) findViewById(R.id.tv_7);

        iv_1 = (ImageView) findViewById(R.id.iv_1);
        iv_2 = (ImageView) findViewById(R.id.iv_2);
        iv_3 = (ImageView) findViewById(R.id.iv_3);
        iv_4 = (ImageView) findViewById(R.id.iv_4);
        iv_5 = (ImageView) findViewById(R.id.iv_5);
        iv_6 = (ImageView) findViewById(R.id.iv_6);
        iv_7 = (ImageView) findViewById(R.id.iv_7);

        tv_status = (TextView) findViewById(R.id.tv_status);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The card is 80% of the screen width, with height 1.376 times its width; each day slot is
        // the card width divided by 4.8 and each spacer half a slot. Example: a 1080 px screen
        // gives a card of 864 by 1188, slots of 180 and spacers of 90.
        ViewGroup.LayoutParams rlLp = signbgRL.getLayoutParams();
        DisplayMetrics dm = DisplayUtils.getDisplayMetrics(this);
        int w = dm.widthPixels;
        int realW = (int) (w * 0.8f);
        int height = (int) (realW * 1.376f);
        rlLp.width = realW;
        rlLp.height = height;
        signbgRL.setLayoutParams(rlLp);

        int itemW = (int) (realW / 4.8f);
        // One LayoutParams object is shared by all seven day slots, so they get identical widths
        // and fill the parent's height.
        LinearLayout.LayoutParams itemLp = new LinearLayout.LayoutParams(itemW, LinearLayout.LayoutParams.MATCH_PARENT);
        day1RL.setLayoutParams(itemLp);
        day2RL.setLayoutParams(itemLp);
        day3RL.setLayoutParams(itemLp);
        day4RL.setLayoutParams(itemLp);
        day5RL.setLayoutParams(itemLp);
        day6RL.setLayoutParams(itemLp);
        day7RL.setLayoutParams(itemLp);

        LinearLayout.LayoutParams vLp = new LinearLayout.LayoutParams(itemW / 2, LinearLayout.LayoutParams.MATCH_PARENT);
        vleft.setLayoutParams(vLp);
        vright.setLayoutParams(vLp);


    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_status.setOnClickListener(this);
        iv_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_status:
                // sign() itself ignores the tap when today is already signed.
                sign();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The executor is shut down before the bitmap is released below, so a loader that takes
        // the lock later sees isShutdown and recycles its own decoded bitmap instead of storing
        // it.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // The same lock the loader uses, so the background bitmap is never stored and recycled at
        // the same moment.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap bm = bitmapData.bitmap;
                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                }
                bitmapData = null;
            }
        }

        // The item icons are decoded and used only on the main thread, so they are released
        // without the lock.
        if (itemNo != null) {
            if (!itemNo.isRecycled()) {
                itemNo.recycle();
            }
            itemNo = null;
        }

        if (itemOn != null) {
            if (!itemOn.isRecycled()) {
                itemOn.recycle();
            }
            itemOn = null;
        }

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    /**
     * Creates the executor lazily and submits one decode task. The task holds the activity lock
     * only for the shutdown check and the hand-off of bitmapData, not while decoding, so a slow
     * decode does not block onDestroy.
     */
    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                BitmapData data;
                synchronized (SignActivity.this) {
                    if (mExecutorService.isShutdown()) {
                        return;
                    }
                    // The shared BitmapData is created once; a repeated call reuses it and decodes
                    // again only if its bitmap is missing or recycled.
                    if (bitmapData == null) {
                        bitmapData = new BitmapData();
                    }
                    data = bitmapData;
                }
                Bitmap bm = data.bitmap;
                if (bm == null || bm.isRecycled()) {
                    bm = BitmapUtil.decodeResource(getResources(), R.drawable.signlgbg);
                    synchronized (SignActivity.this) {
                        // Checked again after decoding because the activity may have been
                        // destroyed meanwhile; the fresh bitmap is then recycled and not posted.
                        if (mExecutorService.isShutdown()) {
                            if (bm != null) {
                                bm.recycle();
                            }
                            return;
                        }
                        data.bitmap = bm;
                    }
                }

                // Posted from the worker thread; onLoadBitmap receives it on the main thread.
                EventBus.getDefault().post(data);
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(BitmapData data) {
        // Skips a bitmap that is missing or has already been recycled by onDestroy.
        if (data != null && data.bitmap != null && !data.bitmap.isRecycled()) {
            iv_bg.setImageBitmap(data.bitmap);
        }
    }

    /**
     * Also receives SignData posted elsewhere, such as by MySignActivity's network callbacks, and
     * simply redraws from the current fields.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSign(SignData signData) {
        showData();
    }

    /**
     * Redraws the status text, reward labels and day icons from isSignToday, signGetBalances and
     * signDay; the two icons are decoded once and kept for later calls.
     */
    private void showData() {
        if (isSignToday) {
            tv_status.setText(getResources().getString(R.string.Sign_txt_9));
        } else {
            tv_status.setText(getResources().getString(R.string.Sign_txt_1));
        }

        if (itemOn == null) {
            itemOn = BitmapUtil.decodeResource(getResources(), R.drawable.signitem_on);
        }
        if (itemNo == null) {
            itemNo = BitmapUtil.decodeResource(getResources(), R.drawable.signitem_no);
        }

        // Only the first seven amounts have labels, each shown with a leading plus; later entries
        // are ignored.
        for (int item = 0; item < signGetBalances.size(); item++) {
            String balance = signGetBalances.get(item).toString();
            if (item == 0) {
                tv_1.setText("+" + balance);
            }
            if (item == 1) {
                tv_2.setText("+" + balance);
            }
            if (item == 2) {
                tv_3.setText("+" + balance);
            }

            if (item == 3) {
                tv_4.setText("+" + balance);
            }
            if (item == 4) {
                tv_5.setText("+" + balance);
            }
            if (item == 5) {
                tv_6.setText("+" + balance);
            }

            if (item == 6) {
                tv_7.setText("+" + balance);
            }
        }

        // The two loops split the seven icons at signDay. Example: signDay 3 sets icons 1 to 3 on,
        // then 7 down to 4 no; a value of 7 or more sets all on, and 0 or less sets all no.
        for (int i = 1; i <= signDay; i++) {
            if (i == 1) {
                iv_1.setImageBitmap(itemOn);
            }
            if (i == 2) {
                iv_2.setImageBitmap(itemOn);
            }
            if (i == 3) {
                iv_3.setImageBitmap(itemOn);
            }

            if (i == 4) {
                iv_4.setImageBitmap(itemOn);
            }
            if (i == 5) {
                iv_5.setImageBitmap(itemOn);
            }
            if (i == 6) {
                iv_6.setImageBitmap(itemOn);
            }

            if (i == 7) {
                iv_7.setImageBitmap(itemOn);
            }
        }
        for (int i = 7; i > signDay; i--) {
            if (i == 1) {
                iv_1.setImageBitmap(itemNo);
            }
            if (i == 2) {
                iv_2.setImageBitmap(itemNo);
            }
            if (i == 3) {
                iv_3.setImageBitmap(itemNo);
            }

            if (i == 4) {
                iv_4.setImageBitmap(itemNo);
            }
            if (i == 5) {
                iv_5.setImageBitmap(itemNo);
            }
            if (i == 6) {
                iv_6.setImageBitmap(itemNo);
            }

            if (i == 7) {
                iv_7.setImageBitmap(itemNo);
            }
        }

    }

    /**
     * Does nothing when already signed today; otherwise sends the type and the current user's
     * token. On code "200" it updates signDay and isSignToday locally and posts a new SignData so
     * onSign redraws. A network failure, another code or a parse error leaves everything unchanged
     * and shows no message.
     */
    private void sign() {
        if (!isSignToday) {
            HttpClient.ActionParam param = new HttpClient.ActionParam();
            param.put("type", "sign");
            param.put("token", App.getApp().getUserInfo().token);
            HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/sign?", param, new HttpCallback() {

                @Override
                public void onFailure(Throwable arg0) {
                }

                @Override
                public void onSuccess(String result) {
                    try {
                        Gson gson = new Gson();
                        SignResponse signResponse = gson.fromJson(result, SignResponse.class);
                        if (signResponse.getApi_code().equals("200")) {// 请求成功
                            signDay++;
                            isSignToday = true;
                            EventBus.getDefault().post(new SignData());
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
}
