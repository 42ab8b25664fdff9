/*
 * Builds a post from text, up to nine photos and an optional category tag, then uploads it as one
 * POST with a file part per photo. mPhotos backs the grid adapter; real photos have isPhoto true,
 * and one entry with isPhoto false, appended at the end, acts as the add tile that checkPhotoNum
 * keeps or removes after each change. Tapping a tile goes through PhotoClickListener: a photo
 * opens a delete confirmation, the add tile opens a camera/album chooser, and results return to
 * onActivityResult under request codes 6 (camera) and 5 (album). Tags are fetched once at creation
 * with the first preselected, and a successful upload posts a PublishDynamicEvent carrying the
 * chosen tag id before finishing.
 */
package com.bratetix.onetwo.module.dynamic.publish;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.config.StoragePaths;
import com.bratetix.onetwo.module.dynamic.PublishDynamicEvent;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.net.ImageLoader;
import com.bratetix.onetwo.pojo.ResponseResult;
import com.bratetix.onetwo.pojo.common.TagItem;
import com.bratetix.onetwo.pojo.common.TagResponse;
import com.bratetix.onetwo.widget.pay.ConfirmDialog;
import com.bratetix.onetwo.widget.pay.PhotoChooseDialog;
import com.bratetix.onetwo.widget.activity.multipick.MultiImagePickActivity;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import lib.okhttp.simple.HttpCallback;
import lib.recyclerview.AutoMeasureGrideLayoutManager;
import lib.util.DateUtils;
import lib.util.PhotoUtil;

