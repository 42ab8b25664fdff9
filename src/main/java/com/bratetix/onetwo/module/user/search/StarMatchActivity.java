/*
 * Shows a screen where the user picks one of twelve star signs, either by tapping a sign button or
 * by asking the server for an automatic match, and returns the pick to the caller as a result with
 * "starid" and "starname" extras. Automatic matching needs a stored birthday; without one, a date
 * dialog collects it and saves it to the server first. A background bitmap is decoded on a worker
 * thread, and EventBus carries it, the match result and user-info changes to main-thread
 * subscribers. onDestroy stops the executor and recycles the bitmap under the same lock the worker
 * uses.
 */
package com.bratetix.onetwo.module.user.search;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.IntResponse;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.widget.pay.DateDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.util.BitmapUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StarMatchActivity extends BaseActivity {

    /**
     * Starts this screen for a result from an activity. It reuses the caller's intent, so extras
     * such as "starid" travel along, or builds a fresh one when the intent is null. The caller's
     * onActivityResult must match request code 4 and RESULT_OK, then read "starid" and "starname".
     */
    public static void startFromResult(Activity act, Intent intent) {
        if (intent == null) {
            intent = new Intent(act, StarMatchActivity.class);
        } else {
            intent.setClass(act, StarMatchActivity.class);
        }
        act.startActivityForResult(intent, 4);
    }

    /**
     * Fragment variant of the launcher above, with the same request code 4. The fragment must be
     * attached, because its host activity supplies the intent's context.
     */
    public static void startFromResult(Fragment fra, Intent intent) {
        if (intent == null) {
            intent = new Intent(fra.getActivity(), StarMatchActivity.class);
        } else {
            intent.setClass(fra.getActivity(), StarMatchActivity.class);
        }
        fra.startActivityForResult(intent, 4);
    }

    /**
     * Sign buttons, declared in the order of the indices 1 to 12 that onClick assigns to them;
     * autoMatch is the server-match button.
     */
    private TextView autoMatch;
    private TextView aries;
    private TextView taurus;
    private TextView gemini;
    private TextView cancer;
    private TextView leo;
    private TextView virgo;
    private TextView libra;
    private TextView scorpio;
    private TextView sagittaus;
    private TextView capricorn;
    private TextView aquarius;
    private TextView pisces;

    private ImageView iv_bg;
    private TextView tv_confirm;
    private ImageView iv_back;
    private TextView tv_tip;
    private TextView tv_mystar;

    /**
     * selectIndex starts as the incoming "starid" extra and is rewritten by initSelect; selectStar
     * is set only by initSelect, so confirming before any pick returns a null "starname".
     */
    private String selectIndex;
    private String selectStar;
    /**
     * Holder shared between the worker thread and the UI; the field is read and written only
     * inside blocks synchronized on the activity, and onDestroy nulls it after recycling its
     * bitmap.
     */
    private StarBitmapData bitmapData;
    /**
     * Created lazily by loadBitmap; its shutdown state is what the worker checks to abandon work
     * after onDestroy.
     */
    private ExecutorService mExecutorService;
    /**
     * hasBirthday decides whether the auto-match button calls the server or opens the birthday
     * dialog; isMatched becomes true on any selection, after which further auto-match taps do
     * nothing.
     */
    private boolean hasBirthday = false;
    private boolean isMatched = false;
    /**
     * One reused event object: each successful auto-match overwrites its index before posting it.
     */
    private StarMatchData starMatchData = new StarMatchData();
    private DateDialog mDateDialog;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_starmatch);
    }

    @Override
    protected void onGetIntent(Intent it) {
        // May be null or any string; afterOnCreate parses it only when it is non-empty.
        selectIndex = it.getStringExtra("starid");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before super.onCreate puts the subscribers in place before the base class's
        // creation work runs; onDestroy balances it with unregister.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The decode starts first so it overlaps the rest of setup; the image appears later
        // through onLoadBitmap.
        loadBitmap();
        // An empty birthday shows a prompt and routes auto-match to the date dialog; otherwise the
        // user's own sign is shown. onUserInfoChanged repeats this check when the user info
        // changes.
        if (TextUtils.isEmpty(App.getApp().getUserInfo().birthday)) {
            tv_mystar.setText(getResources().getString(R.string.Star_txt_4));
            hasBirthday = false;
        } else {
            String constellation = App.getApp().getUserInfo().getConstellation();
            tv_mystar.setText(constellation);
            hasBirthday = true;
        }

        // Preselects the caller's sign; for example "starid" = "5" highlights the fifth button and
        // sets isMatched. A non-numeric value makes parseInt throw NumberFormatException.
        if (!TextUtils.isEmpty(selectIndex)) {
            initSelect(Integer.parseInt(selectIndex));
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_bg = (ImageView) findViewById(R.id.iv_bg);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        tv_tip = (TextView) findViewById(R.id.tv_tip);
        tv_mystar = (TextView) findViewById(R.id.tv_mystar);

        autoMatch = (TextView) findViewById(R.id.star_btn_automatch);
        aries = (TextView) findViewById(R.id.star_btn_aries);
        taurus = (TextView) findViewById(R.id.star_btn_taurus);
        gemini = (TextView) findViewById(R.id.star_btn_gemini);
        cancer = (TextView) findViewById(R.id.star_btn_cancer);
        leo = (TextView) findViewById(R.id.star_btn_leo);
        virgo = (TextView) findViewById(R.id.star_btn_virgo);
        libra = (TextView) findViewById(R.id.star_btn_libra);
        scorpio = (TextView) findViewById(R.id.star_btn_scorpio);
        sagittaus = (TextView) findViewById(R.id.star_btn_sagittaus);
        capricorn = (TextView) findViewById(R.id.star_btn_capricorn);
        aquarius = (TextView) findViewById(R.id.star_btn_aquarius);
        pisces = (TextView) findViewById(R.id.star_btn_pisces);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
        autoMatch.setOnClickListener(this);
        aries.setOnClickListener(this);
        taurus.setOnClickListener(this);
        gemini.setOnClickListener(this);
        cancer.setOnClickListener(this);
        leo.setOnClickListener(this);
        virgo.setOnClickListener(this);
        libra.setOnClickListener(this);
        scorpio.setOnClickListener(this);
        sagittaus.setOnClickListener(this);
        capricorn.setOnClickListener(this);
        aquarius.setOnClickListener(this);
        pisces.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // Returns the current pick; after tapping the seventh button, for example, the extras
            // are "starid" = "7" and that sign's display name.
            case R.id.tv_confirm:
                Intent intent = new Intent();
                intent.putExtra("starid", selectIndex);
                intent.putExtra("starname", selectStar);
                setResult(RESULT_OK, intent);
                finish();
                break;
            // Each sign button maps to a fixed index from 1 to 12, which initSelect turns into the
            // highlight and the returned values.
            case R.id.star_btn_aries:
                initSelect(1);
                break;
            case R.id.star_btn_taurus:
                initSelect(2);
                break;
            case R.id.star_btn_gemini:
                initSelect(3);
                break;
            case R.id.star_btn_cancer:
                initSelect(4);
                break;
            case R.id.star_btn_leo:
                initSelect(5);
                break;
            case R.id.star_btn_virgo:
                initSelect(6);
                break;
            case R.id.star_btn_libra:
                initSelect(7);
                break;
            case R.id.star_btn_scorpio:
                initSelect(8);
                break;
            case R.id.star_btn_sagittaus:
                initSelect(9);
                break;
            case R.id.star_btn_capricorn:
                initSelect(10);
                break;
            case R.id.star_btn_aquarius:
                initSelect(11);
                break;
            case R.id.star_btn_pisces:
                initSelect(12);
                break;
            case R.id.star_btn_automatch:
                // Without a birthday the dialog collects one, and the user must tap again once it
                // is saved. With one, the request is sent only while no sign has been selected.
                if (hasBirthday) {
                    if (!isMatched) {
                        autoMatch();
                    }
                } else {
                    showDateDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Shutting down before taking the lock below means a worker still decoding sees
        // isShutdown() as true when it next locks, so it recycles its own bitmap instead of
        // storing it.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Same monitor as the worker in loadBitmap, so the bitmap cannot be recycled while the
        // worker is publishing it.
        synchronized (this) {
            if (bitmapData != null) {
                Bitmap map = bitmapData.bitmap;
                if (map != null && !map.isRecycled()) {
                    map.recycle();
                }
                bitmapData = null;
            }
        }
        EventBus.getDefault().unregister(this);
        if (mDateDialog != null) {
            mDateDialog.release();
        }
        super.onDestroy();
    }

    private void loadBitmap() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                StarBitmapData data;
                // The shutdown check and holder creation happen under the lock, so they cannot
                // interleave with onDestroy, which nulls bitmapData under the same lock.
                synchronized (StarMatchActivity.this) {
                    if (mExecutorService.isShutdown()) {
                        return;
                    }
                    if (bitmapData == null) {
                        bitmapData = new StarBitmapData();
                    }
                    data = bitmapData;
                }
                // An existing, unrecycled bitmap is reused without decoding; a decode runs outside
                // the lock, so onDestroy never waits on it.
                Bitmap map = data.bitmap;
                if (map == null || map.isRecycled()) {
                    map = BitmapUtil.decodeResource(getResources(), R.drawable.starmatchbg);
                    synchronized (StarMatchActivity.this) {
                        // Checked again after the decode because onDestroy may have run in the
                        // meantime; nothing else holds the fresh bitmap, so it is recycled here.
                        if (mExecutorService.isShutdown()) {
                            if (map != null) {
                                map.recycle();
                            }
                            return;
                        }
                        data.bitmap = map;
                    }
                }
                // Posted from the worker thread; ThreadMode.MAIN on onLoadBitmap moves the handoff
                // onto the UI thread.
                EventBus.getDefault().post(data);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadBitmap(StarBitmapData data) {
        if (data != null) {
            Bitmap map = data.bitmap;
            if (map != null && !map.isRecycled()) {
                iv_bg.setImageBitmap(map);
            }
        }
    }


    /**
     * Highlights exactly one sign button for an index from 1 to 12, clears the other eleven, and
     * stores the index as a string plus the sign's display name. isMatched is set first, so any
     * call blocks later auto-match, even with an index outside 1 to 12, which changes no button
     * and keeps the old selectIndex and selectStar. Both labels are rewritten at the end.
     */
    private void initSelect(int index) {
        isMatched = true;
        switch (index) {
            case 1:
                aries.setSelected(true);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "1";
                selectStar = "白羊座";
                break;
            case 2:
                aries.setSelected(false);
                taurus.setSelected(true);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "2";
                selectStar = "金牛座";
                break;
            case 3:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(true);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "3";
                selectStar = "双子座";
                break;
            case 4:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(true);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "4";
                selectStar = "巨蟹座";
                break;
            case 5:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(true);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "5";
                selectStar = "狮子座";
                break;
            case 6:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(true);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "6";
                selectStar = "处女座";
                break;
            case 7:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(true);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "7";
                selectStar = "天秤座";
                break;
            case 8:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(true);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "8";
                selectStar = "天蝎座";
                break;
            case 9:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(true);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "9";
                selectStar = "射手座";
                break;
            case 10:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(true);
                aquarius.setSelected(false);
                pisces.setSelected(false);
                selectIndex = "10";
                selectStar = "摩羯座";
                break;
            case 11:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(true);
                pisces.setSelected(false);
                selectIndex = "11";
                selectStar = "水瓶座";
                break;
            case 12:
                aries.setSelected(false);
                taurus.setSelected(false);
                gemini.setSelected(false);
                cancer.setSelected(false);
                leo.setSelected(false);
                virgo.setSelected(false);
                libra.setSelected(false);
                scorpio.setSelected(false);
                sagittaus.setSelected(false);
                capricorn.setSelected(false);
                aquarius.setSelected(false);
                pisces.setSelected(true);
                selectIndex = "12";
                selectStar = "双鱼座";
                break;
        }
        // Replaces the user's own sign, shown by afterOnCreate, with the picked one.
        tv_tip.setText("您选择的星座为:");
        tv_mystar.setText(selectStar);
    }

    private void showDateDialog() {
        // The dialog and its listener are built once and reused on later taps; onDestroy releases
        // it.
        if (mDateDialog == null) {
            mDateDialog = new DateDialog(this);
            mDateDialog.setListener(new DateDialog.DateSelectListener() {
                @Override
                public void onDateSelected(long timeMillis, String data) {
                    // The string form of the chosen date is what gets sent to the server.
                    saveBirthDay(data);
                }
            });
        }
        mDateDialog.show();
    }

    /**
     * Sends the birthday to the user-save endpoint. On api_code "200" the parsed User goes to
     * saveUserInfo, and when that returns true the app's user info is posted on EventBus, where
     * onUserInfoChanged handles UserInfo events. Any other code shows the response's message, with
     * a local string passed to getApi_msg. Parse errors, including a null api_code, are swallowed
     * without a message.
     */
    private void saveBirthDay(String date) {
        HttpClient.ActionParam map = new HttpClient.ActionParam();
        map.put("birthday", date);
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/users/save?", map, new HttpCallback() {

            @Override
            public void onFailure(Throwable e) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    User info = gson.fromJson(result, User.class);
                    String api_code = info.getApi_code();
                    if (api_code.equals("200")) {
                        if (saveUserInfo(info)) {
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        }
                    } else {
                        showToastShort(info.getApi_msg(getResources().getString(R.string.Star_tip_1)));
                    }
                } catch (Exception e) {
                }

            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChanged(UserInfo info) {
        if (TextUtils.isEmpty(App.getApp().getUserInfo().birthday)) {
            tv_mystar.setText(getResources().getString(R.string.Star_txt_4));
            hasBirthday = false;
        } else {
            String constellation = App.getApp().getUserInfo().getConstellation();
            tv_mystar.setText(constellation);
            hasBirthday = true;
        }
    }

    /**
     * Asks the server for a sign index with no parameters. On api_code "200" the integer in data
     * is stored in the shared starMatchData and posted, and onStarMatch applies it. Other codes
     * show the response's message, and parse errors are swallowed. The index is used as is, so a
     * value outside 1 to 12 selects nothing but still sets isMatched.
     */
    private void autoMatch() {
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/auto-match?", null, new HttpCallback() {

            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    IntResponse obj = gson.fromJson(result,IntResponse.class);
                    String api_code = obj.getApi_code();
                    if (api_code.equals("200")) {
                        starMatchData.index = obj.data;
                        EventBus.getDefault().post(starMatchData);
                    } else {
                        showToastShort(obj.getApi_msg(StarMatchActivity.this.getResources().getString(R.string.Star_tip_1)));
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStarMatch(StarMatchData data){
        initSelect(data.index);
    }
}
