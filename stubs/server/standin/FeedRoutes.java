/*
 * Part of the stand-in for the app's server (see StandInServer): the paths of the feed, ranks, users and web pages.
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
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

class FeedRoutes {

    /** Seconds a rank period reaches back: day, week, month; total has none. */
    private static final Map<String, Long> PERIODS = Map.of("day", 86400L, "week", 7 * 86400L, "month", 30 * 86400L);
    /** Seconds since last activity for the filter's time_type 1 (online) to 5 (three days). */
    private static final long[] ACTIVE = {0, 300, 900, 3600, 86400, 3 * 86400};
    /** Age bounds of the filter's age_type 1 to 5. */
    private static final int[][] AGES = {{0, 200}, {18, 20}, {20, 24}, {24, 28}, {28, 35}, {35, 200}};
    /** The gift log's times. */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static void register(StandInServer s) {
        s.seed("seed-feed.json");
        JsonObject d = s.data;
        long now = System.currentTimeMillis() / 1000;
        // The feed's users join the others' users; a user already there gets only the fields it lacks.
        for (JsonElement u : d.remove("feed_users").getAsJsonArray()) {
            u.getAsJsonObject().addProperty("active_at", now);
            JsonObject there = find(d, "users", str(u.getAsJsonObject(), "userid"));
            if (there == null) {
                d.getAsJsonArray("users").add(u);
            } else {
                for (Map.Entry<String, JsonElement> e : u.getAsJsonObject().entrySet()) {
                    if (!there.has(e.getKey())) {
                        there.add(e.getKey(), e.getValue());
                    }
                }
            }
        }
        for (JsonElement e : d.getAsJsonArray("catches")) {
            if (e.getAsJsonObject().get("created_at").getAsLong() == 0) {
                e.getAsJsonObject().addProperty("created_at", now);
            }
        }
        for (String key : new String[]{"follows", "blacklist", "reports", "giftlog"}) {
            if (!d.has(key)) {
                d.add(key, new JsonArray());
            }
        }
        // The gifts sent before the start join the gift log that the rooms write (an empty time: now).
        for (JsonElement e : d.remove("feed_giftlog").getAsJsonArray()) {
            if (str(e.getAsJsonObject(), "created_at").isEmpty()) {
                e.getAsJsonObject().addProperty("created_at", TIME.format(LocalDateTime.now()));
            }
            d.getAsJsonArray("giftlog").add(e);
        }

        // Posts
        s.route("w11/post/cate", req -> ok(d.get("post_cates")));
        s.route("w11/post/list/", req -> {
            JsonObject me = s.user(req);
            JsonArray posts = "0".equals(req.tail)
                    ? (req.param("cateid") == null ? d.getAsJsonArray("posts") : where(d.getAsJsonArray("posts"), "cateid", req.param("cateid")))
                    : where(d.getAsJsonArray("posts"), "user_id", req.tail);
            JsonArray out = new JsonArray();
            for (JsonElement p : newestFirst(posts)) {
                out.add(post(s, p.getAsJsonObject(), me));
            }
            return ok(page(out, req));
        });
        s.route("w11/post/detail/", req -> {
            JsonObject p = find(d, "posts", req.tail);
            if (p == null) {
                return fail("404", "动态不存在");
            }
            p.addProperty("view_num", String.valueOf(Integer.parseInt(str(p, "view_num")) + 1));
            JsonObject o = post(s, p, s.user(req));
            o.addProperty("api_code", "200");
            o.addProperty("code", "200");
            return o;
        });
        s.route("w11/post", req -> {
            JsonObject me = s.user(req);
            if (me == null) {
                return fail("401", "请重新登录");
            }
            if (isEmpty(req.param("content")) && req.files.isEmpty()) {
                return fail("201", "内容不能为空");
            }
            String id = nextId(d.getAsJsonArray("posts"));
            JsonObject p = new JsonObject();
            p.addProperty("id", id);
            p.addProperty("user_id", str(me, "userid"));
            // A post without a tag goes under the first tag, as the feed expects.
            p.addProperty("cateid", req.param("cateid") == null ? str(d.getAsJsonArray("post_cates").get(0).getAsJsonObject(), "id") : req.param("cateid"));
            String video = req.files.contains("video") ? "upload/post/" + id + ".mp4" : "";
            p.addProperty("photo_type", !video.isEmpty() ? "video_upload" : req.files.isEmpty() ? "text" : "pic");
            p.addProperty("content", req.param("content") == null ? "" : req.param("content"));
            p.addProperty("view_num", "0");
            p.addProperty("like_num", "0");
            p.addProperty("comment_num", "0");
            p.addProperty("created_at", System.currentTimeMillis() / 1000);
            p.addProperty("vod_id", video);
            JsonArray imgs = new JsonArray();
            JsonArray thumbs = new JsonArray();
            for (String file : req.files) {
                if (!file.equals("video")) {
                    imgs.add("upload/post/" + id + "_" + file + ".png");
                    thumbs.add("upload/post/" + id + "_" + file + ".png?thumb");
                }
            }
            p.add("imgs", imgs);
            p.add("imgs_thumb", thumbs);
            d.getAsJsonArray("posts").add(p);
            return ok();
        });
        s.route("w11/post/delete/", req -> {
            JsonObject me = s.user(req);
            JsonObject p = find(d, "posts", req.tail);
            if (me == null || p == null || !str(me, "userid").equals(str(p, "user_id"))) {
                return fail("403", "只能删除自己的动态");
            }
            d.getAsJsonArray("posts").remove(p);
            removeWhere(d.getAsJsonArray("comments"), c -> req.tail.equals(str(c, "target_id")));
            removeWhere(d.getAsJsonArray("post_likes"), l -> req.tail.equals(str(l, "post_id")));
            return ok();
        });
        s.route("w11/post/isstar/", req -> {
            JsonObject me = s.user(req);
            return ok(new JsonPrimitive(me != null && liked(d, req.tail, str(me, "userid")) ? 1 : 0));
        });
        s.route("w11/post/star/", req -> star(s, req, true));
        s.route("w11/post/unstar/", req -> star(s, req, false));
        s.route("w11/post/likelist/", req -> {
            JsonArray likes = newestFirst(where(d.getAsJsonArray("post_likes"), "post_id", req.tail));
            JsonArray people = new JsonArray();
            for (JsonElement l : page(likes, req)) {
                JsonObject o = l.getAsJsonObject().deepCopy();
                o.add("user", profile(s, str(o, "user_id"), null));
                people.add(o);
            }
            JsonObject o = ok();
            o.addProperty("number", String.valueOf(likes.size()));
            o.add("likepeople", people);
            return o;
        });
        s.route("w11/comment/list/post/", req -> ok(page(comments(s, req.tail), req)));
        s.route("w11/comment/add/post/", req -> {
            JsonObject me = s.user(req);
            JsonObject p = find(d, "posts", req.tail);
            if (me == null) {
                return fail("401", "请重新登录");
            }
            if (p == null || isEmpty(req.param("content"))) {
                return fail("201", p == null ? "动态不存在" : "评论不能为空");
            }
            JsonObject c = new JsonObject();
            c.addProperty("id", nextId(d.getAsJsonArray("comments")));
            c.addProperty("target_id", req.tail);
            c.addProperty("user_id", str(me, "userid"));
            c.addProperty("content", req.param("content"));
            c.addProperty("created_at", System.currentTimeMillis() / 1000);
            c.addProperty("updated_at", System.currentTimeMillis() / 1000);
            c.addProperty("type", 1);
            d.getAsJsonArray("comments").add(c);
            p.addProperty("comment_num", String.valueOf(where(d.getAsJsonArray("comments"), "target_id", req.tail).size()));
            return ok(page(comments(s, req.tail), req));
        });
        s.route("w11/comment/delete/", req -> {
            JsonObject me = s.user(req);
            JsonObject c = find(d, "comments", req.tail);
            if (me == null || c == null || !str(me, "userid").equals(str(c, "user_id"))) {
                return fail("403", "只能删除自己的评论");
            }
            d.getAsJsonArray("comments").remove(c);
            JsonObject p = find(d, "posts", str(c, "target_id"));
            p.addProperty("comment_num", String.valueOf(where(d.getAsJsonArray("comments"), "target_id", str(c, "target_id")).size()));
            return ok();
        });
        s.route("w11/report/post/", req -> report(s, req, "post", find(d, "posts", req.tail) != null));
        s.route("w11/report/person/", req -> report(s, req, "person", find(d, "users", req.tail) != null));

        // Ranks
        s.route("w11/get_top", req -> {
            JsonObject o = ok();
            for (String period : new String[]{"day", "week", "month"}) {
                long since = now() - PERIODS.get(period);
                Map<String, Long> counts = new LinkedHashMap<>();
                for (JsonElement e : d.getAsJsonArray("catches")) {
                    if (e.getAsJsonObject().get("created_at").getAsLong() >= since) {
                        counts.merge(str(e.getAsJsonObject(), "userid"), 1L, Long::sum);
                    }
                }
                JsonArray list = new JsonArray();
                for (Map.Entry<String, Long> e : ranked(counts)) {
                    JsonObject u = profile(s, e.getKey(), null);
                    JsonObject item = new JsonObject();
                    item.addProperty("userid", e.getKey());
                    item.addProperty("count", String.valueOf(e.getValue()));
                    item.add("avatar", u.get("avatar"));
                    item.add("nickname", u.get("nickname"));
                    list.add(item);
                }
                o.add(period, list);
            }
            return o;
        });
        s.route("w11/rankinglist/platform", req -> ok(page(giftRank(s, req, "consumer", g -> true), req)));
        s.route("w11/rankinglist/plateformreceive", req -> ok(page(giftRank(s, req, "receiver", g -> true), req)));
        s.route("w11/rankinglist/activitygiftlist", req -> ok(d.get("activity_gifts")));
        s.route("w11/rankinglist/giftstarlist", req -> ok(d.get("star_gifts")));
        Function<StandInServer.Req, Object> giftRank = req -> ok(page(giftRank(s, req,
                "receiver".equals(req.param("type")) ? "receiver" : "consumer", g -> str(g, "item_id").equals(req.param("gid"))), req));
        s.route("w11/rankinglist/activitygiftrank", giftRank);
        s.route("w11/rankinglist/giftstarrank", giftRank);

        // Users
        s.route("w11/users/detail/", req -> {
            JsonObject u = null;
            for (JsonElement e : d.getAsJsonArray("users")) {
                JsonObject o = e.getAsJsonObject();
                if (req.tail.equals(str(o, "userid")) || req.tail.equals(str(o, "haoma")) || req.tail.equals(str(o, "usernumber"))) {
                    u = o;
                }
            }
            if (u == null) {
                return fail("404", "用户不存在");
            }
            JsonObject o = profile(s, str(u, "userid"), s.user(req));
            RoomRoutes.cardExtras(s.data, o, req.param("roomnumber"));
            o.addProperty("api_code", "200");
            o.addProperty("code", "200");
            return o;
        });
        s.route("w11/follow/", req -> follow(s, req, true));
        s.route("w11/unfollow/", req -> follow(s, req, false));
        s.route("w11/search", req -> {
            if ("haoma".equals(req.param("type"))) {
                return MoneyRoutes.searchHaoma(s, req);
            }
            String key = req.param("condition") == null ? "" : req.param("condition");
            return users(s, req, u -> !key.isEmpty() && (str(u, "nickname").contains(key) || key.equals(str(u, "userid"))));
        });
        s.route("w11/filter", req -> {
            long active = ACTIVE[Math.min(req.intParam("time_type", 5), 5)];
            int[] ages = AGES[Math.min(req.intParam("age_type", 0), 5)];
            return users(s, req, u -> now() - u.get("active_at").getAsLong() <= active
                    && (req.param("gender") == null || req.param("gender").equals(str(u, "gender")))
                    && (req.param("constellation") == null || req.param("constellation").equals(String.valueOf(star(str(u, "birthday")))))
                    && (req.param("city_id") == null || req.param("city_id").equals(str(u, "city_id")))
                    && age(str(u, "birthday")) >= ages[0] && age(str(u, "birthday")) < ages[1]);
        });
        s.route("w11/auto-match", req -> {
            JsonObject me = s.user(req);
            if (me == null || isEmpty(str(me, "birthday"))) {
                return fail("201", "请先设置生日");
            }
            // The best match is the next sign of the same element (signs 1 to 12, four apart).
            return ok(new JsonPrimitive((star(str(me, "birthday")) + 3) % 12 + 1));
        });
        // Web pages that WebActivity loads: their links carry the app's URL commands.
        s.route("web/", req -> "<html><head><title>" + req.tail + "</title></head><body>"
                + "<a href=\"jscallnative_type_0\">发动态</a><a href=\"jscallnative_type_1\">录视频</a>"
                + "<a href=\"jscallnative_type_3_1\">看动态</a><a href=\"jscallnative_pay\">充值</a>"
                + "<input type=\"file\" accept=\"image/*\"/></body></html>");
    }

    /** The post as the lists show it: with its author's profile as the user me sees it. */
    private static JsonObject post(StandInServer s, JsonObject p, JsonObject me) {
        JsonObject o = p.deepCopy();
        o.add("user", profile(s, str(p, "user_id"), me));
        return o;
    }

    private static JsonArray comments(StandInServer s, String postId) {
        JsonArray out = new JsonArray();
        for (JsonElement c : newestFirst(where(s.data.getAsJsonArray("comments"), "target_id", postId))) {
            JsonObject o = c.getAsJsonObject().deepCopy();
            o.add("user", profile(s, str(o, "user_id"), null));
            out.add(o);
        }
        return out;
    }

    private static Object star(StandInServer s, StandInServer.Req req, boolean like) {
        JsonObject me = s.user(req);
        if (me == null) {
            return fail("401", "请重新登录");
        }
        if (find(s.data, "posts", req.tail) == null) {
            return fail("404", "动态不存在");
        }
        String userid = str(me, "userid");
        if (like == liked(s.data, req.tail, userid)) {
            return fail("201", like ? "已经赞过了" : "还没有赞过");
        }
        JsonArray likes = s.data.getAsJsonArray("post_likes");
        if (like) {
            JsonObject l = new JsonObject();
            l.addProperty("id", nextId(likes));
            l.addProperty("post_id", req.tail);
            l.addProperty("user_id", userid);
            likes.add(l);
        } else {
            removeWhere(likes, l -> req.tail.equals(str(l, "post_id")) && userid.equals(str(l, "user_id")));
        }
        find(s.data, "posts", req.tail).addProperty("like_num", String.valueOf(where(likes, "post_id", req.tail).size()));
        return ok();
    }

    private static boolean liked(JsonObject d, String postId, String userid) {
        return where(where(d.getAsJsonArray("post_likes"), "post_id", postId), "user_id", userid).size() > 0;
    }

    private static Object report(StandInServer s, StandInServer.Req req, String type, boolean exists) {
        JsonObject me = s.user(req);
        if (me == null) {
            return fail("401", "请重新登录");
        }
        if (!exists) {
            return fail("404", "举报对象不存在");
        }
        JsonObject r = pair(str(me, "userid"), req.tail);
        r.addProperty("type", type);
        s.data.getAsJsonArray("reports").add(r);
        return ok();
    }

    private static Object follow(StandInServer s, StandInServer.Req req, boolean on) {
        JsonObject me = s.user(req);
        if (me == null) {
            return fail("401", "请重新登录");
        }
        String userid = str(me, "userid");
        if (find(s.data, "users", req.tail) == null || req.tail.equals(userid)) {
            return fail("201", "不能关注该用户");
        }
        JsonArray follows = s.data.getAsJsonArray("follows");
        if (on && !has(follows, userid, req.tail)) {
            follows.add(pair(userid, req.tail));
        } else if (!on) {
            removeWhere(follows, f -> userid.equals(str(f, "from")) && req.tail.equals(str(f, "to")));
        }
        return ok();
    }

    /**
     * The ranked users of the gift log entries that pass filter, within the request's period
     * (type day/week/month, else all), by the side who (consumer or receiver), as RankItems.
     */
    private static JsonArray giftRank(StandInServer s, StandInServer.Req req, String who, Predicate<JsonObject> filter) {
        Long period = PERIODS.get(req.param("type"));
        Map<String, Long> totals = new LinkedHashMap<>();
        for (JsonElement e : s.data.getAsJsonArray("giftlog")) {
            JsonObject g = e.getAsJsonObject();
            long at = LocalDateTime.parse(str(g, "created_at"), TIME).atZone(ZoneId.systemDefault()).toEpochSecond();
            if (filter.test(g) && (period == null || at >= now() - period)) {
                totals.merge(str(g, who + "_id"), Long.parseLong(str(g, "item_all_balance")), Long::sum);
            }
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<String, Long> e : ranked(totals)) {
            JsonObject item = new JsonObject();
            item.addProperty("id", String.valueOf(out.size() + 1));
            item.addProperty(who + "_id", e.getKey());
            item.addProperty("total", String.valueOf(e.getValue()));
            item.add(who, profile(s, e.getKey(), s.user(req)));
            out.add(item);
        }
        return out;
    }

    private static List<Map.Entry<String, Long>> ranked(Map<String, Long> totals) {
        List<Map.Entry<String, Long>> list = new ArrayList<>(totals.entrySet());
        list.sort(Map.Entry.<String, Long>comparingByValue().reversed());
        return list;
    }

    private static Object users(StandInServer s, StandInServer.Req req, Predicate<JsonObject> filter) {
        JsonObject me = s.user(req);
        JsonArray out = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if ((me == null || !str(me, "userid").equals(str(u, "userid"))) && u.has("active_at") && filter.test(u)) {
                out.add(profile(s, str(u, "userid"), me));
            }
        }
        return ok(page(out, req));
    }

    /** The public profile of a user, with its counts and whether viewer follows it. */
    static JsonObject profile(StandInServer s, String userid, JsonObject viewer) {
        JsonObject u = find(s.data, "users", userid);
        JsonObject o = u == null ? new JsonObject() : u.deepCopy();
        o.addProperty("userid", userid);
        o.remove("password");
        o.remove("token");
        o.remove("mobile");
        JsonArray follows = s.data.getAsJsonArray("follows");
        o.addProperty("fans_num", String.valueOf(where(follows, "to", userid).size()));
        o.addProperty("follow_num", String.valueOf(where(follows, "from", userid).size()));
        o.addProperty("is_follow", viewer != null && has(follows, str(viewer, "userid"), userid) ? "1" : "0");
        o.addProperty("isblock", viewer != null && where(where(s.data.getAsJsonArray("blacklist"), "user_id", str(viewer, "userid")), "target_id", userid).size() > 0 ? "1" : "0");
        o.addProperty("total_send_gift", String.valueOf(sent(s, userid)));
        if (!isEmpty(str(o, "birthday"))) {
            o.addProperty("constellation", String.valueOf(star(str(o, "birthday"))));
            o.addProperty("age", String.valueOf(age(str(o, "birthday"))));
        }
        return o;
    }

    /** The coins userid has spent on gifts, from the gift log. */
    static long sent(StandInServer s, String userid) {
        long sent = 0;
        for (JsonElement g : where(s.data.getAsJsonArray("giftlog"), "consumer_id", userid)) {
            sent += Long.parseLong(str(g.getAsJsonObject(), "item_all_balance"));
        }
        return sent;
    }

    /** The sign of a birthday yyyy-MM-dd: 1 Aries (from March 21) to 12 Pisces. */
    static int star(String birthday) {
        LocalDate date = LocalDate.parse(birthday);
        int[] starts = {20, 19, 21, 20, 21, 21, 23, 23, 23, 23, 22, 22};
        int month = date.getMonthValue() - (date.getDayOfMonth() < starts[date.getMonthValue() - 1] ? 1 : 0);
        return (month + 9) % 12 + 1;
    }

    private static int age(String birthday) {
        return isEmpty(birthday) ? -1 : java.time.Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
    }

    private static JsonObject find(JsonObject d, String list, String id) {
        for (JsonElement e : d.getAsJsonArray(list)) {
            JsonObject o = e.getAsJsonObject();
            if (id != null && (id.equals(str(o, "id")) || id.equals(str(o, "userid")))) {
                return o;
            }
        }
        return null;
    }

    private static boolean has(JsonArray pairs, String from, String to) {
        return where(where(pairs, "from", from), "to", to).size() > 0;
    }

    private static JsonObject pair(String from, String to) {
        JsonObject o = new JsonObject();
        o.addProperty("from", from);
        o.addProperty("to", to);
        return o;
    }

    private static void removeWhere(JsonArray list, Predicate<JsonObject> test) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (test.test(list.get(i).getAsJsonObject())) {
                list.remove(i);
            }
        }
    }

    private static JsonArray newestFirst(JsonArray list) {
        List<JsonElement> items = new ArrayList<>();
        list.forEach(items::add);
        items.sort(Comparator.comparingLong((JsonElement e) -> e.getAsJsonObject().get(e.getAsJsonObject().has("created_at") ? "created_at" : "id").getAsLong()).reversed());
        JsonArray out = new JsonArray();
        items.forEach(out::add);
        return out;
    }

    private static String nextId(JsonArray list) {
        long max = 0;
        for (JsonElement e : list) {
            max = Math.max(max, Long.parseLong(str(e.getAsJsonObject(), "id")));
        }
        return String.valueOf(max + 1);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