import org.greenrobot.eventbus.EventBus;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class PublishPicActivity extends BaseActivity {
    private TextView tv_tag;
    private TextView tv_submit;
    private ImageView iv_back;
    private MyRecyclerView rv_photo;
    private EditText et_text;
    /**
     * Output file path for the camera, set in startCamera before launching and read back when
     * request 6 returns, since the path is not taken from the result intent.
     */
    private String mTakePhoto;
    private PhotoChooseDialog mPhotoChooseDialog;
    private ConfirmDialog mDeletePhotoDialog;
    private PhotoAdapter mAdapter;
    /**
     * The same list instance is handed to PhotoAdapter, so changes here appear in the grid after
     * notifyDataSetChanged.
     */
    private ArrayList<PhotoDataItem> mPhotos;
    /**
     * Listener cache created lazily in addItemListener; bindPhotoViewHolder keys it by the item's
     * hashCode, giving one listener per item object.
     */
    private HashMap<Integer, PhotoClickListener> mPhotoListeners;
    /**
     * Set by PhotoClickListener just before the delete dialog opens and removed from mPhotos only
     * when the user confirms.
     */
    private PhotoDataItem mPhotoToDelete;
    private String text;
    /**
     * Progress prefix, kept in a field so the upload progress callback can append a percentage to
     * it.
     */
    private String tip1;
    private ArrayList<String> selectedPic;
    /**
     * Replaced with an empty list at the start of getTags and filled only by a successful tag
     * response.
     */
    private ArrayList<TagItem> mTags;
    private TagPickerDialog mTagDialog;
    /**
     * Preselected as the first loaded tag, replaced by the picker choice, and sent as cateid when
     * not null.
     */
    private TagItem mSelectedTag;

    /**
     * Retargets the caller's intent so its extras are kept, or creates a plain one when none is
     * given.
     */
    public static void startFrom(Context context, Intent intent) {
        if (intent == null) {
            intent = new Intent(context, PublishPicActivity.class);
        } else {
            intent.setClass(context, PublishPicActivity.class);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_publish_pic);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // initPhotoList sets the adapter on rv_photo, so the view must already have been found in
        // onFindView.
        initPhotoList();

        getTags();
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_tag = (TextView) findViewById(R.id.tv_tag);
        tv_submit = (TextView) findViewById(R.id.tv_submit);
        et_text = (EditText) findViewById(R.id.et_text);
        rv_photo = (MyRecyclerView) findViewById(R.id.rv_photo);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_submit.setOnClickListener(this);
        tv_tag.setOnClickListener(this);
    }

    /**
     * The activity itself is registered as listener for back, submit and tag, and this switch
     * routes those ids.
     */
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
        }

    }

    @Override
    protected void onDestroy() {
        // Drops cached listeners, each of which holds a reference to a photo item.
        clearItemListener();
        super.onDestroy();
    }

    /**
     * Validates the input, then uploads text, photo files and tag in one request, showing progress
     * until the response arrives.
     */
    private void publish() {

        hideSoftInput(et_text);
        text = et_text.getText().toString();

        if (TextUtils.isEmpty(text)) {
            showToastShort(getResources().getString(R.string.Dynamic_tip_10));
        } else if (mPhotos.size() < 2) {
            showToastShort(getResources().getString(R.string.Dynamic_tip_11));
        } else {
            selectedPic = getSelectedPic();
            tip1 = getResources().getString(R.string.Dynamic_tip_12);
            showProgress(tip1);

            HttpClient.ActionParam params = new HttpClient.ActionParam();
            text = et_text.getText().toString();
            params.put("content", text);

            // Each photo becomes a file part named by its position in the grid, e.g. three photos
            // go as img0, img1 and img2.
            for(int i=0;i<selectedPic.size();i++){
                params.put("img"+i, new File(selectedPic.get(i)));
            }
            if(mSelectedTag!=null) {
                params.put("cateid", mSelectedTag.id);
            }
            HttpClient.getInstance().post(ApiEndpoints.API_BASE_URL + "w11/post?", params, new HttpCallback() {
                @Override
                public void onFailure(Throwable error) {
                    // Network failure only hides progress and shows a toast; the entered text and
                    // photos stay for a retry.
                    dismissProgressAll();
                    showToastShort(getResources().getString(R.string.Tip_Net_E));
                }

                @Override
                public void onSuccess(String result) {
                    try {
                        Gson g = new Gson();
                        ResponseResult rs = g.fromJson(result, ResponseResult.class);
                        // The API code is compared as a string, so only an exact "200" counts as
                        // success.
                        if (rs.getApi_code().equals("200")) {
                            showToastShort(rs.getApi_msg(getResources().getString(R.string.Dynamic_tip_13)));
                            // Subscribers learn of the new post, with tagId set only when a tag
                            // was chosen.
                            PublishDynamicEvent pde=new PublishDynamicEvent();
                            if(mSelectedTag!=null) {
                                pde.tagId=mSelectedTag.id;
                            }
                            EventBus.getDefault().post(pde);
                            finish();
                        } else {
                            showToastShort(rs.getMsg(getResources().getString(R.string.Dynamic_tip_14)));
                        }
                    } catch (Exception e) {
                        // A response that cannot be parsed is reported separately from a
                        // server-side error message.
                        showToastShort(getResources().getString(R.string.Tip_JSON_PARSE_E));
                    }
                    // Runs after both the success and the error branch, including the
                    // parse-failure path.
                    dismissProgressAll();
                }

                @Override
                public void onUploadProgress(long currentBytes, long totalBytes, boolean done) {
                    // Only currentBytes is cast, which makes the whole division floating point;
                    // e.g. 512 of 2048 bytes gives "25.0", and a long result like 33.333336 is cut
                    // to its first five characters, "33.33".
                    String percent = String.valueOf((float) currentBytes/totalBytes * 100);
                    if (percent.length() > 5) {
                        percent = percent.substring(0, 5);
                    }
                    showProgress(tip1 + " " + percent + "%");
                }
            });


        }
    }

    private void getTags() {
        mTags = new ArrayList<>();
        // Until this response arrives, mTags is empty and showTagChoose only shows a toast.
        HttpClient.getInstance().get(ApiEndpoints.API_BASE_URL + "w11/post/cate?", null, new HttpCallback() {
            @Override
            public void onFailure(Throwable error) {
                // On failure nothing else happens, so mTags stays empty and no tag is sent with a
                // post.
                super.onFailure(error);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    Gson g = new Gson();
                    TagResponse rs = g.fromJson(result, TagResponse.class);
                    if (rs.getApi_code().equals("200")) {
                        mTags.clear();
                        // An empty or missing tag list leaves mSelectedTag as it was, and any
                        // parse exception is swallowed the same way.
                        if (rs.data != null && rs.data.size() != 0) {
                            mTags.addAll(rs.data);
                            mSelectedTag = mTags.get(0);
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Skips the add tile and keeps grid order, which sets the img index each file is uploaded
     * under.
     */
    private ArrayList<String> getSelectedPic() {
        ArrayList<String> ars = new ArrayList<String>();
        for (PhotoDataItem photo : mPhotos) {
            if (photo.isPhoto) {
                ars.add(photo.path);
            }
        }
        return ars;
    }

    /**
     * The grid starts with just the add tile, laid out in three columns.
     */
    private void initPhotoList() {
        mPhotos = new ArrayList<>();
        PhotoDataItem item = new PhotoDataItem();
        mPhotos.add(item);
        mAdapter = new PhotoAdapter(this, mPhotos);
        rv_photo.setLayoutManager(new AutoMeasureGrideLayoutManager(this, 3, GridLayoutManager.VERTICAL, false));
        rv_photo.setAdapter(mAdapter);
    }

    /**
     * Only real photos are counted: 8 photos keep or get the add tile; 9 photos have the tile
     * removed.
     */
    private void checkPhotoNum() {
        if (getSelectedPic().size() < 9) {// 需要一个添加按钮
            checkAddIcon(true);
        } else {//不能有添加按钮
            checkAddIcon(false);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Looks for the first entry with isPhoto false; adds a tile at the end when one is needed and
     * missing, and removes one when it is not wanted.
     */
    private void checkAddIcon(boolean need) {
        PhotoDataItem tmp = null;
        for (PhotoDataItem item : mPhotos) {
            if (!item.isPhoto) {
                tmp = item;
                break;
            }
        }
        if (need && tmp == null) {
            mPhotos.add(new PhotoDataItem());
        }

        if (!need && tmp != null) {
            // Removal takes the last entry, which relies on the tile being last: camera photos are
            // inserted before it and album results are rebuilt with the tile appended after them.
            int index = mPhotos.size();
            mPhotos.remove(index - 1);
        }
    }

    private void showAlertDialog() {
        // Built once; the confirm handler reads mPhotoToDelete only when confirmed, so it removes
        // whichever item was tapped last.
        if (mDeletePhotoDialog == null) {
            mDeletePhotoDialog = new ConfirmDialog(this);
            mDeletePhotoDialog.setMessage(getResources().getString(R.string.Dynamic_tip_9));
            mDeletePhotoDialog.setListener(new ConfirmDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // Removal is by object reference; checkPhotoNum then restores the add tile if
                    // the count drops under nine, e.g. from 9 photos to 8.
                    mPhotos.remove(mPhotoToDelete);
                    checkPhotoNum();
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
        mDeletePhotoDialog.show();
    }

    private void showPhotoChooseDialog() {
        // Built once and reused; the camera path goes through the permission helper instead of
        // calling startCamera directly.
        if (mPhotoChooseDialog == null) {
            mPhotoChooseDialog = new PhotoChooseDialog(this);
            mPhotoChooseDialog.setListener(new PhotoChooseDialog.PhotoChooseListener() {
                @Override
                public void onCamera() {
                    PublishPicPermissions.checkCameraPermission(PublishPicActivity.this);
                }

                @Override
                public void onAlbum() {
                    choosePic();
                }
            });
        }
        mPhotoChooseDialog.show();
    }

    /**
     * Without loaded tags only a toast is shown; otherwise the dialog is built once with the tag
     * list as it is at that time.
     */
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
                    // The choice is stored at once, but the tv_tag label is refreshed only when
                    // the dialog closes.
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

    /**
     * Opens the multi-picker with a limit of 9 and the current photo paths under "pics"; its
     * result under request code 5 replaces mPhotos entirely.
     */
    private void choosePic() {
        Intent intent = new Intent(this, MultiImagePickActivity.class);
        intent.putExtra("count", 9);
        ArrayList<String> tmp = new ArrayList<>();
        for (PhotoDataItem item : mPhotos) {
            if (item.isPhoto) {
                tmp.add(item.path);
            }
        }
        intent.putExtra("pics", tmp);
        startActivityForResult(intent, 5);
    }

    //--------------------------权限申请
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void startCamera() {
        // The file name is the temp directory plus the current time, and 6 is the request code
        // that onActivityResult handles as a camera result.
        mTakePhoto = StoragePaths.TEMP_DIR + DateUtils.now() + ".jpg";
        PhotoUtil.takePhoto(this, new File(mTakePhoto), 6);
    }

    @OnShowRationale({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void showMediaPermissionTip(final PermissionRequest request) {
        // Proceeds straight to the system request without explaining the permissions first.
        request.proceed();
    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void onMediaPermissionRefuse() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    public void onMediaPermissionNeverAsk() {
        showToastShort(getResources().getString(R.string.Tip_Permission_failure));
    }
    //--------------------------权限申请

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the results to the permission helper, which gets the request code and grant
        // results.
        PublishPicPermissions.onCameraPermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled camera or picker leaves the list unchanged.
        if (resultCode == Activity.RESULT_OK) {
            PhotoDataItem photoDataItem = new PhotoDataItem();
            if (requestCode == 6) {
                photoDataItem.path = mTakePhoto;
                photoDataItem.isPhoto = true;
                // Inserts before the last entry, the add tile, e.g. [A, B, tile] becomes [A, B,
                // new, tile]; the camera is reached only by tapping the tile, so the tile is
                // present here.
                mPhotos.add(mPhotos.size() - 1, photoDataItem);
                checkPhotoNum();
            } else if (requestCode == 5) {
                // The picker returns the full selection, so the list and cached listeners are
                // cleared and rebuilt; an empty or missing result leaves only the add tile
                // appended by checkPhotoNum.
                ArrayList<String> pics = data.getStringArrayListExtra("pics");
                mPhotos.clear();
                clearItemListener();
                if( pics!=null && pics.size()!=0) {
                    for (String path : pics) {
                        PhotoDataItem photo = new PhotoDataItem(path);
                        mPhotos.add(photo);
                    }
                }

                checkPhotoNum();
            }

        }
    }

    /**
     * Returns the cached listener for the key or creates and stores one; the caller passes the
     * item's hashCode as the key, so rebinding a view reuses the listener made for that item.
     */
    private PhotoClickListener addItemListener(int position, PhotoDataItem item) {
        if (mPhotoListeners == null) {
            mPhotoListeners = new HashMap<>();
        }
        PhotoClickListener listener = mPhotoListeners.get(position);
        if (listener == null) {
            listener = new PhotoClickListener(item);
            mPhotoListeners.put(position, listener);
        }
        return listener;
    }

    private void clearItemListener() {
        if (mPhotoListeners != null) {
            mPhotoListeners.clear();
        }
    }

    /**
     * Adapter over the shared mPhotos list that builds PhotoViewHolder views from item_up_photo.
     */
    private class PhotoAdapter extends BaseAdapter {

        public PhotoAdapter(Context context, ArrayList<PhotoDataItem> data) {
            super(context, data);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPhotoViewHolder((PhotoViewHolder) holder, position);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View v, int viewType) {
            return createPhotoViewHolder(parent, v, viewType);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_up_photo, parent, false);
        }

        protected PhotoViewHolder createPhotoViewHolder(ViewGroup parent, View v, int viewType) {
            return new PhotoViewHolder(v);
        }

        /**
         * Photos load resized to 150 by 150 from their path, and the add tile shows a fixed
         * drawable.
         */
        protected void bindPhotoViewHolder(PhotoViewHolder holder, int position) {
            PhotoDataItem item = (PhotoDataItem) this.getItem(position);
            if (item.isPhoto) {
                ImageLoader.loadResizedSource(getContext(), holder.image, 150, 150, item.path);
            } else {
                holder.image.setImageResource(R.drawable.add_upphoto);
            }
            // The listener comes from the per-item cache, so rebinding a recycled view does not
            // create a new listener for the same item.
            holder.itemView.setOnClickListener(addItemListener(item.hashCode(), item));
        }
    }

    /**
     * Holds the tile's ImageView, looked up once when the holder is created.
     */
    private class PhotoViewHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.iv_image);
        }
    }

    /**
     * Bound to one item at creation, so a tap acts on that item whatever position it has moved to.
     */
    private class PhotoClickListener implements View.OnClickListener {
        private PhotoDataItem item;

        public PhotoClickListener(PhotoDataItem item) {
            this.item = item;
        }

        public void onClick(View v) {
            // A photo tap asks to delete that item; a tap on the add tile opens the camera/album
            // chooser.
            if (item.isPhoto) {
                mPhotoToDelete = item;
                showAlertDialog();
            } else {
                showPhotoChooseDialog();
            }
        }
    }
}
