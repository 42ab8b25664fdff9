/*
 * Runs a form where the user enters QQ or WeChat, a mobile number, an SMS code and an optional
 * email, picks up to two tags from a server-loaded list, and submits them for verification. Tags
 * are fetched on start, and their arrival is signalled by posting a TagListData event that
 * refreshes the list on the main thread. Sending a code starts a one-second countdown on a
 * background executor that posts SendCodeTimeData events, which relabel the send button and
 * re-enable it at zero. A successful submit reloads the user profile, stores it, broadcasts it
 * over EventBus, then closes the screen.
 */
package com.bratetix.onetwo.module.identity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.login.SendCodeTimeData;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.HttpClient.ActionParam;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.common.TagItem;
import com.bratetix.onetwo.pojo.common.TagResponse;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.recyclerview.LinearLayoutManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 普通人认证
 */

public class PIdentityActivity extends BaseActivity implements TextWatcher {
    private ImageView iv_back;
    private EditText et_qq;
    private EditText et_mobile;
    private EditText et_code;
    private TextView tv_sendcode;
    private TextView tv_submit;
    private EditText et_wx;
    private EditText et_email;
    private MyRecyclerView rv_tags;
    /**
     * Tag list handed to the adapter's constructor; queryTags refills it in place and onTagsChange
     * then notifies the adapter.
     */
    private ArrayList<TagItem> mTags;
    /**
     * Ids of the selected tags in selection order, kept to at most two entries by TagClickListener
     * and sent as indexed params by submit.
     */
    private ArrayList<String> mSelectedTagIds;
    private TagAdapter mTagsAdapter;
    private int tagOnColor;
    private int tagNoColor;
    /**
     * Cache of one click listener per tag id, built lazily by addTagClick and emptied in
     * onDestroy.
     */
    private HashMap<String, TagClickListener> itemTagListeners;
    private SendCodeTimeData timeData;
    private int delayTime = 60;//倒计时
    /**
     * False while a code request is in flight or a countdown runs; sendCode returns early while it
     * is false.
     */
    private boolean sendcodeEnable = true;

