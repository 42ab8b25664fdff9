/*
 * Part of the stand-in for the app's server (see StandInServer): the paths of gifts and room extras, and going live.
 * Its room-socket side (gifts, red packets, paid play offers, PK, mic linking) is socket(), which a
 * RoomSocketServer sharing this state takes in.
 */
package standin;

import static standin.StandInServer.fail;
import static standin.StandInServer.ok;
import static standin.StandInServer.str;
import static standin.StandInServer.where;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Serves going-live, noble, guard, ranking, paid-play and gift-file paths from the shared JSON
 * state of a StandInServer, and through socket() answers room-socket frames for gifts, red
 * packets, paid play, PK and mic linking on that same state. register() seeds the data and extends
 * it (luxury gifts into the catalogue, push addresses on users) before adding its routes. Charges
 * go through pay, which takes nothing when the balance is short, and earnings go through addPoint.
 * Socket handlers that change balances hold a lock on s. Running PKs are kept per socket server in
 * PKS and ended by a daemon timer or pk_finish, and endPk acts once per PK.
 */
public class GiftRoutes {

    static void register(StandInServer s) {
        JsonObject d = s.data;
        s.seed("seed-gifts.json");
        // The luxury gift (with an animation), the red-packet cell and the money gift (paytype 1)
        // join the shell's catalogue.
        d.getAsJsonArray("gifts").addAll(d.getAsJsonArray("luxury_gifts"));
        // A gift's files (upload/gift/<id>.zip, as the rooms fetch them): for a gift whose
        // giftflash names a plist, its config.ini (version = the gift's uptime), <id>.plist and the
        // frames it names, made from the placeholder animation in gift-anim/.
        for (JsonElement e : d.getAsJsonArray("gifts")) {
            JsonObject gift = e.getAsJsonObject();
            if (gift.has("giftflash") && str(gift, "giftflash").endsWith(".plist")) {
                s.route("upload/gift/" + str(gift, "id") + ".zip", req -> giftZip(gift));
            }
        }
        // Each user's push addresses: its show (push_video_add) and its mic link (push_video_add2).
        for (JsonElement e : d.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (!u.has("push_video_add")) {
                u.addProperty("push_video_add", "rtmp://127.0.0.1/live/" + str(u, "usernumber"));
                u.addProperty("push_video_add2", "rtmp://127.0.0.1/live/" + str(u, "usernumber") + "_mic");
            }
        }

        // Going live: the tags, the show's start and end.
        s.route("w11/live/tag/list", req -> ok(d.get("live_tags")));
        s.route("iumobile/apis/index.php#startshow", req -> {
            JsonObject user = s.user(req);
            JsonObject o = new JsonObject();
            if (user == null) {
                o.addProperty("showid", "0");
                o.addProperty("msg", "请重新登录");
                return o;
            }
            if ("1".equals(str(user, "is_no_play"))) {
                o.addProperty("showid", "0");
                o.addProperty("msg", "你已被禁止直播");
                return o;
            }
            JsonObject room = room(d, user);
            int showid = d.has("next_showid") ? d.get("next_showid").getAsInt() : 1;
            d.addProperty("next_showid", showid + 1);
            room.addProperty("showid", String.valueOf(showid));
            room.addProperty("isshowing", "1");
            room.addProperty("showtitle", req.param("title") == null ? "" : req.param("title"));
            room.addProperty("city", req.param("city") == null ? "" : req.param("city"));
            room.addProperty("gameid", req.param("gameid") == null ? "" : req.param("gameid"));
            room.addProperty("cateid", req.param("cateid") == null ? "" : req.param("cateid"));
            room.addProperty("isPayMode", "jishishoufei".equals(req.param("isPayMode")) ? "1" : "0");
            room.addProperty("starttime", now());
            room.addProperty("show_point", str(user, "point") == null ? "0" : str(user, "point"));
            // A password is asked for with setpwd=1: the server makes one of six digits.
            String pwd = "1".equals(req.param("setpwd")) ? String.format("%06d", new Random().nextInt(1000000)) : "";
            room.addProperty("pwd", pwd);
            o.addProperty("showid", String.valueOf(showid));
            o.addProperty("pwd", pwd);
            o.addProperty("msg", "");
            return o;
        });
        s.route("iumobile/apis/index.php#endshow", req -> {
            JsonObject user = s.user(req);
            if (user == null) {
                return fail("401", "请重新登录");
            }
            JsonObject room = room(d, user);
            room.addProperty("isshowing", "0");
            room.addProperty("endtime", now());
            return ok();
        });

        // Nobles: the levels on sale, bought from the balance.
        s.route("w11/guizhulist", req -> {
            JsonObject user = s.user(req);
            JsonArray list = d.getAsJsonArray("nobles").deepCopy();
            for (JsonElement e : list) {
                JsonObject n = e.getAsJsonObject();
                n.addProperty("isusing", user != null && str(n, "id").equals(str(user, "guizhu")) ? "1" : "0");
            }
            return ok(list);
        });
        s.route("ajax/buy_guizhu.php", req -> {
            JsonObject user = s.user(req);
            if (user == null) {
                return fail("401", "请重新登录");
            }
            JsonArray found = where(d.getAsJsonArray("nobles"), "id", req.param("userid"));
            if (found.size() == 0) {
                return fail("404", "没有这个贵族");
            }
            JsonObject noble = found.get(0).getAsJsonObject();
            boolean renew = str(noble, "id").equals(str(user, "guizhu"));
            if (!pay(user, Integer.parseInt(str(noble, renew ? "xufei" : "shouyue")))) {
                return fail("201", "余额不足");
            }
            user.addProperty("guizhu", str(noble, "id"));
            user.addProperty("guizhu_level", noble.get("level").getAsString());
            return fail("200", renew ? "续费成功" : "开通成功");
        });

        // Guards: the kinds on sale for a room, bought from the balance.
        s.route("w11/vip/guard", req -> {
            JsonObject o = ok(d.get("guard_types"));
            o.add("tianshi", d.get("guard_tianshi"));
            o.add("jianxi", d.get("guard_jianxi"));
            return o;
        });
        s.route("ajax/buy_guard.php", req -> {
            JsonObject user = s.user(req);
            if (user == null) {
                return fail("401", "请重新登录");
            }
            JsonArray found = where(d.getAsJsonArray("guard_types"), "id", req.param("type"));
            JsonObject anchor = userById(d, req.param("guard_userid"));
            if (found.size() == 0 || anchor == null) {
                return fail("404", "没有这个守护");
            }
            JsonObject kind = found.get(0).getAsJsonObject();
            int price = Integer.parseInt(str(kind, "price"));
            if (!pay(user, price)) {
                return fail("201", "余额不足");
            }
            addPoint(anchor, price);
            JsonObject room = room(d, anchor);
            JsonArray guards = list(room, "guards");
            if (!RoomSocketServer.contains(guards, str(user, "userid"))) {
                guards.add(str(user, "userid"));
            }
            if (!room.has("guard_until")) {
                room.add("guard_until", new JsonObject());
            }
            JsonObject until = room.getAsJsonObject("guard_until");
            long now = System.currentTimeMillis() / 1000;
            long from = until.has(str(user, "userid")) ? Math.max(now, until.get(str(user, "userid")).getAsLong()) : now;
            until.addProperty(str(user, "userid"), from + Long.parseLong(str(kind, "validity")) * 86400);
            return fail("200", "开通成功");
        });
        // The contribution lists: what each user gave userid, over the day, month or all.
        s.route("w11/rankinglist/person", req -> {
            String to = req.param("userid");
            String since = "day".equals(req.param("type")) ? today() : "month".equals(req.param("type")) ? today().substring(0, 7) : "";
            Map<String, Integer> totals = new LinkedHashMap<>();
            for (JsonElement e : d.getAsJsonArray("giftlog")) {
                JsonObject g = e.getAsJsonObject();
                if (str(g, "receiver_id").equals(to) && str(g, "created_at").startsWith(since)) {
                    totals.merge(str(g, "consumer_id"), Integer.parseInt(str(g, "item_all_balance")), Integer::sum);
                }
            }
            List<Map.Entry<String, Integer>> ranked = new ArrayList<>(totals.entrySet());
            ranked.sort((a, b) -> b.getValue() - a.getValue());
            JsonArray items = new JsonArray();
            for (Map.Entry<String, Integer> e : ranked) {
                if (userById(d, e.getKey()) == null) {
                    continue;
                }
                JsonObject item = new JsonObject();
                item.addProperty("consumer_id", e.getKey());
                item.addProperty("receiver_id", to);
                item.addProperty("total", String.valueOf(e.getValue()));
                JsonObject consumer = userById(d, e.getKey()).deepCopy();
                consumer.remove("password");
                consumer.remove("token");
                item.add("consumer", consumer);
                items.add(item);
            }
            return ok(StandInServer.page(items, req));
        });

        // Paid play offers: a room's offers, the anchor's own, edit and delete.
        s.route("iumobile/apis/index.php#get_room_wan_room", req -> {
            JsonObject room = roomByNumber(d, req.param("roomnumber"));
            return ok(room == null ? new JsonArray() : where(d.getAsJsonArray("wans"), "anchor", str(room, "userid")));
        });
        s.route("iumobile/apis/index.php#get_room_wan", req -> {
            JsonObject user = s.user(req);
            return user == null ? fail("401", "请重新登录") : ok(where(d.getAsJsonArray("wans"), "anchor", str(user, "userid")));
        });
        s.route("iumobile/apis/index.php#room_wan_edit", req -> {
            JsonObject user = s.user(req);
            if (user == null) {
                return fail("401", "请重新登录");
            }
            if (req.param("title") == null || req.param("title").isEmpty() || req.intParam("money", -1) < 0) {
                return fail("201", "请填写名称和价格");
            }
            JsonObject wan = own(d, user, req.param("userid"));
            if (wan == null) {
                wan = new JsonObject();
                int id = d.has("next_wanid") ? d.get("next_wanid").getAsInt() : 100;
                d.addProperty("next_wanid", id + 1);
                wan.addProperty("id", String.valueOf(id));
                wan.addProperty("anchor", str(user, "userid"));
                d.getAsJsonArray("wans").add(wan);
            }
            wan.addProperty("title", req.param("title"));
            wan.addProperty("introduce", req.param("introduce") == null ? "" : req.param("introduce"));
            wan.addProperty("money", String.valueOf(req.intParam("money", 0)));
            return ok();
        });
        s.route("iumobile/apis/index.php#room_wan_del", req -> {
            JsonObject user = s.user(req);
            JsonObject wan = user == null ? null : own(d, user, req.param("userid"));
            if (wan == null) {
                return fail("404", "没有这个项目");
            }
            d.getAsJsonArray("wans").remove(wan);
            return ok();
        });

        // Sharing: a share reported done is counted on the user.
        s.route("w11/share/success", req -> {
            JsonObject user = s.user(req);
            if (user == null) {
                return fail("401", "请重新登录");
            }
            user.addProperty("share_num", String.valueOf(Integer.parseInt(user.has("share_num") ? str(user, "share_num") : "0") + 1));
            return ok();
        });
    }

