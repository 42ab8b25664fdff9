package com.bratetix.onetwo.module.dynamic.publish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.module.dynamic.PublishDynamicEvent;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.common.TagItem;
import com.bratetix.onetwo.pojo.common.TagResponse;
import com.bratetix.onetwo.widget.activity.VideoPreviewActivity;
import com.bratetix.onetwo.widget.activity.multipick.MultiVideoPickActivity;

import java.io.File;
import java.util.ArrayList;

import lib.okhttp.simple.HttpCallback;

import org.greenrobot.eventbus.EventBus;

/**
 * Publishes a video post: a clip just recorded by RecordVideoActivity, or one picked from the
 * device, with its text and a tag, uploaded in one multipart post.
 */
public class PublishVideoActivity extends BaseActivity {
    private ImageView iv_back;
    private TextView tv_submit;
    private TextView tv_tag;
    private EditText et_text;
    private RelativeLayout videoRL;
    private ImageView iv_video;
    private ImageView iv_play;
    private TextView tv_choose;
    /**
     * Local path of the clip to upload; null until one is recorded or picked.
     */
    private String mVideoPath;
    private String tip1;
    private ArrayList<TagItem> mTags;
    private TagPickerDialog mTagDialog;
    private TagItem mSelectedTag;

    /**
     * Publishes a video picked from the device; the picker opens at once.
     */
    public static void startFrom(Context context) {
        context.startActivity(new Intent(context, PublishVideoActivity.class));
    }

    /**
     * Publishes the clip at path, e.g. the file RecordVideoActivity has just written.
     */
    public static void startFrom(Context context, String path) {
        Intent intent = new Intent(context, PublishVideoActivity.class);
        intent.putExtra("videopath", path);
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_publish_video);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        super.onGetIntent(intent);
        mVideoPath = intent.getStringExtra("videopath");
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        getTags();
        if (TextUtils.isEmpty(mVideoPath)) {
            chooseVideo();
        } else {
            showVideo();
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        tv_tag = (TextView) findViewById(R.id.tv_tag);
        et_text = (EditText) findViewById(R.id.et_text);
        videoRL = (RelativeLayout) findViewById(R.id.videoRL);
        iv_video = (ImageView) findViewById(R.id.iv_video);
        iv_play = (ImageView) findViewById(R.id.iv_play);
        tv_choose = (TextView) findViewById(R.id.tv_choose);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
        tv_tag.setOnClickListener(this);
        videoRL.setOnClickListener(this);
        tv_choose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_submit:
                publish();
                break;
            case R.id.tv_tag:
                showTagChoose();
                break;
            case R.id.videoRL:
                // A chosen clip is played back; without one the tile opens the picker.
                if (TextUtils.isEmpty(mVideoPath)) {
                    chooseVideo();
                } else {
                    VideoPreviewActivity.startFrom(this, mVideoPath);
                }
                break;
            case R.id.tv_choose:
                chooseVideo();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        if (mTagDialog != null) {
            mTagDialog.release();
        }
        super.onDestroy();
    }

    /**
     * Shows the clip's first frame as its cover, with the play mark over it.
     */
    private void showVideo() {
        ImageLoader.loadResizedSource(this, iv_video, 310, 250, mVideoPath);
        iv_play.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the device video picker for a single clip (request code 7); the current clip, if any,
     * comes preselected.
     */
    private void chooseVideo() {
        Intent intent = new Intent(this, MultiVideoPickActivity.class);
        intent.putExtra("count", 1);
        ArrayList<String> tmp = new ArrayList<>();
        if (!TextUtils.isEmpty(mVideoPath)) {
            tmp.add(mVideoPath);
        }
        intent.putExtra("videos", tmp);
        startActivityForResult(intent, 7);
    }

    /**
     * Checks the text and the clip, then uploads both in one multipart post to the same path as
     * picture posts, the clip as "video".
     */
    private void publish() {
        hideSoftInput(et_text);
        String text = et_text.getText().toString();

        if (TextUtils.isEmpty(text)) {
            showToastShort(getResources().getString(R.string.Dynamic_tip_10));
        } else if (TextUtils.isEmpty(mVideoPath) || !new File(mVideoPath).exists()) {
            // Nothing to upload yet: the picker opens instead.
            chooseVideo();
        } else {
            // tip1 is set before the upload starts because onUploadProgress builds its label from
            // it.
            tip1 = getResources().getString(R.string.Dynamic_tip_12);
            showProgress(tip1);

            HttpClient.ActionParam params = new HttpClient.ActionParam();
            params.put("content", text);
            params.put("video", new File(mVideoPath));
            // cateid is left out when no tag was loaded or chosen.
            if (mSelectedTag != null) {
                params.put("cateid", mSelectedTag.id);
            }
            HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/post?", params, new HttpCallback() {
                @Override
                public void onFailure(Throwable error) {
                    dismissProgressAll();
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onSuccess(String result) {
                    try {
                        Gson g = new Gson();
                        ResponseResult rs = g.fromJson(result, ResponseResult.class);
                        if (rs.getApi_code().equals("200")) {
                            showToastShort(rs.getApi_msg(getResources().getString(R.string.Dynamic_tip_13)));
                            PublishDynamicEvent pde = new PublishDynamicEvent();
                            if (mSelectedTag != null) {
                                pde.tagId = mSelectedTag.id;
                            }
                            EventBus.getDefault().post(pde);
                            finish();
                        } else {
                            showToastShort(rs.getApi_msg(getResources().getString(R.string.Dynamic_tip_14)));
                        }
                    } catch (Exception e) {
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                    dismissProgressAll();
                }

                @Override
                public void onUploadProgress(long currentBytes, long totalBytes, boolean done) {
                    // e.g. 1234 of 5000 bytes gives "24.68"; the label keeps at most 5 characters.
                    String percent = String.valueOf((float) currentBytes / totalBytes * 100);
                    if (percent.length() > 5) {
                        percent = percent.substring(0, 5);
                    }
                    showProgress(tip1 + " " + percent + "%");
                }
            });
        }
    }

    private void getTags() {
        // Never null; a failed or unparsable response leaves it empty.
        mTags = new ArrayList<>();
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/post/cate?", null, new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    Gson g = new Gson();
                    TagResponse rs = g.fromJson(result, TagResponse.class);
                    if (rs.getApi_code().equals("200")) {
                        mTags.clear();
                        if (rs.data != null && rs.data.size() != 0) {
                            mTags.addAll(rs.data);
                            // The first tag is preselected; tv_tag shows it once the picker
                            // closes.
                            mSelectedTag = mTags.get(0);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    private void showTagChoose() {
        if (mTags == null || mTags.size() == 0) {
            showToastShort(getResources().getString(R.string.Dynamic_txt_14));
            return;
        }
        if (mTagDialog == null) {
            mTagDialog = new TagPickerDialog(this);
            mTagDialog.setTagItems(mTags);
            mTagDialog.setListener(new TagPickerDialog.OnTagSelectedListener() {
                @Override
                public void onTagSelected(TagItem tagItem) {
                    mSelectedTag = tagItem;
                }

                @Override
                public void onDismissed() {
                    if (mSelectedTag != null) {
                        tv_tag.setText(mSelectedTag.name);
                    }
                }
            });
        }
        mTagDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7 && resultCode == Activity.RESULT_OK && data != null) {
            ArrayList<String> videos = data.getStringArrayListExtra("videos");
            // The picker returns the whole selection; the last pick is the one kept.
            if (videos != null && videos.size() != 0) {
                mVideoPath = videos.get(videos.size() - 1);
                showVideo();
            }
        }
    }
}
