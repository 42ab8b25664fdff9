/*
 * Shows one picture of the large-picture pager with a circular progress bar. loadPic runs after
 * creation. Files under external storage load straight into the image view, while remote pictures
 * load from the resolved address with a progress callback and a result listener. Those callbacks
 * post PicLoadEvent objects on the event bus. onLoadStatusChange receives them on the main thread
 * while the fragment is registered and applies them when the picture matches.
 */
package com.bratetix.onetwo.widget.activity.largepic;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bratetix.onetwo.R;
import com.bratetix.onetwo.application.base.BaseFragment;
import com.bratetix.onetwo.config.ApiEndpoints;
import com.bratetix.onetwo.net.ImageLoader;

import lib.okhttp.simple.HttpCallback;
import lib.progressbar.circleprogressbar.CircleProgressBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("ValidFragment")
public class LargePicFragment extends BaseFragment {

    private PicItem mImage;
    private ImageView iv_photo;
    private CircleProgressBar cpb_progress;

    /**
     * Leaves mImage null, in which case loadPic only hides the progress bar.
     */
    public LargePicFragment() {
    }

    public LargePicFragment(PicItem item) {
        mImage = item;
    }

    /**
     * A single event object reused for every post from this fragment, created on first use and
     * tagged with this picture.
     */
    private PicLoadEvent picLoadEvent;

    @Override
    protected void onSetContentView(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_largepic);
    }

    @Override
    protected void afterOnCreate(Bundle savedInstanceState) {
        loadPic();
    }


    @Override
    public void afterOnCreateAndFirstVisible() {
        super.afterOnCreateAndFirstVisible();
    }

    /**
     * The progress bar starts hidden with a maximum of 100. For remote pictures the image is
     * hidden and the bar is shown at 0 until a READY or EXCEPTION event arrives.
     */
    private void loadPic() {
        cpb_progress.setMax(100);
        cpb_progress.setVisibility(View.GONE);
        if (mImage == null) {
            return;
        }
        String largeUrl = mImage.large;

        if (!TextUtils.isEmpty(largeUrl)) {
            // local files load directly, remote ones report progress through events
            if (largeUrl.contains(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                ImageLoader.loadOriginal(getContext(), iv_photo, largeUrl);
            } else {
                cpb_progress.setProgress(0);
                cpb_progress.setVisibility(View.VISIBLE);
                iv_photo.setVisibility(View.INVISIBLE);
                ImageLoader.loadWithCallback(getContext(), iv_photo, ApiEndpoints.resolveImageUrl(largeUrl),
                        new HttpCallback() {
                            @Override
                            public void onDownloadProgress(long bytesRead, long total, boolean done) {
                                super.onDownloadProgress(bytesRead, total, done);
                                // Fraction of bytes read, or 0 when the total is unknown; 512 of
                                // 2048 bytes gives 0.25, posted as 25.
                                double progress = total > 0 ? (double) bytesRead / total : 0;

                                if (picLoadEvent == null) {
                                    picLoadEvent = new PicLoadEvent();
                                    picLoadEvent.picItem = mImage;
                                }
                                picLoadEvent.progress = (int) (progress * 100);
                                picLoadEvent.status = PicLoadEvent.LOADING;
                                EventBus.getDefault().post(picLoadEvent);
                            }
                        }, new RequestListener() {
                            @Override
                            public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {

                                if (picLoadEvent == null) {
                                    picLoadEvent = new PicLoadEvent();
                                    picLoadEvent.picItem = mImage;
                                }
                                picLoadEvent.status = PicLoadEvent.EXCEPTION;
                                EventBus.getDefault().post(picLoadEvent);
                                // Returning false lets the image loader continue with its own
                                // failure handling.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {

                                if (picLoadEvent == null) {
                                    picLoadEvent = new PicLoadEvent();
                                    picLoadEvent.picItem = mImage;
                                }
                                picLoadEvent.status = PicLoadEvent.READY;
                                EventBus.getDefault().post(picLoadEvent);
                                // Returning false lets the image loader put the picture into the
                                // view itself.
                                return false;
                            }
                        }
                );
            }
        }
    }

    @Override
    protected void onFindView(Bundle savedInstanceState) {
        iv_photo = (ImageView) findViewById(R.id.iv_photo);
        cpb_progress = (CircleProgressBar) findViewById(R.id.cpb_progress);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before any load can post and unregistered in onDestroy, so events arrive only
        // while the fragment exists.
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoadStatusChange(PicLoadEvent event) {
        // Every fragment receives every event; comparing the PicItem by identity keeps each page
        // to its own picture.
        if (event.picItem == mImage) {
            if (event.status == PicLoadEvent.LOADING) {
                cpb_progress.setVisibility(View.VISIBLE);
                cpb_progress.setProgress(event.progress);
            } else if (event.status == PicLoadEvent.EXCEPTION) {
                // On failure the bar is hidden, the image view is shown again and a message is
                // toasted.
                cpb_progress.setVisibility(View.GONE);
                iv_photo.setVisibility(View.VISIBLE);
                showToastShort(getResources().getString(R.string.LargePic_txt_1));
            } else if (event.status == PicLoadEvent.READY) {
                cpb_progress.setVisibility(View.GONE);
                iv_photo.setVisibility(View.VISIBLE);
            }
        }
    }

}
