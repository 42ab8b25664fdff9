/*
 * Part of the stand-in for the app's server (see StandInServer): the paths of login, registration, passwords and settings.
 */
package standin;

import static standin.StandInServer.fail;
import static standin.StandInServer.ok;
import static standin.StandInServer.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

class AccountRoutes {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StandInServer s) {
        s.seed("seed-account.json");
        JsonObject d = s.data;
        s.route("w11/users_login", req -> {
            JsonObject user = byMobile(d, req.param("username"));
            if (user == null) {
                return fail("201", "该手机号未注册");
            }
            if (!str(user, "password").equals(req.param("password"))) {
                return fail("202", "密码错误");
            }
            return login(user, false);
        });
        s.route("w11/users_oauth", req -> {
            String type = req.param("type");
            String uid = req.param("external_uid");
            if (type == null || uid == null || uid.isEmpty()) {
                return fail("201", "缺少账号信息");
            }
            if ("1".equals(type)) {
                // Registration with a mobile, its SMS code and a password.
                if (byMobile(d, uid) != null) {
                    return fail("203", "该手机号已注册");
                }
                if (!useCode(d, uid, req.param("code"))) {
                    return fail("204", "验证码错误");
                }
                if (req.param("password") == null || req.param("password").isEmpty()) {
                    return fail("205", "密码不能为空");
                }
                JsonObject user = newUser(d, "用户" + uid.substring(Math.max(0, uid.length() - 4)), "", "1");
                user.addProperty("mobile", uid);
                user.addProperty("password", req.param("password"));
                user.getAsJsonArray("oauths").add(oauth("1", uid, uid, null, "1"));
                return login(user, true);
            }
            // A platform's account: the user who has it, or a new one made for it.
            String other = req.param("other");
            JsonObject user = byOauth(d, type, uid, other);
            if (user != null) {
                return login(user, false);
            }
            String name = req.param("external_name");
            user = newUser(d, name == null || name.isEmpty() ? uid : name, req.param("avatar"), req.param("gender"));
            user.getAsJsonArray("oauths").add(oauth(type, uid, name, other, "1"));
            return login(user, true);
        });
        s.route("w11/users/code", req -> {
            String mobile = req.param("mobile");
            if (mobile == null || !mobile.matches("1\\d{10}")) {
                return fail("206", "手机号格式不正确");
            }
            if ("reg".equals(req.param("from")) && byMobile(d, mobile) != null) {
                return fail("203", "该手机号已注册");
            }
            if ("findpwd".equals(req.param("from")) && byMobile(d, mobile) == null) {
                return fail("201", "该手机号未注册");
            }
            // No SMS can leave this machine: the code is kept in the state, where the user reads it.
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            d.getAsJsonObject("sms").addProperty(mobile, code);
            JsonObject o = ok();
            o.addProperty("api_msg", "验证码已发送");
            return o;
        });
        s.route("w11/users/reset-pwd", req -> {
            JsonObject user = byMobile(d, req.param("mobile"));
            if (user == null) {
                return fail("201", "该手机号未注册");
            }
            if (!useCode(d, req.param("mobile"), req.param("code"))) {
                return fail("204", "验证码错误");
            }
            user.addProperty("password", req.param("password"));
            JsonObject o = ok();
            o.addProperty("api_msg", "密码已修改");
            return o;
        });
        s.route("w11/user_bind_pushinfo", req -> {
            JsonObject user = s.user(req);
            if (user == null || !str(user, "userid").equals(req.param("userid"))) {
                return fail("401", "请重新登录");
            }
            user.addProperty("push_appkey", req.param("appKey"));
            return ok();
        });
        s.route("w11/user/switch/push", req -> {
            JsonObject user = s.user(req);
            if (user == null) {
                return fail("401", "请重新登录");
            }
            String on = req.param("on_off");
            if (!"0".equals(on) && !"1".equals(on)) {
                return fail("207", "参数错误");
            }
            user.getAsJsonObject("switchs").addProperty("push_on", on);
            return ok();
        });
        s.route("w11/users/bind", req -> {
            JsonObject user = s.user(req);
            if (user == null) {
                return fail("401", "请重新登录");
            }
            String type = req.param("type");
            String uid = req.param("external_uid");
            if (type == null || uid == null || uid.isEmpty()) {
                return fail("201", "缺少账号信息");
            }
            JsonObject owner = "1".equals(type) ? byMobile(d, uid) : byOauth(d, type, uid, req.param("other"));
            if (owner != null && owner != user) {
                return fail("208", "该账号已绑定其他用户");
            }
            if ("1".equals(type)) {
                // The SMS code comes as token.
                if (!useCode(d, uid, req.param("token"))) {
                    return fail("204", "验证码错误");
                }
                user.addProperty("mobile", uid);
            }
            JsonArray oauths = user.getAsJsonArray("oauths");
            for (int i = oauths.size() - 1; i >= 0; i--) {
                if (type.equals(str(oauths.get(i).getAsJsonObject(), "type"))) {
                    oauths.remove(i);
                }
            }
            oauths.add(oauth(type, uid, req.param("external_name"), req.param("other"), "0"));
            return ok(shown(user));
        });
        s.route("w11/blacklist/list", req -> {
            JsonObject user = s.user(req);
            if (user == null) {
                return fail("401", "请重新登录");
            }
            JsonArray items = new JsonArray();
            for (JsonElement e : StandInServer.where(d.getAsJsonArray("blacklist"), "user_id", str(user, "userid"))) {
                JsonObject item = e.getAsJsonObject().deepCopy();
                item.add("target", shown(byId(d, str(item, "target_id"))));
                items.add(item);
            }
            return ok(StandInServer.page(items, req));
        });
        s.route("w11/blacklist/add/", req -> {
            JsonObject user = s.user(req);
            if (user == null) {
                return fail("401", "请重新登录");
            }
            if (byId(d, req.tail) == null || req.tail.equals(str(user, "userid"))) {
                return fail("209", "用户不存在");
            }
            if (blackEntry(d, user, req.tail) >= 0) {
                return fail("210", "已在黑名单中");
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", String.valueOf(d.getAsJsonArray("blacklist").size() + 1));
            item.addProperty("user_id", str(user, "userid"));
            item.addProperty("target_id", req.tail);
            item.addProperty("created_at", now());
            item.addProperty("updated_at", now());
            d.getAsJsonArray("blacklist").add(item);
            return ok();
        });
        s.route("w11/blacklist/delete/", req -> {
            JsonObject user = s.user(req);
            if (user == null) {
                return fail("401", "请重新登录");
            }
            int at = blackEntry(d, user, req.tail);
            if (at < 0) {
                return fail("211", "不在黑名单中");
            }
            d.getAsJsonArray("blacklist").remove(at);
            return ok();
        });
        s.route("zww/help.php", req -> {
            StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>帮助</title></head><body>");
            for (JsonElement e : d.getAsJsonArray("help")) {
                page.append("<h3>").append(str(e.getAsJsonObject(), "title")).append("</h3><p>")
                        .append(str(e.getAsJsonObject(), "content")).append("</p>");
            }
            return page.append("<a href=\"feedback.php\">意见反馈</a></body></html>").toString();
        });
        s.route("zww/feedback.php", req -> {
            JsonObject user = s.user(req);
            if (user == null) {
                return "<html><head><meta charset=\"utf-8\"></head><body>请先登录</body></html>";
            }
            String text = req.param("textarea");
            if (text != null && !text.trim().isEmpty()) {
                JsonObject item = new JsonObject();
                item.addProperty("userid", str(user, "userid"));
                item.addProperty("content", text);
                item.addProperty("created_at", now());
                d.getAsJsonArray("feedback").add(item);
                return "<html><head><meta charset=\"utf-8\"></head><body>感谢您的反馈</body></html>";
            }
            return "<html><head><meta charset=\"utf-8\"><title>意见反馈</title></head><body>"
                    + "<form method=\"post\" action=\"feedback.php?token=" + str(user, "token") + "\">"
                    + "<textarea name=\"textarea\"></textarea><input type=\"submit\" value=\"提交\"></form></body></html>";
        });
        s.route("iumobile_beibei/apis/help_page.php", req -> {
            JsonObject page = d.getAsJsonObject("pages").getAsJsonObject(String.valueOf(req.param("userid")));
            if (page == null) {
                return "<html><body>404</body></html>";
            }
            return "<html><head><meta charset=\"utf-8\"><title>" + str(page, "title") + "</title></head><body><h3>"
                    + str(page, "title") + "</h3><p>" + str(page, "content") + "</p></body></html>";
        });
    }

