package lib.util;

import android.content.Context;
import android.os.Build;

public class DeviceUtil {

    /**
     * System version and device model, e.g. "14;Google Pixel 7", sent after "android" in the
     * Device header. Characters that a header value may not hold are dropped.
     */
    public static String getDeviceInfo(Context context) {
        String info = Build.VERSION.RELEASE + ";" + Build.MANUFACTURER + " " + Build.MODEL;
        return info.replaceAll("[^\\x20-\\x7e]", "");
    }
}
