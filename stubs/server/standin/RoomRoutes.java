/*
 * Part of the stand-in for the app's server (see StandInServer): the paths of watching a live room.
 * The rooms (seed-room.json) are shared with RoomSocketServer: its members, admins, bans and kicks.
 * A user's card (w11/users/detail), follow and report are FeedRoutes' (follows are {from, to} pairs).
 */
package standin;

import static standin.StandInServer.fail;
import static standin.StandInServer.ok;
import static standin.StandInServer.str;
import static standin.StandInServer.where;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

class RoomRoutes {

    static void register(StandInServer s) {
        JsonArray users = s.data.getAsJsonArray("users");
        s.seed("seed-room.json");
        JsonObject d = s.data;
        users.addAll(d.getAsJsonArray("room_users"));

        s.route("iumobile/apis/index.php#get_room_info", req -> {
            JsonObject viewer = s.user(req);
            if (viewer == null) {
                return fail("401", "请重新登录");
            }
            String number = req.param("roomnumber");
            JsonObject anchor = byNumber(d, number);
            if (anchor == null) {
                return fail("404", "房间不存在");
            }
            JsonObject room = room(d, number, anchor);
            JsonObject o = anchor.deepCopy();
            o.remove("password");
            o.remove("token");
            o.remove("follows");
            for (String key : room.keySet()) {
                if (room.get(key).isJsonPrimitive()) {
                    o.add(key, room.get(key));
                }
            }
            // A room not showing has ended (RoomInfo.isLiving reads endtime): when it ended, else when it started.
            if (!"1".equals(str(room, "isshowing")) && str(room, "endtime").isEmpty()) {
                o.addProperty("endtime", str(room, "starttime").isEmpty() ? "2026-01-01 00:00:00" : str(room, "starttime"));
            }
            o.addProperty("userid", str(anchor, "userid"));
            o.addProperty("isfav", RoomSocketServer.follows(d, str(viewer, "userid"), str(anchor, "userid")) ? "1" : "0");
            o.addProperty("download_video_add", "rtmp://" + req.header("Host").split(":")[0] + "/live/" + number);
            o.addProperty("push_video_add", "rtmp://" + req.header("Host").split(":")[0] + "/live/" + number);
            // The room's floating ads, their picture and page as full addresses.
            JsonArray ads = new JsonArray();
            for (JsonElement e : RoomSocketServer.list(room, "img_list")) {
                JsonObject ad = e.getAsJsonObject().deepCopy();
                ad.addProperty("img", Routes.base(req) + str(ad, "img"));
                ad.addProperty("address", Routes.base(req) + str(ad, "address"));
                ads.add(ad);
            }
            o.add("img_list", ads);
            if (!str(room, "game_url").isEmpty()) {
                // The room's game page, opened as this viewer.
                String game = str(room, "game_url");
                o.addProperty("game_url", Routes.base(req) + game + (game.contains("?") ? "&" : "?") + "token=" + str(viewer, "token")
                        + "&userid=" + str(viewer, "userid") + "&usernumber=" + str(viewer, "usernumber"));
            }
            o.addProperty("blocklevel", RoomSocketServer.contains(RoomSocketServer.list(room, "kicks"), str(viewer, "userid")) ? "1"
                    : RoomSocketServer.contains(RoomSocketServer.list(room, "bans"), str(viewer, "userid")) ? "2" : str(room, "blocklevel"));
            o.addProperty("api_code", "200");
            o.addProperty("code", "200");
            return o;
        });
        s.route("iumobile/apis/index.php#get_roomnumber", req -> {
            if (s.user(req) == null) {
                return fail("401", "请重新登录");
            }
            JsonArray found = where(d.getAsJsonArray("rooms"), "pwd", req.param("pwd"));
            JsonObject o = ok();
            o.addProperty("roomnumber", found.size() == 0 || req.param("pwd").isEmpty() ? "0" : str(found.get(0).getAsJsonObject(), "roomnumber"));
            return o;
        });
        s.route("iumobile/apis/index.php#getuserlist", req -> {
            JsonObject room = room(d, req.param("roomnumber"), null);
            if (room == null) {
                return fail("404", "房间不存在");
            }
            JsonArray list = new JsonArray();
            for (JsonElement id : RoomSocketServer.list(room, "members")) {
                JsonObject u = byId(d, id.getAsString());
                boolean guard = RoomSocketServer.contains(RoomSocketServer.list(room, "guards"), id.getAsString());
                boolean guizu = u != null && u.has("guizhu") && !"0".equals(str(u, "guizhu"));
                if (u == null || ("1".equals(req.param("guard")) && !guard) || ("1".equals(req.param("guibin")) && !guizu)) {
                    continue;
                }
                JsonObject ru = new JsonObject();
                ru.addProperty("userid", str(u, "userid"));
                ru.addProperty("nickname", str(u, "nickname"));
                ru.addProperty("usernumber", str(u, "usernumber"));
                ru.addProperty("richlevel", str(u, "rank_id"));
                ru.addProperty("viplevel", "0");
                ru.addProperty("usertype", str(u, "userid").equals(str(room, "userid")) ? "anchor"
                        : RoomSocketServer.contains(RoomSocketServer.list(room, "admins"), str(u, "userid")) ? "admin" : "user");
                ru.addProperty("update_avatar_time", str(u, "update_avatar_time"));
                ru.addProperty("totalcost", u.has("total_send_gift") ? str(u, "total_send_gift") : "0");
                ru.addProperty("guizhu", guard ? "1" : "0");
                if (guard) {
                    // The days left (rounded up) to the end that ajax/buy_guard.php keeps; the list shows "剩余" before it.
                    long left = room.getAsJsonObject("guard_until").get(id.getAsString()).getAsLong() - System.currentTimeMillis() / 1000;
                    ru.addProperty("guard_time", (left + 86399) / 86400 + "天");
                }
                list.add(ru);
            }
            int size = req.intParam("pagesize", 20);
            int from = (Math.max(req.intParam("page", 1), 1) - 1) * size;
            JsonArray page = new JsonArray();
            for (int i = from; i < Math.min(list.size(), from + size); i++) {
                page.add(list.get(i));
            }
            JsonObject o = ok();
            o.addProperty("num", String.valueOf(list.size()));
            o.add("user", page);
            return o;
        });
        // Each room's lists: one exact path a room (the paths carry the room in their middle).
        for (JsonElement u : users) {
            String number = str(u.getAsJsonObject(), "usernumber");
            s.route("w11/live/" + number + "/guard/list", req -> {
                JsonObject anchor = byNumber(d, number);
                JsonArray list = new JsonArray();
                for (JsonElement id : RoomSocketServer.list(room(d, number, anchor), "admins")) {
                    JsonObject admin = new JsonObject();
                    admin.addProperty("id", id.getAsString());
                    admin.add("guard", card(byId(d, id.getAsString())));
                    admin.add("anchor", card(anchor));
                    list.add(admin);
                }
                return ok(StandInServer.page(list, req));
            });
            s.route("w11/live/" + number + "/ban/kick/list", req -> {
                JsonObject room = room(d, number, byNumber(d, number));
                JsonObject o = ok(new JsonArray());
                o.add("bans", cards(d, RoomSocketServer.list(room, "bans")));
                o.add("kicks", cards(d, RoomSocketServer.list(room, "kicks")));
                return o;
            });
        }
        s.route("w11/live/unkickout/", req -> {
            JsonObject me = s.user(req);
            String[] parts = req.tail.split("/");
            JsonObject room = parts.length == 2 ? room(d, parts[0], null) : null;
            if (me == null || room == null) {
                return fail("404", "房间不存在");
            }
            if (!manages(room, me)) {
                return fail("403", "没有权限");
            }
            RoomSocketServer.remove(RoomSocketServer.list(room, "kicks"), parts[1]);
            return ok();
        });
        // A game's page in a room (RoomWebRL): the game, the player and their balance, and the page's
        // commands to the app (jscallnative_*: pay, refresh_balance-<balance>).
        s.route("v2/goto_game_page", req -> {
            JsonObject me = s.user(req);
            JsonArray games = where(d.getAsJsonArray("games"), "gameid", req.param("gameid"));
            if (me == null) {
                return "<html><head><meta charset=\"utf-8\"><title>游戏</title></head><body>请先登录</body></html>";
            }
            if (games.size() == 0 || room(d, req.param("roomnumber"), null) == null) {
                return "<html><head><meta charset=\"utf-8\"><title>游戏</title></head><body>游戏不存在</body></html>";
            }
            String name = str(games.get(0).getAsJsonObject(), "name");
            return "<html><head><meta charset=\"utf-8\"><title>" + name + "</title><script>"
                    + "function refreshBalanceFromNative(){location.reload();}</script></head><body onload=\"location.href='jscallnative_refresh_balance-"
                    + str(me, "balance") + "'\"><h3>" + name + "</h3><p>" + str(me, "nickname") + " 房间 " + req.param("roomnumber")
                    + "</p><p>余额 " + str(me, "balance") + "</p><a href=\"jscallnative_pay\">充值</a></body></html>";
        });
        // A claw machine's web room (ZhuaWaWaWebActivity): the machine, the player's balance, and the
        // page's commands to the app (jscallnative_*, mydolls.php, the bridge zwwapp.jsCallNativePlayBtn).
        s.route("zww/room.php", req -> {
            JsonObject me = s.user(req);
            JsonArray machines = where(d.getAsJsonArray("machines"), "id", req.param("id"));
            String head = "<html><head><meta charset=\"utf-8\"><title>";
            if (me == null) {
                return head + "抓娃娃</title></head><body>请先登录</body></html>";
            }
            if (machines.size() == 0 || !str(machines.get(0).getAsJsonObject(), "url").startsWith("zww/room.php")) {
                return head + "抓娃娃</title></head><body>机器不存在</body></html>";
            }
            JsonObject m = machines.get(0).getAsJsonObject();
            return head + str(m, "name") + "</title></head><body><h3>" + str(m, "name") + "</h3><p>" + str(m, "sub_name") + "</p><p>"
                    + (m.get("status").getAsInt() == 1 ? "空闲" : "维护中") + "</p><p>余额 " + str(me, "balance") + "</p>"
                    + "<button onclick=\"zwwapp.jsCallNativePlayBtn()\">开始</button><a href=\"jscallnative_music_on\">音乐</a>"
                    + "<a href=\"jscallnative_pay\">充值</a><a href=\"mydolls.php\">我的娃娃</a><a href=\"../zww/\">返回</a></body></html>";
        });
        // A recorded video ("vod/<id>.mp4", the video room's videopath): the file's header, which
        // gives the player its length and size; the stand-in player draws no frames.
        s.route("vod/", req -> {
            JsonArray found = where(d.getAsJsonArray("vods"), "id", req.tail.replace(".mp4", ""));
            if (found.size() == 0) {
                return fail("404", "视频不存在");
            }
            JsonObject vod = found.get(0).getAsJsonObject();
            return mp4(vod.get("seconds").getAsInt() * 1000, vod.get("width").getAsInt(), vod.get("height").getAsInt());
        });
        s.route("w11/zhuboyingxiang", req -> {
            JsonObject me = s.user(req);
            JsonObject room = room(d, req.param("roomnumber"), null);
            if (me == null || room == null) {
                return fail("404", "房间不存在");
            }
            String mine = "," + (room.getAsJsonObject("tags").has(str(me, "userid")) ? str(room.getAsJsonObject("tags"), str(me, "userid")) : "") + ",";
            JsonArray list = new JsonArray();
            for (JsonElement t : d.getAsJsonArray("yinxiang")) {
                JsonObject item = t.getAsJsonObject().deepCopy();
                item.addProperty("ischoose", mine.contains("," + str(item, "id") + ",") ? "1" : "0");
                list.add(item);
            }
            return ok(list);
        });
        s.route("w11/zhuboyingxiang_set", req -> {
            JsonObject me = s.user(req);
            JsonObject room = room(d, req.param("roomnumber"), null);
            if (me == null || room == null) {
                return fail("404", "房间不存在");
            }
            if (str(me, "userid").equals(str(room, "userid"))) {
                return fail("403", "不能给自己贴印象");
            }
            room.getAsJsonObject("tags").addProperty(str(me, "userid"), req.param("yinxiang") == null ? "" : req.param("yinxiang"));
            JsonObject o = ok();
            o.addProperty("api_msg", "印象已保存");
            return o;
        });
    }

