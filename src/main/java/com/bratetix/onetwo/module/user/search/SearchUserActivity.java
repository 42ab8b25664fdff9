/*
 * Lets the user build a user search from gender, last-active time, age, city and star filters, or
 * type text for live results. Clicks on the filter views update one shared SearchParams object and
 * the selected state of each option group, and the submit button hands that object to
 * SearchResultActivity. The age and star filters are gated on a VIP flag computed at creation; a
 * non-VIP user gets a dialog whose confirmation closes this screen and posts an EventBus event.
 * City and star choices come back through onActivityResult, while typed text drives an embedded
 * UserListFragment shown or hidden through FragmentSwitcher.
 */
package com.bratetix.onetwo.module.user.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.FragmentSwitcher;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.module.city.CityChooseActivity;

import lib.util.DateUtils;

import org.greenrobot.eventbus.EventBus;

public class SearchUserActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView tv_submit;
    private TextView tv_star;
    private TextView tv_age;
    private TextView tv_city;
    private TextView tv_time_3d;
    private TextView tv_time_1d;
    private TextView tv_time_1h;
    private TextView tv_time_15m;
    private TextView tv_time_now;
    private TextView tv_gender_girl;
    private TextView tv_gender_boy;
    private TextView tv_gender_all;
    private EditText et_search;

    /**
     * Created lazily on the first search-box action or text change, then reused for every later
     * query.
     */
    private UserListFragment mUserListFragment;

    private FragmentSwitcher mFragmentManager;

    /**
     * The filter state that submit sends; each filter click or activity result writes one of its
     * fields.
     */
    private SearchParams params = new SearchParams();
    private AgeSelectDialog mAgeSelectDialog;
    private VipNeedDialog mVipConfirmDialog;
    private String cityId;
    private String cityName;

    private String starId;
    private String starName;

    /**
     * Set only in afterOnCreate, so the age and star gates keep the value read when the screen was
     * created.
     */
    private boolean isVip;

    /**
     * A caller's intent keeps its extras and is only retargeted to this activity; a null intent
     * gets a fresh one.
     */
    public static void startFrom(Context context, Intent in) {
        if (in == null) {
            in = new Intent(context, SearchUserActivity.class);
        } else {
            in.setClass(context, SearchUserActivity.class);
        }
        context.startActivity(in);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_searchuser);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Fragments from FragmentSwitcher are placed in the framelayout container.
        mFragmentManager = new FragmentSwitcher(this, R.id.framelayout);

        // Uses the views found in onFindView, so those must already be bound when this runs; the
        // selected defaults match the params values set just below.
        tv_gender_all.setSelected(true);
        tv_time_now.setSelected(true);

        // Defaults agree with the onClick codes: gender "-1" is the all option and time "1" is the
        // now option.
        params.gender = "-1";
        params.time = "1";

        // VIP expiry is stored in seconds
        long vipTime = App.getApp().getUserInfo().getVipTimeUtilLong() * 1000L;
        if (vipTime > 0) {
            long dff = vipTime - DateUtils.now();
            if (dff > 0) {
                isVip = true;
            } else {
                isVip = false;
            }
        } else {
            isVip = false;
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_submit = (TextView) findViewById(R.id.tv_submit);

        tv_star = (TextView) findViewById(R.id.tv_star);
        tv_age = (TextView) findViewById(R.id.tv_age);
        tv_city = (TextView) findViewById(R.id.tv_city);

        tv_time_3d = (TextView) findViewById(R.id.tv_time_3d);
        tv_time_1d = (TextView) findViewById(R.id.tv_time_1d);
        tv_time_1h = (TextView) findViewById(R.id.tv_time_1h);
        tv_time_15m = (TextView) findViewById(R.id.tv_time_15m);
        tv_time_now = (TextView) findViewById(R.id.tv_time_now);

        tv_gender_girl = (TextView) findViewById(R.id.tv_gender_girl);
        tv_gender_boy = (TextView) findViewById(R.id.tv_gender_boy);
        tv_gender_all = (TextView) findViewById(R.id.tv_gender_all);
        et_search = (EditText) findViewById(R.id.et_search);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_city.setOnClickListener(this);
        tv_gender_all.setOnClickListener(this);
        tv_gender_boy.setOnClickListener(this);
        tv_gender_girl.setOnClickListener(this);
        tv_time_now.setOnClickListener(this);
        tv_time_15m.setOnClickListener(this);
        tv_time_1h.setOnClickListener(this);
        tv_time_1d.setOnClickListener(this);
        tv_time_3d.setOnClickListener(this);
        tv_age.setOnClickListener(this);
        tv_star.setOnClickListener(this);
        tv_submit.setOnClickListener(this);

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the action unconsumed, so the keyboard's default search
                // handling still runs after the results are shown.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    showSearchResult();
                }
                return false;
            }
        });

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-runs the search with the full current text, and clearing the box
                // hides the results again.
                if (TextUtils.isEmpty(et_search.getText().toString())) {
                    hideSearchResult();
                } else {
                    showSearchResult();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_submit:
                toResultActivity();
                break;
            case R.id.tv_city:
                // The chosen city comes back in onActivityResult under request code 3.
                CityChooseActivity.startFromResult(this, null);
                break;
            case R.id.tv_gender_all:
                tv_gender_all.setSelected(true);
                tv_gender_boy.setSelected(false);
                tv_gender_girl.setSelected(false);
                // Gender codes sent in params: "-1" all, "1" boy, "0" girl; each case deselects
                // the other two views so exactly one looks selected.
                params.gender = "-1";
                break;
            case R.id.tv_gender_boy:
                tv_gender_all.setSelected(false);
                tv_gender_boy.setSelected(true);
                tv_gender_girl.setSelected(false);
                params.gender = "1";
                break;
            case R.id.tv_gender_girl:
                tv_gender_all.setSelected(false);
                tv_gender_boy.setSelected(false);
                tv_gender_girl.setSelected(true);
                params.gender = "0";
                break;
            case R.id.tv_time_now:
                tv_time_now.setSelected(true);
                tv_time_15m.setSelected(false);
                tv_time_1h.setSelected(false);
                tv_time_1d.setSelected(false);
                tv_time_3d.setSelected(false);
                // Time codes run "1" to "5" for now, 15 minutes, 1 hour, 1 day and 3 days, in that
                // order of the cases below.
                params.time = "1";
                break;
            case R.id.tv_time_15m:
                tv_time_now.setSelected(false);
                tv_time_15m.setSelected(true);
                tv_time_1h.setSelected(false);
                tv_time_1d.setSelected(false);
                tv_time_3d.setSelected(false);
                params.time = "2";
                break;
            case R.id.tv_time_1h:
                tv_time_now.setSelected(false);
                tv_time_15m.setSelected(false);
                tv_time_1h.setSelected(true);
                tv_time_1d.setSelected(false);
                tv_time_3d.setSelected(false);
                params.time = "3";
                break;
            case R.id.tv_time_1d:
                tv_time_now.setSelected(false);
                tv_time_15m.setSelected(false);
                tv_time_1h.setSelected(false);
                tv_time_1d.setSelected(true);
                tv_time_3d.setSelected(false);
                params.time = "4";
                break;
            case R.id.tv_time_3d:
                tv_time_now.setSelected(false);
                tv_time_15m.setSelected(false);
                tv_time_1h.setSelected(false);
                tv_time_1d.setSelected(false);
                tv_time_3d.setSelected(true);
                params.time = "5";
                break;
            case R.id.tv_age:
                // Age and star filters are VIP-only; without VIP the same tap opens the upgrade
                // dialog instead.
                if (isVip) {
                    showAgeSelectDialog();
                } else {
                    skipToVipBuy();
                }
                break;
            case R.id.tv_star:
                if (isVip) {
                    toStarMatchActivity();
                } else {
                    skipToVipBuy();
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Each dialog exists only if its feature was opened, hence the null checks before clearing
        // it.
        if (mVipConfirmDialog != null) {
            mVipConfirmDialog.clearFields();
        }
        if (mAgeSelectDialog != null) {
            mAgeSelectDialog.clearFields();
        }
        super.onDestroy();
    }

    private void toStarMatchActivity() {
        Intent in = new Intent();
        // Passes the current star id, which may be null before any choice, so the picker can show
        // it; the result returns under request code 4.
        in.putExtra("starid", starId);
        StarMatchActivity.startFromResult(this, in);
    }

    private void toResultActivity() {
        Intent in = new Intent(this, SearchResultActivity.class);
        // The whole filter object travels as the "searchkey" extra; the typed text is not part of
        // it.
        in.putExtra("searchkey", params);
        startActivity(in);
    }

    private void showSearchResult() {
        if (mUserListFragment == null) {
            mUserListFragment = new UserListFragment();
        }
        // The key is set again on each call, so the reused fragment always gets the latest text
        // before being shown.
        mUserListFragment.setSearchKey(et_search.getText().toString());
        mFragmentManager.show(mUserListFragment);
    }

    private void hideSearchResult() {
        mFragmentManager.hide(mUserListFragment);
    }

    private void showAgeSelectDialog() {
        // The dialog and its listener are built once; later taps just show it again, and a
        // selection writes both the age code into params and the label into the view.
        if (mAgeSelectDialog == null) {
            mAgeSelectDialog = new AgeSelectDialog(this);
            mAgeSelectDialog.setOnAgeSelectListener(new AgeSelectDialog.OnAgeSelectListener() {
                @Override
                public void onAgeSelected(String age, String ageText) {
                    params.age = age;
                    tv_age.setText(ageText);
                }
            });
        }
        mAgeSelectDialog.show();
    }

    private void skipToVipBuy() {
        if (mVipConfirmDialog == null) {
            mVipConfirmDialog = new VipNeedDialog(this);
            mVipConfirmDialog.setOnVipConfirmListener(new VipNeedDialog.OnVipConfirmListener() {
                @Override
                public void onConfirm() {
                    // Confirming leaves this screen and posts SEARCH_TO_HOME on the default
                    // EventBus for whichever subscriber handles the move to VIP purchase.
                    finish();
                    EventBus.getDefault().post(new SearchToVipEvent(SearchToVipEvent.SEARCH_TO_HOME));
                }
            });
        }
        mVipConfirmDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent in) {
        super.onActivityResult(requestCode, resultCode, in);
        // Request code 3 carries the city picker's result and 4 the star picker's, matching the
        // keys each case reads.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 3:
                    cityId = in.getStringExtra("cityid");
                    tv_city.setText(in.getStringExtra("cityname"));
                    params.city = cityId;
                    break;
                case 4:
                    starId = in.getStringExtra("starid");
                    tv_star.setText(in.getStringExtra("starname"));
                    params.star = starId;
                    break;
            }
        } else {
            // Any result other than RESULT_OK, such as backing out of the picker, clears that
            // filter's id, label and params field rather than keeping the earlier choice.
            switch (requestCode) {
                case 3:
                    cityId = "";
                    tv_city.setText("");
                    params.city = cityId;
                    break;
                case 4:
                    starId = "";
                    tv_star.setText("");
                    params.star = starId;
                    break;
            }
        }
    }
}
