/*
 * Shows a room's tags as clickable chips and lets the user keep at most three selected by tapping.
 * On start, the room number from the intent and the user's token fetch the tag list. A successful,
 * non-empty reply fills mTags and posts a TagListData event, whose main-thread subscriber builds
 * the rows of chips. Taps update three lists kept in step by position, oldest selection first:
 * views, items and color indexes. The confirm button sends the selected ids as a comma-joined list
 * and closes the screen.
 */
package com.bratetix.onetwo.module.room.userinfo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.room.YXItem;
import com.bratetix.onetwo.pojo.room.ZhuboYXResponse;

import java.util.ArrayList;

import lib.okhttp.simple.HttpCallback;
import lib.util.DisplayUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AddZhuBoTagActivity extends BaseActivity {

    /**
     * The room number travels as the "roomnumber" extra, which onGetIntent reads back into
     * mRoomNumber.
     */
    public static void startFrom(Context context, String roomnumber) {
        Intent intent = new Intent(context, AddZhuBoTagActivity.class);
        intent.putExtra("roomnumber", roomnumber);//直播间号
        context.startActivity(intent);
    }

    /**
     * Starts empty, then is replaced by the intent extra, which is null if the caller supplied
     * none.
     */
    private String mRoomNumber = "";

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_add_zhubo_tag);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mRoomNumber = intent.getStringExtra("roomnumber");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered ahead of super.onCreate and unregistered in onDestroy, so the TagListData
        // post from getTags can reach onTagChange for the whole life of the screen.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // The only fetch of tags; nothing is drawn until the reply's event arrives.
        getTags();
    }

    private ImageView iv_back;
    private TextView tv_ok;
    private LinearLayout tagsLL;

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_ok = (TextView) findViewById(R.id.tv_ok);
        tagsLL = (LinearLayout) findViewById(R.id.tagsLL);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_ok:
                // setTags only starts the request and finish() runs at once, so the result toast
                // appears once the response arrives, while the screen is already closing.
                setTags();
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * ThreadMode.MAIN makes EventBus call this on the main thread, where showTags may create and
     * add views, whatever thread posted the event. Any TagListData posted on the default bus while
     * registered triggers it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagChange(TagListData data) {
        showTags();
    }

    private void setTags() {
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("token", App.getApp().getUserInfo().token);
        actionParam.put("roomnumber", mRoomNumber);
        // Built from mSelectedTags in selection order. For example, ids 4 and 7 give "4,7," and
        // then "4,7". With nothing selected, or the list never created, an empty string is sent.
        String yinxiang = "";
        if (mSelectedTags != null) {
            for (YXItem item : mSelectedTags) {
                yinxiang += item.id + ",";
            }
            // drop the trailing comma
            int len = yinxiang.length();
            if (len > 0) {
                yinxiang = yinxiang.substring(0, len - 1);
            }
        }
        actionParam.put("yinxiang", yinxiang);
        // The reply is only reported through a toast; no state on this screen changes. A parse
        // error or a network failure shows a generic tip instead.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/zhuboyingxiang_set?", actionParam, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                try {
                    ResponseResult responseResult = new Gson().fromJson(result, ResponseResult.class);
                    showToastShort(responseResult.getApi_msg(getResources().getString(R.string.YinXiang_tip_1)));
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }
        });
    }

    /**
     * Tags from the last successful fetch, in server order; showTags reads them by position.
     */
    private ArrayList<YXItem> mTags;
    /**
     * One reused instance that carries no data; its type alone routes it to onTagChange.
     */
    private TagListData tagListData = new TagListData();
    /**
     * The row showTags is currently filling; it is replaced each time a new row starts.
     */
    private LinearLayout mOpLinear;
    /**
     * mSelectedTextViews, mSelectedTags and mSelectedBGs are matched by position, oldest selection
     * first. Each is created on first need, by showTags or by a tap.
     */
    private ArrayList<TextView> mSelectedTextViews;
    private ArrayList<YXItem> mSelectedTags;
    /**
     * The color index ("1" to "12") of each selected view, used to restore its unselected style
     * when that view is deselected.
     */
    private ArrayList<String> mSelectedBGs;

    private void getTags() {
        // A fresh list on each call, filled only after a reply with api_code "200" and at least
        // one item.
        mTags = new ArrayList<>();
        HttpClient.ActionParam actionParam = new HttpClient.ActionParam();
        actionParam.put("roomnumber", mRoomNumber);
        actionParam.put("token", App.getApp().getUserInfo().token);
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/zhuboyingxiang?", actionParam, new HttpCallback() {
            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
                try {
                    ZhuboYXResponse responseResult = new Gson().fromJson(result, ZhuboYXResponse.class);
                    // Other codes show the reply's message. A null or empty data list leaves mTags
                    // empty and posts nothing, so no rows are drawn.
                    if (responseResult.getApi_code().equals("200")) {
                        ArrayList<YXItem> items = responseResult.data;
                        if (items != null && items.size() != 0) {
                            mTags.clear();
                            mTags.addAll(items);
                            // Posted rather than calling showTags directly, so the rows are built
                            // on the main thread through onTagChange.
                            EventBus.getDefault().post(tagListData);
                        }
                    } else {
                        showToastShort(responseResult.getApi_msg(getResources().getString(R.string.YinXiang_tip_1)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    private void showTags() {
        int size = mTags.size();
        // rows alternate between three and two tags
        for (int i = 0; i < size; i++) {
            // A new row starts at i = 0, 3, 5, 8, 10, 13 and so on. For i below 3, (i - 3) % 5 is
            // negative in Java, so only i % 5 == 0 matches there.
            if (i % 5 == 0 || (i - 3) % 5 == 0) {
                LinearLayout itemLL = new LinearLayout(AddZhuBoTagActivity.this);
                itemLL.setGravity(Gravity.CENTER_VERTICAL);
                itemLL.setPadding(10, 0, 10, 0);
                LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(70, AddZhuBoTagActivity.this));
                tagsLL.addView(itemLL, layoutParams1);

                mOpLinear = itemLL;
            }
            if (mOpLinear != null) {
                final YXItem item = mTags.get(i);
                final TextView tagTV = new TextView(AddZhuBoTagActivity.this);
                tagTV.setGravity(Gravity.CENTER);
                tagTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(50, AddZhuBoTagActivity.this));
                int hor = DisplayUtils.dpToPx(25, AddZhuBoTagActivity.this);

                tagTV.setPadding(hor, 0, hor, 0);

                // Leading spacers: each chip of a three-chip row gets a weight-1 spacer, while in
                // a two-chip row the first chip gets weight 4 and the second weight 1. With the
                // trailing spacers below, a full three-chip row is 1,T,1,T,1,T,1 and a two-chip
                // row is 4,T,1,T,4.
                if (i % 5 == 0 || i % 5 == 1 || i % 5 == 2) {
                    View view = new View(AddZhuBoTagActivity.this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0, 1);
                    mOpLinear.addView(view, lp);
                } else if ((i - 3) % 5 == 0) {
                    View view = new View(AddZhuBoTagActivity.this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0, 4);
                    mOpLinear.addView(view, lp);
                } else if ((i - 3) % 5 == 1) {
                    View view = new View(AddZhuBoTagActivity.this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0, 1);
                    mOpLinear.addView(view, lp);
                }

                mOpLinear.addView(tagTV, layoutParams);

                // Trailing spacers close a row. A row cut short by the last tag gets the spacer
                // its end position needs: with 7 tags, tags 5 and 6 form the row 1,T,1,T,1.
                if (i % 5 == 2) {
                    View view = new View(AddZhuBoTagActivity.this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0, 1);
                    mOpLinear.addView(view, lp);
                } else if ((i - 3) % 5 == 1) {
                    View view = new View(AddZhuBoTagActivity.this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0, 4);
                    mOpLinear.addView(view, lp);
                } else if (i % 5 == 0 || i % 5 == 1) {
                    if (i == size - 1) {
                        View view = new View(AddZhuBoTagActivity.this);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0, 1);
                        mOpLinear.addView(view, lp);
                    }
                } else if ((i - 3) % 5 == 0) {
                    if (i == size - 1) {
                        View view = new View(AddZhuBoTagActivity.this);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 0, 4);
                        mOpLinear.addView(view, lp);
                    }
                }

                tagTV.setText(item.name);
                // Picks one of twelve color styles by position, cycling, so i = 0 gives "1" and i
                // = 13 gives "2". The same index names the _on and _no drawables and the
                // unselected text color.
                String index = (i % 12) + 1 + "";
                // Tags the server marks as chosen start highlighted and are added to the three
                // lists. The three-tag cap is applied only when tapping, not here.
                if ("1".equals(item.ischoose)) {
                    if (mSelectedTextViews == null) {
                        mSelectedTextViews = new ArrayList<>();
                    }
                    if (mSelectedTags == null) {
                        mSelectedTags = new ArrayList<>();
                    }
                    if (mSelectedBGs == null) {
                        mSelectedBGs = new ArrayList<>();
                    }
                    tagTV.setTextColor(Color.parseColor("#ffffff"));
                    tagTV.setBackgroundResource(getResources().getIdentifier("shape_tag_" + index + "_on", "drawable", getPackageName()));

                    if (!mSelectedTags.contains(item)) {
                        mSelectedTags.add(item);
                    }
                    if (!mSelectedTextViews.contains(tagTV)) {
                        mSelectedTextViews.add(tagTV);
                    }
                    mSelectedBGs.add(index);
                } else {
                    tagTV.setTextColor(getResources().getColor(getResources().getIdentifier("shape_tag_" + index, "color", getPackageName())));
                    tagTV.setBackgroundResource(getResources().getIdentifier("shape_tag_" + index + "_no", "drawable", getPackageName()));
                }

                // Toggles item.ischoose together with the three lists. Each listener keeps its own
                // item, tagTV and index, captured in this iteration, for restyling.
                tagTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mSelectedTextViews == null) {
                            mSelectedTextViews = new ArrayList<>();
                        }
                        if (mSelectedTags == null) {
                            mSelectedTags = new ArrayList<>();
                        }
                        if (mSelectedBGs == null) {
                            mSelectedBGs = new ArrayList<>();
                        }
                        if ("1".equals(item.ischoose)) {
                            item.ischoose = "0";
                            if (mSelectedTags.contains(item)) {
                                mSelectedTags.remove(item);
                            }
                            if (mSelectedTextViews.contains(tagTV)) {
                                // The position is read before the view is removed, so the color
                                // index at that same position is the one dropped from
                                // mSelectedBGs.
                                mSelectedBGs.remove(mSelectedTextViews.indexOf(tagTV));
                                mSelectedTextViews.remove(tagTV);
                            }

                            tagTV.setTextColor(getResources().getColor(getResources().getIdentifier("shape_tag_" + index, "color", getPackageName())));
                            tagTV.setBackgroundResource(getResources().getIdentifier("shape_tag_" + index + "_no", "drawable", getPackageName()));
                        } else {
                            item.ischoose = "1";
                            if (!mSelectedTags.contains(item)) {
                                mSelectedTags.add(item);
                            }
                            if (!mSelectedTextViews.contains(tagTV)) {
                                mSelectedTextViews.add(tagTV);
                            }
                            mSelectedBGs.add(index);

                            tagTV.setTextColor(Color.parseColor("#ffffff"));
                            tagTV.setBackgroundResource(getResources().getIdentifier("shape_tag_" + index + "_on", "drawable", getPackageName()));

                            // at most three tags stay selected; deselect the oldest
                            if (mSelectedTextViews.size() > 3) {
                                // Position 0 is removed from all three lists together so they stay
                                // aligned, and innerIndex restores the evicted chip's own color.
                                // For example, selecting A, B, C and then D leaves B, C, D
                                // selected, with A shown unselected.
                                TextView tv = mSelectedTextViews.remove(0);
                                YXItem yxItem = mSelectedTags.remove(0);
                                yxItem.ischoose = "0";
                                String innerIndex = mSelectedBGs.remove(0);

                                tv.setTextColor(getResources().getColor(getResources().getIdentifier("shape_tag_" + innerIndex, "color", getPackageName())));
                                tv.setBackgroundResource(getResources().getIdentifier("shape_tag_" + innerIndex + "_no", "drawable", getPackageName()));
                            }
                        }
                    }
                });
            }
        }
    }
}