    /** An MP4 file's boxes up to its one video track's header: ftyp, then moov with mvhd and trak/tkhd. */
    static byte[] mp4(int millis, int width, int height) {
        ByteBuffer mvhd = ByteBuffer.allocate(100);
        mvhd.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(millis).putInt(0x10000).putShort((short) 0x100);
        ByteBuffer tkhd = ByteBuffer.allocate(84);
        tkhd.putInt(0).putInt(0).putInt(0).putInt(1).putInt(0).putInt(millis).position(76);
        tkhd.putInt(width << 16).putInt(height << 16);
        byte[] trak = box("trak", box("tkhd", tkhd.array()));
        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        moov.writeBytes(box("mvhd", mvhd.array()));
        moov.writeBytes(trak);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(box("ftyp", "isom\0\0\2\0isomavc1".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)));
        file.writeBytes(box("moov", moov.toByteArray()));
        return file.toByteArray();
    }

    private static byte[] box(String type, byte[] body) {
        return ByteBuffer.allocate(8 + body.length).putInt(8 + body.length)
                .put(type.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)).put(body).array();
    }

    /** The user of userid, or null. */
    static JsonObject byId(JsonObject d, String userid) {
        JsonArray found = where(d.getAsJsonArray("users"), "userid", userid);
        return found.size() > 0 ? found.get(0).getAsJsonObject() : null;
    }

    /** The user whose room (usernumber) is number, or null. */
    static JsonObject byNumber(JsonObject d, String number) {
        JsonArray found = where(d.getAsJsonArray("users"), "usernumber", number);
        return found.size() > 0 ? found.get(0).getAsJsonObject() : null;
    }

    /** The room of number; made for anchor (a user's own room, not live) when given, else null. */
    static JsonObject room(JsonObject d, String number, JsonObject anchor) {
        JsonArray found = where(d.getAsJsonArray("rooms"), "roomnumber", number);
        if (found.size() > 0) {
            JsonObject room = found.get(0).getAsJsonObject();
            if (!room.has("tags")) {
                room.add("tags", new JsonObject());
            }
            return room;
        }
        if (anchor == null) {
            return null;
        }
        JsonObject room = new JsonObject();
        room.addProperty("roomnumber", number);
        room.addProperty("userid", str(anchor, "userid"));
        room.addProperty("showtitle", "");
        room.addProperty("isshowing", "0");
        room.addProperty("endtime", "2026-01-01 00:00:00");
        room.addProperty("pwd", "");
        room.addProperty("isPayMode", "0");
        room.addProperty("room_price", "0");
        room.addProperty("blocklevel", "0");
        room.addProperty("game_url", "");
        room.addProperty("bottom_url", "");
        room.add("tags", new JsonObject());
        d.getAsJsonArray("rooms").add(room);
        return room;
    }

    /** Whether user may manage room: its owner, one of its admins, or a root user. */
    static boolean manages(JsonObject room, JsonObject user) {
        String id = str(user, "userid");
        return id.equals(str(room, "userid")) || "1".equals(str(user, "isrootuser"))
                || RoomSocketServer.contains(RoomSocketServer.list(room, "admins"), id);
    }

    /** The short user object of the room lists. */
    static JsonObject card(JsonObject u) {
        JsonObject o = new JsonObject();
        if (u != null) {
            for (String key : new String[]{"userid", "nickname", "avatar", "gender", "rank_id", "update_avatar_time", "haoma", "usernumber"}) {
                if (u.has(key)) {
                    o.add(key, u.get(key));
                }
            }
        }
        return o;
    }

    static JsonArray cards(JsonObject d, JsonArray ids) {
        JsonArray out = new JsonArray();
        for (JsonElement id : ids) {
            out.add(card(byId(d, id.getAsString())));
        }
        return out;
    }

    /**
     * What a user's card in a room shows besides the profile (FeedRoutes' w11/users/detail): the
     * user's standing in the room of roomnumber (black_level "1" kicked, "2" muted, "0" neither)
     * and, for an anchor, the tags the viewers chose for them (yinxiang).
     */
    static void cardExtras(JsonObject d, JsonObject card, String roomnumber) {
        JsonObject room = roomnumber == null ? null : room(d, roomnumber, null);
        String id = str(card, "userid");
        card.addProperty("black_level", room == null ? "0" : RoomSocketServer.contains(RoomSocketServer.list(room, "kicks"), id) ? "1"
                : RoomSocketServer.contains(RoomSocketServer.list(room, "bans"), id) ? "2" : "0");
        JsonArray own = where(d.getAsJsonArray("rooms"), "userid", id);
        card.add("yinxiang", own.size() == 0 ? new JsonArray() : chosenTags(d, room(d, str(own.get(0).getAsJsonObject(), "roomnumber"), null)));
    }

    /** The tags the viewers chose for the room's anchor, each once. */
    static JsonArray chosenTags(JsonObject d, JsonObject room) {
        StringBuilder all = new StringBuilder(",");
        for (String viewer : room.getAsJsonObject("tags").keySet()) {
            all.append(str(room.getAsJsonObject("tags"), viewer)).append(",");
        }
        JsonArray out = new JsonArray();
        for (JsonElement t : d.getAsJsonArray("yinxiang")) {
            if (all.indexOf("," + str(t.getAsJsonObject(), "id") + ",") >= 0) {
                out.add(t);
            }
        }
        return out;
    }
}
