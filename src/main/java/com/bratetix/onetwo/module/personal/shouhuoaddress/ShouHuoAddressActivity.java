/*
 * Shipping-address form: it fetches the saved address from the server, fills the fields, and posts
 * the edited name, phone, province, city, area and detail back. Province, city and area are picked
 * in one shared CityChooseDialog, whose lists come from AMap district searches run on a cached
 * thread pool. The city and area searches store their results in volatile fields and post an
 * AMapQueryData event. The main-thread handler for that event then hides levels that have no
 * entries and opens the chooser for currentLevel. currentLevel says which list the dialog shows;
 * after each pick it advances, so choosing a province opens the city list once its search returns,
 * and so on.
 */
package com.bratetix.onetwo.module.personal.shouhuoaddress;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.district.DistrictItem;
import com.amap.api.services.district.DistrictResult;
import com.amap.api.services.district.DistrictSearch;
import com.amap.api.services.district.DistrictSearchQuery;
import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.personal.wawa.MyAddressData;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.personal.AddressDetail;
import com.bratetix.onetwo.pojo.personal.AddressResponse;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <p>
 * 收货地址
 */

public class ShouHuoAddressActivity extends BaseActivity {

    /**
     * Starts the screen with no extras; all data is fetched after creation.
     */
    public static void startFrom(Context context) {
        Intent intent = new Intent(context, ShouHuoAddressActivity.class);
        context.startActivity(intent);
    }

    /**
     * Values for currentLevel, which picks both the list the chooser shows and the field a
     * confirmed pick is written to.
     */
    private static final int LEVEL_PROVINCE = 0;
    private static final int LEVEL_CITY = 1;
    private static final int LEVEL_DISCTRICT = 2;

    private int currentLevel = LEVEL_PROVINCE;

