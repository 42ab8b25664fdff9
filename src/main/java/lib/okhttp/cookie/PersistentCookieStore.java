package lib.okhttp.cookie;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Keeps cookies in memory and in the given preferences, one entry per cookie holding its
 * SerializableOkHttpCookies form, so they survive a restart. Expired cookies are dropped when
 * they are stored, loaded or looked up.
 */
public class PersistentCookieStore {

    private static final String TAG = "tag_cookie";
    private static final String PREFIX = "cookie_";

    private final SharedPreferences prefs;
    /**
     * Keyed by name, domain and path, as a newer cookie with the same three replaces the older.
     */
    private final Map<String, Cookie> cookies = new LinkedHashMap<>();

    public PersistentCookieStore(SharedPreferences prefs) {
        this.prefs = prefs;
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (!entry.getKey().startsWith(PREFIX) || !(entry.getValue() instanceof String)) {
                continue;
            }
            Cookie cookie = decodeCookie((String) entry.getValue());
            if (cookie == null || cookie.expiresAt() < now) {
                editor.remove(entry.getKey());
            } else {
                cookies.put(entry.getKey().substring(PREFIX.length()), cookie);
            }
        }
        editor.apply();
    }

    /**
     * Stores the cookie a response to url set. A cookie that is already expired is how a server
     * deletes one, so it removes the stored cookie of the same name, domain and path.
     */
    public synchronized void add(HttpUrl url, Cookie cookie) {
        String key = cookieKey(cookie);
        if (cookie.expiresAt() < System.currentTimeMillis()) {
            cookies.remove(key);
            prefs.edit().remove(PREFIX + key).apply();
        } else {
            cookies.put(key, cookie);
            prefs.edit().putString(PREFIX + key, encodeCookie(new SerializableOkHttpCookies(cookie))).apply();
        }
    }

    /**
     * The unexpired cookies that apply to url (domain, path and secure checked by OkHttp).
     */
    public synchronized List<Cookie> get(HttpUrl url) {
        List<Cookie> result = new ArrayList<>();
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = null;
        Iterator<Map.Entry<String, Cookie>> it = cookies.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Cookie> entry = it.next();
            Cookie cookie = entry.getValue();
            if (cookie.expiresAt() < now) {
                it.remove();
                if (editor == null) {
                    editor = prefs.edit();
                }
                editor.remove(PREFIX + entry.getKey());
            } else if (cookie.matches(url)) {
                result.add(cookie);
            }
        }
        if (editor != null) {
            editor.apply();
        }
        return result;
    }

    private static String cookieKey(Cookie cookie) {
        return cookie.name() + "@" + cookie.domain() + cookie.path();
    }

    private static String encodeCookie(SerializableOkHttpCookies cookie) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(cookie);
            out.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString(), e);
            return null;
        }
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
    }

    private static Cookie decodeCookie(String text) {
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)));
            SerializableOkHttpCookies cookie = (SerializableOkHttpCookies) in.readObject();
            in.close();
            return cookie.getCookies();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            return null;
        }
    }
}
