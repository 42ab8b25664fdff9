/*
 * Main tabbed screen that runs the app's background start-up work and the services tied to the
 * signed-in user. On creation it registers with EventBus, opens ZhuaWaWaActivity, and performs the
 * logged-in setup: push binding, crash-report user id and the chat service. It also registers the
 * chat broadcast receiver and starts one background task that caches gifts, gift categories, horse
 * groups, cities and background music. EventBus subscribers handle login, logout, tab switches,
 * back presses and chat events. onDestroy releases each registration made here, skipping those
 * whose field is still null.
 */
package com.bratetix.onetwo.module.main;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.db.city.CityAllDao;
import com.bratetix.onetwo.db.city.CityAllTable;
import com.bratetix.onetwo.db.city.CityDao;
import com.bratetix.onetwo.db.city.CityTable;
import com.bratetix.onetwo.db.city.ProvinceDao;
import com.bratetix.onetwo.db.city.ProvinceTable;
import com.bratetix.onetwo.entity.AppConfig;
import com.bratetix.onetwo.module.home.ZhuaWaWaActivity;
import com.bratetix.onetwo.module.login.LoginOutData;
import com.bratetix.onetwo.module.login.LoginSuccessData;
import com.bratetix.onetwo.module.main.view.Main2BottomView;
import com.bratetix.onetwo.module.main.view.MainTag;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.city.City;
import com.bratetix.onetwo.pojo.city.CityListResponse;
import com.bratetix.onetwo.pojo.shop.Gift;
import com.bratetix.onetwo.pojo.shop.GiftCateItem;
import com.bratetix.onetwo.pojo.shop.GiftCateResponse;
import com.bratetix.onetwo.pojo.shop.GiftListResponse;
import com.bratetix.onetwo.pojo.shop.HorseGroup;
import com.bratetix.onetwo.pojo.shop.HorseListResponse;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.util.DateUtils;
import lib.util.FileUtil;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class Main2Activity extends BaseActivity {

    private Main2BottomView mainbottomview;
    /**
     * Time of the last back press that only showed the exit toast; it starts at 0, so the first
     * press always counts as more than exitDuration ago.
     */
    private long lastBackPressMs = 0;
    private static final long exitDuration = 2 * 1000;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    private NetWorkChangeReceiver mNetWorkChangeReceiver;
    private XmppReceiver mXmppReceiver;
    /**
     * Kept so onDestroy can stop the chat service started in onLoginSuccess; it stays null when no
     * user was logged in.
     */
    private Intent mXmppIntent;
    /**
     * Created lazily in getSomeData and shut down in onDestroy, which interrupts a fetch still
     * running.
     */
    private ExecutorService mExecutorService;

    /**
     * A caller's intent is reused and only retargeted with setClass, so its extras and flags reach
     * this activity; a null intent gets a bare one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, Main2Activity.class);
        } else {
            intent.setClass(context, Main2Activity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main2);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Each intent delivered to the already running activity opens ZhuaWaWaActivity again; the
        // intent's contents are not read.
        ZhuaWaWaActivity.startFrom(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration comes before super.onCreate, so subscribers are active before anything the
        // base class runs during creation.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        if (App.getApp().getUserInfo() != null) {
            getSelfUserInfo();
        }
        ZhuaWaWaActivity.startFrom(this);
        LocationHelper.init(this);
        // onLoginSuccess ignores its argument, so passing null runs the full logged-in setup for a
        // user already stored in App.
        onLoginSuccess(null);
        addXmppEventReceiver();
        getSomeData();
    }

    /**
     * Reached both from a LoginSuccessData post on the main thread and directly from
     * afterOnCreate; it does nothing while App has no user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSuccess(LoginSuccessData login) {
        if (App.getApp().getUserInfo() != null) {
            getSelfUserInfo();
            HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
            actionParam.put("token", App.getApp().getUserInfo().token);
            actionParam.put("userid", App.getApp().getUserInfo().userid);
            actionParam.put("appKey", "YOUR_ALIYUN_APP_KEY");
            // The bind request is sent with a null callback, so its result is neither checked nor
            // retried.
            HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/user_bind_pushinfo?", actionParam, null);

            // 绑定阿里云推送账号
            PushServiceFactory.getCloudPushService().bindAccount(App.getApp().getUserInfo().userid, new CommonCallback() {
                @Override
                public void onSuccess(String s) {
                    Log.d("alipush", "bindAccount cloudchannel success");
                }

                @Override
                public void onFailed(String s, String s1) {
                    Log.d("alipush", "bindAccount cloudchannel failed -- errorcode:" + s + " -- errorMessage:" + s1);
                }
            });
            CrashReport.setUserId(App.getApp().getUserInfo().userid);

            // The intent is stored so onDestroy can stop the same service.
            mXmppIntent = new Intent(this, XmppService.class);
            startService(mXmppIntent);
        }
    }

    /**
     * Only the chat service is stopped here; the push binding and crash-report user id set at
     * login are left unchanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginOut(LoginOutData data) {
        // The chat of the signed-out user ends with the account.
        stopService(new Intent(this, XmppService.class));
    }

    private void addXmppEventReceiver() {
        mXmppReceiver = new XmppReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bratetix.onetwo.XmppReceiver_action");
        // From API 33 the overload with an export flag is used; RECEIVER_NOT_EXPORTED keeps
        // broadcasts from other apps on this action from reaching the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mXmppReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mXmppReceiver, filter);
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        mainbottomview = (Main2BottomView) findViewById(R.id.mainbottomview);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The icons loaded here are released by recycleIcons in onDestroy, after the view is found
        // in onFindView.
        mainbottomview.loadIcons();
    }

    @Override
    protected void onDestroy() {
        LocationHelper.getInstance().destroy();
        if (mExecutorService != null) {
            // shutdown stops new tasks, and shutdownNow then interrupts the start-up fetch if it
            // is still in progress.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // The null checks cover whichever network listener branch ran, or neither, so
        // unregistering never targets something that was not registered.
        if (mNetWorkChangeReceiver != null) {
            unregisterReceiver(mNetWorkChangeReceiver);
        }
        if (connectivityManager != null) {
            if (mNetworkCallback != null) {
                connectivityManager.unregisterNetworkCallback(mNetworkCallback);
            }
            connectivityManager = null;
        }
        if (mXmppReceiver != null) {
            unregisterReceiver(mXmppReceiver);
        }
        if (mXmppIntent != null) {
            stopService(mXmppIntent);
        }
        // Unregistering before super.onDestroy stops main-thread events from reaching an activity
        // being torn down.
        EventBus.getDefault().unregister(this);
        mainbottomview.recycleIcons();
        super.onDestroy();
    }

    // 网络状态监听
    private void addNetWorkChangeListener() {
        // From API 24 a NetworkCallback is used; older versions fall back to the
        // CONNECTIVITY_ACTION broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // A request built with no added capabilities, so availability and loss are reported
            // for any network matched by the default request.
            NetworkRequest build = new NetworkRequest.Builder().build();
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Each change is posted as a new NetWorkStatus from the connectivity callback
                    // thread; subscribers choose their own delivery thread.
                    NetWorkStatus netWorkStatus = new NetWorkStatus();
                    netWorkStatus.available = true;
                    EventBus.getDefault().post(netWorkStatus);
                }

                @Override
                public void onLost(Network network) {
                    NetWorkStatus netWorkStatus = new NetWorkStatus();
                    netWorkStatus.available = false;
                    EventBus.getDefault().post(netWorkStatus);
                }
            };
            connectivityManager.requestNetwork(build, mNetworkCallback);
        } else {
            mNetWorkChangeReceiver = new NetWorkChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mNetWorkChangeReceiver, filter);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetXmppEvent(XmppEvent event) {
        // The event handles itself, given this activity as its context, on the main thread.
        event.open(this);
    }

    /**
     * Log tag shared by every start-up fetch so their start, success and done lines can be
     * filtered together.
     */
    private static final String TAG_GETDATA = "tag_getdata";

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeTag(MainTag mainTag) {
        mainbottomview.selectTab(mainTag.tag);
    }


    @Override
    public void onBackPressed() {
        exitApp();
    }

    /**
     * Lets other components trigger the same double-press exit through EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackPressed(BackPressed pressed) {
        exitApp();
    }

    private void exitApp() {
        // Double-press rule: first press at 10000 ms toasts and stores 10000; a press at 11500 is
        // within 2000 ms and backgrounds the task; a press at 13000 is 3000 ms later and toasts
        // again.
        if (DateUtils.now() - lastBackPressMs > exitDuration) {
            lastBackPressMs = DateUtils.now();
            showToastShort(getResources().getString(R.string.Main_txt_1));
        } else {
            // lastBackPressMs is not updated here, so another press within two seconds of the
            // stored time also backgrounds the task.
            moveTaskToBack(true);
        }
    }

    private void getSomeData() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        // One task runs the fetches one after another in this fixed order on a single pool thread;
        // because each fetch catches its own parse errors, a bad response stops only that fetch.
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                getAllGift();
                getAllGiftCate();
                getAllZuoJia();
                getAllCity();
                loadMusic();
            }
        });

    }


    /**
     * Fills two local tables in separate stages, each skipped when its table already has enough
     * rows. This means a full network download happens only while the database is incomplete.
     */
    private void getAllCity() {
        Log.d(TAG_GETDATA, "getAllCity: start");
        CityAllDao cityAllDao = App.getApp().getAppDB().cityAllDao();
        List<CityAllTable> allcity = cityAllDao.getAll();
        ArrayList<CityAllTable> list = (ArrayList<CityAllTable>) allcity;
        // Below 341 stored rows the whole flat city list is downloaded again; existing rows are
        // not cleared first.
        if (list == null || list.size() < 341) {//把pinyin都读出来

            Response response = HttpClient.getInstance().getSync(ApiEndpoints.API_BASE_URL + "w11/region/cities?", null, new HttpCallback() {
            });
            if (response != null) {
                String result = null;
                try {
                    // A body read failure leaves result null, which skips parsing.
                    result = response.body().string();
                } catch (IOException e) {
                }
                if (result != null) {
                    try {
                        Gson gson = new Gson();
                        CityListResponse cityListResponse = gson.fromJson(result, CityListResponse.class);
                        // A missing api_code throws NullPointerException inside the try, so the
                        // response is dropped without inserting anything.
                        if (cityListResponse.getApi_code().equals("200")) {
                            ArrayList<City> data = cityListResponse.data;
                            if (data != null && data.size() != 0) {
                                // Local ids are assigned from 1 in response order rather than
                                // taken from the server, which goes into cityid; three cities get
                                // ids 1, 2 and 3.
                                long index = 1;
                                for (City city : data) {
                                    CityAllTable cityAllTable = new CityAllTable();
                                    cityAllTable.code = city.code;
                                    cityAllTable.name = city.region_name;
                                    cityAllTable.pinyin = city.pinyin;
                                    cityAllTable.cityid = city.id;
                                    cityAllTable.id = index;
                                    cityAllDao.insert(cityAllTable);
                                    index++;
                                }
                                Log.d(TAG_GETDATA, "getAllCity: pinyin success");
                            }

                        }

                    } catch (Exception e) {
                    }
                }
            }
        }

        //把cityresponse的省省拉出来，循环读city。
        ProvinceDao provinceDao = App.getApp().getAppDB().provinceDao();
        CityDao cityDao = App.getApp().getAppDB().cityDao();
        App.getApp().getAppDB().districtDao();


        List<CityTable> all = cityDao.getAll();
        ArrayList<CityTable> cityTables = (ArrayList<CityTable>) all;
        // Below 362 stored cities, the provinces are downloaded, followed by one synchronous
        // request per province for its cities.
        if (cityTables == null || cityTables.size() < 362) {//把所有city都查出来

            Response response = HttpClient.getInstance().getSync(ApiEndpoints.API_BASE_URL + "w11/region/province?", null, new HttpCallback() {
            });
            if (response != null) {
                String result = null;
                try {
                    result = response.body().string();
                } catch (IOException e) {
                }
                if (result != null) {
                    try {
                        Gson gson = new Gson();
                        CityListResponse cityListResponse = gson.fromJson(result, CityListResponse.class);
                        if (cityListResponse.getApi_code().equals("200")) {
                            ArrayList<City> data = cityListResponse.data;
                            if (data != null && data.size() != 0) {
                                // The two counters are independent: if the first province yields
                                // 17 cities, they get ids 1 to 17, and the second province's
                                // cities start at 18.
                                long provinceindex = 1;
                                long cityindex = 1;
                                for (City province : data) {//在循环中添加入该Province所在的市
                                    ProvinceTable provinceTable = new ProvinceTable();
                                    provinceTable.code = province.code;
                                    provinceTable.name = province.region_name;
                                    provinceTable.id = provinceindex;
                                    provinceTable.provinceid = province.id;
                                    provinceDao.insert(provinceTable);//把该省添加到table中
                                    provinceindex++;//省列表下标自增

                                    // One blocking request per province, so this stage's running
                                    // time grows with the number of provinces.
                                    Response cityresponse = HttpClient.getInstance().getSync(ApiEndpoints.API_BASE_URL + "w11/region/city/" + province.id + "?", null, new HttpCallback());
                                    if (cityresponse != null) {
                                        String cityresult = null;
                                        try {
                                            cityresult = cityresponse.body().string();
                                        } catch (IOException e) {
                                        }
                                        // If the body read failed, cityresult is null, Gson
                                        // returns null and the api_code check throws; the catch
                                        // then skips only this province's cities.
                                        try {
                                            CityListResponse provinceCitiesResponse = gson.fromJson(cityresult, CityListResponse.class);
                                            if (provinceCitiesResponse.getApi_code().equals("200")) {
                                                ArrayList<City> citydata = provinceCitiesResponse.data;
                                                if (citydata != null && citydata.size() != 0) {
                                                    // 添加市数据
                                                    for (City city : citydata) {
                                                        CityTable cityTable = new CityTable();
                                                        cityTable.code = city.code;
                                                        cityTable.name = city.region_name;
                                                        // Cities reference the province by its local
                                                        // sequential id, not by the server id kept in
                                                        // provinceid.
                                                        cityTable.province_id = provinceTable.id;
                                                        cityTable.id = cityindex;
                                                        cityTable.cityid = city.id;
                                                        cityDao.insert(cityTable);
                                                        cityindex++;
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                    }

                                }
                                Log.d(TAG_GETDATA, "getAllCity: province and city success");
                            }
                        }

                    } catch (Exception e) {
                    }
                }

            }
        }
        Log.d(TAG_GETDATA, "getAllCity: done");
    }

    /**
     * Gift categories are cached only when the response has code 200 and at least one item, so an
     * empty or failed reply keeps the previously saved categories.
     */
    private void getAllGiftCate() {
        Log.d(TAG_GETDATA, "getAllGiftCate: start");
        Response response = HttpClient.getInstance().getSync(ApiEndpoints.API_BASE_URL + "w11/gift/cate?", null, new HttpCallback() {
        });
        if (response != null) {
            String result = null;
            try {
                result = response.body().string();
            } catch (IOException e) {
            }
            if (result != null) {
                try {
                    Gson gson = new Gson();
                    GiftCateResponse giftCateResponse = gson.fromJson(result, GiftCateResponse.class);
                    if (giftCateResponse.getApi_code().equals("200")) {
                        ArrayList<GiftCateItem> data = giftCateResponse.data;
                        if (data != null && data.size() != 0) {
                            App.getApp().saveGiftCateToPreference(data);
                            Log.d(TAG_GETDATA, "getAllGiftCate: success");
                        }
                    }

                } catch (Exception e) {
                }
            }

        }
        Log.d(TAG_GETDATA, "getAllGiftCate: done");
    }

    private void getAllGift() {
        Log.d(TAG_GETDATA, "getAllGift: start");
        // Requests page 0 with num 1000 in one call; no further pages are requested.
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("page", "0");
        actionParam.put("num", "1000");
        Response response = HttpClient.getInstance().getSync(ApiEndpoints.API_BASE_URL + "w11/gift/list?", actionParam, new HttpCallback() {
        });
        if (response != null) {
            String result = null;
            try {
                result = response.body().string();
            } catch (IOException e) {
            }
            if (result != null) {
                try {
                    Gson gson = new Gson();
                    GiftListResponse giftListResponse = gson.fromJson(result, GiftListResponse.class);
                    if (giftListResponse.getApi_code().equals("200")) {
                        ArrayList<Gift> data = giftListResponse.data;
                        // An empty list is not saved, so earlier cached gifts stay in place.
                        if (data != null && data.size() != 0) {
                            App.getApp().saveGiftListToPreference(data);
                            Log.d(TAG_GETDATA, "getAllGift: success");
                        }
                    }

                } catch (Exception e) {
                }
            }

        }
        Log.d(TAG_GETDATA, "getAllGift: done");
    }

    private void getAllZuoJia() {
        Log.d(TAG_GETDATA, "getAllZuoJia: start");
        Response response = HttpClient.getInstance().getSync(ApiEndpoints.API_BASE_URL + "w11/horse/list?", null, new HttpCallback() {
        });
        if (response != null) {
            String result = null;
            try {
                result = response.body().string();
            } catch (IOException e) {
            }
            if (result != null) {
                try {
                    Gson gson = new Gson();
                    HorseListResponse horseListResponse = gson.fromJson(result, HorseListResponse.class);
                    if (horseListResponse.getApi_code().equals("200")) {
                        // Unlike the gift fetches, a 200 response is saved even when its data is
                        // null or empty, replacing the cached horse list.
                        ArrayList<HorseGroup> data = horseListResponse.data;
                        App.getApp().saveHorseListToPreference(data);
                        Log.d(TAG_GETDATA, "getAllZuoJia: success");
                    }

                } catch (Exception e) {
                }
            }

        }
        Log.d(TAG_GETDATA, "getAllZuoJia: done");
    }

    /**
     * Downloads the configured background music once, naming the local file after the last path
     * segment of music_url. For example, a URL ending in "/bgm/a.mp3" becomes ROOM_DIR + "a.mp3".
     */
    private void loadMusic() {
        AppConfig appConfig = App.getApp().getAppConfig();
        String music_url = appConfig.music_url;
        if (TextUtils.isEmpty(music_url)) {
            return;
        }
        // Everything after the last slash is taken, so a query string stays part of the file name,
        // for example "a.mp3?v=2".
        String[] split = appConfig.music_url.split("/");
        String musicname = split[split.length - 1];
        String localfilepath = StoragePaths.ROOM_DIR + musicname;
        // An existing local copy ends the method, so a changed file behind the same name is not
        // downloaded again.
        if (new File(localfilepath).exists()) {
            return;
        }
        String tempfile = StoragePaths.TEMP_DIR + musicname;
        // The download goes to the temp directory first, so an interrupted download never leaves a
        // partial file at the path checked above.
        boolean result = HttpClient.getInstance().downloadFileSync(music_url, tempfile, null);
        if (result) {

            try {
                FileUtil.copyFile(tempfile, localfilepath);
            } catch (IOException e) {
                // A failed copy deletes the partial destination, so the existence check fails next
                // time and the download is retried.
                new File(localfilepath).delete();
            }
        }
    }


}
