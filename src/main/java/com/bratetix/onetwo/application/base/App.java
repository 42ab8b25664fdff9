/*
 * Keeps the process-wide state. onCreate sets the static instance, opens the "app" preferences,
 * loads the saved user and config, and starts the HTTP client, the bitmap cache, the app database
 * and push registration. Values are stored as Gson JSON strings through read and write, and each
 * save method updates the in-memory field together with its stored copy. getUserDB derives the
 * per-user chat database from the current user, so it follows saveUserInfo and cancelAccount. Open
 * activities are tracked in a list that exitApplication finishes, and the XMPP connection is held
 * until cancelAccount disconnects it.
 */
package com.bratetix.onetwo.application.base;

import android.app.Activity;
import android.app.Application;
import android.arch.persistence.room.Room;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.widget.Toast;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.bratetix.onetwo.db.AppDataBase;
import com.bratetix.onetwo.db.UserDataBase;
import com.bratetix.onetwo.entity.AddressConfig;
import com.bratetix.onetwo.entity.AppConfig;
import com.bratetix.onetwo.entity.UserInfo;
import com.bratetix.onetwo.entity.UserLevel;
import com.bratetix.onetwo.net.BitmapCache;
import com.bratetix.onetwo.net.HttpClient;
import com.bratetix.onetwo.pojo.launcher.Level;
import com.bratetix.onetwo.pojo.shop.Gift;
import com.bratetix.onetwo.pojo.shop.GiftCateItem;
import com.bratetix.onetwo.pojo.shop.HorseGroup;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the signed-in user, the server config, the databases, the open
 * activities and the XMPP connection, and registers for push. User, config and the preloaded lists are kept in the
 * private "app" preferences as JSON, so they survive a restart.
 */
public class App extends Application {
    /**
     * Set in onCreate and null before it, so callers of the static getApp must not run before the
     * application is created.
     */
    private static App app;

    private final Gson gson = new Gson();
    private final List<Activity> activityStack = new ArrayList<>();
    private SharedPreferences preferences;
    private UserInfo userInfo;
    private AppConfig appConfig;
    private AppDataBase appDB;
    private UserDataBase userDB;
    private String userDBOwner;
    private XMPPConnection xmppConnection;

    public static App getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the init calls below, so any of them that reaches App.getApp() already
        // sees this instance.
        app = this;
        // Must be opened before the two reads below, which go through it.
        preferences = getSharedPreferences("app", Context.MODE_PRIVATE);
        // Both are null on first launch, when nothing has yet been written under these keys.
        userInfo = read("userinfo", UserInfo.class);
        appConfig = read("appconfig", AppConfig.class);
        HttpClient.getInstance().init(this);
        BitmapCache.init(getResources());
        // With the destructive fallback, a schema version change that has no migration drops and
        // recreates app.db instead of failing.
        appDB = Room.databaseBuilder(this, AppDataBase.class, "app.db").fallbackToDestructiveMigration().build();
        PushServiceFactory.init(this);
        PushServiceFactory.getCloudPushService().register(this, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Returns null when the key is absent. Otherwise Gson builds the given type from the JSON, so
     * the list keys pass a TypeToken type to keep their element class.
     */
    private <T> T read(String key, Type type) {
        String json = preferences.getString(key, null);
        return json == null ? null : gson.<T>fromJson(json, type);
    }

    private void write(String key, Object value) {
        // A null value is stored as null, which SharedPreferences treats as removing the key, so
        // the next read returns null. apply updates the in-memory preferences at once and writes
        // to disk in the background.
        preferences.edit().putString(key, value == null ? null : gson.toJson(value)).apply();
    }

    /**
     * Null while nobody is signed in.
     */
    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void saveUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
        write("userinfo", userInfo);
    }

    /**
     * Null until the launcher has saved the first config.
     */
    public AppConfig getAppConfig() {
        return appConfig;
    }

    public void saveAppConfig(AppConfig appConfig) {
        this.appConfig = appConfig;
        write("appconfig", appConfig);
    }

    public AppDataBase getAppDB() {
        return appDB;
    }