    private ImageView iv_back;
    private TextView tv_submit;
    private EditText et_name;
    private EditText et_phone;
    private EditText et_address;
    private TextView tv_province;
    private TextView tv_city;
    private TextView tv_district;
    private EditText et_detail;
    private TextView et_post;
    private CityChooseDialog mCityChooseDialog;
    /**
     * Read by the search threads to discard results for a name that is no longer selected, hence
     * volatile.
     */
    private volatile String province;
    private volatile String city;
    private String district;
    private String post;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_shouhuoaddress);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering before anything else means the subscriber is already on the bus when the
        // queries started below post their completion events.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The province list loads in the background. The saved address arrives later and is
        // applied through onGetMyAddress.
        queryAllProvince();
        queryMyAddress();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        et_name = (EditText) findViewById(R.id.et_name);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_address = (EditText) findViewById(R.id.et_address);
        tv_province = (TextView) findViewById(R.id.tv_province);
        tv_city = (TextView) findViewById(R.id.tv_city);
        tv_district = (TextView) findViewById(R.id.tv_district);
        et_detail = (EditText) findViewById(R.id.et_detail);
        et_post = (TextView) findViewById(R.id.et_post);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
        tv_province.setOnClickListener(this);
        tv_city.setOnClickListener(this);
        tv_district.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_submit:
                submit();
                break;
            case R.id.tv_province:
                currentLevel = LEVEL_PROVINCE;
                showCityChooseDialog();
                break;
            case R.id.tv_city:
                // Tapping city before a province is chosen redirects to the province chooser.
                // District likewise falls back to city, which can fall back again to province.
                if (TextUtils.isEmpty(province)) {
                    tv_province.callOnClick();
                } else {
                    currentLevel = LEVEL_CITY;
                    showCityChooseDialog();
                }
                break;
            case R.id.tv_district:
                if (TextUtils.isEmpty(city)) {
                    tv_city.callOnClick();
                } else {
                    currentLevel = LEVEL_DISCTRICT;
                    showCityChooseDialog();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Drops queued district searches and interrupts running ones so they stop posting to a
        // finished screen.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        super.onDestroy();
    }

    private MyAddressData myAddressData = new MyAddressData();
    private AddressDetail mAddressDetail;

    /**
     * Copies the saved address into the form and starts the child search for each saved level, so
     * the chooser can offer cities and areas without a fresh pick. It does nothing when the fetch
     * failed or returned a non-200 code, since mAddressDetail stays null.
     */
    private void showInfo() {
        if (mAddressDetail != null) {
            et_name.setText(mAddressDetail.shouhuo_name);
            et_phone.setText(mAddressDetail.shouhuo_mobile);
            if (!TextUtils.isEmpty(mAddressDetail.province)) {
                tv_province.setText(mAddressDetail.province);
                province = mAddressDetail.province;

                // currentLevel is still LEVEL_PROVINCE here, so when this search posts its event
                // onQueryDone only updates visibility and opens no dialog.
                queryCity(province);
            }
            if (!TextUtils.isEmpty(mAddressDetail.city)) {
                tv_city.setText(mAddressDetail.city);
                city = mAddressDetail.city;

                queryDisctricts(city);
            }
            if (!TextUtils.isEmpty(mAddressDetail.area)) {
                tv_district.setText(mAddressDetail.area);
                district = mAddressDetail.area;
            }
            et_detail.setText(mAddressDetail.shouhuo_address);
        }
    }

    private void showCityChooseDialog() {
        // Each clause requires a non-empty list only for the level being shown and passes for the
        // others. Example: at LEVEL_CITY with mNowCities still null because its search has not
        // returned, nothing opens; onQueryDone calls back here when the search posts its event.
        if ((mAllProvinces != null && mAllProvinces.size() != 0 || currentLevel != LEVEL_PROVINCE) &&
                (mNowCities != null && mNowCities.size() != 0 || currentLevel != LEVEL_CITY) &&
                (mNowDisctricts != null && mNowDisctricts.size() != 0 || currentLevel != LEVEL_DISCTRICT)) {


            // Built once and reused. The listener reads currentLevel at the moment of the pick,
            // not when the dialog was created.
            if (mCityChooseDialog == null) {
                mCityChooseDialog = new CityChooseDialog(this);
                mCityChooseDialog.setOnCitySelectedListener(new CityChooseDialog.OnCitySelectedListener() {
                    @Override
                    public void onCitySelected(String selectedCity) {
                        // A new province invalidates city and area: their text falls back to the
                        // placeholders, both views are shown again, the need flags return to true,
                        // and the old city list is dropped. Moving to LEVEL_CITY makes onQueryDone
                        // open the city list when queryCity finishes.
                        if (currentLevel == LEVEL_PROVINCE) {
                            ShouHuoAddressActivity.this.province = selectedCity;
                            tv_province.setText(ShouHuoAddressActivity.this.province);
                            currentLevel = LEVEL_CITY;
                            city = null;
                            tv_city.setText(getResources().getString(R.string.ShouHuo_txt_10));
                            district = null;
                            tv_district.setText(getResources().getString(R.string.ShouHuo_txt_11));
                            tv_district.setVisibility(View.VISIBLE);
                            tv_city.setVisibility(View.VISIBLE);
                            needDisctrict = true;
                            needCity = true;
                            mNowCities = null;

                            queryCity(province);
                        } else if (currentLevel == LEVEL_CITY) {
                            city = selectedCity;
                            tv_city.setText(ShouHuoAddressActivity.this.city);
                            currentLevel = LEVEL_DISCTRICT;
                            district = null;
                            needDisctrict = true;
                            mNowDisctricts = null;
                            tv_district.setVisibility(View.VISIBLE);
                            tv_district.setText(getResources().getString(R.string.ShouHuo_txt_11));

                            queryDisctricts(city);
                        } else {
                            district = selectedCity;
                            tv_district.setText(ShouHuoAddressActivity.this.district);
                        }
                    }
                });
            }
            // Loads the list that matches the current level into the reused dialog before showing
            // it.
            if (currentLevel == LEVEL_PROVINCE) {
                mCityChooseDialog.setCities(mAllProvinces);
            } else if (currentLevel == LEVEL_CITY) {
                mCityChooseDialog.setCities(mNowCities);
            } else {
                mCityChooseDialog.setCities(mNowDisctricts);
            }
            mCityChooseDialog.show();
        }
    }

    /**
     * Checks fields in order and stops at the first failure with a toast. The order is: name,
     * phone, province, then city and area, then detail.
     */
    private void submit() {
        String name = et_name.getText().toString();
        if (TextUtils.isEmpty(name)) {
            this.showToastShort(getResources().getString(R.string.ShouHuo_tip_1));
            return;
        }
        String phone = et_phone.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            this.showToastShort(getResources().getString(R.string.ShouHuo_tip_2));
            return;
        } else if (phone.length() != 11) {
            this.showToastShort(getResources().getString(R.string.ShouHuo_tip_4));
            return;
        }
        if (TextUtils.isEmpty(province)) {
            this.showToastShort(getResources().getString(R.string.ShouHuo_tip_3));
            return;
        }
        // City and area are required only while needDisctrict is true. It becomes false when a
        // search found no cities or no areas, and then both checks are skipped.
        if (TextUtils.isEmpty(city) && needDisctrict) {
            this.showToastShort(getResources().getString(R.string.ShouHuo_tip_3));
            return;
        }

        if (TextUtils.isEmpty(district) && needDisctrict) {
            this.showToastShort(getResources().getString(R.string.ShouHuo_tip_3));
            return;
        }

        String detail = et_detail.getText().toString();
        if (TextUtils.isEmpty(detail)) {
            this.showToastShort(getResources().getString(R.string.ShouHuo_tip_3));
            return;
        }

        // Joins the parts with no separator. Example: province "P", empty city, needDisctrict
        // false and detail "D" give "PD". When needDisctrict is true, district has already been
        // checked as non-empty.
        et_address.setText(province + (TextUtils.isEmpty(city) ? "" : city) + (needDisctrict ? district : "") + detail);
        if (TextUtils.isEmpty(et_address.getText().toString())) {
            this.showToastShort(getResources().getString(R.string.ShouHuo_tip_3));
            return;
        }

        post = et_post.getText().toString();

        // Empty levels are filled from the level above before sending. With no city, city becomes
        // the province, then district becomes that city, so all three carry the province name.
        if (TextUtils.isEmpty(city)) {
            city = province;
        }
        if (TextUtils.isEmpty(district)) {
            district = city;
        }

        HttpClient.ActionParam requestParam = new HttpClient.ActionParam();
        requestParam.put("shouhuo_name", name);
        requestParam.put("shouhuo_mobile", phone);
        requestParam.put("province", province);
        requestParam.put("city", city);
        requestParam.put("area", district);
        requestParam.put("shouhuo_address", detail);

        // Success and error toasts both go through getApi_msg with a local string. A body that
        // fails to parse shows the JSON error toast instead.
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/fahuo_address_save?", requestParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                ShouHuoAddressActivity.this.showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    ResponseResult responseResult = gson.fromJson(result, ResponseResult.class);
                    if (responseResult.getApi_code().equals("200")) {
                        ShouHuoAddressActivity.this.showToastShort(responseResult.getApi_msg(getResources().getString(R.string.ShouHuo_tip_5)));
                    } else {
                        ShouHuoAddressActivity.this.showToastShort(responseResult.getApi_msg(getResources().getString(R.string.Edit_tip_3)));
                    }
                } catch (Exception e) {
                    ShouHuoAddressActivity.this.showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    /**
     * Posts myAddressData whichever way the request ends, so showInfo runs once the request
     * finishes. mAddressDetail is set only on a parsed response with code "200".
     */
    private void queryMyAddress() {
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/fahuo_address?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                EventBus.getDefault().post(myAddressData);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    Gson gson = new Gson();
                    AddressResponse responseResult = gson.fromJson(result, AddressResponse.class);
                    if (responseResult.getApi_code().equals("200")) {
                        mAddressDetail = responseResult.data;
                    }
                } catch (Exception e) {

                }
                EventBus.getDefault().post(myAddressData);
            }
        });
    }

    /**
     * Runs on the main thread, which is why the form is filled from here rather than from the HTTP
     * callback.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetMyAddress(MyAddressData myAddressData) {
        showInfo();
    }

    private ExecutorService mExecutorService;
    private ArrayList<String> mAllProvinces;

    /**
     * Searches the national keyword and keeps the names of the first match's sub-districts as the
     * province list, skipping the search once a list exists. It posts no event, and any exception
     * leaves mAllProvinces null, in which case a province tap opens nothing.
     */
    private void queryAllProvince() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                if (mAllProvinces == null) {
                    DistrictSearch districtSearch = new DistrictSearch(ShouHuoAddressActivity.this.getApplicationContext());
                    DistrictSearchQuery query = new DistrictSearchQuery();
                    query.setKeywords("中国");
                    query.setShowBoundary(false);
                    districtSearch.setQuery(query);

                    try {
                        DistrictResult districtResult = districtSearch.searchDistrict();
                        // Takes the first match of the search and copies its sub-district list.
                        ArrayList<DistrictItem> districts = new ArrayList<DistrictItem>(districtResult.getDistrict().get(0).getSubDistrict());
                        if (districts != null && districts.size() != 0) {
                            mAllProvinces = new ArrayList<>();
                            for (DistrictItem item : districts) {
                                mAllProvinces.add(item.getName());
                            }
                        }
                    } catch (Exception e) {

                    }
                }

            }
        });
    }

    /**
     * Written by a search thread and read on the main thread, hence volatile.
     */
    private volatile ArrayList<String> mNowCities;
    /**
     * Cleared by a search that finds no children. While false, the matching field is hidden and
     * submit skips the city and area checks. A province pick resets both to true, and a city pick
     * resets needDisctrict.
     */
    private boolean needDisctrict = true;
    private boolean needCity = true;
    private AMapQueryData aMapQueryData = new AMapQueryData();

    /**
     * Fetches the cities of the given province on the pool and posts AMapQueryData when done,
     * including after an exception, which leaves mNowCities null.
     */
    private void queryCity(final String provinceName) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                DistrictSearch districtSearch = new DistrictSearch(ShouHuoAddressActivity.this.getApplicationContext());
                DistrictSearchQuery query = new DistrictSearchQuery();
                query.setKeywords(provinceName);
                query.setShowBoundary(false);
                districtSearch.setQuery(query);

                try {
                    DistrictResult districtResult = districtSearch.searchDistrict();
                    ArrayList<DistrictItem> districts = new ArrayList<DistrictItem>(districtResult.getDistrict().get(0).getSubDistrict());
                    // Stale-result guard. Example: pick A, then B quickly; when A's search
                    // finishes, province is B, so it returns without storing cities or posting an
                    // event.
                    if (!provinceName.equals(province)) {
                        return;
                    }
                    if (districts != null && districts.size() != 0) {
                        ArrayList<String> cities = new ArrayList<>();
                        for (DistrictItem item : districts) {
                            cities.add(item.getName());
                        }
                        mNowCities = cities;
                    } else {
                        // 没有城市
                        needCity = false;
                        // A province with no cities has no areas either, so both levels are
                        // switched off.
                        needDisctrict = false;
                    }
                } catch (Exception e) {

                }
                EventBus.getDefault().post(aMapQueryData);
            }
        });
    }

    private volatile ArrayList<String> mNowDisctricts;

    /**
     * Same flow as queryCity, one level down: it fills mNowDisctricts for the given city.
     */
    private void queryDisctricts(final String cityName) {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                DistrictSearch districtSearch = new DistrictSearch(ShouHuoAddressActivity.this.getApplicationContext());
                DistrictSearchQuery query = new DistrictSearchQuery();
                query.setKeywords(cityName);
                query.setShowBoundary(false);
                districtSearch.setQuery(query);

                try {
                    DistrictResult districtResult = districtSearch.searchDistrict();
                    ArrayList<DistrictItem> districts = new ArrayList<DistrictItem>(districtResult.getDistrict().get(0).getSubDistrict());
                    // Drops the result if the user picked another city while this search ran.
                    if (!cityName.equals(city)) {
                        return;
                    }
                    if (districts != null && districts.size() != 0) {
                        ArrayList<String> disctricts = new ArrayList<>();
                        for (DistrictItem item : districts) {
                            disctricts.add(item.getName());
                        }
                        mNowDisctricts = disctricts;
                    } else {
                        // 没有区
                        needDisctrict = false;

                    }
                } catch (Exception e) {

                }
                EventBus.getDefault().post(aMapQueryData);
            }
        });
    }

    /**
     * Hides levels whose search found no entries, using INVISIBLE so the layout keeps their space.
     * It then reopens the chooser for currentLevel if that level still expects a list. Example:
     * after a province pick, currentLevel is LEVEL_CITY; if cities were found the city list opens,
     * and if none were found tv_city is hidden and no dialog opens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryDone(AMapQueryData aMapQueryData) {
        if (!needDisctrict) {
            tv_district.setVisibility(View.INVISIBLE);
        }
        if (!needCity) {
            tv_city.setVisibility(View.INVISIBLE);
        }
        if (currentLevel != LEVEL_PROVINCE) {
            if (currentLevel == LEVEL_CITY) {
                if (needCity) {
                    showCityChooseDialog();
                }
            } else {
                if (needDisctrict) {
                    showCityChooseDialog();
                }
            }
        }


    }
}
