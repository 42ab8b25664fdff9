/*
 * Shows the signed-in user's profile from the app-wide user info and lets each row change one
 * field. Text fields go to child screens started for a result, and choice fields use dialogs that
 * are built once and reused. Every accepted value is stored in a field and sent by saveUserInfo,
 * and a successful save posts the user info on the EventBus so onUserInfoChanged redraws the rows.
 * The avatar takes its own path: camera or album, then the crop screen, then a multipart upload.
 * Province and city lists load from the local database on a background executor that onDestroy
 * shuts down.
 */
package com.bratetix.onetwo.module.personal.edit;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.db.city.CityDao;
import com.bratetix.onetwo.db.city.CityTable;
import com.bratetix.onetwo.db.city.ProvinceDao;
import com.bratetix.onetwo.db.city.ProvinceTable;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.module.identity.IdentingActivity;
import com.bratetix.onetwo.module.identity.IdentityActivity;
import com.bratetix.onetwo.module.identity.PIdentityActivity;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.HttpClient.ActionParam;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.login.User;
import com.bratetix.onetwo.widget.activity.ImageCropActivity;
import com.bratetix.onetwo.widget.pay.DateDialog;
import com.bratetix.onetwo.widget.pay.PhotoChooseDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lib.okhttp.simple.HttpCallback;
import lib.util.DateUtils;
import lib.util.PhotoUtil;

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
 * 编辑资料
 */
@RuntimePermissions
public class EditInfoActivity extends BaseActivity {

    private CityPickerDialog mCityChooseDialog;
    private GenderDialog mGenderChooseDialog;
    private EmotionDialog mEmotionChooseDialog;
    private ImageView iv_back;

    private ImageView iv_avatar;
    private ImageView iv_cover;
    private TextView tv_nick;
    private TextView tv_bbhao;
    private TextView tv_gender;
    private LinearLayout genderLL;
    private TextView tv_sign;
    private TextView tv_birth;
    private TextView tv_emotion;
    private TextView tv_address;
    private TextView tv_job;
    /**
     * Pending edits: null means the field was not edited on this screen, and saveUserInfo leaves
     * null fields out. Once set they are never cleared, so every later save sends them again
     * alongside the newest change.
     */
    private String nickname;
    private String summary;
    private String gender;
    private String birthday;
    private String emotion;
    private TextView tv_iden;
    private TextView tv_beibei;
    private String job;
    private TextView tv_recommend;
    private String recommend;