    private ExecutorService mExecutorService;
    /**
     * Single empty instance posted as a signal that the tag query finished, whether it succeeded
     * or not.
     */
    private TagListData tagListData = new TagListData();

    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, PIdentityActivity.class);
        } else {
            intent.setClass(context, PIdentityActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_pidentity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registration is paired with the unregister call in onDestroy; without it the countdown
        // and tag events would not reach this activity.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        initTagsList();
        // The progress shown here is dismissed only by onTagsChange, so queryTags must post its
        // event on every outcome.
        showProgress();
        queryTags();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        et_qq = (EditText) findViewById(R.id.et_qq);
        et_mobile = (EditText) findViewById(R.id.et_mobile);
        et_code = (EditText) findViewById(R.id.et_code);
        et_wx = (EditText) findViewById(R.id.et_wx);
        et_email = (EditText) findViewById(R.id.et_email);
        tv_sendcode = (TextView) findViewById(R.id.tv_sendcode);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        rv_tags = (MyRecyclerView) findViewById(R.id.rv_tags);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_sendcode.setOnClickListener(this);
        tv_submit.setOnClickListener(this);

        et_code.addTextChangedListener(this);
        et_qq.addTextChangedListener(this);
        et_wx.addTextChangedListener(this);
        et_mobile.addTextChangedListener(this);
        et_email.addTextChangedListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_sendcode:
                sendCode();
                break;
            case R.id.tv_submit:
                submit();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit in any of the five watched fields re-evaluates whether submit can be enabled.
        checkSubmit();
    }

    @Override
    public void onDestroy() {
        if (mExecutorService != null) {
            // shutdownNow interrupts the countdown thread so it stops posting ticks after the
            // activity is gone.
            mExecutorService.shutdownNow();
        }
        EventBus.getDefault().unregister(this);
        clearTagListener();
        super.onDestroy();
    }

    private void initTagsList() {
        tagOnColor = getResources().getColor(R.color.piden_tag_txt_on);
        tagNoColor = getResources().getColor(R.color.piden_tag_txt_no);
        mTags = new ArrayList<>();
        mSelectedTagIds = new ArrayList<>();
        mTagsAdapter = new TagAdapter(this, mTags);
        rv_tags.setLayoutManager(new LinearLayoutManager(this, 0, false));
        rv_tags.setAdapter(mTagsAdapter);
    }

    /**
     * 检查提交按钮是否可以提交
     */
    private void checkSubmit() {
        // Starts disabled and re-enables only after every check passes. Example: QQ empty, WeChat
        // "abc", mobile and code filled gives enabled; clearing WeChat too makes the first check
        // return with the button still disabled. Email is never checked.
        tv_submit.setEnabled(false);
        if (TextUtils.isEmpty(et_qq.getText().toString()) && TextUtils.isEmpty(et_wx.getText().toString())) {//微信和QQ不能同时为空
            return;
        }
        if (TextUtils.isEmpty(et_mobile.getText().toString())) {//手机号
            return;
        }
        if (TextUtils.isEmpty(et_code.getText().toString())) {//验证码
            return;
        }
        tv_submit.setEnabled(true);
    }

    /**
     * 初始化标签列表
     */
    private void queryTags() {
        String url = ApiEndpoints.API_BASE_URL + "w11/post/cate?";
        HttpClient.getInstance().get(url, null, new HttpCallback() {
            @Override
            public void onFailure(Throwable error) {
                super.onFailure(error);
                // A failed request still posts the signal so the loading progress is dismissed,
                // leaving the list as it was.
                EventBus.getDefault().post(tagListData);
            }

            @Override
            public void onSuccess(String responseString) {
                TagResponse mTagResponse = null;
                try {
                    Gson gson = new Gson();
                    mTagResponse = gson.fromJson(responseString, TagResponse.class);
                    // Only a "200" api_code replaces the list; any other code keeps the old tags,
                    // and a parse exception is swallowed so the signal below is still posted.
                    if (mTagResponse.getApi_code().equals("200")) {
                        mTags.clear();
                        if (mTagResponse.data != null && mTagResponse.data.size() != 0) {
                            mTags.addAll(mTagResponse.data);
                        }
                    }
                } catch (Exception e) {
                }
                EventBus.getDefault().post(tagListData);
            }
        });
    }

    /**
     * 倒计时-发送验证码
     */
    private void sendCode() {
        if (sendcodeEnable == false) {
            return;
        }
        final String phone = et_mobile.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            showToastShort(getResources().getString(R.string.Iden_tip_4));
            return;
        }
        // Cleared before the request so a second tap cannot send another code; every failure path
        // below sets it back to true.
        sendcodeEnable = false;


        String url = ApiEndpoints.API_BASE_URL + "w11/users/code?";

        ActionParam params = new ActionParam();
        params.put("mobile", phone);
        HttpClient.getInstance().post(url, params, new HttpCallback() {
            @Override
            public void onFailure(Throwable error) {
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                sendcodeEnable = true;
            }

            @Override
            public void onSuccess(String responseString) {
                ResponseResult mSendCodeResult = null;
                try {
                    Gson gson = new Gson();
                    mSendCodeResult = gson.fromJson(responseString, ResponseResult.class);

                    if (mSendCodeResult.getApi_code().equals("200")) {
                        showToastShort(mSendCodeResult.getApi_msg(getResources().getString(R.string.Iden_tip_2)));
                        // sendcodeEnable stays false here; it is restored by onTimeChange when the
                        // "0" tick arrives, or at the end of the countdown runnable.
                        timeStart();
                    } else {
                        showToastShort(mSendCodeResult.getApi_msg(getResources().getString(R.string.Iden_tip_3)));
                        sendcodeEnable = true;
                    }

                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    sendcodeEnable = true;
                }

            }
        });

    }

    /**
     * 开始验证码倒计时
     */
    private void timeStart() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // One SendCodeTimeData instance tracks the current value. Each tick overwrites its
                // time field and posts its own copy.
                if (timeData == null) {
                    timeData = new SendCodeTimeData();
                }
                timeData.time = String.valueOf(delayTime);
                // Ticks run from delayTime down to 0 inclusive, one per second: starting at 60,
                // the posts are "60", "59", …, "0", which is 61 posts, after which the counter is
                // reset for the next send.
                while (delayTime >= 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // shutdownNow in onDestroy ends the countdown here.
                        return;
                    }
                    timeData.time = String.valueOf(delayTime);
                    SendCodeTimeData tick = new SendCodeTimeData();
                    tick.time = timeData.time;
                    EventBus.getDefault().post(tick);
                    delayTime--;
                }
                // Reset so a later timeStart counts from 60 again.
                delayTime = 60;
                sendcodeEnable = true;
            }
        });
    }

    private void submit() {
        showProgress(getResources().getString(R.string.PIden_tip_1));

        String url = ApiEndpoints.API_BASE_URL + "w11/beibeiVerify?";
        ActionParam params = new ActionParam();
        params.put("qq", et_qq.getText().toString());
        params.put("phone", et_mobile.getText().toString());
        params.put("token", et_code.getText().toString());
        params.put("email", et_email.getText().toString());
        params.put("weixin", et_wx.getText().toString());
        // Selected ids go out as indexed keys; with ids "5" then "9" selected the params are
        // tags[0]=5 and tags[1]=9, and with none selected no tags key is sent.
        int index = 0;
        for (String tag : mSelectedTagIds) {
            params.put("tags[" + index + "]", tag);
            index++;
        }

        // On failure or a non-200 reply the activity stays open so the user can retry; only
        // success moves on to getUserInfo.
        HttpClient.getInstance().post(url, params, new HttpCallback() {
            @Override
            public void onFailure(Throwable error) {
                dismissProgress();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onSuccess(String responseString) {
                dismissProgress();
                ResponseResult mResult = null;
                try {
                    Gson gson = new Gson();
                    mResult = gson.fromJson(responseString, ResponseResult.class);
                    if (mResult.getApi_code().equals("200")) {
                        showToastShort(mResult.getApi_msg(getResources().getString(R.string.Iden_tip_6)));
                        // The profile is refreshed after verification, and getUserInfo closes the
                        // screen once that request finishes.
                        getUserInfo();
                    } else {
                        showToastShort(mResult.getApi_msg(getResources().getString(R.string.Iden_tip_7)));
                    }

                } catch (Exception e) {

                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
    }

    private void getUserInfo() {
        String url = ApiEndpoints.API_BASE_URL + "w11/users?";
        ActionParam params = new ActionParam();
        // Reuses the token of the user already held by App; the verification code entered in the
        // form is not used here.
        params.put("token", App.getApp().getUserInfo().token);
        HttpClient.getInstance().get(url, params, new HttpCallback() {
            @Override
            public void onFailure(Throwable error) {
                // The screen closes even when the profile refresh fails, since the verification
                // itself already succeeded.
                finish();
            }

            @Override
            public void onSuccess(String responseString) {

                try {
                    Gson gson = new Gson();
                    User mResult = gson.fromJson(responseString, User.class);

                    if (mResult.getApi_code().equals("200")) {
                        // The refreshed user is broadcast only when saveUserInfo reports success;
                        // parse errors or a non-200 code skip the broadcast but still reach finish
                        // below.
                        if (saveUserInfo(mResult)) {
                            EventBus.getDefault().post(App.getApp().getUserInfo());
                        }
                    }
                } catch (Exception e) {

                }
                finish();
                return;
            }
        });
    }

    /**
     * Delivered on the main thread because ticks are posted from the executor thread and this
     * handler touches the send button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTimeChange(SendCodeTimeData timeData) {
        if (timeData != null) {
            // The last tick "0" restores the button label and re-enables sending; every other tick
            // shows the remaining seconds as the label.
            if ("0".equals(timeData.time)) {
                sendcodeEnable = true;
                tv_sendcode.setText(getResources().getString(R.string.Iden_txt_8));
            } else {
                sendcodeEnable = false;
                tv_sendcode.setText(timeData.time);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTagsChange(TagListData data) {
        dismissProgress();
        mTagsAdapter.notifyDataSetChanged();
    }

    /**
     * Binds each TagItem to a row from item_piden_tag, coloured by whether its id is among the
     * selected ids.
     */
    private class TagAdapter extends BaseAdapter {


        public TagAdapter(Context context, ArrayList<TagItem> list) {
            super(context, list);
        }

        @Override
        public View createItemView(ViewGroup viewGroup, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_piden_tag, viewGroup, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup, View view, int type) {
            return buildTagHolder(viewGroup, view, type);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder vh, int position) {
            TagViewHolder viewHolder = (TagViewHolder) vh;
            bindTagItem(viewHolder, position);
        }

        protected TagViewHolder buildTagHolder(ViewGroup viewGroup, View view, int type) {
            return new TagViewHolder(view);
        }

        protected void bindTagItem(TagViewHolder viewHolder, int position) {

            TagItem item = (TagItem) getItem(position);

            viewHolder.tagText.setText(item.name);
            // Colour is recomputed on every bind, so a notifyDataSetChanged after a selection
            // change repaints each row.
            if (mSelectedTagIds.contains(item.id)) {
                viewHolder.tagText.setTextColor(tagOnColor);
            } else {
                viewHolder.tagText.setTextColor(tagNoColor);
            }
            // Rebinding reuses the cached listener for the id instead of allocating a new one each
            // time.
            viewHolder.itemView.setOnClickListener(addTagClick(item.id));

        }


    }

    private class TagViewHolder extends RecyclerView.ViewHolder {
        public TextView tagText;

        public TagViewHolder(View itemView) {
            super(itemView);
            tagText = (TextView) itemView.findViewById(R.id.tv_tag);
        }
    }

    /**
     * Returns the one listener for a tag id, creating and caching it on first request; tags
     * sharing an id share a listener and so toggle together.
     */
    private TagClickListener addTagClick(String tagId) {
        if (itemTagListeners == null) {
            itemTagListeners = new HashMap<>();
        }
        TagClickListener listener = itemTagListeners.get(tagId);
        if (listener == null) {
            listener = new TagClickListener(tagId);
            itemTagListeners.put(tagId, listener);
        }
        return listener;
    }

    private void clearTagListener() {
        if (itemTagListeners != null) {
            itemTagListeners.clear();
        }
    }

    private class TagClickListener implements View.OnClickListener {
        private String tagId;

        public TagClickListener(String id) {
            this.tagId = id;
        }

        @Override
        public void onClick(View v) {
            // tagId is a String, so remove here picks remove(Object) and deletes by equality
            // rather than by index.
            if (mSelectedTagIds.contains(tagId)) {
                mSelectedTagIds.remove(tagId);
            } else {
                // at most two tags stay selected; the oldest is dropped first
                while (mSelectedTagIds.size() >= 2) {
                    // Example: with [a, b] selected, tapping c drops a to give [b, c]; tapping b
                    // afterwards deselects it, leaving [c].
                    mSelectedTagIds.remove(0);
                }
                mSelectedTagIds.add(tagId);
            }
            // The whole list is refreshed because a tap can change the colour of the tapped row
            // and also of the row whose tag was dropped.
            mTagsAdapter.notifyDataSetChanged();
        }
    }
}
