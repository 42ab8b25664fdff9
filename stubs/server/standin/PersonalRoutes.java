/*
 * Part of the stand-in for the app's server (see StandInServer): the paths of the personal centre.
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

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.function.Function;

class PersonalRoutes {

    /** The profile fields that w11/users_save and w11/users/save change, under UserInfo's names. */
    private static final String[] FIELDS = {"nickname", "summary", "gender", "birthday", "emotion", "job"};

    static void register(StandInServer s) {
        s.seed("seed-personal.json");
        JsonObject d = s.data;
        long today = startOfDay(LocalDate.now());
        for (JsonElement e : d.getAsJsonArray("live_records")) {
            JsonObject r = e.getAsJsonObject();
            r.addProperty("start", today - r.remove("days").getAsLong() * 86400 + 60);
        }
        for (JsonElement e : d.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (!isEmpty(str(u, "birthday")) && !u.has("constellation")) {
                u.addProperty("constellation", String.valueOf(star(str(u, "birthday"))));
            }
        }

        // The user's own profile, with the counts of the follows and dolls kept here.
        s.route("w11/users", req -> withUser(s, req, user -> {
            JsonObject o = user.deepCopy();
            o.remove("password");
            o.addProperty("fans_num", String.valueOf(where(follows(d), "to", str(user, "userid")).size()));
            o.addProperty("follow_num", String.valueOf(where(follows(d), "from", str(user, "userid")).size()));
            o.addProperty("ww_count", String.valueOf(where(d.getAsJsonArray("dolls"), "userid", str(user, "userid")).size()));
            o.addProperty("total_send_gift", String.valueOf(FeedRoutes.sent(s, str(user, "userid"))));
            o.add("room_share_name", d.getAsJsonObject("config").get("room_share_name"));
            o.add("room_share_des", d.getAsJsonObject("config").get("room_share_des"));
            o.addProperty("api_code", "200");
            o.addProperty("code", "200");
            return o;
        }));

        // Profile
        Function<StandInServer.Req, Object> save = req -> withUser(s, req, user -> save(d, req, user));
        s.route("w11/users_save", save);
        s.route("w11/users/save", save);
        s.route("w11/avatar", req -> withUser(s, req, user -> {
            if (!req.files.contains("avatar")) {
                return fail("201", "请选择头像");
            }
            long now = now();
            user.addProperty("avatar", "upload/avatar/" + str(user, "userid") + "_" + now + ".png");
            user.addProperty("update_avatar_time", String.valueOf(now));
            return ok();
        }));
        s.route("iumobile/apis/index.php#upload_cover", req -> withUser(s, req, user -> {
            if (!req.files.contains("upload_cover")) {
                return fail("201", "请选择封面");
            }
            user.addProperty("live_banner", "upload/cover/" + str(user, "userid") + "_" + now() + ".png");
            return ok();
        }));

        // Real-name identity and anchor verification: 2 under review, 3 passed.
        s.route("ajax/get_all_agent.php", req -> {
            JsonObject o = ok();
            o.addProperty("result", "200");
            o.add("content", d.get("agents"));
            return o;
        });
        s.route("w11/userVerify", req -> withUser(s, req, user -> {
            if ("2".equals(str(user, "person_verify")) || "3".equals(str(user, "person_verify"))) {
                return fail("201", "已提交过实名认证");
            }
            if (!useCode(d, req.param("phone"), req.param("token"))) {
                return fail("204", "验证码错误");
            }
            if (!req.files.contains("id_hand_pic") || !req.files.contains("id_pic")) {
                return fail("201", "请上传身份证照片");
            }
            String card = req.param("id_card_no");
            if (card == null || !card.matches("\\d{17}[\\dXx]")) {
                return fail("201", "身份证号格式不正确");
            }
            if (isEmpty(req.param("agentid")) || where(d.getAsJsonArray("agents"), "userid", req.param("agentid")).size() == 0) {
                return fail("201", "请选择经纪人");
            }
            for (String key : new String[]{"name", "phone", "id_card_no", "job_desc", "banktype", "banknumber", "agentid"}) {
                user.addProperty("verify_" + key, req.param(key));
            }
            user.addProperty("person_verify", "2");
            JsonObject o = ok();
            o.addProperty("api_msg", "已提交，请等待审核");
            return o;
        }));
        s.route("w11/beibeiVerify", req -> withUser(s, req, user -> {
            if (!"3".equals(str(user, "person_verify"))) {
                return fail("201", "请先完成实名认证");
            }
            if ("2".equals(str(user, "person_verify2")) || "3".equals(str(user, "person_verify2"))) {
                return fail("201", "已提交过达人认证");
            }
            if (!useCode(d, req.param("phone"), req.param("token"))) {
                return fail("204", "验证码错误");
            }
            JsonArray tags = new JsonArray();
            for (String key : req.params.keySet()) {
                if (key.startsWith("tags[")) {
                    tags.add(req.param(key));
                }
            }
            if (tags.size() == 0) {
                return fail("201", "请选择标签");
            }
            user.add("verify2_tags", tags);
            for (String key : new String[]{"qq", "phone", "email", "weixin"}) {
                user.addProperty("verify2_" + key, req.param(key));
            }
            user.addProperty("person_verify2", "2");
            JsonObject o = ok();
            o.addProperty("api_msg", "已提交，请等待审核");
            return o;
        }));

        // Sign-in: once a day; day n of an unbroken run of days gets reward n (of 7).
        // type=info only reads; leiji is the days of the 7-day strip done so far, so that the
        // next sign pays the reward after them.
        s.route("w11/sign", req -> withUser(s, req, user -> {
            if ("sign".equals(req.param("type")) && !signIn(d, user)) {
                return fail("201", "今天已经签到过了");
            }
            boolean signed = signedOn(d, user, LocalDate.now());
            int cycle = d.getAsJsonArray("sign_rewards").size();
            JsonObject o = ok();
            o.addProperty("is_sign", signed);
            o.addProperty("leiji", signed ? (run(d, user) - 1) % cycle + 1 : run(d, user) % cycle);
            o.add("give_money", d.get("sign_rewards"));
            return o;
        }));
        s.route("w11/see-signin", req -> withUser(s, req, user -> signins(d, user)));
        s.route("w11/signin", req -> withUser(s, req, user -> {
            if (!signIn(d, user)) {
                return fail("201", "今天已经签到过了");
            }
            return signins(d, user);
        }));

        // Tasks
        s.route("w11/task-data", req -> withUser(s, req, user -> {
            JsonArray list = d.getAsJsonArray("wawa_tasks").deepCopy();
            for (JsonElement e : list) {
                JsonObject t = e.getAsJsonObject();
                boolean done = wawaTaskDone(d, user, str(t, "action"));
                t.addProperty("isok", done ? "1" : "0");
                t.addProperty("btn", done ? "已完成" : "去完成");
                t.addProperty("img", Routes.base(req) + str(t, "img"));
            }
            return ok(list);
        }));
        s.route("w11/task/list", req -> withUser(s, req, user -> {
            JsonArray list = d.getAsJsonArray("tasks").deepCopy();
            for (JsonElement e : list) {
                JsonObject t = e.getAsJsonObject();
                int status = taskStatus(d, user, str(t, "id"));
                t.addProperty("status", status);
                t.addProperty("btntxt", status == 0 ? "去完成" : status == 1 ? "领取" : "已完成");
            }
            return ok(list);
        }));
        s.route("w11/task/ling", req -> withUser(s, req, user -> {
            JsonArray found = where(d.getAsJsonArray("tasks"), "id", req.param("id"));
            if (found.size() == 0) {
                return fail("201", "任务不存在");
            }
            int status = taskStatus(d, user, req.param("id"));
            if (status != 1) {
                return fail("201", status == 0 ? "任务未完成" : "奖励已领取");
            }
            addBalance(user, Long.parseLong(str(found.get(0).getAsJsonObject(), "value")));
            JsonObject claim = new JsonObject();
            claim.addProperty("userid", str(user, "userid"));
            claim.addProperty("task", req.param("id"));
            d.getAsJsonArray("task_claims").add(claim);
            return ok();
        }));

        // Live time, in seconds
        s.route("w11/total_time_today", req -> withUser(s, req, user ->
                liveTime(d, user, startOfDay(LocalDate.now()), startOfDay(LocalDate.now().plusDays(1)), true)));
        s.route("w11/live_time_all", req -> withUser(s, req, user -> liveTime(d, user, 0, Long.MAX_VALUE, true)));
        s.route("w11/live_anytime", req -> withUser(s, req, user -> {
            LocalDate begin;
            LocalDate end;
            try {
                begin = LocalDate.parse(req.param("begin"));
                end = LocalDate.parse(req.param("end"));
            } catch (Exception e) {
                return fail("201", "日期格式不正确");
            }
            if (end.isBefore(begin) || end.isAfter(begin.plusDays(30))) {
                return fail("201", "时间范围不能超过30天");
            }
            return liveTime(d, user, startOfDay(begin), startOfDay(end.plusDays(1)), false);
        }));

        // Fans and follows; the follows are {from, to} pairs, shared with the follow paths.
        s.route("w11/fans", req -> withUser(s, req, user -> {
            String target = isEmpty(req.param("target_id")) ? str(user, "userid") : req.param("target_id");
            return ok(page(pairs(s, user, where(follows(d), "to", target), "from", "user"), req));
        }));
        s.route("w11/follows", req -> withUser(s, req, user -> {
            String from = isEmpty(req.param("user_id")) ? str(user, "userid") : req.param("user_id");
            return ok(page(pairs(s, user, where(follows(d), "from", from), "to", "target"), req));
        }));
        s.route("w11/search-friend", req -> withUser(s, req, user -> {
            String key = req.param("condition") == null ? "" : req.param("condition").trim();
            String me = str(user, "userid");
            JsonArray out = new JsonArray();
            for (JsonElement e : d.getAsJsonArray("users")) {
                String id = str(e.getAsJsonObject(), "userid");
                boolean friend = where(where(follows(d), "from", me), "to", id).size() > 0
                        || where(where(follows(d), "from", id), "to", me).size() > 0;
                String nick = str(e.getAsJsonObject(), "nickname");
                if (friend && !key.isEmpty() && (key.equals(id) || (nick != null && nick.contains(key)))) {
                    out.add(profile(s, id, user));
                }
            }
            return ok(page(out, req));
        }));
    }

    /** Applies the request's profile fields to user and answers the user as w11/users does. */
    private static JsonObject save(JsonObject d, StandInServer.Req req, JsonObject user) {
        String nickname = req.param("nickname");
        if (nickname != null && (nickname.trim().isEmpty() || nickname.length() > 16)) {
            return fail("201", "昵称长度应为1到16个字");
        }
        String gender = req.param("gender");
        if (gender != null && !gender.equals("0") && !gender.equals("1")) {
            return fail("201", "性别不正确");
        }
        String birthday = req.param("birthday");
        if (birthday != null) {
            try {
                if (LocalDate.parse(birthday).isAfter(LocalDate.now())) {
                    return fail("201", "生日不能晚于今天");
                }
            } catch (Exception e) {
                return fail("201", "生日格式不正确");
            }
        }
        String province = region(d, req.param("hometown_province"), "0");
        String city = region(d, req.param("hometown_city"), req.param("hometown_province"));
        if ((req.param("hometown_province") != null && province == null) || (req.param("hometown_city") != null && city == null)) {
            return fail("201", "城市不正确");
        }
        String referrer = req.param("tuijianren");
        JsonObject referrerUser = null;
        if (referrer != null) {
            if (!isEmpty(str(user, "tuijianren"))) {
                return fail("201", "推荐人已填写");
            }
            for (JsonElement e : d.getAsJsonArray("users")) {
                JsonObject u = e.getAsJsonObject();
                if (referrer.equals(str(u, "userid")) || referrer.equals(str(u, "usernumber"))) {
                    referrerUser = u;
                }
            }
            if (referrerUser == null || referrerUser == user) {
                return fail("201", "推荐人不存在");
            }
        }
        for (String key : FIELDS) {
            if (req.param(key) != null) {
                user.addProperty(key, req.param(key));
            }
        }
        if (birthday != null) {
            user.addProperty("age", String.valueOf(java.time.Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears()));
            user.addProperty("constellation", String.valueOf(star(birthday)));
        }
        if (province != null) {
            user.addProperty("hometown_province", province);
        }
        if (city != null) {
            user.addProperty("hometown_city", city);
        }
        if (referrerUser != null) {
            user.addProperty("tuijianren", str(referrerUser, "userid"));
            user.addProperty("tuijianrentip", "0");
        }
        JsonObject o = user.deepCopy();
        o.remove("password");
        o.addProperty("api_code", "200");
        o.addProperty("code", "200");
        return o;
    }

    /** The name of region id when it lies under parent (a province: "0"), else null. */
    private static String region(JsonObject d, String id, String parent) {
        for (JsonElement e : where(d.getAsJsonArray("regions"), "id", id)) {
            if (str(e.getAsJsonObject(), "parent_id").equals(parent)) {
                return str(e.getAsJsonObject(), "region_name");
            }
        }
        return null;
    }

    /** Takes the code sent to mobile by w11/users/code: true when it matches (it is then used up). */
    private static boolean useCode(JsonObject d, String mobile, String code) {
        JsonObject sms = d.getAsJsonObject("sms");
        if (sms == null || mobile == null || code == null || !code.equals(str(sms, mobile))) {
            return false;
        }
        sms.remove(mobile);
        return true;
    }

    private static boolean signedOn(JsonObject d, JsonObject user, LocalDate day) {
        for (JsonElement e : where(d.getAsJsonArray("signins"), "userid", str(user, "userid"))) {
            long t = e.getAsJsonObject().get("time").getAsLong();
            if (t >= startOfDay(day) && t < startOfDay(day.plusDays(1))) {
                return true;
            }
        }
        return false;
    }

    /** Days signed in a row, ending today or, when today is not signed yet, yesterday. */
    private static int run(JsonObject d, JsonObject user) {
        LocalDate day = signedOn(d, user, LocalDate.now()) ? LocalDate.now() : LocalDate.now().minusDays(1);
        int n = 0;
        while (signedOn(d, user, day)) {
            n++;
            day = day.minusDays(1);
        }
        return n;
    }

    /** Signs user in for today and pays the reward of the day of the run; false when already signed. */
    private static boolean signIn(JsonObject d, JsonObject user) {
        if (signedOn(d, user, LocalDate.now())) {
            return false;
        }
        JsonObject sign = new JsonObject();
        sign.addProperty("userid", str(user, "userid"));
        sign.addProperty("time", now());
        d.getAsJsonArray("signins").add(sign);
        JsonArray rewards = d.getAsJsonArray("sign_rewards");
        addBalance(user, rewards.get((run(d, user) - 1) % rewards.size()).getAsLong());
        return true;
    }

    private static JsonObject signins(JsonObject d, JsonObject user) {
        JsonArray times = new JsonArray();
        for (JsonElement e : where(d.getAsJsonArray("signins"), "userid", str(user, "userid"))) {
            times.add(e.getAsJsonObject().get("time"));
        }
        int days = run(d, user);
        JsonObject o = ok();
        o.add("usersign_time", times);
        o.addProperty("continue_days", days);
        o.addProperty("message", "已连续签到" + days + "天");
        o.addProperty("signPage", "");
        return o;
    }

    private static boolean wawaTaskDone(JsonObject d, JsonObject user, String action) {
        switch (action) {
            case "sign":
                return signedOn(d, user, LocalDate.now());
            case "tuijian_add":
                return !isEmpty(str(user, "tuijianren"));
            case "tuijian":
                return where(d.getAsJsonArray("users"), "tuijianren", str(user, "userid")).size() > 0;
            case "pay":
                return d.has("charges") && where(where(d.getAsJsonArray("charges"), "userid", str(user, "userid")), "status", "1").size() > 0;
            default:
                return false;
        }
    }

    /** 0: not done yet, 1: done and its reward unclaimed, 2: claimed. */
    private static int taskStatus(JsonObject d, JsonObject user, String id) {
        if (where(where(d.getAsJsonArray("task_claims"), "userid", str(user, "userid")), "task", id).size() > 0) {
            return 2;
        }
        boolean done = "101".equals(id)
                ? !isEmpty(str(user, "summary")) && !isEmpty(str(user, "avatar")) && !isEmpty(str(user, "birthday"))
                : where(d.getAsJsonArray("live_records"), "userid", str(user, "userid")).size() > 0;
        return done ? 1 : 0;
    }

    /** The seconds user was live in shows that started in [from, to): a list, or one item. */
    private static JsonObject liveTime(JsonObject d, JsonObject user, long from, long to, boolean asList) {
        long total = 0;
        for (JsonElement e : where(d.getAsJsonArray("live_records"), "userid", str(user, "userid"))) {
            long start = e.getAsJsonObject().get("start").getAsLong();
            if (start >= from && start < to) {
                total += e.getAsJsonObject().get("seconds").getAsLong();
            }
        }
        JsonObject item = new JsonObject();
        item.addProperty("userid", str(user, "userid"));
        item.addProperty("roomnumber", str(user, "usernumber"));
        item.addProperty("isphone", "1");
        item.addProperty("total_time", String.valueOf(total));
        if (!asList) {
            return ok(item);
        }
        JsonArray list = new JsonArray();
        list.add(item);
        return ok(list);
    }

    private static JsonArray follows(JsonObject d) {
        if (!d.has("follows")) {
            d.add("follows", new JsonArray());
        }
        return d.getAsJsonArray("follows");
    }

    /** The follow pairs as FanFavItems: the user on side key, as seen by viewer, under field. */
    private static JsonArray pairs(StandInServer s, JsonObject viewer, JsonArray list, String key, String field) {
        JsonArray out = new JsonArray();
        for (int i = list.size() - 1; i >= 0; i--) {
            JsonObject f = list.get(i).getAsJsonObject();
            JsonObject item = new JsonObject();
            item.addProperty("id", str(f, "from") + "_" + str(f, "to"));
            item.add(field, profile(s, str(f, key), viewer));
            out.add(item);
        }
        return out;
    }

    /** The public profile of a user, with its counts and whether viewer follows it. */
    private static JsonObject profile(StandInServer s, String userid, JsonObject viewer) {
        JsonObject o = where(s.data.getAsJsonArray("users"), "userid", userid).get(0).getAsJsonObject().deepCopy();
        o.remove("password");
        o.remove("token");
        o.remove("mobile");
        JsonArray follows = follows(s.data);
        o.addProperty("fans_num", String.valueOf(where(follows, "to", userid).size()));
        o.addProperty("follow_num", String.valueOf(where(follows, "from", userid).size()));
        o.addProperty("is_follow", viewer != null && where(where(follows, "from", str(viewer, "userid")), "to", userid).size() > 0 ? "1" : "0");
        return o;
    }

    /** The sign of a birthday yyyy-MM-dd: 1 Aries (from March 21) to 12 Pisces. */
    private static int star(String birthday) {
        LocalDate date = LocalDate.parse(birthday);
        int[] starts = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};
        int month = date.getMonthValue() - (date.getDayOfMonth() < starts[date.getMonthValue() - 1] ? 1 : 0);
        return (month + 9) % 12 + 1;
    }

    private static void addBalance(JsonObject user, long amount) {
        java.math.BigDecimal balance = new java.math.BigDecimal(str(user, "balance") == null ? "0" : str(user, "balance"));
        user.addProperty("balance", balance.add(java.math.BigDecimal.valueOf(amount)).toPlainString());
    }

    private static Object withUser(StandInServer s, StandInServer.Req req, Function<JsonObject, Object> answer) {
        JsonObject user = s.user(req);
        return user == null ? fail("401", "请重新登录") : answer.apply(user);
    }

    private static long startOfDay(LocalDate day) {
        return day.atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
