/*
 * Lets the user replace the live cover image. Tapping the cover opens a camera-or-album dialog;
 * the chosen picture goes through ImageCropActivity, and the cropped file path is kept in
 * changedPath and previewed. Submit uploads that file with the user token and calls
 * getSelfUserInfo on success; with no new picture, submit just closes the screen. Camera access
 * goes through EditLiveCoverPermissionHelper, which calls back into the annotated methods here,
 * and activity result codes 5, 6 and 12 chain each step to the next in onActivityResult.
 */
package com.bratetix.onetwo.module.personal.edit;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.widget.activity.ImageCropActivity;
import com.bratetix.onetwo.widget.pay.PhotoChooseDialog;

import java.io.File;

import lib.okhttp.simple.HttpCallback;
import lib.util.DateUtils;
import lib.util.PhotoUtil;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class EditLiveCoverActivity extends BaseActivity {

    private TextView tv_submit;
    private ImageView iv_cover;
    /**
     * Path of the cropped image; it stays null until a crop returns, which is how saveCover tells
     * whether anything changed.
     */
    private String changedPath;
    /**
     * File the camera writes to; set in takeCamera and read back when result code 6 arrives.
     */
    private String mTakePhoto;
    private ImageView iv_back;
    private PhotoChooseDialog mPhotoChooseDialog;
    /**
     * Kept in a field so each progress update can reuse the same label as its prefix.
     */
    private String tip1;

    /**
     * Retargets the caller's intent so its extras are kept; a null intent is replaced by a fresh
     * one.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, EditLiveCoverActivity.class);
        } else {
            intent.setClass(context, EditLiveCoverActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_livecover);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // Shows the stored live_banner, resized to 250 by 310, until a new picture replaces it.
        ImageLoader.loadResized(this, iv_cover, 250, 310, ApiEndpoints.resolveImageUrl(App.getApp().getUserInfo().live_banner));
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        iv_cover = (ImageView) findViewById(R.id.iv_cover);
        iv_back = (ImageView) findViewById(R.id.iv_back);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        iv_cover.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_submit:
                saveCover();
                break;
            case R.id.iv_cover:
                showPhotoChooseDialog();
                break;
            default:
                break;
        }
    }

    private void showPhotoChooseDialog() {
        // The dialog and its listener are built once and reused on later taps.
        if (mPhotoChooseDialog == null) {
            mPhotoChooseDialog = new PhotoChooseDialog(this);
            mPhotoChooseDialog.setListener(new PhotoChooseDialog.PhotoChooseListener() {
                @Override
                public void onCamera() {
                    EditLiveCoverPermissionHelper.showCameraWithCheck(EditLiveCoverActivity.this);
                }

                @Override
                public void onAlbum() {
                    choosePic();
                }
            });
        }
        mPhotoChooseDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper acts only on its own camera request code and ignores the rest.
        EditLiveCoverPermissionHelper.onRequestCameraResult(this, requestCode, grantResults);
    }


    private void saveCover() {
        if (TextUtils.isEmpty(changedPath)) {
            finish();
        } else {
            upLoadCover(changedPath);
        }
    }

    /**
     * The empty-path check repeats the one in saveCover, so a direct call with no file posts
     * nothing.
     */
    private void upLoadCover(final String changedPath) {
        if (!TextUtils.isEmpty(changedPath)) {
            tip1 =getResources().getString(R.string.Edit_tip_8);
            showProgress(tip1);
            HttpClient.ActionParam param = new HttpClient.ActionParam();
            param.setAction("upload_cover");
            param.put("upload_cover", new File(changedPath));
            param.put("token", App.getApp().getUserInfo().token);
            HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "iumobile/apis/index.php?", param, new HttpCallback() {

                @Override
                public void onFailure(Throwable e) {
                    super.onFailure(e);
                    dismissProgressAll();
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onUploadProgress(long bytesReaded, long totalSize, boolean done) {
                    // The percent is float text cut to five characters: 1 of 3 bytes gives a
                    // string like 33.333336, shown as 33.33. A zero totalSize gives NaN or
                    // Infinity from float division rather than an exception.
                    String percent = String.valueOf(100F * ((float) bytesReaded / totalSize));
                    if (percent.length() > 5) {
                        percent = percent.substring(0, 5);
                    }
                    showProgress(tip1 + " " + percent + "%");
                }

                @Override
                public void onSuccess(String result) {
                    dismissProgressAll();
                    try {
                        Gson gson = new Gson();
                        ResponseResult baseResult = gson.fromJson(result, ResponseResult.class);
                        // Only api_code 200 counts as success; any other code shows the server
                        // message with Edit_tip_7 as fallback. A null or unparsable result ends in
                        // the catch below with the JSON error toast.
                        if (baseResult.getApi_code().equals("200")) {
                            showToastShort(getResources().getString(R.string.Edit_tip_6));
                            getSelfUserInfo();
                        } else {
                            showToastShort(baseResult.getApi_msg(getResources().getString(R.string.Edit_tip_7)));
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results are ignored, so cancelling the camera, album or crop leaves changedPath
        // unchanged. Example: an album pick returns 5, its URI is turned into a path and cropped,
        // and the crop returns 12 with picpath, which becomes changedPath.
        if (resultCode == RESULT_OK) {
           if (requestCode == 6) {
                cropImage(mTakePhoto);
            } else if (requestCode == 5) {
                cropImage(PhotoUtil.getImagePath(this,data.getData()));
            } else if (requestCode == 12) {
                changedPath = data.getStringExtra("picpath");
                ImageLoader.loadResizedSource(this,iv_cover,250,310,changedPath);
            }
        }
    }

    /**
     * Pictures from the camera and from the album both go through the crop screen, whose answer
     * comes back as code 12.
     */
    private void cropImage(String filePath) {
        Intent intent = new Intent(this, ImageCropActivity.class);
        intent.putExtra("picpath", filePath);
        intent.putExtra("type", 0);
        this.startActivityForResult(intent, 12);
    }

    private void choosePic() {
        PhotoUtil.pickImage(this, 5);
    }

    @NeedsPermission(Manifest.permission.CAMERA)
    public void takeCamera() {
        // Names the photo after DateUtils.now() in the temp directory; the code 6 result reads
        // this field to find it.
        mTakePhoto = StoragePaths.TEMP_DIR + DateUtils.now() + ".jpg";
        PhotoUtil.takePhoto(this, new File(mTakePhoto), 6);
    }

    @OnShowRationale(Manifest.permission.CAMERA)
    public void showCameraPermissionTip(PermissionRequest request) {
        // No rationale is shown; the permission request is issued again at once.
        request.proceed();
    }

    @OnPermissionDenied(Manifest.permission.CAMERA)
    public void onCameraPermissionRefuse() {
        // Refusal and never-ask end in the same toast, and the camera is not opened.
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    public void onCameraPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

}