    /**
     * The chat database of the signed-in user, opened on first use and again when the user
     * changes.
     */
    public synchronized UserDataBase getUserDB() {
        // Example: user A's database is open and user B signs in. The owner "A" differs from "B",
        // so A's database is closed and user_B.db is built. After sign-out userid is null, so the
        // open database is closed and null is returned. userDBOwner is always set together with
        // userDB, so it is non-null whenever the equals check runs.
        String userid = userInfo == null ? null : userInfo.userid;
        if (userDB != null && !userDBOwner.equals(userid)) {
            userDB.close();
            userDB = null;
        }
        if (userDB == null && userid != null) {
            userDB = Room.databaseBuilder(this, UserDataBase.class, "user_" + userid + ".db").build();
            userDBOwner = userid;
        }
        return userDB;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    public List<Activity> getActivityStack() {
        // Returns the live list, not a copy, so changes made through it affect what
        // exitApplication finishes.
        return activityStack;
    }

    public void exitApplication() {
        exitApplication(false);
    }

    /**
     * Finishes every open activity; with killProcess the process ends too.
     */
    public void exitApplication(boolean killProcess) {
        // Walks a copy so that removeActivity calls made while the activities finish cannot change
        // the list being iterated.
        for (Activity activity : new ArrayList<>(activityStack)) {
            activity.finish();
        }
        if (killProcess) {
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Signs out: forgets the user and the chat connection.
     */
    public void cancelAccount() {
        // Clears both the field and the stored JSON, so getUserDB closes the chat database on its
        // next call.
        saveUserInfo(null);
        // Resets the stored type to the phone-login default.
        setLoginType("");
        if (xmppConnection instanceof XMPPTCPConnection) {
            ((XMPPTCPConnection) xmppConnection).disconnect();
        }
        xmppConnection = null;
    }

    /**
     * "" for phone login, "2" Sina, "3" QQ, "4" WeChat.
     */
    public void setLoginType(String type) {
        preferences.edit().putString("logintype", type).apply();
    }

    public String getLoginType() {
        return preferences.getString("logintype", "");
    }

    /**
     * Set when an account has just been registered, so the home screen can greet it once.
     */
    public void saveRegistTag(boolean tag) {
        preferences.edit().putBoolean("registtag", tag).apply();
    }

    public boolean getRegistTag() {
        return preferences.getBoolean("registtag", false);
    }

    public void saveGiftListToPreference(ArrayList<Gift> gifts) {
        write("giftlist", gifts);
    }

    public ArrayList<Gift> getGiftListFromPreference() {
        return read("giftlist", new TypeToken<ArrayList<Gift>>() {
        }.getType());
    }

    public void saveGiftCateToPreference(ArrayList<GiftCateItem> cates) {
        write("giftcate", cates);
    }

    public ArrayList<GiftCateItem> getGiftCateFromPreference() {
        return read("giftcate", new TypeToken<ArrayList<GiftCateItem>>() {
        }.getType());
    }

    public void saveHorseListToPreference(ArrayList<HorseGroup> horses) {
        write("horselist", horses);
    }

    public ArrayList<HorseGroup> getHorseListFromPreference() {
        return read("horselist", new TypeToken<ArrayList<HorseGroup>>() {
        }.getType());
    }

    public void saveLevelListToPreference(ArrayList<Level> levels) {
        write("levellist", levels);
    }

    /**
     * The level of the given rank id from the levels of the server config; null when unknown.
     */
    public UserLevel getLevel(String rankId) {
        // Parses the stored list on every call and returns the first level whose id equals rankId.
        // A missing list or a null rankId yields null.
        ArrayList<UserLevel> levels = read("levellist", new TypeToken<ArrayList<UserLevel>>() {
        }.getType());
        if (levels != null && rankId != null) {
            for (UserLevel level : levels) {
                if (rankId.equals(level.id)) {
                    return level;
                }
            }
        }
        return null;
    }

    /**
     * The city last located; "" before the first fix.
     */
    public void saveLocation(String city) {
        preferences.edit().putString("location", city).apply();
    }

    public String getLocation() {
        return preferences.getString("location", "");
    }

    public void saveAddresspConfig(AddressConfig addressConfig) {
        write("addressconfig", addressConfig);
    }

    public void initXmpp(XMPPTCPConnection connection) {
        xmppConnection = connection;
    }

    public XMPPConnection getXmppConnection() {
        return xmppConnection;
    }

    public void showToastShort(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showToastLong(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
