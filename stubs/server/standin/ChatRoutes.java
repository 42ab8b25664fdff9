/*
 * Part of the stand-in for the app's server (see StandInServer): the paths of chat and messages,
 * and the XMPP accounts that the server makes on the XMPP server (prosody, stubs/xmpp) for each token it issues.
 */
package standin;

import static standin.StandInServer.fail;
import static standin.StandInServer.ok;
import static standin.StandInServer.page;
import static standin.StandInServer.str;
import static standin.StandInServer.where;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class ChatRoutes {
    /** Where stubs/xmpp/start.sh keeps prosody's data (relative to the project, as the build runs). */
    static final File XMPP_DIR = new File(System.getProperty("xmpp.dir", "target/xmpp"));

    static void register(StandInServer s) {
        JsonObject d = s.data;
        s.seed("seed-chat.json");
        for (JsonElement u : d.getAsJsonArray("chat_users")) {
            if (byId(d, str(u.getAsJsonObject(), "userid")) == null) {
                d.getAsJsonArray("users").add(u);
            }
        }
        for (JsonElement u : d.getAsJsonArray("users")) {
            String token = str(u.getAsJsonObject(), "token");
            if (token != null) {
                account(str(u.getAsJsonObject(), "userid"), token);
            }
        }
        // The friends of user_id: the users they follow who follow them back.
        s.route("w11/friends", req -> {
            JsonObject me = byId(d, req.param("user_id"));
            if (me == null) {
                return fail("404", "用户不存在");
            }
            JsonArray friends = new JsonArray();
            JsonArray pairs = d.has("follows") ? d.getAsJsonArray("follows") : new JsonArray();
            for (JsonElement pair : where(pairs, "from", str(me, "userid"))) {
                JsonObject other = byId(d, str(pair.getAsJsonObject(), "to"));
                if (other != null && where(where(pairs, "from", str(other, "userid")), "to", str(me, "userid")).size() > 0) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", str(other, "userid"));
                    item.add("user", profile(other));
                    friends.add(item);
                }
            }
            return ok(page(friends, req));
        });
        // What others did to my posts and to me (follow 1, comment 2, like 3), newest first.
        s.route("w11/notice/list", req -> {
            JsonObject me = s.user(req);
            if (me == null) {
                return fail("401", "请重新登录");
            }
            JsonArray mine = new JsonArray();
            JsonArray all = d.getAsJsonArray("notices");
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject n = all.get(i).getAsJsonObject();
                if (str(me, "userid").equals(str(n, "touserid"))) {
                    JsonObject item = n.deepCopy();
                    String role = item.get("type").getAsInt() == 1 ? "follow_user" : item.get("type").getAsInt() == 2 ? "comment_user" : "like_user";
                    JsonObject from = byId(d, str(n, "userid"));
                    if (from != null) {
                        item.add(role, profile(from));
                    }
                    JsonObject post = item.getAsJsonObject("post");
                    if (post != null && post.has("imgs")) {
                        JsonArray imgs = new JsonArray();
                        for (JsonElement img : post.getAsJsonArray("imgs")) {
                            imgs.add(Routes.base(req) + img.getAsString());
                        }
                        post.add("imgs", imgs);
                        post.add("imgs_thumb", imgs);
                    }
                    mine.add(item);
                }
            }
            return ok(page(mine, req));
        });
        // The system's announcements, newest first; an address of this server is made absolute.
        s.route("w11/system/notice", req -> {
            if (s.user(req) == null) {
                return fail("401", "请重新登录");
            }
            JsonArray news = new JsonArray();
            JsonArray all = d.getAsJsonArray("sysnews");
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject n = all.get(i).getAsJsonObject().deepCopy();
                String address = str(n, "http_address");
                if (address != null && !address.startsWith("http")) {
                    n.addProperty("http_address", Routes.base(req) + address);
                }
                news.add(n);
            }
            return ok(page(news, req));
        });
        // A chat picture or voice note: kept under upload/chat/, its address handed back.
        s.route("iumobile/apis/index.php#message_upload", req -> {
            JsonObject me = s.user(req);
            if (me == null) {
                return fail("401", "请重新登录");
            }
            if (!req.files.contains("file")) {
                return fail("400", "没有文件");
            }
            JsonArray uploads = list(d, "chat_uploads");
            String path = "upload/chat/" + str(me, "userid") + "_" + (uploads.size() + 1);
            uploads.add(path);
            JsonObject o = ok();
            o.addProperty("url", Routes.base(req) + path);
            o.addProperty("file", path);
            return o;
        });
    }

    /**
     * Makes or updates the XMPP account of userid on the XMPP server, with token as its password:
     * prosody (internal_plain storage) reads accounts/<user>.dat of its data dir at each login, so
     * this takes effect with no restart.
     */
    public static void account(String userid, String token) {
        File dir = new File(XMPP_DIR, "data/localhost/accounts");
        dir.mkdirs();
        String lua = "return {\n\t[\"password\"] = \"" + token.replace("\\", "\\\\").replace("\"", "\\\"") + "\";\n};\n";
        try {
            File tmp = File.createTempFile(userid, ".tmp", dir);
            Files.write(tmp.toPath(), lua.getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), new File(dir, userid + ".dat").toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject byId(JsonObject d, String userid) {
        for (JsonElement u : d.getAsJsonArray("users")) {
            if (u.getAsJsonObject().get("userid").getAsString().equals(userid)) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    /** The list under key of o, made empty when missing. */
    private static JsonArray list(JsonObject o, String key) {
        if (!o.has(key)) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    /** A user as others see them: no password, token or phone. */
    private static JsonObject profile(JsonObject u) {
        JsonObject p = u.deepCopy();
        p.remove("password");
        p.remove("token");
        p.remove("mobile");
        p.remove("oauths");
        p.remove("follows");
        return p;
    }
}