    /** Signs user in with a new token; is_reg tells a just-made account. */
    private static JsonObject login(JsonObject user, boolean isReg) {
        String token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        user.addProperty("token", token);
        // The chat server's account of the user gets the token as its password.
        ChatRoutes.account(str(user, "userid"), token);
        JsonObject o = ok();
        o.addProperty("token", token);
        o.addProperty("userid", str(user, "userid"));
        o.addProperty("is_reg", String.valueOf(isReg));
        o.add("user", shown(user));
        return o;
    }

    /** A new account with the next userid and the new-user balance, added to the users. */
    private static JsonObject newUser(JsonObject d, String nickname, String avatar, String gender) {
        long last = 10000;
        for (JsonElement u : d.getAsJsonArray("users")) {
            last = Math.max(last, Long.parseLong(str(u.getAsJsonObject(), "userid")));
        }
        String id = String.valueOf(last + 1);
        JsonObject user = new JsonObject();
        user.addProperty("userid", id);
        user.addProperty("usernumber", id);
        user.addProperty("nickname", nickname);
        user.addProperty("avatar", avatar == null ? "" : avatar);
        user.addProperty("gender", gender == null ? "1" : gender);
        user.addProperty("balance", str(d, "new_user_balance"));
        for (String zero : new String[]{"point", "exp", "follow_num", "fans_num", "person_verify", "is_no_play", "update_avatar_time"}) {
            user.addProperty(zero, "0");
        }
        user.addProperty("rank_id", "1");
        user.addProperty("summary", "");
        user.add("oauths", new JsonArray());
        JsonObject switchs = new JsonObject();
        switchs.addProperty("im_public_letter_on", "1");
        switchs.addProperty("push_on", "1");
        switchs.addProperty("push_live_on", "1");
        user.add("switchs", switchs);
        d.getAsJsonArray("users").add(user);
        return user;
    }

