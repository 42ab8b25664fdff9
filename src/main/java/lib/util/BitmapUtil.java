package lib.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.DrawableRes;

/**
 * Decodes bitmaps from resources and files. Both return null when the source cannot be decoded.
 */
public class BitmapUtil {

    public static Bitmap decodeResource(Resources res, @DrawableRes int resId) {
        return BitmapFactory.decodeResource(res, resId);
    }

    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