    /**
     * Accepts an intent built by the caller so extras can be passed; its target class is
     * overwritten either way.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, EditInfoActivity.class);
        } else {
            intent.setClass(context, EditInfoActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_editinfo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Paired with unregister in onDestroy. EventBus rejects registering an object that has no
        // @Subscribe method, so onUserInfoChanged must stay.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Fills the rows at once from the cached user info, then starts the background city load;
        // the city dialog gets null lists until that load finishes.
        showUserInfo();
        queryCityFromDB();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
        iv_cover = (ImageView) findViewById(R.id.iv_cover);
        tv_nick = (TextView) findViewById(R.id.tv_nick);
        tv_bbhao = (TextView) findViewById(R.id.tv_bbhao);
        tv_gender = (TextView) findViewById(R.id.tv_gender);
        tv_sign = (TextView) findViewById(R.id.tv_sign);
        tv_birth = (TextView) findViewById(R.id.tv_birth);
        tv_emotion = (TextView) findViewById(R.id.tv_emotion);
        tv_address = (TextView) findViewById(R.id.tv_address);
        tv_job = (TextView) findViewById(R.id.tv_job);
        tv_beibei = (TextView) findViewById(R.id.tv_beibei);
        tv_iden = (TextView) findViewById(R.id.tv_iden);

        avatarLL = (LinearLayout) findViewById(R.id.avatarLL);
        coverLL = (LinearLayout) findViewById(R.id.coverLL);
        birthLL = (LinearLayout) findViewById(R.id.birthLL);
        nickLL = (LinearLayout) findViewById(R.id.nickLL);
        genderLL = (LinearLayout) findViewById(R.id.genderLL);
        summaryLL = (LinearLayout) findViewById(R.id.summaryLL);
        idenLL = (LinearLayout) findViewById(R.id.idenLL);
        beibeiLL = (LinearLayout) findViewById(R.id.beibeiLL);
        emotionLL = (LinearLayout) findViewById(R.id.emotionLL);
        addressLL = (LinearLayout) findViewById(R.id.addressLL);
        jobLL = (LinearLayout) findViewById(R.id.jobLL);
        recommendLL = (LinearLayout) findViewById(R.id.recommendLL);
        tv_recommend = (TextView) findViewById(R.id.tv_recommend);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        avatarLL.setOnClickListener(this);
        coverLL.setOnClickListener(this);
        birthLL.setOnClickListener(this);
        nickLL.setOnClickListener(this);
        genderLL.setOnClickListener(this);
        summaryLL.setOnClickListener(this);
        idenLL.setOnClickListener(this);
        beibeiLL.setOnClickListener(this);
        emotionLL.setOnClickListener(this);
        addressLL.setOnClickListener(this);
        jobLL.setOnClickListener(this);
        recommendLL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each row leads either to a child screen (nickname, summary and job are started for a
        // result and read in onActivityResult) or to a dialog whose listener saves directly.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.avatarLL:
                showPhotoChooseDialog();
                break;
            case R.id.coverLL:
                EditLiveCoverActivity.startFrom(this, null);
                break;
            case R.id.nickLL:
                EditNickActivity.startFromResult(this, null);
                break;
            case R.id.genderLL:
                showGenderChooseDialog();
                break;
            case R.id.summaryLL:
                EditSummaryActivity.startFromResult(this, null);
                break;
            case R.id.idenLL:
                // Verified or under review opens the status screen; otherwise the application
                // screen opens.
                if (App.getApp().getUserInfo().isVerified() || App.getApp().getUserInfo().isVerifing()) {
                    IdentingActivity.startFrom(this, null);
                } else {
                    IdentityActivity.startFrom(this, null);
                }
                break;
            case R.id.beibeiLL:
                // This second verification needs the first one verified; while it is pending or
                // already done, the tap does nothing.
                if (!App.getApp().getUserInfo().isVerified()) {
                    showToastShort(getResources().getString(R.string.Edit_tip_2));
                    return;
                }
                if (!App.getApp().getUserInfo().isPVerifing() && !App.getApp().getUserInfo().isPVerified()) {
                    PIdentityActivity.startFrom(this, null);
                }
                break;
            case R.id.recommendLL:
                // The referrer can only be set while it is empty; once set, the row does nothing.
                if (TextUtils.isEmpty(App.getApp().getUserInfo().tuijianren)) {
                    EditRecommendActivity.startFrom(this, null);
                }
                break;
            case R.id.birthLL:
                showDateDialog();
                break;
            case R.id.emotionLL:
                showEmotionChooseDialog();
                break;
            case R.id.addressLL:
                showCityChooseDialog();
                break;
            case R.id.jobLL:
                EditJobActivity.startFromResult(this, null);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the background city query, interrupting it if it is still running.
        if (mExecutorService != null) {
            mExecutorService.shutdown();
            mExecutorService.shutdownNow();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserInfoChanged(UserInfo info) { // 有数据变化
        showUserInfo();
    }

    private void showUserInfo() {
        UserInfo userInfo = App.getApp().getUserInfo();
        // The avatar is loaded at 100x100. The cover is hidden when no banner is set, and it keeps
        // its space because INVISIBLE is used rather than GONE.
        ImageLoader.loadResized(this, iv_avatar, 100, 100, ApiEndpoints.resolveImageUrl(userInfo.avatar));
        String live_banner = userInfo.live_banner;
        if (TextUtils.isEmpty(live_banner)) {
            iv_cover.setVisibility(View.INVISIBLE);
        } else {
            iv_cover.setVisibility(View.VISIBLE);
            ImageLoader.loadResized(this, iv_cover, 100, 100, ApiEndpoints.resolveImageUrl(live_banner));
        }
        tv_nick.setText(userInfo.nickname);
        tv_bbhao.setText(userInfo.userid);
        // Only "1" maps to Edit_txt_16; any other value, including null, shows Edit_txt_17.
        if ("1".equals(userInfo.gender)) {
            tv_gender.setText(getResources().getString(R.string.Edit_txt_16));
        } else {
            tv_gender.setText(getResources().getString(R.string.Edit_txt_17));
        }
        if (TextUtils.isEmpty(userInfo.summary)) {
            tv_sign.setText("");
        } else {
            tv_sign.setText(userInfo.summary);
        }
        if (TextUtils.isEmpty(userInfo.age)) {
            tv_birth.setText("");
        } else {
            // Age, the Edit_txt_18 separator and the constellation are joined with no spaces.
            tv_birth.setText(userInfo.age + getResources().getString(R.string.Edit_txt_18) + userInfo.getConstellation());
        }
        tv_emotion.setText(userInfo.emotion);
        // The address shows only when both parts are present, joined by one space.
        if (TextUtils.isEmpty(userInfo.hometown_province) || TextUtils.isEmpty(userInfo.hometown_city)) {
            tv_address.setText("");
        } else {
            tv_address.setText(userInfo.hometown_province+" "+userInfo.hometown_city);
        }

        if (TextUtils.isEmpty(userInfo.job)) {
            tv_job.setText("");
        } else {
            tv_job.setText(userInfo.job);
        }
        tv_iden.setText(userInfo.getVerify_Txt(getResources()));
        tv_beibei.setText(userInfo.getPverify_Txt(getResources()));
        tv_recommend.setText(userInfo.tuijianren);
    }

    private ExecutorService mExecutorService;
    private DateDialog mDateDialog;

    /**
     * Written once by the background query and read on the UI thread by showCityChooseDialog;
     * volatile makes the finished collections visible there.
     */
    private volatile ArrayList<ProvinceTable> mProvinces;
    private volatile HashMap<ProvinceTable, ArrayList<CityTable>> mCitis;

