package com.bratetix.onetwo.config;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bratetix.onetwo.application.base.App;

/**
 * The server addresses. They are read once from the manifest meta-data of the same names, so a
 * build points the app at its servers without a code change.
 */
public class ApiEndpoints {
    /**
     * Base of every API path; ends with "/".
     */
    public static final String API_BASE_URL = setting("API_BASE_URL");
    /**
     * Full ws:// address of the live-room socket.
     */
    public static final String SOCKET_BASE_URL = setting("SOCKET_BASE_URL");
    /**
     * XMPP host and service name.
     */
    public static final String IM_BASE_HOST = setting("IM_BASE_HOST");
    /**
     * Default host of share links; no trailing "/".
     */
    public static final String H5_URL = setting("H5_URL");

    private static String setting(String name) {
        try {
            ApplicationInfo info = App.getApp().getPackageManager()
                    .getApplicationInfo(App.getApp().getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The avatar of a user; the update time makes a new upload a new URL, so caches miss it.
     */
    public static String buildAvatarUrl(String userid, String updateAvatarTime) {
        return API_BASE_URL + "upload/avatar/" + userid + "?t=" + updateAvatarTime;
    }

    /**
     * A path from the server (cover, banner, picture) as a URL; full URLs are kept as they are.
     */
    public static String resolveImageUrl(String path) {
        return resolve("", path);
    }

    /**
     * A gift icon or a gift animation zip ("{giftid}.zip?{uptime}").
     */
    public static String resolveGiftUrl(String path) {
        return resolve("upload/gift/", path);
    }

    /**
     * The background of a fly message.
     */
    public static String resolveSfmBgUrl(String bg) {
        return resolve("upload/sfm/", bg);
    }

    /**
     * A custom icon shown beside a user's chat line.
     */
    public static String resolveUserIconUrl(String img) {
        return resolve("upload/icon/", img);
    }

    private static String resolve(String dir, String path) {
        if (TextUtils.isEmpty(path) || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        return API_BASE_URL + dir + (path.startsWith("/") ? path.substring(1) : path);
    }
}
