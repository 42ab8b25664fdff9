/*
 * Runs the app's main screen. On start it refreshes a logged-in user's profile and opens the home
 * screen. It starts location and binds push, crash-report and XMPP-service identity to the user,
 * then registers the network and XMPP listeners. It also downloads gift, mount and region data on
 * a background thread into preferences and the local database. EventBus ties the pieces together:
 * network changes post NetWorkStatus, XMPP broadcasts arrive as XmppEvent, MainTag switches the
 * bottom tab and BackPressed runs the exit logic. onDestroy undoes each registration that was
 * made.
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
import com.bratetix.onetwo.db.city.CityAllDao;
import com.bratetix.onetwo.db.city.CityDao;
import com.bratetix.onetwo.db.city.CityAllTable;
import com.bratetix.onetwo.db.city.CityTable;
import com.bratetix.onetwo.db.city.ProvinceDao;
import com.bratetix.onetwo.db.city.ProvinceTable;
import com.bratetix.onetwo.module.home.HomeActivity;
import com.bratetix.onetwo.module.login.LoginSuccessData;
import com.bratetix.onetwo.module.main.view.MainBottomView;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;

import lib.util.DateUtils;

import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * Fields stay null until the step that needs them runs, so onDestroy checks each one before
 * releasing it.
 */
public class MainActivity extends BaseActivity {

    /**
     * Time in ms of the back press that last showed the exit toast; the initial 0 makes the first
     * press always show the toast.
     */
    private long lastBackPressMs;
    /**
     * Window in ms within which a second back press sends the task to the background.
     */
    private static final long exitDuration = 2000;
    private MainBottomView mainbottomview;

    /**
     * Created lazily in getSomeData and shut down in onDestroy.
     */
    private ExecutorService mExecutorService;
    private NetWorkChangeReceiver mNetWorkChangeReceiver;
    /**
     * Set only when a user is logged in, so onDestroy stops the service only if it was started
     * here.
     */
    private Intent mXmppIntent;
    private XmppReceiver mXmppReceiver;
    /**
     * Set only on API 24 and up, where a NetworkCallback replaces the broadcast receiver used on
     * older versions.
     */
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    public MainActivity() {
        lastBackPressMs = 0;
    }

