package com.bratetix.onetwo.config;

import android.os.Environment;

/**
 * Folders of the app on external storage; each ends with "/".
 */
public class StoragePaths {
    private static final String BASE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/onetwo/";
    public static final String ROOM_DIR = BASE_DIR + "room/";
    public static final String ROOM_TEMP_DIR = ROOM_DIR + "temp/";
    public static final String TEMP_DIR = BASE_DIR + "temp/";
    public static final String APK_DIR = BASE_DIR + "apk/";
    public static final String CHAT_DIR = BASE_DIR + "chat/";
    /**
     * Cache of the H5 games.
     */
    public static final String WEB_DIR = BASE_DIR + "web/";
    /**
     * Glide's disk cache, cleared from the settings.
     */
    public static final String GLIDE_DIR = BASE_DIR + "glide/";
    public static final String GIFT_DIR = BASE_DIR + "gift/";
    public static final String GIFT_ZIP_DIR = GIFT_DIR + "zip/";
    /**
     * The launch image.
     */
    public static final String PICTURE_DIR = BASE_DIR + "picture/";
}
