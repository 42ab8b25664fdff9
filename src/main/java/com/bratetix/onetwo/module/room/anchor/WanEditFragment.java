/*
 * Form for adding or editing one entry made of a name, an amount and a description capped at 40
 * characters. onGetBundle reads the mode and prefilled values, afterOnCreate copies them into the
 * fields only in MODE_EDIT, and onInitViews picks the title and delete button by mode. save sends
 * the room_wan_edit action and delete, after a confirm dialog, sends room_wan_del; each callback
 * sets needClose on one shared WanEditDoneData and posts it on EventBus. This fragment's own
 * subscriber onEditChange receives that post and calls CloseListener.onClose when needClose is
 * true.
 */
package com.bratetix.onetwo.module.room.anchor;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.widget.pay.ConfirmDialog;

import lib.okhttp.simple.HttpCallback;
import lib.textview.ClearEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 编辑界面
 */
public class WanEditFragment extends BaseFragment {
    /**
     * Values of the bundle key "mode"; when the key is absent, onGetBundle falls back to MODE_ADD.
     */
    public static final int MODE_ADD = 0;
    public static final int MODE_EDIT = 1;
    private ImageView iv_back;
    private TextView tv_title;
    private TextView tv_save;
    private TextView tv_delete;
    private ConfirmDialog mDeleteConfirm;
    private ClearEditText et_name;
    private ClearEditText et_balance;
    private ClearEditText et_desc;
    private TextView tv_count;
    private TextView tv_balancename;

    /**
     * Read from bundle key gameid and sent as the userid parameter on save and delete; when empty,
     * that parameter is left out.
     */
    private String mId;
    private int mMode = MODE_ADD;