    /**
     * A caller's intent is reused, keeping its extras and flags, and only retargeted to this
     * class; null gets a fresh intent.
     */
    public static void startFrom(Context from, Intent startIntent) {
        if (startIntent == null) {
            startIntent = new Intent(from, MainActivity.class);
        } else {
            startIntent.setClass(from, MainActivity.class);
        }
        from.startActivity(startIntent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Location is set up again whenever the existing activity receives a new intent.
        LocationHelper.init(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The subscriber is registered before super.onCreate runs, so it is in place for the rest
        // of creation.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        if (App.getApp().getUserInfo() != null) {
            getSelfUserInfo();//每次启动后都刷新一次个人信息
        }
        HomeActivity.startFrom(this);
        LocationHelper.init(this);
        // Applies the login bindings at startup for a user who is already logged in; the argument
        // is not read, so null is fine.
        onLoginSuccess(null);
        addNetWorkChangeListener();
        addXmppEventReceiver();
        // Starts the background data download; it must come after nothing else here, as it only
        // uses the executor and app-level stores.
        getSomeData();
    }

    /**
     * Runs at startup and again on each LoginSuccessData post; with no user info it does nothing.
     * Each call starts the XMPP service with a new intent.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginSuccess(LoginSuccessData loginSuccessData) {
        if (App.getApp().getUserInfo() != null) {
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
            mXmppIntent = new Intent(MainActivity.this, XmppService.class);
            startService(mXmppIntent);
        }
    }

    private void addXmppEventReceiver() {
        mXmppReceiver = new XmppReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(XmppReceiver.ACTION);
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(mXmppReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mXmppReceiver, intentFilter);
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        mainbottomview = (MainBottomView) findViewById(R.id.mainbottomview);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        mainbottomview.loadIcons();

    }

    @Override
    protected void onDestroy() {
        // Releases everything set up in afterOnCreate; each step is guarded because some
        // registrations happen only on certain API levels or when logged in.
        LocationHelper.getInstance().destroy();
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        // Registered only on the pre-API-24 path.
        if (mNetWorkChangeReceiver != null) {
            unregisterReceiver(mNetWorkChangeReceiver);
        }

        if (connectivityManager != null) {
            if (mNetworkCallback != null) {
                connectivityManager.unregisterNetworkCallback(mNetworkCallback);
                // Both references are cleared after unregistering so the callback and service are
                // not held.
                mNetworkCallback = null;
            }
            connectivityManager = null;
        }

        if (mXmppReceiver != null) {
            unregisterReceiver(mXmppReceiver);
        }
        if (mXmppIntent != null) {
            stopService(mXmppIntent);
        }
        EventBus.getDefault().unregister(this);
        // Releases the icons loaded in onInitViews.
        mainbottomview.recycleIcons();
        super.onDestroy();
    }

    private void addNetWorkChangeListener() {
        // An empty NetworkRequest matches the default capabilities. onAvailable and onLost wrap
        // the state in a NetWorkStatus and post it, so subscribers pick their own delivery thread,
        // because these callbacks do not run on the main thread.
        if (Build.VERSION.SDK_INT >= 24) {//API 24+ 使用 NetworkCallback 代替广播
            connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest request = new NetworkRequest.Builder()
                    .build();
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                /**
                 * 网络可用的回调
                 **/
                @Override
                public void onAvailable(Network network) {
                    NetWorkStatus networkstatusmsg = new NetWorkStatus();
                    networkstatusmsg.available = true;
                    EventBus.getDefault().post(networkstatusmsg);
                }

                /** 网络不可用的回调 **/
                @Override
                public void onLost(Network network) {
                    NetWorkStatus networkstatusmsg = new NetWorkStatus();
                    networkstatusmsg.available = false;
                    EventBus.getDefault().post(networkstatusmsg);
                }
            };
            // The callback stays registered until onDestroy unregisters it.
            connectivityManager.requestNetwork(request, mNetworkCallback);

        } else {
            // On older versions the CONNECTIVITY_ACTION broadcast is used instead.
            mNetWorkChangeReceiver = new NetWorkChangeReceiver();
            IntentFilter mfilter = new IntentFilter();
            mfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mNetWorkChangeReceiver, mfilter);
        }
    }


    /**
     * XmppReceiver posts these; open starts the screen that the event's type selects.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetXmppEvent(XmppEvent event) {
        event.open(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChangeTag(MainTag tag) {
        mainbottomview.selectTab(tag.tag);
    }

    /**
     * The system back key and BackPressed events, which MainBaseActivity posts, share the same
     * two-press exit.
     */
    @Override
    public void onBackPressed() {
        exitApp();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackPressed(BackPressed back) {
        exitApp();
    }

    /**
     * Example: with last = 0, a press at 10000 ms gives 10000 > 2000, so it stores 10000 and shows
     * the toast. A press at 11500 gives 1500, so the task moves to the background without
     * finishing. A gap of exactly 2000 also moves it back, because the test is strict.
     */
    private void exitApp() {
        if (DateUtils.now() - lastBackPressMs > exitDuration) {
            lastBackPressMs = DateUtils.now();
            showToastShort(getResources().getString(R.string.Main_txt_1));
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * The four downloads run in one task, one after another, in this order, since each uses a
     * blocking getSync and must stay off the main thread. A failure in one is caught inside it, so
     * the rest still run.
     */
    private void getSomeData() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                getAllGift();
                getAllGiftCate();
                getAllZuoJia();
                getAllCity();
            }
        });
    }

    private static final String TAG_GETDATA = "tag_getdata";

    /**
     * Two independent stages. First, the flat city table is filled from one request when it has
     * fewer than 341 rows. Then, when the city table has fewer than 362 rows, provinces are
     * fetched and their cities are loaded with one extra request per province.
     */
    private void getAllCity() {
        Log.d(TAG_GETDATA, "getAllCity: start");
        CityAllDao dao = App.getApp().getAppDB().cityAllDao();
        // The cast expects the DAO to hand back an ArrayList.
        ArrayList<CityAllTable> cities = (ArrayList<CityAllTable>) dao.getAll();
        if (cities == null || cities.size() < 341) {
            // Blocking call; null means no response, and then this stage is skipped.
            Response response = HttpClient.getInstance().getSync(ApiEndpoints.API_BASE_URL + "w11/region/cities?", null, new HttpCallback() {
            });
            if (response != null) {
                String r = null;
                try {
                    // The body can be read only once, so it is kept in r; a read failure leaves r
                    // null and skips parsing.
                    r = response.body().string();
                } catch (IOException e) {
                }
                if (r != null) {
                    try {
                        Gson gson = new Gson();
                        CityListResponse rd = gson.fromJson(r, CityListResponse.class);
                        // api_code is compared as a string. A null parse result throws here and is
                        // swallowed by the catch below, so nothing is inserted.
                        if (rd.getApi_code().equals("200")) {
                            ArrayList<City> datas = rd.data;
                            if (datas != null && datas.size() != 0) {//下载成功
                                // Local ids are numbered from 1 in server order, and the server's
                                // id is kept in cityid. For example, the third city received gets
                                // id 3.
                                long i = 1;
                                for (City city : datas) {
                                    CityAllTable temp = new CityAllTable();
                                    temp.code = city.code;
                                    temp.name = city.region_name;
                                    temp.pinyin = city.pinyin;
                                    temp.cityid = city.id;
                                    temp.id = i;
                                    dao.insert(temp);
                                    i++;
                                }
                                Log.d(TAG_GETDATA, "getAllCity: pinyin success");
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
        // The second stage runs even if the first one failed or was skipped.
        ProvinceDao pdao = App.getApp().getAppDB().provinceDao();
        CityDao cdao = App.getApp().getAppDB().cityDao();
        ArrayList<CityTable> citytables = (ArrayList<CityTable>) cdao.getAll();
        if (citytables == null || citytables.size() < 362) {
            Response presponse = HttpClient.getInstance().getSync(ApiEndpoints.API_BASE_URL + "w11/region/province?", null, new HttpCallback() {
            });
            if (presponse != null) {
                String pr = null;
                try {
                    pr = presponse.body().string();
                } catch (IOException e) {
                }
                if (pr != null) {
                    try {
                        ProvinceTable provinceTable;
                        CityTable cityTable;
                        Gson gson = new Gson();
                        CityListResponse prd = gson.fromJson(pr, CityListResponse.class);
                        if (prd.getApi_code().equals("200")) {
                            ArrayList<City> provinces = prd.data;
                            if (provinces != null && provinces.size() != 0) {//下载成功

                                // i numbers provinces, and j numbers cities across all provinces
                                // so city ids keep rising. For example, if province 1 has 2 cities
                                // they get ids 1 and 2, and province 2's first city gets 3.
                                long j = 1;
                                long i = 1;
                                for (City province : provinces) {
                                    provinceTable = new ProvinceTable();
                                    provinceTable.code = province.code;
                                    provinceTable.name = province.region_name;
                                    provinceTable.id = i;
                                    provinceTable.provinceid = province.id;
                                    pdao.insert(provinceTable);

                                    i++;
                                    // The request path uses the server's province id, while the
                                    // rows below link to the local provinceTable.id.
                                    Response cresponse = HttpClient.getInstance().getSync(ApiEndpoints.API_BASE_URL + "w11/region/city/" + province.id + "?", null, new HttpCallback());
                                    if (cresponse != null) {
                                        // An IOException while reading this body only skips this
                                        // province's cities.
                                        String cr = null;
                                        try {
                                            cr = cresponse.body().string();
                                        } catch (IOException e) {
                                        }
                                        // This inner catch keeps a bad response for one province
                                        // from stopping the loop over the rest.
                                        try {
                                            CityListResponse crd = gson.fromJson(cr, CityListResponse.class);
                                            if (crd.getApi_code().equals("200")) {
                                                ArrayList<City> allcitys = crd.data;
                                                if (allcitys != null && allcitys.size() != 0) {//下载成功

                                                    for (City city : allcitys) {
                                                        cityTable = new CityTable();
                                                        cityTable.code = city.code;
                                                        cityTable.name = city.region_name;
                                                        cityTable.province_id = provinceTable.id;
                                                        cityTable.id = j;
                                                        cityTable.cityid = city.id;
                                                        cdao.insert(cityTable);
                                                        j++;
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
     * Categories are saved only when the response has api_code 200 and a non-empty list; otherwise
     * whatever was saved before stays.
     */
    private void getAllGiftCate() {
        Log.d(TAG_GETDATA, "getAllGiftCate: start");
        Response response = HttpClient.getInstance().getSync(ApiEndpoints.API_BASE_URL + "w11/gift/cate?", null, new HttpCallback() {
        });
        if (response != null) {
            String r = null;
            try {
                r = response.body().string();
            } catch (IOException e) {
            }
            if (r != null) {
                try {
                    Gson gson = new Gson();
                    GiftCateResponse rd = gson.fromJson(r, GiftCateResponse.class);
                    if (rd.getApi_code().equals("200")) {
                        ArrayList<GiftCateItem> datas = rd.data;
                        if (datas != null && datas.size() != 0) {//下载成功
                            App.getApp().saveGiftCateToPreference(datas);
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
        // Asks for page 0 with up to 1000 items in a single request.
        HttpClient.ActionParam ap = new HttpClient.ActionParam();
        ap.put("page", "0");
        ap.put("num", "1000");
        Response response = HttpClient.getInstance().getSync(ApiEndpoints.API_BASE_URL + "w11/gift/list?", ap, new HttpCallback() {
        });
        if (response != null) {
            String r = null;
            try {
                r = response.body().string();
            } catch (IOException e) {
            }
            if (r != null) {
                try {
                    Gson gson = new Gson();
                    GiftListResponse rd = gson.fromJson(r, GiftListResponse.class);
                    if (rd.getApi_code().equals("200")) {
                        ArrayList<Gift> datas = rd.data;
                        // An empty or missing list leaves the previously saved gift list in place.
                        if (datas != null && datas.size() != 0) {//下载成功
                            App.getApp().saveGiftListToPreference(datas);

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
            String r = null;
            try {
                r = response.body().string();
            } catch (IOException e) {
            }
            if (r != null) {
                try {
                    Gson gson = new Gson();
                    HorseListResponse rd = gson.fromJson(r, HorseListResponse.class);
                    // Unlike the gift downloads, the list is saved whenever api_code is 200, with
                    // no emptiness check, so an empty list is saved too.
                    if (rd.getApi_code().equals("200")) {
                        ArrayList<HorseGroup> datas = rd.data;
                        App.getApp().saveHorseListToPreference(datas);
                        Log.d(TAG_GETDATA, "getAllZuoJia: success");

                    }
                } catch (Exception e) {

                }
            }
        }
        Log.d(TAG_GETDATA, "getAllZuoJia: done");

    }
}
