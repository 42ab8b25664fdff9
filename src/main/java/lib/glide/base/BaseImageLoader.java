package lib.glide.base;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * Base of the app's image loader: picks the Glide request manager for whatever the caller passes
 * (an activity, a fragment, a view or a context), so loads follow that owner's lifecycle.
 */
public class BaseImageLoader {

    /**
     * Glide.with for an activity, support or platform fragment, view or context.
     *
     * @throws IllegalArgumentException for any other object
     */
    public static RequestManager with(Object obj) {
        if (obj instanceof FragmentActivity) {
            return Glide.with((FragmentActivity) obj);
        } else if (obj instanceof Activity) {
            return Glide.with((Activity) obj);
        } else if (obj instanceof Fragment) {
            return Glide.with((Fragment) obj);
        } else if (obj instanceof android.app.Fragment) {
            return Glide.with((android.app.Fragment) obj);
        } else if (obj instanceof View) {
            return Glide.with(((View) obj).getContext());
        } else if (obj instanceof Context) {
            return Glide.with((Context) obj);
        }
        throw new IllegalArgumentException("no Glide owner: " + obj);
    }

    /**
     * Empties Glide's disk cache. It blocks on disk work, so it must not run on the main thread.
     */
    public static void clearDiskCache(Context context) {
        Glide.get(context).clearDiskCache();
    }

    /**
     * Empties Glide's memory caches; must run on the main thread.
     */
    public static void clearMemory(Context context) {
        Glide.get(context).clearMemory();
    }
}
