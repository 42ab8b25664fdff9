/*
 * Static helpers that start Glide loads into an ImageView, differing in disk caching, sizing and
 * transformation. loadTransformed, loadResized, loadSource and loadWithCallback register a
 * RequestReceiver whose OkRequestOption builds each Call with HttpClient.newCall, so those
 * downloads use the shared OkHttp client and its cookies and need HttpClient.init to have run; the
 * rest use Glide's own fetcher. Each method discards any exception thrown while building or
 * starting the request, so a failure to start is silent.
 */
package com.bratetix.onetwo.net;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;

import lib.glide.RequestReceiver;
import lib.glide.base.BaseImageLoader;
import lib.okhttp.simple.HttpCallback;

import okhttp3.Call;

public class ImageLoader extends BaseImageLoader {
    /**
     * RESULT caches the final decoded, sized image on disk rather than the original bytes.
     */
    public static void load(Object obj, ImageView imageView, String url) {
        try {
            with(obj).load(url).diskCacheStrategy(DiskCacheStrategy.RESULT).into(imageView);
        } catch (Exception e) {

        }
    }

    /**
     * Crops the bitmap to a square with CropSquareTransformation and sizes it to width by height;
     * asBitmap loads animated sources as a still bitmap. No disk cache strategy is set, so Glide's
     * default applies.
     */
    public static void loadTransformed(Context context, ImageView imageView, int width, int height, String url) {
        try {
            Log.d("tag_pic", url);
            RequestReceiver.OkRequestOption option = new RequestReceiver.OkRequestOption() {
                @Override
                public Call newCall(String url) {
                    // A null callback means these fetches report no progress.
                    return HttpClient.getInstance().newCall(url, null);
                }
            };
            with(context).using(new RequestReceiver(option)).load(url).asBitmap()
                    .transform(new Transformation[]{new jp.wasabeef.glide.transformations.CropSquareTransformation(context)}).override(width, height).into(imageView);
        } catch (Exception e) {

        }
    }

    /**
     * SOURCE caches the downloaded original, so other sizes of the same url can be produced from
     * disk without a new request.
     */
    public static void loadResized(Object obj, ImageView imageView, int width, int height, String url) {
        try {
            Log.d("tag_pic", url);
            RequestReceiver.OkRequestOption option = new RequestReceiver.OkRequestOption() {
                @Override
                public Call newCall(String url) {
                    return HttpClient.getInstance().newCall(url, null);
                }
            };
            with(obj).using(new RequestReceiver(option)).load(url)
                    .override(width, height).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView);
        } catch (Exception e) {

        }
    }

    public static void loadSource(Object obj, ImageView imageView, String url) {
        try {
            Log.d("tag_pic", url);
            RequestReceiver.OkRequestOption option = new RequestReceiver.OkRequestOption() {
                @Override
                public Call newCall(String url) {
                    return HttpClient.getInstance().newCall(url, null);
                }
            };
            with(obj).using(new RequestReceiver(option)).load(url)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(imageView);
        } catch (Exception e) {

        }
    }

    /**
     * Passes callback to newCall so download progress of the image reaches it. requestListener
     * receives Glide's load result.
     */
    public static void loadWithCallback(Object obj, ImageView imageView, String url, final HttpCallback callback, RequestListener requestListener) {
        try {
            Log.d("tag_pic", url);
            RequestReceiver.OkRequestOption option = new RequestReceiver.OkRequestOption() {
                @Override
                public Call newCall(String url) {
                    return HttpClient.getInstance().newCall(url,callback);
                }
            };
            with(obj).using(new RequestReceiver(option)).load(url)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .listener(requestListener)
                    .into(imageView);
        } catch (Exception e) {

        }
    }

    /**
     * Same sizing and caching as loadResized but fetched by Glide's default loader instead of
     * HttpClient.
     */
    public static void loadResizedSource(Object obj, ImageView imageView, int width, int height, String url) {
        try {
            with(obj).load(url).override(width, height).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
        } catch (Exception e) {

        }
    }

    /**
     * Same caching as loadSource, fetched by Glide's default loader.
     */
    public static void loadOriginal(Object obj, ImageView imageView, String url) {
        try {
            with(obj).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
        } catch (Exception e) {

        }
    }

    /**
     * Drawables come from the app's own resources, so disk caching is turned off.
     */
    public static void loadResource(Object obj, ImageView imageView, @DrawableRes int resourceId) {
        try {
            with(obj).load(resourceId).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
        } catch (Exception e) {
        }
    }

    /**
     * Like load, with requestListener told of success or failure.
     */
    public static void loadWithOptions(Object obj, ImageView imageView, String url, RequestListener requestListener) {
        try {
            with(obj).load(url).diskCacheStrategy(DiskCacheStrategy.RESULT).listener(requestListener).into(imageView);
        } catch (Exception e) {

        }
    }
}
