/*
 * Lets the user pick up to maxCount videos from the device's MediaStore in a three-column grid,
 * grouped into folders by parent directory. Preselected paths arrive in the "videos" extra, and
 * that same list serves as mDefaults and as the live result, so clicks edit it in place and tv_ok
 * returns it. A CursorLoader query feeds onLoadFinished, which rebuilds mAllVideos and mFolders,
 * marks preselected videos and shows all of them. The folder popup filters the grid through
 * showPhotos, and per-position click listeners toggle selection against the limit. initPhotoList
 * must run before the loader starts because onLoadFinished fills the lists it creates.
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
import com.bratetix.onetwo.net.BitmapCache;
import com.bratetix.onetwo.application.base.BaseActivity;
import com.bratetix.onetwo.application.base.BaseAdapter;
import com.bratetix.onetwo.widget.view.MyRecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import lib.recyclerview.GridLayoutManager;
import lib.util.DateUtils;
import lib.util.DisplayUtils;

public class MultiVideoPickActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private static final int LOAD_ALL = 0;
    private static final int LOAD_CATEGORY = 1;
    private String allVideosText;
    /**
     * Column order matters: index 0 is the file path, 1 the display name, 2 the date added, and
     * the loader code reads columns by these indices.
     */
    private final String[] VIDEO_PROJECTION = {MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media._ID};
    /**
     * Selection limit, replaced by the "count" intent extra when present.
     */
    private int maxCount = 9;
    private ArrayList<String> mVideoPaths;
    /**
     * Selected Video objects in selection order. addSelected creates the list lazily, so it may be
     * null, and getSelectedCount treats that as 0.
     */
    private ArrayList<Video> mSelectedVideos;
    /**
     * Same list object as mVideoPaths, so on a later load it holds the current selection rather
     * than the original extra.
     */
    private ArrayList<String> mDefaults;
    /**
     * Videos the grid currently shows, either all of them or one folder's. It is cleared and
     * refilled in place before each notifyDataSetChanged.
     */
    private ArrayList<Video> mShowingVideos;
    /**
     * Once any video has loaded, index 0 is the synthetic all-videos folder; the rest follow in
     * first-seen order.
     */
    private ArrayList<VFolder> mFolders;
    private ArrayList<Video> mAllVideos;
    /**
     * Maps an index in mDefaults to the loaded Video with that path, so selections can be restored
     * in the caller's order rather than cursor order.
     */
    private HashMap<Integer, Video> mSelectedMaps;
    private PhotoAdapter mPAdapter;
    private VFolderPopup mFolderPop;
    /**
     * Click listeners cached by grid adapter position; see addItemListener.
     */
    private HashMap<Integer, PhotoClickListener> mPhotoListeners;

    private ImageView iv_back;
    private TextView tv_ok;
    private TextView tv_folder;
    private TextView tv_time;
    private MyRecyclerView rv_photos;

    private View bottomview;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_multivideopick);

    }

    @Override
    protected void onGetIntent(Intent intent) {
        // mVideoPaths is the same list returned on tv_ok. Clicks add and remove paths in it directly.
        maxCount = intent.getIntExtra("count", maxCount);
        // A missing extra yields an empty list, so adds and removes always have a target.
        mVideoPaths = intent.getStringArrayListExtra("videos");
        if (mVideoPaths == null) {
            mVideoPaths = new ArrayList<>();
        }
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        // allVideosText must be read before the loader runs, since onLoadFinished uses it as both
        // the name and the path of the all-videos folder.
        allVideosText = getResources().getString(R.string.MultiPick_txt_5);
        setDefaults(mVideoPaths);
        initPhotoList();
        // The date label starts hidden and only shows while the grid scrolls.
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
                // Any non-idle state, dragging or settling, shows the date label.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    tv_time.setVisibility(View.INVISIBLE);
                } else {
                    tv_time.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Shows the date-added day of the first visible video, formatted as
                // year-month-day.
                if (tv_time.getVisibility() == View.VISIBLE) {
                    int pos = rv_photos.getFirstVisiblePosition();
                    Video video = mShowingVideos.get(pos);
                    tv_time.setText(DateUtils.formatMillis(video.time, "yyyy-MM-dd"));
                }
                int lastpos = rv_photos.getLastVisiblePosition();
                int count = mShowingVideos.size();
                // bottomview shows once the last visible item is within the final four: with 30
                // videos it appears when the last visible position reaches 26.
                if (lastpos >= count - 4) {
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
                // Returns mVideoPaths, so caller-supplied paths that the query never matched stay in
                // the result.
                intent.putExtra("videos", mVideoPaths);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.tv_folder:
                showFolders();
                break;
            default:
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        if (loaderId == LOAD_ALL) {
            // Queries every external video, newest date added first.
            return new CursorLoader(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    VIDEO_PROJECTION, null, null, VIDEO_PROJECTION[2] + " DESC");
        } else if (loaderId == LOAD_CATEGORY) {
            // Selects videos whose path contains the "path" string from args anywhere, using a
            // like pattern with % on both sides, so args must carry that key.
            return new CursorLoader(this, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    VIDEO_PROJECTION, VIDEO_PROJECTION[0] + " like ?", new String[]{"%" + args.getString("path") + "%"}, VIDEO_PROJECTION[2] + " DESC");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // An empty or null cursor leaves the previous lists untouched, while the button label and
        // folder label below are still updated.
        if (data != null && data.getCount() > 0) {
            mAllVideos.clear();
            mFolders.clear();
            data.moveToFirst();
            do {
                String childPath = data.getString(data.getColumnIndexOrThrow(VIDEO_PROJECTION[0]));
                // Rows whose file no longer exists on disk are skipped entirely, so they appear in
                // no folder and cannot be preselected.
                File childFile = new File(childPath);
                if (childFile.exists()) {
                    String name = data.getString(data.getColumnIndexOrThrow(VIDEO_PROJECTION[1]));
                    long dateTime = data.getLong(data.getColumnIndexOrThrow(VIDEO_PROJECTION[2]));
                    // DATE_ADDED is in seconds; it is scaled to milliseconds for
                    // DateUtils.formatMillis.
                    Video video = new Video(childPath, name, dateTime * 1000);

                    mAllVideos.add(video);

                    if (mDefaults != null && mDefaults.size() != 0) {
                        // check is selected
                        // No break: a path listed twice in mDefaults maps both indices to the same
                        // Video. addSelected then ignores the duplicate.
                        for (int i = 0; i < mDefaults.size(); ++i) {
                            String sPath = mDefaults.get(i);
                            if (sPath.equals(video.path)) {
                                video.selected = true;
                                mSelectedMaps.put(i, video);
                            }
                        }
                    }

                    File parentFile = childFile.getParentFile();
                    // add current photo to all photos folder
                    if (mFolders.size() == 0) {
                        VFolder folder = new VFolder();
                        folder.name = allVideosText;
                        folder.path = allVideosText;
                        folder.cover = video;
                        folder.isselected = true;
                        folder.count = 1;
                        mFolders.add(folder);
                    } else {
                        ++mFolders.get(0).count;
                    }

                    // A probe folder holding only the parent path is matched through
                    // VFolder.equals, ignoring case. Example: /a/x.mp4, /a/y.mp4 and /b/z.mp4
                    // yield folders all, /a, /b in that order, each new folder taking its first
                    // and newest video as cover.
                    VFolder folder = new VFolder();
                    folder.path = parentFile.getAbsolutePath();
                    if (mFolders.contains(folder)) {
                        ++mFolders.get(mFolders.indexOf(folder)).count;
                    } else {
                        folder.name = parentFile.getName();
                        folder.cover = video;
                        folder.isselected = false;
                        mFolders.add(folder);
                    }
                }
            } while (data.moveToNext());
            // Walking indices in order adds selections in the caller's order; addSelected skips
            // Videos equal by path to ones already held, including ones kept from an earlier load.
            if (mDefaults != null && mDefaults.size() != 0) {
                for (int i = 0; i < mDefaults.size(); ++i) {
                    Video selectedVideo = mSelectedMaps.get(i);
                    if (selectedVideo != null) {
                        addSelected(selectedVideo);
                    }
                }
            }
            // A reload always resets the grid to all videos.
            mShowingVideos.clear();
            mShowingVideos.addAll(mAllVideos);
            mPAdapter.notifyDataSetChanged();
        }
        // The label shows the selected count over the limit, so 2 picks with a limit of 9 read
        // (2/9).
        tv_ok.setText("完成(" + getSelectedCount() + "/" + maxCount + ")");
        if (mFolders != null && mFolders.size() != 0) {
            tv_folder.setText(mFolders.get(0).name);
            // After every non-empty load the label and the selection flag return to the all-videos
            // folder.
            mFolders.get(0).isselected = true;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    protected void onDestroy() {
        // Empties both listener caches so the popup and the grid drop their position-keyed
        // listeners.
        if (mFolderPop != null) {
            mFolderPop.clearItemListeners();
        }
        clearItemListener();
        super.onDestroy();
    }

    private void initPhotoList() {
        mFolders = new ArrayList<>();
        mAllVideos = new ArrayList<>();
        mShowingVideos = new ArrayList<>();
        mSelectedMaps = new HashMap<>();
        mPAdapter = new PhotoAdapter(this, mShowingVideos);
        // Three columns; bindPhoto sizes each cell to a third of the screen width to keep them
        // square.
        rv_photos.setLayoutManager(new GridLayoutManager(this, 3));
        rv_photos.setAdapter(mPAdapter);
    }

    private void showPhotos(VFolder folder) {
        showPhotos(folder.path);
    }

    private void showPhotos(String folderPath) {
        mShowingVideos.clear();
        // allVideosText is the sentinel path of the "all" folder. Other folders match by comparing
        // the video's parent path, ignoring case as VFolder does.
        if (folderPath.equals(allVideosText)) {
            mShowingVideos.addAll(mAllVideos);
        } else {
            Iterator<Video> iterator = mAllVideos.iterator();
            while (iterator.hasNext()) {
                Video img = iterator.next();
                if (folderPath.equalsIgnoreCase(new File(img.path).getParent())) {
                    mShowingVideos.add(img);
                }
            }
        }
        mPAdapter.notifyDataSetChanged();
    }

    private ArrayList<VFolder> getFolders() {
        return mFolders;
    }

    /**
     * Lazily creates the list. Duplicates are judged by Video.equals, so a Video whose path
     * matches a held one ignoring case is not added again.
     */
    private void addSelected(Video image) {
        if (mSelectedVideos == null) {
            mSelectedVideos = new ArrayList<>();
        }
        if (!mSelectedVideos.contains(image)) {
            mSelectedVideos.add(image);
        }
    }

    /**
     * Removal also goes by Video.equals, so the first held Video with the same path, ignoring
     * case, is removed.
     */
    private void removeSelected(Video image) {
        if (mSelectedVideos != null && mSelectedVideos.contains(image)) {
            mSelectedVideos.remove(image);
        }
    }

    private int getSelectedCount() {
        return mSelectedVideos == null ? 0 : mSelectedVideos.size();
    }

    private void setDefaults(ArrayList<String> list) {
        mDefaults = list;
    }

    private void showFolders() {
        // Nothing to show before the first non-empty load.
        if (mFolders == null || mFolders.size() == 0) {
            return;
        }
        // The popup is built once and given mFolders itself; onLoadFinished clears and refills
        // that list in place, so later opens show the current folders.
        if (mFolderPop == null) {
            mFolderPop = new VFolderPopup(this);
            mFolderPop.setFolders(mFolders);
            mFolderPop.setOnFolderSelectListener(new VFolderPopup.VFolderSelectListener() {
                @Override
                public void onFolderSelected(VFolder folder) {
                    // Clears every folder's flag before setting the chosen one, so only the chosen
                    // folder's status icon shows.
                    Iterator<VFolder> it = mFolders.iterator();
                    while (it.hasNext()) {
                        VFolder ff = it.next();
                        ff.isselected = false;
                    }
                    folder.isselected = true;
                    showPhotos(folder);
                    tv_folder.setText(folder.name);
                }
            });
        }
        int size = mFolders.size();
        // The height covers at most seven 40dp rows: 3 folders give 120dp, and 10 folders are
        // capped at 280dp.
        if (size > 7) {
            size = 7;
        }
        int height = DisplayUtils.dpToPx(size * 40, this);
        mFolderPop.setHeight(height);
        int offx = 0;
        // The vertical offset is minus the list height plus the anchor's height, passed to
        // showDropDown with tv_folder as the anchor.
        int offy = -(height + tv_folder.getHeight());
        mFolderPop.showDropDown(tv_folder, offx, offy);
    }

    private class PhotoAdapter extends BaseAdapter {

        public PhotoAdapter(Context context, ArrayList<Video> dataSet) {
            super(context, dataSet);
        }

        @Override
        public View createItemView(ViewGroup parent, int viewType) {
            return LayoutInflater.from(getContext()).inflate(R.layout.item_multipick_grid, parent, false);
        }

        @Override
        protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, View layout, int viewType) {
            return createPhotoHolder(parent, layout, viewType);
        }

        @Override
        protected void afterBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPhoto((PhotoViewHolder) holder, position);
        }

        protected PhotoViewHolder createPhotoHolder(ViewGroup parent, View layout, int viewType) {
            return new PhotoViewHolder(layout);
        }

        protected void bindPhoto(PhotoViewHolder holder, int position) {
            Video video = (Video) getItem(position);
            // Cell height is a third of the screen width to match the three columns, so a
            // 1080px-wide screen gives 360px.
            holder.itemView.getLayoutParams().height = DisplayUtils.getDisplayMetrics(getContext()).widthPixels/3;
            // Glide loads a 200x200 thumbnail from the file path and caches the transformed result
            // on disk.
            Glide.with(getContext()).load(video.path).override(200, 200).centerCrop().fitCenter().diskCacheStrategy(DiskCacheStrategy.RESULT).into(holder.photo);
            if (video.selected) {
                // Selected cells show the checked icon and the v_trans overlay; unselected ones
                // hide the overlay with GONE.
                holder.switchIcon.setImageBitmap(BitmapCache.get(R.drawable.multi_check_on));
                holder.transView.setVisibility(View.VISIBLE);
            } else {
                holder.switchIcon.setImageBitmap(BitmapCache.get(R.drawable.multi_check_no));
                holder.transView.setVisibility(View.GONE);
            }
            // The same cached listener serves both the thumbnail and the check area;
            // PhotoClickListener tells them apart by view id.
            holder.photo.setOnClickListener(addItemListener(position, video));
            holder.checkLayout.setOnClickListener(addItemListener(position, video));
        }
    }

    private class PhotoViewHolder extends RecyclerView.ViewHolder {

        public ImageView photo;
        public ImageView switchIcon;
        public RelativeLayout checkLayout;
        public View transView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.iv_photo);
            switchIcon = (ImageView) itemView.findViewById(R.id.iv_switch);
            checkLayout = (RelativeLayout) itemView.findViewById(R.id.checkRL);
            transView = itemView.findViewById(R.id.v_trans);
        }
    }

    private class PhotoClickListener implements View.OnClickListener {
        private Video video;

        public PhotoClickListener(Video video) {
            this.video = video;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_photo:
                case R.id.checkRL:
                    // Deselecting is always allowed. paths are removed from mVideoPaths with exact,
                    // case-sensitive String.equals, unlike Video.equals.
                    if (video.selected) {
                        video.selected = false;
                        MultiVideoPickActivity.this.removeSelected(video);
                        mVideoPaths.remove(video.path);
                        tv_ok.setText("完成(" + getSelectedCount() + "/" + maxCount + ")");
                    } else {
                        // limit reached: leave the selection unchanged
                        if (getSelectedCount() >= maxCount) {
                            break;
                        }
                        // Selecting adds the Video to mSelectedVideos and appends its path to
                        // mVideoPaths, the list returned by tv_ok. With maxCount 9, a tenth pick
                        // is refused above.
                        video.selected = true;
                        MultiVideoPickActivity.this.addSelected(video);
                        mVideoPaths.add(video.path);
                        tv_ok.setText("完成(" + getSelectedCount() + "/" + maxCount + ")");
                    }
                    // Rebinds every cell so check icons and overlays match the changed flag.
                    mPAdapter.notifyDataSetChanged();
                    break;
            }
        }

    }

    /**
     * Later binds at the same position reuse the listener and give it the newly bound Video.
     */
    private PhotoClickListener addItemListener(int position, Video video) {
        if (mPhotoListeners == null) {
            mPhotoListeners = new HashMap<>();
        }
        PhotoClickListener listener = mPhotoListeners.get(position);
        if (listener == null) {
            listener = new PhotoClickListener(video);
            mPhotoListeners.put(position, listener);
        } else {
            listener.video = video;
        }
        return listener;
    }

    /**
     * Emptying the cache makes the next bind at each position create a new listener.
     */
    private void clearItemListener() {
        if (mPhotoListeners != null) {
            mPhotoListeners.clear();
        }
    }
}
