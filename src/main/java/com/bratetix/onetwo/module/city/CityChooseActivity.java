/*
 * Shows a city list so the user can pick one, and returns cityid, cityname and citycode to the
 * caller with RESULT_OK. Cities load from the app database on a worker thread. They are sorted by
 * pinyin initial on the main thread and placed after a reserved first row for the located city. An
 * EventBus post then rebuilds the letter sidebar and refreshes the list. Location permission goes
 * through CityLocationPermissions, and either the AMapLocation event or a never-ask-again answer
 * fills the first row. Text in the search box filters the loaded cities into a second list that is
 * visible only while the box is not empty.
 */
package com.bratetix.onetwo.module.city;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.application.base.BaseGroupAdapter;
import com.bratetix.onetwo.db.city.CityAllTable;
import com.bratetix.onetwo.module.main.LocationHelper;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.recyclerview.LinearLayoutManager;
import lib.recyclerview.quickguide.QuickSideBarView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * 城市选择页面
 *
 */
@RuntimePermissions
public class CityChooseActivity extends BaseActivity {


    private ExecutorService mExecutorService;
    private CityListData cityListData;
    /**
     * Main list data: a null placeholder at index 0 for the located city, followed by the sorted
     * cities.
     */
    private ArrayList<CityAllTable> mAllCitys;
    /**
     * Sorted cities without the placeholder; this is the list that search() scans.
     */
    private ArrayList<CityAllTable> mCitys;
    private CityGroupAdapter mCityAdapter;
    private SearchAdapter mSearchAdapter;
    /**
     * Backing list of mSearchAdapter; it is refilled on each search.
     */
    private ArrayList<CityAllTable> mSearchs;
    private ImageView iv_back;
    private EditText et_search;
    private MyRecyclerView rv_citys;
    private MyRecyclerView rv_search;
    private QuickSideBarView qsb_sidebar;
    /**
     * Maps each sidebar letter to the first list index where it appears, in list order.
     */
    private LinkedHashMap<String, Integer> letters;
    /**
     * Label for the located-city row and its sidebar entry, loaded in afterOnCreate.
     */
    private String dingwei;
    /**
     * Set by setCity. While it is empty, row 0 shows the default failure text and code "0".
     */
    private String locationCityName;
    private String locationCityCode;
    /**
     * One click listener per city code, created lazily and reused when rows are bound again.
     */
    private HashMap<String, CityClickListener> mCityListeners;

    /**
     * A single instance that is posted as the load-complete event.
     */
    public CityChooseActivity() {
        cityListData = new CityListData();
    }

    /**
     * Launches the chooser with request code 3. If the caller passes an intent, that intent is
     * reused, so its extras go along; the result arrives in the caller's onActivityResult.
     */
    public static void startFromResult(Activity activity, Intent intent) {
        if (intent == null) {
            intent = new Intent(activity, CityChooseActivity.class);
        } else {
            intent.setClass(activity, CityChooseActivity.class);
        }
        activity.startActivityForResult(intent, 3);
    }