    /**
     * The executor is created on first use, so repeated calls share it.
     */
    private void queryCityFromDB() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newCachedThreadPool();
        }
        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                ProvinceDao pDao = App.getApp().getAppDB().provinceDao();
                CityDao cDao = App.getApp().getAppDB().cityDao();
                ArrayList<ProvinceTable> provinceList = (ArrayList<ProvinceTable>) pDao.getAll();
                ArrayList<CityTable> cityList = (ArrayList<CityTable>) cDao.getAll();
                // With no provinces the method returns early and both fields stay null.
                if (provinceList == null || provinceList.size() == 0) {
                    return;
                }
                ArrayList<ProvinceTable> provinces = new ArrayList<>();
                HashMap<ProvinceTable, ArrayList<CityTable>> citis = new HashMap<>();
                // Groups cities under provinces with one pass over the remaining cities per
                // province, and removeAll drops matched cities so later provinces scan fewer. For
                // example, with provinces A (id 1) and B (id 2) and cities whose province_id is 1,
                // 1 and 2: A gets two cities, the list shrinks to one, and B gets that one. A
                // province with no cities still gets an empty map entry but is left out of the
                // list the dialog shows.
                for (ProvinceTable p : provinceList) {

                    ArrayList<CityTable> tempCities = new ArrayList<>();
                    boolean hasCity = false;
                    for (CityTable c : cityList) {
                        try {
                            if (c.province_id == p.id) {
                                tempCities.add(c);
                                hasCity = true;
                            }
                        } catch (Exception e) {
                        }
                    }
                    citis.put(p, tempCities);
                    cityList.removeAll(tempCities);

                    if (hasCity) {
                        provinces.add(p);
                    }
                }
                // Assigned only after both collections are complete, the map before the list.
                mCitis = citis;
                mProvinces = provinces;

            }
        });
    }

    private void saveUserInfo() {
        ActionParam params = new ActionParam();
        // Sends each field edited on this screen; a field never edited stays null and is left out.
        if (nickname != null) params.put("nickname", nickname);
        if (summary != null) params.put("summary", summary);
        if (gender != null) params.put("gender", gender);
        if (birthday != null) params.put("birthday", birthday);
        if (emotion != null) params.put("emotion", emotion);
        if (province != null) params.put("hometown_province", province);
        if (city != null) params.put("hometown_city", city);
        if (job != null) params.put("job", job);
        // The response is parsed as a User. api_code "200" hands it to the saveUserInfo(User)
        // overload, and the app user info is posted only when that returns true. Any other code
        // shows the server message, with Edit_tip_3 as the fallback. Parse errors, including a
        // missing code, end in the catch.
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/users_save?", params, new HttpCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                // A network failure only shows a toast; the pending field keeps its value and goes
                // out again with the next save.
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }


            @Override
            public void onSuccess(String responesString) {
                try {
                    User user = new Gson().fromJson(responesString, User.class);
                    if (user.getApi_code().equals("200")) {
                        if (saveUserInfo(user)) { // 保存用户新数据
                            EventBus.getDefault().post(App.getApp().getUserInfo()); // 发送用户资料更新事件
                        }
                    } else {
                        showToastShort(user.getApi_msg(getResources().getString(R.string.Edit_tip_3)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });
        recommend = "";
    }

    private String province;
    private String city;

    private void showCityChooseDialog() {
        // Built once and reused; setData runs on every show, so the dialog gets the latest lists.
        if (mCityChooseDialog == null) {
            mCityChooseDialog = new CityPickerDialog(this);
            mCityChooseDialog.setOnCitySelectedListener(new CityPickerDialog.OnCitySelectedListener() {
                @Override
                public void onCitySelected(ProvinceTable province, CityTable city) {
                    // Ids, not display names, are sent as hometown_province and hometown_city.
                    EditInfoActivity.this.province = province.provinceid; // 省id
                    EditInfoActivity.this.city = city.cityid;
                    saveUserInfo(); // 保存用户新数据

                }
            });
        }
        mCityChooseDialog.setData(mProvinces, mCitis);
        mCityChooseDialog.show();
    }

    private void showGenderChooseDialog() {
        // Same pattern as the city dialog: built once, and its listener stores the choice and
        // saves at once.
        if (mGenderChooseDialog == null) {
            mGenderChooseDialog = new GenderDialog(this);
            mGenderChooseDialog.setGenderListener(new GenderDialog.OnGenderSelectedListener() {
                @Override
                public void onGenderSelected(String gender) {
                    EditInfoActivity.this.gender = gender;
                    saveUserInfo(); // 保存用户新数据

                }
            });
        }
        mGenderChooseDialog.show();
    }

    private void showEmotionChooseDialog() {
        if (mEmotionChooseDialog == null) {
            mEmotionChooseDialog = new EmotionDialog(this);
            mEmotionChooseDialog.setEmotionListener(new EmotionDialog.OnEmotionSelectedListener() {
                @Override
                public void onEmotionSelected(String emotion) {
                    EditInfoActivity.this.emotion = emotion;
                    saveUserInfo(); // 保存用户新数据

                }
            });
        }
        mEmotionChooseDialog.show();
    }


    private void showDateDialog() {
        if (mDateDialog == null) {
            mDateDialog = new DateDialog(this);
            mDateDialog.setListener(new DateDialog.DateSelectListener() {
                @Override
                public void onDateSelected(long birthDate, String dateDescripte) {
                    // The dialog's text form of the date is sent; the millisecond value is not
                    // used.
                    EditInfoActivity.this.birthday = dateDescripte;
                    saveUserInfo(); // 保存用户新数据
                }
            });
        }
        mDateDialog.show();
    }

    private PhotoChooseDialog mPhotoChooseDialog;
    private LinearLayout avatarLL;
    private LinearLayout coverLL;
    private LinearLayout nickLL;
    private LinearLayout birthLL;
    private LinearLayout summaryLL;
    private LinearLayout idenLL;
    private LinearLayout beibeiLL;
    private LinearLayout emotionLL;
    private LinearLayout addressLL;
    private LinearLayout jobLL;
    private LinearLayout recommendLL;

    private void showPhotoChooseDialog() {
        if (mPhotoChooseDialog == null) {
            mPhotoChooseDialog = new PhotoChooseDialog(this);
            mPhotoChooseDialog.setListener(new PhotoChooseDialog.PhotoChooseListener() {
                @Override
                public void onCamera() {
                    // Goes through the permission helper: when the permission is granted it runs
                    // takeCamera, otherwise the denied or never-ask callback shows a toast.
                    EditInfoPermissionHelper.showCameraWithCheck(EditInfoActivity.this);
                }

                @Override
                public void onAlbum() {
                    choosePic();
                }
            });
        }
        mPhotoChooseDialog.show();
    }

    private String tip1;

    /**
     * Last step of the avatar flow, fed by the crop result; a null or empty path does nothing.
     */
    private void upLoadAvatar(String path) {
        if (TextUtils.isEmpty(path))
            return;
        // Kept in a field so each progress update can put it in front of the percentage.
        tip1 = getResources().getString(R.string.Edit_tip_5);
        showProgress(tip1);
        ActionParam params = new ActionParam();
        File f = new File(path);
        // The file and the token go out together as one multipart post.
        params.put("avatar", f);
        params.put("token", App.getApp().getUserInfo().token);
        HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/avatar?", params, new HttpCallback() {
            @Override
            public void onFailure(Throwable e) {
                super.onFailure(e);
                dismissProgressAll();
                showToastShort(getResources().getString(R.string.Tip_Net_E));
            }

            @Override
            public void onUploadProgress(long current, long total, boolean done) {
                // The percentage is cut to five characters: 1 of 8 bytes gives "12.5", and one
                // third of the bytes is cut to "33.33".
                String percent = String.valueOf(current * 1.0f / total * 100);
                if (percent.length() > 5) {
                    percent = percent.substring(0, 5);
                }
                showProgress(tip1 + " " + percent + "%");
            }


            @Override
            public void onSuccess(String responesString) {
                dismissProgressAll();
                try {
                    ResponseResult result = new Gson().fromJson(responesString, ResponseResult.class);
                    if (result.getApi_code().equals("200")) {
                        showToastShort(getResources().getString(R.string.Edit_tip_6));
                        // On success the user's own data is fetched again rather than the cached
                        // info being edited here.
                        getSelfUserInfo(); // 获取自己的用户数据
                    } else {
                        showToastShort(result.getApi_msg(getResources().getString(R.string.Edit_tip_7)));
                    }
                } catch (Exception e) {
                    showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                }
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 7) {
                this.nickname = data.getStringExtra("nickname");
                saveUserInfo(); // 保存用户新数据
            } else if (requestCode == 9) {
                this.job = data.getStringExtra("job");
                saveUserInfo(); // 保存用户新数据
            } else if (requestCode == 8) {
                this.summary = data.getStringExtra("summary");
                saveUserInfo(); // 保存用户新数据
            } else if (requestCode == 6) {
                // Camera results carry no path, so the file chosen in takeCamera is used.
                cropImage(mTakePhoto);
            } else if (requestCode == 5) {
                Uri originalUri = data.getData();
                String path = PhotoUtil.getImagePath(this, originalUri);
                cropImage(path);
            } else if (requestCode == 11) {
                String path = data.getStringExtra("picpath");
                upLoadAvatar(path);
            }
        }
    }

    private void cropImage(String path) {
        Intent intent = new Intent(this, ImageCropActivity.class);
        intent.putExtra("picpath", path);
        // The result comes back under 11, which starts the upload.
        intent.putExtra("type", 0);
        startActivityForResult(intent, 11);
    }

    private String mTakePhoto;

    /**
     * 选择式照片
     */
    private void choosePic() {
        PhotoUtil.pickImage(this, 5);
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    public void takeCamera() {
        // The photo path is stored before the camera is launched so the handler for code 6 can
        // find the file.
        mTakePhoto = StoragePaths.TEMP_DIR + DateUtils.now() + ".jpg";
        File file = new File(mTakePhoto);
        PhotoUtil.takePhoto(this, file, 6);
    }

    @OnShowRationale(Manifest.permission.CAMERA)
    public void showCameraPermissionTip(final PermissionRequest request) {
        request.proceed();
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    public void onCameraPermissionRefuse() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    public void onCameraPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the outcome so the helper can call takeCamera or the denied and never-ask
        // handlers.
        EditInfoPermissionHelper.onRequestCameraResult(EditInfoActivity.this, requestCode, grantResults);
    }


}
