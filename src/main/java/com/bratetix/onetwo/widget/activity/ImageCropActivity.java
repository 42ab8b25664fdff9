/*
 * Lets the user crop an image whose path arrives in the "picpath" extra and returns the cropped
 * file to the caller. The intent is read first, then views are found and listeners attached, and
 * afterOnCreate starts loading into the CropImageView. The OnCropListener callbacks close the
 * progress dialog that loading and saving open. A successful save returns the new path as
 * "picpath" with RESULT_OK and then finishes.
 */
package com.bratetix.onetwo.widget.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.StoragePaths;

import lib.glide.costumcrop.CropImageView;
import lib.util.DateUtils;
import lib.util.DisplayUtils;

public class ImageCropActivity extends BaseActivity {

    private ImageView iv_back;
    private TextView tv_confirm;
    private CropImageView iv_src;

    private String mPicSrc;
    /**
     * Crop mode handed to CropImageView. It comes from the "type" extra and falls back to
     * CropImageView.MODE_RECT when the caller gives none.
     */
    private int mode;//裁剪模式

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_imagecrop);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mPicSrc = intent.getStringExtra("picpath");
        mode = intent.getIntExtra("type", CropImageView.MODE_RECT);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // A missing or empty path closes the screen at once, with no result set.
        if (TextUtils.isEmpty(mPicSrc)) {
            finish();
        } else {
            showProgress(getResources().getString(R.string.Crop_txt_3));
            iv_src.loadImage(mPicSrc);
            // Square crop box two thirds of the screen width. Integer division runs first, so a
            // width of 1000 px gives 1000 / 3 = 333, times 2 = 666 px.
            iv_src.setCropSize(DisplayUtils.getDisplayMetrics(this).widthPixels / 3 * 2, DisplayUtils.getDisplayMetrics(this).widthPixels / 3 * 2);
            iv_src.setCropMode(mode);
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_src = (CropImageView) findViewById(R.id.iv_src);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);

    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        tv_confirm.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        iv_src.setListener(new CropImageView.OnCropListener() {
            @Override
            public void onLoadError(Exception e) {
                dismissProgress();
            }

            @Override
            public void onSaveError(Exception e) {
                dismissProgress();
            }

            @Override
            public void onLoadComplete() {
                dismissProgress();
            }

            @Override
            public void onSaved(String path) {
                dismissProgress();
                Intent intent = new Intent();
                intent.putExtra("picpath", path);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                // Back leaves without calling setResult, so the caller gets the default canceled
                // result.
                finish();
                break;
            case R.id.tv_confirm:
                savePic();
                break;

        }
    }

    private void savePic() {
        // Each save writes a new file in the temp directory, named from DateUtils.now(). The
        // progress dialog stays up until an OnCropListener save callback dismisses it.
        String savePath = StoragePaths.TEMP_DIR + DateUtils.now() + ".jpg";
        showProgress(getResources().getString(R.string.Crop_txt_4));
        iv_src.saveCroppedImage(0.5f, savePath);
    }

}