    /**
     * Same as the Activity version, but the result is delivered to the fragment.
     */
    public static void startFromResult(Fragment fragment, Intent intent) {
        if (intent == null) {
            intent = new Intent(fragment.getActivity(), CityChooseActivity.class);
        } else {
            intent.setClass(fragment.getActivity(), CityChooseActivity.class);
        }
        fragment.startActivityForResult(intent, 3);
    }

    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_citychoose);
    }

    protected void onCreate(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    /**
     * initList builds the adapters that setCity and the load callback notify, so it must run
     * before the permission request and the database query.
     */
    protected void afterOnCreate(Bundle savedInstanceState) {
        dingwei = getResources().getString(R.string.City_txt_2);
        initList();
        CityLocationPermissions.requestLocationPermission(this);
        showProgress();
        queryAllCityFromDB();
    }

    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_search = (EditText) findViewById(R.id.et_search);
        rv_citys = (MyRecyclerView) findViewById(R.id.rv_citys);
        rv_search = (MyRecyclerView) findViewById(R.id.rv_search);
        qsb_sidebar = (QuickSideBarView) findViewById(R.id.qsb_sidebar);
    }

    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        et_search.addTextChangedListener(new TextWatcher() {


            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // An empty box hides the result list; any other text shows it and reruns the search on
            // the whole text.
            public void afterTextChanged(Editable editable) {
                if (TextUtils.isEmpty(et_search.getText().toString())) {
                    rv_search.setVisibility(View.GONE);
                } else {
                    rv_search.setVisibility(View.VISIBLE);
                    search(et_search.getText().toString());
                }
            }
        });
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * Stops the loader, unregisters from EventBus and drops the cached listeners.
     */
    protected void onDestroy() {
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        EventBus.getDefault().unregister(this);
        clearCityListener();
        super.onDestroy();

    }

    /**
     * Matches pinyin as a case-insensitive substring and name as a case-sensitive one; e.g. "HAI"
     * becomes "hai" and matches a pinyin of "Shanghai". A city whose check throws, such as one
     * with a null pinyin, is skipped. Results are collected first, then copied into mSearchs
     * before a single notify. Before the load finishes, mCitys is empty, so the result is empty.
     */
    private void search(String s) {
        ArrayList<CityAllTable> arrayList = new ArrayList();

        for (CityAllTable cityItem : this.mCitys) {
            try {
                if (cityItem.pinyin.toLowerCase().contains(s.toLowerCase()) || cityItem.name.contains(s)) {
                    arrayList.add(cityItem);
                }
            } catch (Exception e) {

            }

        }
        mSearchs.clear();
        mSearchs.addAll(arrayList);
        mSearchAdapter.notifyDataSetChanged();
    }

    /**
     * The adapters wrap lists that are later changed in place but never reassigned, so
     * notifyDataSetChanged is enough to refresh them.
     */
    private void initList() {
        mAllCitys = new ArrayList<CityAllTable>();
        mCitys = new ArrayList<CityAllTable>();
        mCityAdapter = new CityGroupAdapter(this, mAllCitys);
        rv_citys.setLayoutManager(new lib.recyclerview.LinearLayoutManager(this));
        rv_citys.setAdapter(mCityAdapter);

        mSearchs = new ArrayList<CityAllTable>();
        mSearchAdapter = new SearchAdapter(this, mSearchs);
        rv_search.setLayoutManager(new lib.recyclerview.LinearLayoutManager(this));
        rv_search.setAdapter(mSearchAdapter);
    }

    /**
     * Sorts in place by first pinyin character only. Collections.sort is stable, so cities with
     * the same initial keep their database order.
     */
    private ArrayList<CityAllTable> sortCitis(ArrayList<CityAllTable> cityList) {
        Collections.sort(cityList, new PinyinComparator());
        return cityList;
    }

    /**
     * Index 0 is always keyed by dingwei, so the placeholder's pinyin is never read, and each
     * later letter keeps the first index it appears at. E.g. [null, Anqing, Baoding, Beijing]
     * gives {dingwei:0, A:1, B:2}; an empty list gives an empty sidebar.
     */
    private void setLetters() {
        letters = new LinkedHashMap<>();
        int count = 0;
        for (CityAllTable cityItem : mAllCitys) {
            String letter = count == 0 ? dingwei : cityItem.pinyin.substring(0, 1).toUpperCase();
            if (!letters.containsKey(letter)) {
                letters.put(letter, count);
            }
            count++;
        }
        qsb_sidebar.setLetters(letters);
    }


    private void queryAllCityFromDB() {

        if (mExecutorService == null) {
            // The cached pool is created once and reused; the DAO query runs on it, off the main
            // thread.
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {

            @Override
            public void run() {
                List<CityAllTable> allCities = App.getApp().getAppDB().cityAllDao().getAll();
                // The cast requires getAll to return an ArrayList.
                final ArrayList<CityAllTable> cities = (ArrayList<CityAllTable>) allCities;
                // The lists behind the adapters change on the main thread only.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty result leaves both lists empty, but the event is still
                        // posted, so the progress indicator is dismissed.
                        if (cities != null && cities.size() != 0) {
                            sortCitis(cities);

                            mCitys.clear();
                            mCitys.addAll(cities);

                            // 第一项留给定位城市
                            mAllCitys.add(null);
                            mAllCitys.addAll(mCitys);
                        }

                        EventBus.getDefault().post(cityListData);
                    }
                });


            }
        });
    }

    /**
     * Runs on the main thread once the lists are filled: it hides progress, rebuilds the sidebar
     * from mAllCitys and refreshes the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCityListChange(CityListData cityListData) {
        dismissProgress();
        setLetters();
        mCityAdapter.notifyDataSetChanged();
    }


    /**
     * Starts locating through LocationHelper; onLocationChanged stops it when an AMapLocation
     * event arrives.
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermission() {
        LocationHelper.getInstance().startLocation();
    }

    /**
     * Goes straight to the system request without showing any explanation.
     */
    @OnShowRationale({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void showLocationPermissionTip(PermissionRequest request) {
        request.proceed();
    }

    /**
     * A plain denial leaves row 0 showing its default text.
     */
    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermissionRefuse() {

    }

    /**
     * setCity(null) sets the default failure text and code "0".
     */
    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    public void onLocationPermissionNeverAsk() {
        setCity(null);
    }

    /**
     * CityLocationPermissions turns the result into a call to one of the annotated methods above.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CityLocationPermissions.handlePermissionResult(this, requestCode, grantResults);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLocationChanged(@Nullable AMapLocation event) {
        // Locating stops after the first event, so the row shows a single fix.
        LocationHelper.getInstance().stopLocation();
        setCity(event);
    }

    /**
     * Only error code 0 counts as a fix; a null or failed event still leaves the row clickable,
     * with code "0".
     */
    private void setCity(AMapLocation event) {
        if (event != null && event.getErrorCode() == 0) {
            this.locationCityCode = event.getCityCode();
            this.locationCityName = event.getCity();
        } else {
            this.locationCityName = getResources().getString(R.string.Location_failure_default);
            this.locationCityCode = "0";
        }
        mCityAdapter.notifyDataSetChanged();
    }

    /**
     * Listeners are cached by code, so the first cityItem seen for a code is the one bound to
     * every later click on that code, even when a different object is passed.
     */
    private CityClickListener addCityListener(String code, CityAllTable cityItem) {
        if (mCityListeners == null) {
            mCityListeners = new HashMap<String, CityClickListener>();

        }
        CityClickListener infoListener = mCityListeners.get(code);
        if (infoListener == null) {
            infoListener = new CityClickListener(cityItem);
            mCityListeners.put(code, infoListener);
        }
        return infoListener;
    }

    private void clearCityListener() {
        if (mCityListeners != null) {
            mCityListeners.clear();
        }
    }

    /**
     * Group adapter over mAllCitys. Item rows are bound by bindCityHolder and header rows by
     * bindHeadHolder, and both treat position 0 as the located-city row.
     */
    private class CityGroupAdapter extends BaseGroupAdapter {
        public CityGroupAdapter(Context context, ArrayList<CityAllTable> objects) {
            super(context, objects);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_city_choose, parent, false);
        }

        @Override
        public View createGroupItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_citychoose_head, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createGroupHolder(ViewGroup parent, View itemView, int viewType) {
            return createHeadHolder(parent, itemView, viewType);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createCityHolder(parent, itemView, viewType);
        }

        protected HeadHolder createHeadHolder(ViewGroup parent, View itemView, int viewType) {
            return new HeadHolder(itemView);
        }

        protected CityHolder createCityHolder(ViewGroup parent, View itemView, int viewType) {
            return new CityHolder(itemView);
        }

        /**
         * Position 0 holds null, so a new CityAllTable is built from the located values, with the
         * default text and code "0" when they are empty.
         */
        protected void bindCityHolder(CityHolder holder, int position) {
            if (position == 0) {
                CityAllTable locationCity = new CityAllTable();
                locationCity.name = TextUtils.isEmpty(locationCityName) ? getResources().getString(R.string.Location_failure_default) : locationCityName;
                locationCity.code = TextUtils.isEmpty(locationCityCode) ? "0" : locationCityCode;
                holder.nameLabel.setText(locationCity.name);
                holder.itemView.setOnClickListener(addCityListener(locationCity.code, locationCity));

            } else {
                CityAllTable city = (CityAllTable) getItem(position);

                holder.nameLabel.setText(city.name);

                holder.itemView.setOnClickListener(addCityListener(city.code, city));
            }
        }

        public void bindHeadHolder(HeadHolder holder, int position) {
            if (position == 0) {
                holder.headLabel.setText(dingwei);
            } else {
                CityAllTable city = (CityAllTable) getItem(position);
                // Header text is the uppercased first pinyin letter, the same form used for the
                // sidebar keys.
                holder.headLabel.setText(city.pinyin.substring(0, 1).toUpperCase());
            }

        }

        @Override
        public String getHeaderString(int position) {
            // Unlike the header label, this keeps the first letter's original case.
            return position == 0 ? dingwei : ((CityAllTable) getItem(position)).pinyin.substring(0, 1);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCityHolder((CityHolder) holder, position);
        }

        @Override
        public void bindGroupHolder(RecyclerView.ViewHolder holder, int position) {
            bindHeadHolder((HeadHolder) holder, position);
        }
    }

    private class CityHolder extends RecyclerView.ViewHolder {
        public TextView nameLabel;

        public CityHolder(View itemView) {
            super(itemView);
            nameLabel = (TextView) itemView.findViewById(R.id.tv_city);
        }
    }

    private class HeadHolder extends RecyclerView.ViewHolder {
        public TextView headLabel;

        public HeadHolder(View itemView) {
            super(itemView);
            headLabel = (TextView) itemView.findViewById(R.id.tv_head);
        }
    }

    /**
     * Compares only the first pinyin character by char value; e.g. Anqing against Baoding gives
     * 'A' minus 'B' = -1, so Anqing comes first, while two cities starting with B compare as
     * equal.
     */
    private class PinyinComparator implements Comparator {
        private PinyinComparator() {
        }

        public int compare(Object o1, Object o2) {
            CityAllTable c1 = (CityAllTable) o1;
            CityAllTable c2 = (CityAllTable) o2;
            return compareByInitial(c1, c2);
        }

        public int compareByInitial(CityAllTable c1, CityAllTable c2) {
            return c1.pinyin.substring(0, 1).compareTo(c2.pinyin.substring(0, 1));
        }
    }

    /**
     * Returns the bound city's cityid, name and code as the extras cityid, cityname and citycode,
     * then closes the screen.
     */
    private class CityClickListener implements View.OnClickListener {
        private CityAllTable city;

        public CityClickListener(CityAllTable city) {
            this.city = city;
        }

        public void onClick(View v) {
            Intent data = new Intent();
            data.putExtra("cityid", this.city.cityid);
            data.putExtra("cityname", this.city.name);
            data.putExtra("citycode", this.city.code);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Flat adapter over mSearchs that uses the same row layout and listener cache, so a search hit
     * and its main-list row share one listener.
     */
    private class SearchAdapter extends BaseAdapter {

        public SearchAdapter(Context context, ArrayList<CityAllTable> list) {
            super(context, list);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_city_choose, parent, false);
        }

        protected CityHolder createCityViewHolder(ViewGroup parent, View itemView, int viewType) {
            return new CityHolder(itemView);
        }

        protected void bindCityItem(CityHolder holder, int position) {
            CityAllTable city = (CityAllTable) getItem(position);

            holder.nameLabel.setText(city.name);

            holder.itemView.setOnClickListener(addCityListener(city.code, city));

        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCityItem((CityHolder) holder, position);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View itemView, int viewType) {
            return createCityViewHolder(parent, itemView, viewType);
        }
    }

}
