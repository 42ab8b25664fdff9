/*
 * Shows a three-column grid of device images queried from the MediaStore, lets the user toggle up
 * to a limit of them, and returns the chosen paths as the result. The intent supplies the limit
 * and previously picked paths; the loader callback rebuilds the image list, the folder list and
 * the preselection, then fills the displayed list the adapter draws from. A folder popup filters
 * that displayed list by parent directory. Selection lives in three places that the click listener
 * keeps in step: each Image's flag, the selected-image list used for the count, and the path list
 * returned on confirm.
 */
package com.bratetix.onetwo.widget.activity.multipick;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.net.BitmapCache;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import lib.recyclerview.GridLayoutManager;
import lib.util.DateUtils;
import lib.util.DisplayUtils;

public class MultiImagePickActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Code indexes this by position: 0 is the file path, 1 the display name, 2 the date added in
     * seconds.
     */
    private final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media._ID};

    private ImageView iv_back;
    private TextView tv_ok;
    private TextView tv_folder;
    private TextView tv_time;
    private MyRecyclerView rv_photos;
    private View bottomview;
    private PhotoAdapter mPAdapter;
    private FolderPopup mFolderPop;

    /**
     * Once any image is loaded, index 0 is the all-images entry; the rest are one entry per parent
     * directory in first-seen order.
     */
    private ArrayList<PFolder> mFolders;
    private ArrayList<Image> mAllImages;
    /**
     * The adapter holds this exact list, so it is cleared and refilled in place, never replaced.
     */
    private ArrayList<Image> mShowingImages;

    /**
     * Serves as both name and path of the all-images entry; showPhotos treats this path as no
     * filter.
     */
    private String allPicTxt;

    /**
     * Created lazily by addSelected; null means nothing has been selected yet.
     */
    private ArrayList<Image> mSelectedImages;
    /**
     * Paths returned on confirm: starts as the paths passed in, then taps add and remove entries.
     */
    private ArrayList<String> mImages;
    /**
     * Set to the same list object as mImages in afterOnCreate, so taps change it too.
     */
    private ArrayList<String> mDefaults;
    private int maxCount = 9;

    /**
     * Keyed by index in mDefaults, so preselected images are added in the order the paths were
     * given rather than cursor order; e.g. defaults [b, a] with a found first still selects b then
     * a.
     */
    private HashMap<Integer, Image> mSelectedMaps;
    /**
     * Click listeners cached by adapter position.
     */
    private HashMap<Integer, PhotoClickListener> mPhotoListeners;

    private static final int LOAD_ALL = 0;
    private static final int LOAD_CATEGORY = 1;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_multiimagepick);
    }

    @Override
    protected void onGetIntent(Intent intent) {
        // Stays 9 when the extra is absent.
        maxCount = intent.getIntExtra("count", maxCount);
        mImages = intent.getStringArrayListExtra("pics");
        if (mImages == null) {
            mImages = new ArrayList<>();
        }
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {

        allPicTxt = getResources().getString(R.string.MultiPick_txt_4);

        // Order matters: mDefaults must be set and the lists and adapter created before the loader
        // starts, because onLoadFinished uses all of them.
        setDefaults(mImages);
        initPhotoList();
        tv_time.setVisibility(View.INVISIBLE);
        getSupportLoaderManager().initLoader(LOAD_ALL, null, this);
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_ok = (TextView) findViewById(R.id.tv_ok);
        tv_folder = (TextView) findViewById(R.id.tv_folder);
        tv_time = (TextView) findViewById(R.id.tv_time);
        rv_photos = (MyRecyclerView) findViewById(R.id.rv_photos);
        bottomview = findViewById(R.id.bottomview);
    }

    @Override
    protected void onSetListener(Bundle savedInstanceState) {
        super.onSetListener(savedInstanceState);
        iv_back.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
        tv_folder.setOnClickListener(this);
        rv_photos.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The date label shows only while the list is moving.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    tv_time.setVisibility(View.INVISIBLE);
                } else {
                    tv_time.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (tv_time.getVisibility() == View.VISIBLE) {
                    //显示当前页面中第一个显示的图片的时间标记
                    int firstPosition = rv_photos.getFirstVisiblePosition();
                    Image image = mShowingImages.get(firstPosition);
                    tv_time.setText(DateUtils.formatMillis(image.time, "yyyy-MM-dd"));
                }

                // Shows the bottom view once the last visible item is among the final four, e.g.
                // with 20 images from position 16 on.
                if (rv_photos.getLastVisiblePosition() >= mShowingImages.size() - 4) {
                    bottomview.setVisibility(View.VISIBLE);
                } else {
                    bottomview.setVisibility(View.GONE);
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
            case R.id.tv_ok:
                Intent intent = new Intent();
                // Returns the edited path list, which also keeps any passed-in path that matched
                // no loaded image, since only a tap removes a path.
                intent.putExtra("pics", mImages);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.tv_folder:
                showFolders();
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only LOAD_ALL is initialized in this activity; LOAD_CATEGORY would match rows whose path
        // contains the "path" argument.
        if (id == LOAD_ALL) {
            return new CursorLoader(this,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    IMAGE_PROJECTION,
                    null,
                    null,
                    IMAGE_PROJECTION[2] + " DESC");
        } else if (id == LOAD_CATEGORY) {
            return new CursorLoader(this,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    IMAGE_PROJECTION,
                    IMAGE_PROJECTION[0] + " like ?",
                    new String[]{"%" + args.getString("path") + "%"},
                    IMAGE_PROJECTION[2] + " DESC");
        }
        // Any other id yields no loader.
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor leaves the lists untouched, but the button label and folder title
        // below are still refreshed.
        if (cursor != null && cursor.getCount() > 0) {
            mAllImages.clear();
            mFolders.clear();
            cursor.moveToFirst();
            do {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
                File file = new File(path);
                // Rows whose file no longer exists are skipped, so they appear in no list and no
                // folder count.
                if (file.exists()) {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[1]));
                    long time = cursor
                            .getLong((cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[2])));
                    // DATE_ADDED is in seconds; multiplying by 1000 gives the milliseconds
                    // DateUtils formats, e.g. 1500000000 becomes 1500000000000.
                    Image image = new Image(path, name, time * 1000);

                    mAllImages.add(image);

                    // Exact, case-sensitive path match, unlike Image.equals; a path given twice
                    // maps both indexes to the same image.
                    if (mDefaults != null && mDefaults.size() != 0) {
                        for (int i = 0; i < mDefaults.size(); i++) {
                            if (mDefaults.get(i).equals(image.path)) {
                                image.selected = true;
                                mSelectedMaps.put(i, image);
                            }
                        }
                    }

                    File parentFile = file.getParentFile();

                    // The first kept image creates the all-images entry with count 1 and itself as
                    // cover; each later image only increments that count.
                    if (mFolders.size() == 0) {
                        PFolder allfloder = new PFolder();
                        allfloder.name = allPicTxt;
                        allfloder.path = allPicTxt;
                        allfloder.cover = image;
                        allfloder.isselected = true;
                        allfloder.count = 1;
                        mFolders.add(allfloder);
                    }else{
                        mFolders.get(0).count += 1;
                    }
                    // A new probe object with only the path set, so contains and indexOf find an
                    // existing entry only through PFolder.equals.
                    PFolder folder = new PFolder();
                    folder.path = parentFile.getAbsolutePath();
                    if (mFolders.contains(folder)) {
                        mFolders.get(mFolders.indexOf(folder)).count += 1;
                    } else {
                        folder.name = parentFile.getName();
                        folder.cover = image;
                        folder.isselected = false;
                        mFolders.add(folder);
                    }
                }
            } while (cursor.moveToNext());

            // Replays preselected images in the order of mDefaults; addSelected skips an image
            // already present, so a repeated path is counted once.
            if (mDefaults != null && mDefaults.size() != 0) {
                for (int i = 0; i < mDefaults.size(); i++) {
                    Image selectedImage = mSelectedMaps.get(i);
                    if (selectedImage != null) {
                        addSelected(selectedImage);
                    }
                }
            }

            // Each load resets any folder filter back to all images.
            mShowingImages.clear();
            mShowingImages.addAll(mAllImages);
            mPAdapter.notifyDataSetChanged();
        }

        // Label reads selected over limit, e.g. 2 picked with the default limit gives 完成(2/9).
        tv_ok.setText("完成(" + getSelectedCount() + "/" + maxCount + ")");

        // Marks the all-images entry as current again after a reload rebuilt the folder list.
        if (mFolders != null && mFolders.size() != 0) {
            tv_folder.setText(mFolders.get(0).name);
            mFolders.get(0).isselected = true;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void onDestroy() {
        // Drops the listener references held by the popup and the position cache before teardown.
        if (mFolderPop != null) {
            mFolderPop.clearItemListeners();
        }
        clearItemListener();
        super.onDestroy();
    }

    private void initPhotoList() {
        mFolders = new ArrayList<>();
        mAllImages = new ArrayList<>();
        mShowingImages = new ArrayList<>();
        mSelectedMaps = new HashMap<>();

        // The adapter keeps this list reference, which is why mShowingImages is refilled rather
        // than reassigned.
        mPAdapter = new PhotoAdapter(MultiImagePickActivity.this, mShowingImages);

        rv_photos.setLayoutManager(new GridLayoutManager(this, 3));
        rv_photos.setAdapter(mPAdapter);
    }

    private void showPhotos(PFolder folder) {
        showPhotos(folder.path);
    }

    private void showPhotos(String folderPath) {
        mShowingImages.clear();
        // allPicTxt is the path of the first folder entry and means show every image.
        if (folderPath.equals(allPicTxt)) {
            mShowingImages.addAll(mAllImages);
        } else {
            for (Image image : mAllImages) {
                // Matches the image's parent path, ignoring case as PFolder does, so images in
                // subfolders are not shown.
                if (folderPath.equalsIgnoreCase(new File(image.path).getParent())) {
                    mShowingImages.add(image);
                }
            }
        }
        mPAdapter.notifyDataSetChanged();
    }

    private ArrayList<PFolder> getFolders() {
        return mFolders;
    }

    private void addSelected(Image image) {
        // contains uses Image.equals, so two images whose paths differ only in case count as one.
        if (mSelectedImages == null) {
            mSelectedImages = new ArrayList<>();
        }
        if (!mSelectedImages.contains(image)) {
            mSelectedImages.add(image);
        }
    }

    private void removeSelected(Image image) {
        if (mSelectedImages == null) {
            return;
        }
        if (mSelectedImages.contains(image)) {
            // remove(Object) drops the first element equal to this image.
            mSelectedImages.remove(image);
        }
    }

    //返回已选择的照片数量
    private int getSelectedCount() {
        return mSelectedImages == null ? 0 : mSelectedImages.size();
    }

    //设置已经选择的图片（对于重新选择）
    private void setDefaults(ArrayList<String> defaults) {
        this.mDefaults = defaults;
    }

    //显示文件夹选择弹框
    private void showFolders() {
        // Nothing to show until a load has produced at least one folder.
        if (mFolders == null || mFolders.size() == 0) {
            return;
        }

        // Built once per activity; the listener clears every folder's flag before marking the
        // picked one, so only one folder is current.
        if (mFolderPop == null) {
            mFolderPop = new FolderPopup(MultiImagePickActivity.this);
            mFolderPop.setFolders(mFolders);
            mFolderPop.setOnFolderSelectListener(new FolderPopup.PFolderSelectListener() {
                @Override
                public void onFolderSelected(PFolder folder) {
                    for (PFolder pf : mFolders) {
                        pf.isselected = false;
                    }
                    folder.isselected = true;
                    showPhotos(folder);
                    tv_folder.setText(folder.name);
                }
            });
        }

        // Height is 40dp per row capped at 7 rows, e.g. 12 folders give 280dp before conversion to
        // pixels.
        int itemHeight = 40;
        int maxItemCount = 7;
        int itemCount = mFolders.size();
        if (itemCount > maxItemCount) {
            itemCount = maxItemCount;
        }
        int height = DisplayUtils.dpToPx(itemHeight * itemCount, MultiImagePickActivity.this);
        mFolderPop.setHeight(height);

        // Show the popup above the folder button
        mFolderPop.showDropDown(tv_folder, 0, -(height + tv_folder.getHeight()));
    }

    /**
     * Binds mShowingImages into grid cells and attaches the selection listener to each cell.
     */
    private class PhotoAdapter extends BaseAdapter {

        public PhotoAdapter(Context context, ArrayList<Image> data) {
            super(context, data);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_multipick_grid,
                    parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View convertView, int viewType) {
            return newViewHolder(parent, convertView, viewType);
        }

        protected ImageViewHolder newViewHolder(ViewGroup parent, View convertView, int viewType) {
            return new ImageViewHolder(convertView);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPhoto((ImageViewHolder) holder, position);
        }

        protected void bindPhoto(ImageViewHolder holder, int position) {
            Image item = (Image) getItem(position);
            // Sets the cell height to a third of the screen width, one share per grid column.
            holder.itemView.getLayoutParams().height = DisplayUtils.getDisplayMetrics(getContext()).widthPixels / 3;

            // Loads the file at 200 by 200 pixels with centerCrop then fitCenter, caching the
            // transformed result on disk.
            Glide.with(getContext())
                    .load(item.path)
                    .override(200, 200)
                    .centerCrop()
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .into(holder.photoView);
            // Check icon and overlay mirror the image's selected flag on every bind.
            if (item.selected) {
                holder.switchView.setImageBitmap(BitmapCache.get(R.drawable.multi_check_on));
                holder.transView.setVisibility(View.VISIBLE);
            } else {
                holder.switchView.setImageBitmap(BitmapCache.get(R.drawable.multi_check_no));
                holder.transView.setVisibility(View.GONE);
            }
            // Both views get the same cached listener, which acts on the ids iv_photo and checkRL.
            holder.photoView.setOnClickListener(addItemListener(position, item));
            holder.checkLayout.setOnClickListener(addItemListener(position, item));
        }
    }

    private class ImageViewHolder extends RecyclerView.ViewHolder {

        public ImageView photoView;
        public ImageView switchView;
        public RelativeLayout checkLayout;
        public View transView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            photoView = (ImageView) itemView.findViewById(R.id.iv_photo);
            switchView = (ImageView) itemView.findViewById(R.id.iv_switch);
            checkLayout = (RelativeLayout) itemView.findViewById(R.id.checkRL);
            transView = itemView.findViewById(R.id.v_trans);
        }
    }

    /**
     * Toggles one image's selection and keeps its flag, the selected list, the returned paths and
     * the button label in step.
     */
    private class PhotoClickListener implements View.OnClickListener {
        private Image image;

        public PhotoClickListener(Image o) {
            this.image = o;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_photo:
                case R.id.checkRL:
                    // Deselect: mImages.remove(Object) drops the first path string equal to this
                    // one.
                    if (image.selected) {
                        image.selected = false;
                        removeSelected(image);
                        mImages.remove(image.path);
                        tv_ok.setText("完成(" + getSelectedCount() + "/" + maxCount + ")");
                    } else {
                        // At the limit, taps on unselected images do nothing, e.g. with a limit of
                        // 9 the tenth pick is ignored.
                        if (getSelectedCount() >= maxCount) {
                            return;
                        }
                        image.selected = true;
                        addSelected(image);
                        mImages.add(image.path);
                        tv_ok.setText("完成(" + getSelectedCount() + "/" + maxCount + ")");
                    }
                    // Full refresh so check marks on every visible cell reflect the change.
                    mPAdapter.notifyDataSetChanged();
                    break;
            }
        }

    }

    /**
     * Reuses the listener cached at this position unless it was built for a different Image object
     * (identity check), as happens after the folder filter changes what sits at a position.
     */
    private PhotoClickListener addItemListener(int position, Image image) {
        if (mPhotoListeners == null) {
            mPhotoListeners = new HashMap<>();
        }
        PhotoClickListener listener = mPhotoListeners.get(position);
        if (listener == null || listener.image != image) {
            listener = new PhotoClickListener(image);
            mPhotoListeners.put(position, listener);
        }
        return listener;
    }


    /**
     * Releases every cached listener and the Image it holds.
     */
    private void clearItemListener() {
        if (mPhotoListeners != null) {
            mPhotoListeners.clear();
        }
    }
}
