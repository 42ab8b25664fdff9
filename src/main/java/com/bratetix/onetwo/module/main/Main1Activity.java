/*
 * Serves as the app's main container screen after login: it opens the home screen, binds the
 * signed-in user to push and crash reporting, starts the chat service and relays app-wide events
 * from EventBus to the bottom tab bar and back handling. Network availability reaches the rest of
 * the app as NetWorkStatus events, through a connectivity callback on Android 7+ or a broadcast
 * receiver on older versions. On creation a single background task fetches gifts, gift categories,
 * mounts, web game assets and region data in a fixed order. Results are cached in preferences,
 * database tables or files, and every fetch swallows its own errors so the later fetches still
 * run. Everything registered in afterOnCreate and onCreate is torn down in onDestroy, so additions
 * to one side need a matching release on the other.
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
import com.bratetix.onetwo.module.home.Home1Activity;
import com.bratetix.onetwo.module.main.view.Main1BottomView;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.util.DateUtils;
import lib.util.FileUtil;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class Main1Activity extends BaseActivity {
    /**
     * Window in milliseconds within which a second back press sends the task to the background
     * instead of showing the hint toast again.
     */
    private static final long exitDuration = 2000;
    private static final String TAG_GETDATA = "tag_getdata";
    /**
     * Time of the last back press that showed the toast; starting at 0 makes the first press fall
     * outside the window as long as DateUtils.now() exceeds exitDuration.
     */
    private long lastBackPressMs = 0L;
    private Main1BottomView mainbottomview;
    /**
     * Only set on Android 7+, so onDestroy must null-check it before unregistering the callback.
     */
    private ConnectivityManager connectivityManager;//网络变化的监听实例
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    /**
     * Only set below Android 7; exactly one of this and mNetworkCallback is ever created.
     */
    private NetWorkChangeReceiver mNetWorkChangeReceiver;//网络变化的监听
    /**
     * Created lazily by getSomeData and shut down in onDestroy, which interrupts any fetch still
     * running.
     */
    private ExecutorService mExecutorService;
    private XmppReceiver mXmppReceiver;
    /**
     * Kept so onDestroy can stop the same service it started in afterOnCreate.
     */
    private Intent mXmppIntent;
    /**
     * gamePath is the remote prefix that getWebStartSrc strips to build local paths, so it must
     * match the start of every asset URL exactly.
     */
    private String gamePath = ApiEndpoints.API_BASE_URL + "game/";
    private String gameVersion = "select_game0915/";

    /**
     * Passing null builds a fresh Intent; passing an Intent retargets it to this activity while
     * keeping the caller's extras and flags, so callers can forward data into onNewIntent.
     */
    public static void startFrom(Context context, Intent i) {
        if (i == null) {
            i = new Intent(context, Main1Activity.class);
        } else {
            i.setClass(context, Main1Activity.class);
        }

        context.startActivity(i);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main1);
    }


    /**
     * When the activity is already running and receives a new Intent, the home screen is opened
     * again instead of reading the new Intent's contents.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Home1Activity.startFrom(this);
    }

    /**
     * Registration comes before super.onCreate, and onDestroy unregisters near its end; both
     * subscribe and unsubscribe must stay paired or EventBus keeps a reference to a destroyed
     * activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs the startup sequence: user info, home screen, location, push and crash report binding
     * by user id, connectivity listening, the chat service and its receiver, and finally the
     * background data fetch.
     */
    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        getSelfUserInfo();//获取自己的信息
        Home1Activity.startFrom(this);
        LocationHelper.init(this);//初始化定位
        // Binds the push channel to the current user's id so server pushes target this account;
        // the result is only logged and a failure does not block startup.
        PushServiceFactory.getCloudPushService().bindAccount(App.getApp().getUserInfo().userid, new CommonCallback() {

            @Override
            public void onSuccess(String s) {
                Log.d("alipush", "bindAccount cloudchannel success");
            }

            @Override
            public void onFailed(String code, String errorMessage) {
                Log.d("alipush", "bindAccount cloudchannel failed -- errorcode:" + code + " -- errorMessage:" + errorMessage);
            }
        });
        CrashReport.setUserId(App.getApp().getUserInfo().userid);
        addNetWorkChangeListener();//添加网络状态变化的监听
        mXmppIntent = new Intent(this, XmppService.class);
        startService(mXmppIntent);
        addXmppEventReceiver();
        getSomeData();
    }

    /**
     * Listens for the app's own chat broadcast action; from API 33 the RECEIVER_NOT_EXPORTED flag
     * keeps broadcasts from other apps out, while older versions use the plain overload.
     */
    private void addXmppEventReceiver() {
        mXmppReceiver = new XmppReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bratetix.onetwo.XmppReceiver_action");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mXmppReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mXmppReceiver, filter);
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        mainbottomview = (Main1BottomView) findViewById(R.id.mainbottomview);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        mainbottomview.loadIcons();
    }


    /**
     * Releases in turn the location client, executor, connectivity listeners, chat receiver and
     * service, EventBus subscription and tab icons; the null checks matter because only one
     * connectivity path was registered for the running API level.
     */
    @Override
    protected void onDestroy() {
        LocationHelper.getInstance().destroy();//销毁定位客户端
        if (mExecutorService != null) {
            // shutdownNow follows shutdown so the pending data task is also interrupted rather
            // than left running after the activity is gone.
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        if (mNetWorkChangeReceiver != null) {//注销网络状态监听器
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
        stopService(mXmppIntent);
        EventBus.getDefault().unregister(this);
        mainbottomview.recycleIcons();
        super.onDestroy();
    }

    /**
     * 添加网络状态变化的监听
     */
    private void addNetWorkChangeListener() {
        // On Android 7+ a NetworkCallback is used; lower versions fall back to the
        // CONNECTIVITY_ACTION broadcast handled by NetWorkChangeReceiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//7或者以上版本
            connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A request built with no extra settings uses the builder's default capabilities, so
            // any network matching them drives onAvailable and onLost.
            NetworkRequest request = new NetworkRequest.Builder().build();
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                //当网络恢复时调用
                @Override
                public void onAvailable(Network network) {
                    // Each change is posted as a NetWorkStatus event rather than handled here, so
                    // any EventBus subscriber can react to connectivity; the callback runs off the
                    // main thread, so subscribers choose their own thread mode.
                    NetWorkStatus event = new NetWorkStatus();
                    event.available = true;
                    EventBus.getDefault().post(event);
                }

                //当网络切断时调用
                @Override
                public void onLost(Network network) {
                    NetWorkStatus event = new NetWorkStatus();
                    event.available = false;
                    EventBus.getDefault().post(event);
                }
            };
            connectivityManager.requestNetwork(request, mNetworkCallback);
        } else {//低于7的版本
            //使用注册器
            mNetWorkChangeReceiver = new NetWorkChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mNetWorkChangeReceiver, intentFilter);
        }

    }


    /**
     * Chat events are delivered on the main thread and open themselves with this activity as the
     * context, so they can start screens or show UI.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetXmppEvent(XmppEvent event) {
        event.open(this);
    }

    /**
     * Lets other screens switch the bottom tab by posting a MainTag event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeTag(MainTag tag) {
        mainbottomview.selectTab(tag.tag);
    }

    @Override
    public void onBackPressed() {
        exitApp();
    }

    /**
     * Other components post BackPressed to reuse the same double-press exit behaviour as the
     * system back key.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackPressed(BackPressed b) {
        exitApp();
    }


    /**
     * Example: a press at 10000 shows the toast and stores 10000; a press at 11500 gives 1500, not
     * above 2000, so the task moves back; a press at 12500 instead gives 2500 and shows the toast
     * again. A gap of exactly 2000 counts as inside the window.
     */
    private void exitApp() {
        if (DateUtils.now() - lastBackPressMs > exitDuration) {
            lastBackPressMs = DateUtils.now();
            showToastShort(getResources().getString(R.string.Main_txt_1));
        } else {
            // moveTaskToBack keeps the activity and its services alive instead of finishing it.
            moveTaskToBack(true);
        }
    }

    /*
    获取2阶段的数据
     */
    private void getSomeData() {
        // One task runs all five fetches one after another on a single pool thread, so each
        // blocking call waits for the previous one; each fetch catches its own failures, so one
        // failing does not stop the rest.
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                //2邦 拿礼物
                getAllGift();
                //3邦拿礼物分类
                getAllGiftCate();
                //4坐骑分类跟礼物一起，在礼物后面
                getAllZuoJia();
                //5GameUrl
                getWebStartSrc();
                //6全国城市
                getAllCity();
            }
        });
    }

    /**
     * Mirrors a fixed set of web game assets into local storage, fetching only the ones not
     * already present, so later launches skip files that were cached.
     */
    private void getWebStartSrc() {

        ArrayList<String> url_list = new ArrayList<>();

        url_list.add(gamePath + gameVersion + "libs/modules/egret/egret.min.js");
        url_list.add(gamePath + gameVersion + "libs/modules/egret/egret.web.min.js");
        url_list.add(gamePath + gameVersion + "libs/modules/game/game.min.js");
        url_list.add(gamePath + gameVersion + "libs/modules/res/res.min.js");
        url_list.add(gamePath + gameVersion + "libs/modules/eui/eui.min.js");
        url_list.add(gamePath + gameVersion + "libs/modules/tween/tween.min.js");
        url_list.add(gamePath + gameVersion + "libs/modules/socket/socket.min.js");
        url_list.add(gamePath + gameVersion + "polyfill/promise.min.js");
        url_list.add(gamePath + gameVersion + "main.min.js?20170914");
        url_list.add(gamePath + gameVersion + "resource/assets/game/bg.png");
        url_list.add(gamePath + gameVersion + "resource/default.res.json?20170914");
        url_list.add(gamePath + gameVersion + "resource/default.thm.json?20170914");
        url_list.add(gamePath + gameVersion + "resource/assets/egret_icon.png");
        url_list.add(gamePath + gameVersion + "resource/config/description.json");
        url_list.add(gamePath + gameVersion + "resource/assets/game/bg.png?20170711");
        url_list.add(gamePath + gameVersion + "resource/assets/game/btn_close.png");
        url_list.add(gamePath + gameVersion + "resource/assets/game/btn_gameroom.png");
        url_list.add(gamePath + gameVersion + "resource/assets/game/btn_liveroom.png");
        url_list.add(gamePath + gameVersion + "resource/assets/game/m_brlhj.png");
        url_list.add(gamePath + gameVersion + "resource/assets/game/m_brxb.png");
        url_list.add(gamePath + gameVersion + "resource/assets/game/m_ddz.png");
        url_list.add(gamePath + gameVersion + "resource/assets/game/m_dzzb.png");
        url_list.add(gamePath + gameVersion + "resource/assets/game/m_ebg.png");
        url_list.add(gamePath + gameVersion + "resource/assets/game/m_sgnn.png");
        url_list.add(gamePath + gameVersion + "resource/assets/game/title.json");
        url_list.add(gamePath + gameVersion + "resource/assets/game/title.png?20170704");
        url_list.add(gamePath + gameVersion + "resource/assets/game/m_hdtb.png");
        url_list.add(gamePath + gameVersion + "resource/assets/game/open.png");
        url_list.add(gamePath + gameVersion + "resource/assets/game/close.png");
        url_list.add(gamePath + gameVersion + "resource/assets/game/m_baozhiwang.png");
        url_list.add(gamePath + gameVersion + "resource/assets/game/m_zhuawawa.png");
        url_list.add(gamePath + gameVersion + "resource/assets/game/m_huanlebuyu.png");
        url_list.add(gamePath + gameVersion + "resource/assets/game/m_huanlesaima.png");
        url_list.add(gamePath + gameVersion + "resource/assets/game/m_jiya.png");
        url_list.add(gamePath + gameVersion + "resource/assets/game/dw1.png");


        // 本地缺失的资源先下载到临时目录，成功后再复制到网页目录
        for (String path : url_list) {
            // Removing gamePath leaves a path relative to it that still starts with gameVersion,
            // e.g. gamePath + "select_game0915/polyfill/promise.min.js" becomes
            // "select_game0915/polyfill/promise.min.js" under WEB_DIR; query suffixes stay in the
            // name, so two URLs differing only by query are cached as separate files.
            String newPath = path.replace(gamePath, "");
            File file = new File(StoragePaths.WEB_DIR + newPath);
            if (!file.exists()) {
                File down = new File(StoragePaths.TEMP_DIR + newPath);
                // The download goes to TEMP_DIR and is copied into WEB_DIR only when
                // downloadFileSync reports success, so a failed download leaves the web file
                // missing and it is tried again on the next launch.
                boolean sync = HttpClient.getInstance().downloadFileSync(path, down.getAbsolutePath(), null);
                if (sync) {
                    FileUtil.tryCopyFile(down.getAbsolutePath(), file.getAbsolutePath());
                }
            }
        }
    }


    /**
     * Fills two separate region stores: a flat city table, and a province table with cities linked
     * to provinces. Each store is refetched only when its row count is below a fixed threshold.
     */
    private void getAllCity() {
        Log.d(TAG_GETDATA, "getAllCity: start");

        CityAllDao cityAllDao = App.getApp().getAppDB().cityAllDao();

        Response responseBody = null;
        ArrayList<CityAllTable> citys = (ArrayList<CityAllTable>) cityAllDao.getAll();
        // Rows are inserted without clearing existing ones, and the local ids restart at 1 on
        // every refill.
        if (citys == null || citys.size() < 341) {

            responseBody = HttpClient.getInstance().getSync(ApiEndpoints.API_BASE_URL + "w11/region/cities?", null, new HttpCallback() {
            });
            if (responseBody != null) {
                String s = null;
                try {
                    s = responseBody.body().string();
                } catch (IOException e) {
                }
                if (s != null) {
                    try {
                        Gson gson = new Gson();
                        CityListResponse response = gson.fromJson(s, CityListResponse.class);
                        // api_code is compared as a string; a missing code or body throws inside
                        // this try, which drops the whole flat city list silently.
                        if (response.getApi_code().equals("200")) {
                            ArrayList<City> cities = response.data;
                            if (cities != null && cities.size() != 0) {
                                long id = 1;
                                for (City city : cities) {
                                    CityAllTable allTable = new CityAllTable();
                                    allTable.code = city.code;
                                    allTable.name = city.region_name;
                                    allTable.pinyin = city.pinyin;
                                    allTable.cityid = city.id;
                                    // Local ids follow response order starting at 1, while cityid
                                    // keeps the server id.
                                    allTable.id = id;
                                    cityAllDao.insert(allTable);
                                    id++;
                                }
                                Log.d(TAG_GETDATA, "getAllCity: pinyin success");
                            }
                        }
                    } catch (Exception e) {
                    }
                }

            }
        }

        ProvinceDao provinceDao = App.getApp().getAppDB().provinceDao();

        CityDao cityDao = App.getApp().getAppDB().cityDao();

        // The refill check counts only the province-linked city table, not the province table, so
        // provinces are refetched whenever too few such cities exist.
        ArrayList<CityTable> all = (ArrayList<CityTable>) cityDao.getAll();
        if (all == null || all.size() < 362) {

            responseBody = HttpClient.getInstance().getSync(ApiEndpoints.API_BASE_URL + "w11/region/province?", null, new HttpCallback() {
            });
            if (responseBody != null) {
                try {
                    String s = null;
                    try {
                        s = responseBody.body().string();
                    } catch (IOException e) {
                    }
                    if (s != null) {
                        Gson gson = new Gson();

                        CityListResponse response = gson.fromJson(s, CityListResponse.class);
                        if (response.getApi_code().equals("200")) {
                            ArrayList<City> provinces = response.data;
                            if (provinces != null && provinces.size() != 0) {
                                // Province and city ids are separate local counters; cityId keeps
                                // counting across provinces, so if the first province has three
                                // cities (ids 1 to 3) the second province's first city gets id 4.
                                long provinceId = 1;
                                long cityId = 1;
                                for (City province : provinces) {
                                    ProvinceTable pt = new ProvinceTable();
                                    pt.code = province.code;
                                    pt.name = province.region_name;
                                    pt.id = provinceId++;
                                    pt.provinceid = province.id;
                                    provinceDao.insert(pt);

                                    // One request per province, issued one after another on this
                                    // thread. A parse error or an IOException while reading the
                                    // body below only skips that province's cities.
                                    Response cityResponseBody = HttpClient.getInstance().getSync(ApiEndpoints.API_BASE_URL + "w11/region/city/" + province.id + "?", null, new HttpCallback());
                                    if (cityResponseBody != null) {
                                        String cs = null;
                                        try {
                                            cs = cityResponseBody.body().string();
                                        } catch (IOException e) {
                                        }
                                        try {
                                            // If reading the body failed, cs is null and Gson
                                            // returns null, so getApi_code throws and the catch
                                            // below skips just this province's cities.
                                            CityListResponse cityListResponse = gson.fromJson(cs, CityListResponse.class);
                                            if (cityListResponse.getApi_code().equals("200")) {
                                                ArrayList<City> provinceCities = cityListResponse.data;
                                                if (provinceCities != null && provinceCities.size() != 0) {
                                                    for (City city : provinceCities) {
                                                        CityTable ct = new CityTable();
                                                        ct.code = city.code;
                                                        ct.name = city.region_name;
                                                        // Cities link to the local province id assigned
                                                        // above, not to the server's province id.
                                                        ct.province_id = pt.id;
                                                        ct.id = cityId++;
                                                        ct.cityid = city.id;
                                                        cityDao.insert(ct);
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
                    }
                } catch (Exception e) {
                }
            }
        }
        Log.d(TAG_GETDATA, "getAllCity: done");
    }


    /**
     * Gift categories are stored in preferences only when the list is non-empty, so an empty or
     * failed response keeps whatever was saved before.
     */
    private void getAllGiftCate() {
        Log.d(TAG_GETDATA, "getAllGiftCate: start");
        Response responseBody = HttpClient.getInstance().getSync(ApiEndpoints.API_BASE_URL + "w11/gift/cate?", null, new HttpCallback() {
        });
        if (responseBody != null) {
            String s = null;
            try {
                s = responseBody.body().string();
            } catch (IOException e) {
            }
            if (s != null) {
                try {
                    Gson gson = new Gson();
                    GiftCateResponse response = gson.fromJson(s, GiftCateResponse.class);
                    if (response.getApi_code().equals("200")) {
                        ArrayList<GiftCateItem> cates = response.data;
                        if (cates != null && cates.size() != 0) {
                            App.getApp().saveGiftCateToPreference(cates);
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
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        // Asks for page 0 with up to 1000 items, so only the first page the server returns is
        // cached.
        param.put("page", "0");
        param.put("num", "1000");

        Response responseBody = HttpClient.getInstance().getSync(ApiEndpoints.API_BASE_URL + "w11/gift/list2?", param, new HttpCallback() {
        });

        if (responseBody != null) {
            String s = null;
            try {
                s = responseBody.body().string();
            } catch (IOException e) {
            }
            if (s != null) {
                try {
                    GiftListResponse response = new Gson().fromJson(s, GiftListResponse.class);
                    if (response.getApi_code().equals("200")) {
                        ArrayList<Gift> gifts = response.data;
                        if (gifts != null && gifts.size() != 0) {
                            // Like the categories, the gift list is saved only when non-empty,
                            // leaving any earlier saved list in place otherwise.
                            App.getApp().saveGiftListToPreference(gifts);
                            Log.d(TAG_GETDATA, "getAllGift: success");
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
        Log.d(TAG_GETDATA, "getAllGift: done");
    }

    /**
     * Fetches the mount list and saves it to preferences.
     */
    private void getAllZuoJia() {
        Log.d(TAG_GETDATA, "getAllZuoJia: start");
        Response responseBody = HttpClient.getInstance().getSync(ApiEndpoints.API_BASE_URL + "w11/horse/list?", null, new HttpCallback() {
        });
        if (responseBody != null) {
            String s = null;
            try {
                s = responseBody.body().string();
            } catch (IOException e) {
            }
            if (s != null) {
                try {
                    HorseListResponse response = new Gson().fromJson(s, HorseListResponse.class);
                    if (response.getApi_code().equals("200")) {

                        // Unlike the gift fetches, the list is saved without a null or empty
                        // check, so an empty or missing data field replaces the stored mounts.
                        ArrayList<HorseGroup> list = response.data;

                        App.getApp().saveHorseListToPreference(list);
                        Log.d(TAG_GETDATA, "getAllZuoJia: success");

                    }
                } catch (Exception e) {
                }
            }
        }
        Log.d(TAG_GETDATA, "getAllZuoJia: done");
    }
}