    /** force "1": the account signs in with it and it can't be changed. */
    private static JsonObject oauth(String type, String uid, String name, String other, String force) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("force", force);
        o.addProperty("external_uid", uid);
        o.addProperty("external_name", name == null ? "" : name);
        if (other != null) {
            o.addProperty("other", other);
        }
        return o;
    }

    /** True when code is the one last sent to mobile; a code serves once. */
    private static boolean useCode(JsonObject d, String mobile, String code) {
        JsonObject sms = d.getAsJsonObject("sms");
        if (mobile == null || code == null || !code.equals(str(sms, mobile))) {
            return false;
        }
        sms.remove(mobile);
        return true;
    }

    static JsonObject byMobile(JsonObject d, String mobile) {
        for (JsonElement u : d.getAsJsonArray("users")) {
            if (mobile != null && mobile.equals(str(u.getAsJsonObject(), "mobile"))) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject byId(JsonObject d, String userid) {
        for (JsonElement u : d.getAsJsonArray("users")) {
            if (str(u.getAsJsonObject(), "userid").equals(userid)) {
                return u.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The user who has the platform account: by its uid, or for WeChat by the unionid ("other"),
     * which login sends as uid and binding as other.
     */
    private static JsonObject byOauth(JsonObject d, String type, String uid, String other) {
        for (JsonElement u : d.getAsJsonArray("users")) {
            JsonArray oauths = u.getAsJsonObject().getAsJsonArray("oauths");
            for (JsonElement e : oauths == null ? new JsonArray() : oauths) {
                JsonObject o = e.getAsJsonObject();
                if (type.equals(str(o, "type")) && (uid.equals(str(o, "external_uid"))
                        || (other != null && other.equals(str(o, "other"))) || uid.equals(str(o, "other")))) {
                    return u.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static int blackEntry(JsonObject d, JsonObject user, String target) {
        JsonArray list = d.getAsJsonArray("blacklist");
        for (int i = 0; i < list.size(); i++) {
            JsonObject item = list.get(i).getAsJsonObject();
            if (str(user, "userid").equals(str(item, "user_id")) && target.equals(str(item, "target_id"))) {
                return i;
            }
        }
        return -1;
    }

    /** The user as others and the app see it: no password, no token. */
    private static JsonObject shown(JsonObject user) {
        JsonObject o = user.deepCopy();
        o.remove("password");
        o.remove("token");
        return o;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