    private static byte[] giftZip(JsonObject gift) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(bytes)) {
            JsonObject config = new JsonObject();
            config.addProperty("version", str(gift, "uptime"));
            config.addProperty("mode", "plist");
            config.addProperty("repeat", 1);
            String[][] entries = {{"config.ini", null}, {str(gift, "id") + ".plist", "placeholder.plist"}, {"frames.png", "frames.png"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new java.util.zip.ZipEntry(entry[0]));
                if (entry[1] == null) {
                    zip.write(config.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                } else {
                    try (java.io.InputStream in = GiftRoutes.class.getResourceAsStream("gift-anim/" + entry[1])) {
                        zip.write(in.readAllBytes());
                    }
                }
                zip.closeEntry();
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * What a room's game reports when userid won amount there: the winner alone is offered, as a
     * tip to the anchor, the dearest gift paid from the balance that amount covers.
     */
    public static void gameWin(RoomSocketServer ws, StandInServer s, String room, String userid, int amount) {
        JsonObject best = null;
        for (JsonElement e : s.data.getAsJsonArray("gifts")) {
            JsonObject g = e.getAsJsonObject();
            int price = g.get("price").getAsInt();
            if (!"1".equals(str(g, "paytype")) && price > 0 && price <= amount && (best == null || price > best.get("price").getAsInt())) {
                best = g;
            }
        }
        if (best == null) {
            return;
        }
        JsonObject tip = frame("gamewintip");
        tip.addProperty("giftid", str(best, "id"));
        tip.addProperty("userid", userid);
        tip.addProperty("img", str(best, "icon"));
        tip.addProperty("price", str(best, "price"));
        for (RoomSocketServer.Member m : ws.members(room)) {
            if (m.userid.equals(userid)) {
                m.send(tip);
            }
        }
    }

    /**
     * The room-socket side of these paths, on ws sharing the state of s: gifts paid from the
     * balance, red packets, paid play offers, PK between two anchors and mic linking.
     */
    public static void socket(RoomSocketServer ws, StandInServer s) {
        JsonObject d = s.data;
        ws.handle("sendGift", (from, f) -> {
            String giftid = str(f, "giftid");
            if ("3".equals(giftid) || "65".equals(giftid) || "90".equals(giftid)) {
                return false;
            }
            synchronized (s) {
                sendGift(ws, d, from, f);
            }
            return true;
        });
        ws.handle("hongbao", (from, f) -> {
            synchronized (s) {
                if ("fa".equals(str(f, "action"))) {
                    sendPacket(ws, d, from, f);
                } else {
                    takePacket(ws, d, from, str(f, "par1"));
                }
            }
            return true;
        });
        ws.handle("wan_fromuser", (from, f) -> {
            JsonArray found = where(d.getAsJsonArray("wans"), "id", str(f, "userid"));
            JsonObject user = userById(d, from.userid);
            if (found.size() == 0 || user == null) {
                return true;
            }
            JsonObject wan = found.get(0).getAsJsonObject();
            if (Integer.parseInt(str(user, "balance")) < Integer.parseInt(str(wan, "money"))) {
                alert(from, "余额不足");
                return true;
            }
            JsonObject apply = frame("wan_toshow");
            apply.addProperty("id", str(wan, "id"));
            apply.addProperty("userid", from.userid);
            apply.addProperty("title", str(wan, "title"));
            apply.addProperty("introduce", str(wan, "introduce"));
            apply.addProperty("money", str(wan, "money"));
            apply.addProperty("nickname", from.nickname);
            apply.addProperty("avatar", "");
            for (RoomSocketServer.Member m : ws.members(from.room)) {
                if (m.userid.equals(str(wan, "anchor"))) {
                    m.send(apply);
                }
            }
            alert(from, "已发送申请");
            return true;
        });
        ws.handle("wan_fromshow", (from, f) -> {
            // The anchor's answer: the offer's id when accepted, "0" when refused.
            JsonArray found = where(d.getAsJsonArray("wans"), "id", str(f, "id"));
            for (RoomSocketServer.Member m : ws.members(from.room)) {
                if (!m.userid.equals(str(f, "userid"))) {
                    continue;
                }
                if (found.size() == 0) {
                    JsonObject refuse = frame("wan_jujue");
                    refuse.addProperty("msg", "主播拒绝了你的申请");
                    refuse.addProperty("title", str(f, "title"));
                    refuse.addProperty("money", str(f, "money"));
                    m.send(refuse);
                    continue;
                }
                JsonObject wan = found.get(0).getAsJsonObject();
                synchronized (s) {
                    JsonObject user = userById(d, m.userid);
                    int money = Integer.parseInt(str(wan, "money"));
                    if (user == null || !pay(user, money)) {
                        alert(m, "余额不足");
                        alert(from, "对方余额不足");
                        continue;
                    }
                    addPoint(userById(d, str(wan, "anchor")), money);
                }
                alert(m, "主播接受了你的申请：" + str(wan, "title"));
            }
            return true;
        });
        ws.handle("pk_tozhubo", (from, f) -> {
            // No number asks for a random match: the first other anchor live in their room.
            if (str(f, "jieshouren") == null || str(f, "jieshouren").isEmpty()) {
                for (JsonElement e : d.getAsJsonArray("rooms")) {
                    String number = str(e.getAsJsonObject(), "roomnumber");
                    if (!number.equals(from.room) && anchorOf(ws, d, number) != null) {
                        f.addProperty("jieshouren", number);
                        break;
                    }
                }
            }
            RoomSocketServer.Member to = anchorOf(ws, d, str(f, "jieshouren"));
            if (to == null || to == from) {
                alert(from, "对方不在直播");
                return true;
            }
            to.send(pk("pk_fromzhubo", d, f));
            alert(from, "已发送PK邀请");
            return true;
        });
        ws.handle("pk_refuse", (from, f) -> {
            RoomSocketServer.Member to = anchorOf(ws, d, str(f, "faqiren"));
            if (to != null) {
                alert(to, "对方拒绝了PK");
            }
            return true;
        });
        ws.handle("pk_agree", (from, f) -> {
            startPk(ws, d, f);
            return true;
        });
        ws.handle("pk_finish", (from, f) -> {
            for (JsonObject pk : new ArrayList<>(pks(ws))) {
                if (from.room.equals(str(pk, "faqiren")) || from.room.equals(str(pk, "jieshouren"))) {
                    endPk(ws, pk);
                }
            }
            return true;
        });
        ws.handle("micOpt", (from, f) -> {
            micOpt(ws, d, from, f);
            return true;
        });
    }

    /** The PKs running on each socket server: faqiren, jieshouren (room numbers), their values. */
    private static final Map<RoomSocketServer, List<JsonObject>> PKS = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    private static List<JsonObject> pks(RoomSocketServer ws) {
        return PKS.computeIfAbsent(ws, k -> new java.util.concurrent.CopyOnWriteArrayList<>());
    }

    private static JsonObject pk(String action2, JsonObject d, JsonObject f) {
        JsonObject o = frame(action2);
        for (String who : new String[]{"faqiren", "jieshouren"}) {
            o.addProperty(who, str(f, who));
            JsonObject u = roomByNumber(d, str(f, who)) == null ? null : userById(d, str(roomByNumber(d, str(f, who)), "userid"));
            o.addProperty(who + "_nickname", u == null ? str(f, who) : str(u, "nickname"));
        }
        o.addProperty("time", str(f, "time"));
        return o;
    }

    private static void startPk(RoomSocketServer ws, JsonObject d, JsonObject f) {
        JsonObject start = pk("pk_start", d, f);
        JsonObject pk = new JsonObject();
        pk.addProperty("faqiren", str(f, "faqiren"));
        pk.addProperty("jieshouren", str(f, "jieshouren"));
        pk.addProperty("faqiren_value", 0);
        pk.addProperty("jieshouren_value", 0);
        pks(ws).add(pk);
        ws.broadcast(str(f, "faqiren"), start);
        ws.broadcast(str(f, "jieshouren"), start);
        int seconds;
        try {
            seconds = Integer.parseInt(str(f, "time"));
        } catch (Exception e) {
            seconds = 300;
        }
        new Timer(true).schedule(new TimerTask() {
            @Override
            public void run() {
                endPk(ws, pk);
            }
        }, seconds * 1000L);
    }

    /** Ends pk once: the side with more gift value wins ("0" on a draw). */
    private static void endPk(RoomSocketServer ws, JsonObject pk) {
        if (!pks(ws).remove(pk)) {
            return;
        }
        int a = pk.get("faqiren_value").getAsInt(), b = pk.get("jieshouren_value").getAsInt();
        JsonObject end = frame("pk_end");
        end.addProperty("faqiren", str(pk, "faqiren"));
        end.addProperty("jieshouren", str(pk, "jieshouren"));
        end.addProperty("win_usernumber", a == b ? "0" : a > b ? str(pk, "faqiren") : str(pk, "jieshouren"));
        ws.broadcast(str(pk, "faqiren"), end);
        ws.broadcast(str(pk, "jieshouren"), end);
    }

    /** The anchor's member in room number, or null when the anchor isn't in it. */
    private static RoomSocketServer.Member anchorOf(RoomSocketServer ws, JsonObject d, String number) {
        JsonObject room = number == null ? null : roomByNumber(d, number);
        if (room == null) {
            return null;
        }
        for (RoomSocketServer.Member m : ws.members(number)) {
            if (m.userid.equals(str(room, "userid"))) {
                return m;
            }
        }
        return null;
    }

    private static void sendGift(RoomSocketServer ws, JsonObject d, RoomSocketServer.Member from, JsonObject f) {
        JsonArray found = where(d.getAsJsonArray("gifts"), "id", str(f, "giftid"));
        JsonObject user = userById(d, from.userid);
        JsonObject room = roomByNumber(d, from.room);
        String toid = str(f, "touserid") == null || str(f, "touserid").isEmpty() ? str(room, "userid") : str(f, "touserid");
        JsonObject to = userById(d, toid);
        int count = f.has("giftnum") ? f.get("giftnum").getAsInt() : 1;
        JsonObject gift = found.size() == 0 ? null : found.get(0).getAsJsonObject();
        int total = gift == null ? 0 : gift.get("price").getAsInt() * count;
        if (gift == null || user == null || to == null || count < 1 || !pay(user, total)) {
            JsonObject fail = frame("sendGiftFail");
            fail.addProperty("msg", "1");
            from.send(fail);
            return;
        }
        int point = addPoint(to, total);
        JsonObject log = new JsonObject();
        log.addProperty("id", String.valueOf(d.getAsJsonArray("giftlog").size() + 1));
        log.addProperty("item_id", str(gift, "id"));
        log.addProperty("item_num", String.valueOf(count));
        log.addProperty("item_all_balance", String.valueOf(total));
        log.addProperty("consumer_id", from.userid);
        log.addProperty("receiver_id", toid);
        log.addProperty("receiver_got_ticket", String.valueOf(total));
        log.addProperty("giftname", str(gift, "name"));
        log.addProperty("giftimage", str(gift, "icon"));
        log.addProperty("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        d.getAsJsonArray("giftlog").add(log);
        String flash = gift.has("giftflash") ? str(gift, "giftflash") : "";
        JsonObject r = frame("sendGiftResult");
        r.addProperty("r", "SGG" + from.room + ",|" + str(gift, "icon") + ",|" + count + ",|" + toid + "-,|" + str(to, "nickname")
                + ",|" + from.userid + "-" + from.level + ",|" + from.nickname + ",|0|0,|" + str(gift, "id") + ",|" + flash
                + ",|" + str(gift, "name") + ",|" + total + ",|" + str(f, "giftwords") + ",|" + str(user, "balance") + ",|" + point
                + ",|" + total + ",|" + str(to, "balance"));
        r.addProperty("uimg", "");
        r.addProperty("uimgh", "");
        if (f.has("attach")) {
            r.addProperty("attach", str(f, "attach"));
        }
        ws.broadcast(from.room, r);
        // A gift to an anchor in a PK counts for that anchor's side.
        for (JsonObject pk : pks(ws)) {
            String side = from.room.equals(str(pk, "faqiren")) ? "faqiren" : from.room.equals(str(pk, "jieshouren")) ? "jieshouren" : null;
            if (side != null) {
                pk.addProperty(side + "_value", pk.get(side + "_value").getAsInt() + total);
                JsonObject v = frame("pk_value");
                v.addProperty("faqiren_value", pk.get("faqiren_value").getAsString());
                v.addProperty("jieshouren_value", pk.get("jieshouren_value").getAsString());
                ws.broadcast(str(pk, "faqiren"), v);
                ws.broadcast(str(pk, "jieshouren"), v);
            }
        }
    }

    /** The packets sent: uuid, the sender, the parts left, who took one. */
    private static void sendPacket(RoomSocketServer ws, JsonObject d, RoomSocketServer.Member from, JsonObject f) {
        JsonObject user = userById(d, from.userid);
        int total, count;
        try {
            total = Integer.parseInt(str(f, "par1"));
            count = Integer.parseInt(str(f, "par2"));
        } catch (Exception e) {
            alert(from, "请填写红包金额和个数");
            return;
        }
        if (count < 1 || total < count) {
            alert(from, "每个红包至少1");
            return;
        }
        boolean global = "1".equals(str(f, "par3"));
        // A packet to all rooms costs the config's quanfu_hongbao_price on top.
        int fee = global ? Integer.parseInt(str(d.getAsJsonObject("config"), "quanfu_hongbao_price")) : 0;
        if (user == null || !pay(user, total + fee)) {
            alert(from, "余额不足");
            return;
        }
        JsonArray parts = new JsonArray();
        for (int part : split(total, count, new Random())) {
            parts.add(part);
        }
        JsonObject packet = new JsonObject();
        String uuid = UUID.randomUUID().toString().replace("-", "");
        packet.addProperty("uuid", uuid);
        packet.addProperty("from", from.userid);
        packet.add("parts", parts);
        packet.add("takers", new JsonArray());
        if (!d.has("packets")) {
            d.add("packets", new JsonArray());
        }
        d.getAsJsonArray("packets").add(packet);
        JsonObject json = new JsonObject();
        json.addProperty("code", 200);
        json.addProperty("ann", from.nickname + ",|" + total + ",|" + from.userid + ",|" + (str(f, "par4") == null ? "" : str(f, "par4")));
        json.addProperty("balance", str(user, "balance"));
        json.addProperty("uuid", uuid);
        json.addProperty("isbroadcast", global ? "1" : "0");
        json.addProperty("roomnumber", from.room);
        JsonObject hbf = frame("userInfoUpdate");
        hbf.addProperty("action", "HBF");
        // A packet to all rooms opens after the countdown (seconds) the seed sets.
        hbf.addProperty("data", (global ? d.get("hongbao_countdown").getAsString() : "0") + ",|" + json);
        // The banner in the rooms takes the fly message's look.
        d.getAsJsonObject("config").getAsJsonObject("flymsg_style").entrySet().forEach(e -> hbf.add(e.getKey(), e.getValue()));
        if (global) {
            ws.broadcastAll(hbf);
        } else {
            ws.broadcast(from.room, hbf);
        }
    }

    /** Splits total into count random parts of at least 1 each. */
    static int[] split(int total, int count, Random random) {
        int[] parts = new int[count];
        int left = total;
        for (int i = 0; i < count; i++) {
            int rest = count - i - 1;
            parts[i] = rest == 0 ? left : 1 + random.nextInt(Math.max(1, 2 * (left - rest) / (rest + 1)));
            parts[i] = Math.min(parts[i], left - rest);
            left -= parts[i];
        }
        return parts;
    }

    private static void takePacket(RoomSocketServer ws, JsonObject d, RoomSocketServer.Member from, String uuid) {
        JsonArray found = d.has("packets") ? where(d.getAsJsonArray("packets"), "uuid", uuid) : new JsonArray();
        JsonObject user = userById(d, from.userid);
        if (found.size() == 0 || user == null) {
            alert(from, "红包不存在");
            return;
        }
        JsonObject packet = found.get(0).getAsJsonObject();
        JsonArray takers = packet.getAsJsonArray("takers");
        if (RoomSocketServer.contains(takers, from.userid)) {
            alert(from, "你已经抢过这个红包了");
            return;
        }
        JsonArray parts = packet.getAsJsonArray("parts");
        int got = parts.size() == 0 ? 0 : parts.remove(0).getAsInt();
        if (got > 0) {
            takers.add(from.userid);
            user.addProperty("balance", String.valueOf(Integer.parseInt(str(user, "balance")) + got));
        }
        JsonObject hbq = frame("userInfoUpdate");
        hbq.addProperty("action", "HBQ");
        hbq.addProperty("data", from.nickname + ",|" + got + ",|" + from.userid);
        from.send(hbq);
    }

    private static void micOpt(RoomSocketServer ws, JsonObject d, RoomSocketServer.Member from, JsonObject f) {
        String action = str(f, "action");
        JsonObject room = roomByNumber(d, from.room);
        boolean owner = room != null && from.userid.equals(str(room, "userid"));
        JsonObject u = frame("userInfoUpdate");
        if ("lianmai_apply".equals(action) && owner) {
            // The anchor invites the viewer of usernumber.
            u.addProperty("action", "lianmai_message");
            u.addProperty("data", from.userid + ",|" + from.usernumber + ",|" + from.nickname);
            for (RoomSocketServer.Member m : ws.members(from.room)) {
                if (m.usernumber != null && m.usernumber.equals(str(f, "usernumber"))) {
                    m.send(u);
                }
            }
        } else if ("lianmai_info".equals(action)) {
            // The viewer's answer goes to the anchor; agreeing also lets the viewer go up.
            RoomSocketServer.Member anchor = anchorOf(ws, d, from.room);
            if ("agree".equals(str(f, "position"))) {
                room.addProperty("mic_pending", from.usernumber);
                u.addProperty("action", "lianmai_success");
                u.addProperty("data", "");
                from.send(u);
            } else if (anchor != null) {
                alert(anchor, from.nickname + "拒绝了连麦");
            }
        } else if ("lianmai_ann".equals(action) && from.usernumber.equals(str(room, "mic_pending"))) {
            JsonObject user = userById(d, from.userid);
            room.addProperty("mic_user", from.usernumber);
            u.addProperty("action", "lianmai_user");
            u.addProperty("data", from.usernumber + ",|" + (user != null ? str(user, "push_video_add2") : "") + ",|1");
            ws.broadcast(from.room, u);
        } else if ("lianmai_end".equals(action) && room != null && room.has("mic_user")) {
            room.remove("mic_user");
            room.remove("mic_pending");
            u.addProperty("action", "lianmai_user");
            u.addProperty("data", "");
            ws.broadcast(from.room, u);
        }
    }

    /** Takes price from user's balance; false (nothing taken) when it is short. */
    static boolean pay(JsonObject user, int price) {
        int balance = Integer.parseInt(str(user, "balance"));
        if (price < 0 || balance < price) {
            return false;
        }
        user.addProperty("balance", String.valueOf(balance - price));
        return true;
    }

    /** Adds amount to user's points (what an anchor earns); the new points. */
    private static int addPoint(JsonObject user, int amount) {
        if (user == null) {
            return 0;
        }
        int point = Integer.parseInt(user.has("point") ? str(user, "point") : "0") + amount;
        user.addProperty("point", String.valueOf(point));
        // totalpoint: all that was ever earned (the finish screen shows the show's part of it).
        user.addProperty("totalpoint", String.valueOf(Integer.parseInt(user.has("totalpoint") ? str(user, "totalpoint") : "0") + amount));
        return point;
    }

    private static JsonObject userById(JsonObject d, String userid) {
        JsonArray found = where(d.getAsJsonArray("users"), "userid", userid);
        return found.size() == 0 ? null : found.get(0).getAsJsonObject();
    }

    private static JsonObject roomByNumber(JsonObject d, String number) {
        JsonArray found = where(d.getAsJsonArray("rooms"), "roomnumber", number);
        return found.size() == 0 ? null : found.get(0).getAsJsonObject();
    }

    /** The room of user (its number is the user's usernumber), made when the user has none. */
    static JsonObject room(JsonObject d, JsonObject user) {
        return RoomRoutes.room(d, str(user, "usernumber"), user);
    }

    /** The wan offer id that belongs to user, or null. */
    private static JsonObject own(JsonObject d, JsonObject user, String id) {
        for (JsonElement e : where(d.getAsJsonArray("wans"), "id", id)) {
            if (str(user, "userid").equals(str(e.getAsJsonObject(), "anchor"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonArray list(JsonObject o, String key) {
        if (!o.has(key)) {
            o.add(key, new JsonArray());
        }
        return o.getAsJsonArray(key);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    private static JsonObject frame(String action2) {
        JsonObject o = new JsonObject();
        o.addProperty("action2", action2);
        return o;
    }

    private static void alert(RoomSocketServer.Member to, String msg) {
        JsonObject a = frame("infoAlert");
        a.addProperty("msg", msg);
        to.send(a);
    }
}