    private String mName;//编辑时会用到
    private String mMoney;
    private String mDesc;
    /**
     * One instance is posted after every request, and needClose is rewritten before each post, so
     * it holds only the latest outcome.
     */
    private WanEditDoneData wanEditDoneData = new WanEditDoneData();
    /**
     * Gets onClose on back and on a closing result; while null, both do nothing.
     */
    private CloseListener listener;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_wan_edit);
    }

    @Override
    protected void onGetBundle(Bundle bundle) {
        super.onGetBundle(bundle);
        // Missing keys give MODE_ADD and null strings, which afterOnCreate then skips.
        mMode = bundle.getInt("mode", MODE_ADD);
        mName = bundle.getString("name");
        mMoney = bundle.getString("money");
        mDesc = bundle.getString("desc");
        mId = bundle.getString("gameid");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Subscribes before super.onCreate so onEditChange is in place before base setup runs;
        // onDestroy unregisters, since EventBus rejects registering the same object twice.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Writes into the views bound in onFindView, so those must exist by now. Each field is
        // filled only when its value is non-empty; for example, money "-1" or "" leaves the
        // balance field blank, matching the list screen, which shows a default text for "-1".
        if (mMode == MODE_EDIT) {
            if (!TextUtils.isEmpty(mName)) {
                et_name.setText(mName);
            }
            if (!TextUtils.isEmpty(mMoney) && !"-1".equals(mMoney)) {
                et_balance.setText(mMoney);
            }
            if (!TextUtils.isEmpty(mDesc)) {
                et_desc.setText(mDesc);
            }
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        // Each cast assumes the layout id holds that view type; a mismatch throws
        // ClassCastException.
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_delete = (TextView) findViewById(R.id.tv_delete);
        et_name = (ClearEditText) findViewById(R.id.et_name);
        et_balance = (ClearEditText) findViewById(R.id.et_balance);
        et_desc = (ClearEditText) findViewById(R.id.et_desc);
        tv_count = (TextView) findViewById(R.id.tv_count);
        tv_balancename = (TextView) findViewById(R.id.tv_balancename);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // The label beside the amount comes from the app configuration, not from a string
        // resource.
        tv_balancename.setText(App.getApp().getAppConfig().balance_name);
        // A mode other than 0 or 1 matches neither branch, so the title and delete visibility stay
        // as the layout has them.
        if (mMode == MODE_ADD) {
            tv_delete.setVisibility(View.GONE);
            tv_title.setText(getResources().getString(R.string.Wan_txt_2));
        } else if (mMode == MODE_EDIT) {
            tv_delete.setVisibility(View.VISIBLE);
            tv_title.setText(getResources().getString(R.string.Wan_txt_3));
        }
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        tv_delete.setOnClickListener(this);

        et_desc.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Caps the description at 40 characters. Pasting 45 gives length 45 > 40, so
                // setText cuts it to 40; that setText runs this watcher again with length 40,
                // which sets tv_count to 40, and the selection then moves to the end.
                String message = et_desc.getText().toString();
                int length = message.length();
                if (length > 40) {
                    et_desc.setText(message.substring(0, 40));
                    et_desc.setSelection(40);
                } else {
                    tv_count.setText(String.valueOf(length));
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // Back pops nothing itself; it only asks the listener to close.
            case R.id.iv_back:
                if (listener != null) {
                    listener.onClose();
                }
                break;
            case R.id.tv_save:
                save();
                break;
            case R.id.tv_delete:
                showDelete();
                break;
        }
    }


    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Receives the result that save or delete posts, on the main thread. When needClose is
     * false the editor stays open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEditChange(WanEditDoneData data) {
        if (data.needClose) {
            if (listener != null) {
                listener.onClose();
            }
        }
    }

    /**
     * Checks name, amount and description in that order and stops at the first empty one with its
     * own toast, so no request goes out until all three are filled.
     */
    private void save() {
        String name = et_name.getText().toString();
        if (TextUtils.isEmpty(name)) {
            showToastShort(getResources().getString(R.string.Wan_tip_6));
            return;
        }
        String money = et_balance.getText().toString();
        if (TextUtils.isEmpty(money)) {
            showToastShort(getResources().getString(R.string.Wan_tip_7));
            return;
        }
        String desc = et_desc.getText().toString();
        if (TextUtils.isEmpty(desc)) {
            showToastShort(getResources().getString(R.string.Wan_tip_8));
            return;
        }
        // This progress indicator is dismissed on every callback path before the result is posted.
        showProgress();
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.setAction("room_wan_edit");
        param.put("title", name);
        param.put("introduce", desc);
        param.put("money", money);
        if (!TextUtils.isEmpty(mId)) {
            param.put("userid", mId);
        }
        param.put("token", App.getApp().getUserInfo().token);
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "iumobile/apis/index.php?", param, new HttpCallback() {

            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                dismissProgress();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                // A network failure still posts a result, with needClose false, so subscribers
                // hear once per request and the form stays open for another try.
                wanEditDoneData.needClose = false;
                EventBus.getDefault().post(wanEditDoneData);
            }

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                // Any exception in this block, such as Gson returning null for an empty body or a
                // missing api_code, is treated as a failed save.
                try {
                    Gson gson = new Gson();
                    ResponseResult res = gson.fromJson(response,
                            new TypeToken<ResponseResult>() {
                            }.getType());
                    // Success needs api_code to be exactly the string "200"; the toast text comes
                    // from getApi_msg, given the matching success or failure resource.
                    if (res.getApi_code().equals("200")) {
                        showToastShort(res.getApi_msg(getResources().getString(R.string.Wan_tip_4)));

                        // Only this branch leads onEditChange to close the editor.
                        wanEditDoneData.needClose = true;
                    } else {
                        showToastShort(res.getApi_msg(getResources().getString(R.string.Wan_tip_5)));
                        wanEditDoneData.needClose = false;
                    }
                } catch (Exception e) {
                    wanEditDoneData.needClose = false;
                    showToastShort(getResources().getString(R.string.Wan_tip_5));
                }
                dismissProgress();
                EventBus.getDefault().post(wanEditDoneData);
            }
        });
    }


    /**
     * Builds the confirm dialog once and reuses it on later taps; its confirm listener calls
     * delete, so nothing is sent until the user confirms.
     */
    private void showDelete() {
        if (mDeleteConfirm == null) {
            mDeleteConfirm = new ConfirmDialog(getActivity());
            mDeleteConfirm.setMessage(getResources().getString(R.string.Wan_txt_4));
            mDeleteConfirm.setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    delete();
                }
            });
        }
        mDeleteConfirm.show();
    }


    /**
     * Same flow as save but with action room_wan_del and no field checks: only userid and token
     * are sent, and a parse failure shows Tip_JSON_PARSE_E instead of the save error text.
     */
    private void delete() {
        showProgress();
        HttpClient.ActionParam param = new HttpClient.ActionParam();
        param.setAction("room_wan_del");
        if (!TextUtils.isEmpty(mId)) {
            param.put("userid", mId);
        }
        param.put("token", App.getApp().getUserInfo().token);
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "iumobile/apis/index.php?", param, new HttpCallback() {

            @Override
            public void onFailure(Throwable t) {
                super.onFailure(t);
                dismissProgress();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
                wanEditDoneData.needClose = false;
                EventBus.getDefault().post(wanEditDoneData);
            }

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                try {
                    Gson gson = new Gson();
                    ResponseResult res = gson.fromJson(response,
                            new TypeToken<ResponseResult>() {
                            }.getType());
                    // A code of "200" sets needClose true; any other code keeps the form open.
                    if (res.getApi_code().equals("200")) {
                        showToastShort(res.getApi_msg(getResources().getString(R.string.Wan_tip_2)));

                        wanEditDoneData.needClose = true;
                    } else {
                        showToastShort(res.getApi_msg(getResources().getString(R.string.Wan_tip_3)));
                        wanEditDoneData.needClose = false;
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    wanEditDoneData.needClose = false;
                }
                dismissProgress();
                EventBus.getDefault().post(wanEditDoneData);
            }
        });
    }

    /**
     * Replaces any earlier listener; pass null to stop close requests.
     */
    public void setListener(CloseListener listener) {
        this.listener = listener;
    }

    /**
     * onClose is called on back and after a save or delete answered with code "200".
     */
    public interface CloseListener {
        public void onClose();
    }
}
