/*
 * Stand-in for the Umeng share and sign-in SDK (com.umeng.socialize), which no registry serves.
 * Only the members the app calls are written.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sign-in through a platform. The stand-in's sign-in service answers with the account given in
 * the app's manifest meta-data: "UMENG_LOGIN_UID" (the platform's user id: uid, openid and
 * unionid) and "UMENG_LOGIN_NAME" (screen_name). Each sign-in gets a fresh access token. Without
 * a UMENG_LOGIN_UID no one is signed in and the sign-in fails. Answers come on the main looper,
 * as they would on coming back from the platform's app.
 */
public class UMShareAPI {

    private static UMShareAPI instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private UMShareAPI(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI(context);
        }
        return instance;
    }

    /** Signs in on the platform and answers with the account's profile. */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final String uid = metaData("UMENG_LOGIN_UID");
        final String name = metaData("UMENG_LOGIN_NAME");
        listener.onStart(platform);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (uid == null || uid.isEmpty()) {
                    listener.onError(platform, UMAuthListener.ACTION_GET_PROFILE,
                            new IllegalStateException("no account signed in on " + platform));
                    return;
                }
                Map<String, String> data = new HashMap<>();
                data.put("uid", uid);
                data.put("openid", uid);
                data.put("unionid", uid);
                data.put("screen_name", name == null ? uid : name);
                data.put("access_token", UUID.randomUUID().toString().replace("-", ""));
                data.put("profile_image_url", "");
                data.put("gender", male(platform));
                listener.onComplete(platform, UMAuthListener.ACTION_GET_PROFILE, data);
            }
        });
    }

    /** The setting gives no gender: each platform's own word for male. */
    private static String male(SHARE_MEDIA platform) {
        switch (platform) {
            case WEIXIN:
                return "1";
            case SINA:
                return "m";
            default:
                return "男";
        }
    }

    /** Revokes the app's authorisation on the platform. */
    public void deleteOauth(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        if (listener == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, UMAuthListener.ACTION_DELETE, new HashMap<String, String>());
            }
        });
    }

    /** The platform apps' answers come back through the activity; the stand-in's never do. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Drops the answers not yet delivered, with the listeners they hold. */
    public void release() {
        handler.removeCallbacksAndMessages(null);
    }

    private String metaData(String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
