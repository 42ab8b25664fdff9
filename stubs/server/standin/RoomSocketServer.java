/*
 * Stand-in for the app's room socket server (ApiEndpoints.SOCKET_BASE_URL), which can't be had: a
 * websocket server on loopback (Java-WebSocket) that keeps each room's members and relays their
 * frames in the shapes live/BaseConnectActivity parses (JSON text keyed by "action2", records split
 * on ",|"). Given the StandInServer, it shares its state: users (levels, balances), and the rooms of
 * seed-room.json (owner, admins, bans, kicks, pay mode, members), so the HTTP paths see the same.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RoomSocketServer extends WebSocketServer {
    /** The port that the manifest's SOCKET_BASE_URL names. */
    public static final int PORT = 18081;

    /** One connection that sent "into": who it is and in which room. */
    public static class Member {
        public final WebSocket conn;
        public final String room;
        public final String userid;
        public final String usernumber;
        public final String nickname;
        public final String token;
        public final String level;

        Member(WebSocket conn, String room, String userid, String usernumber, String nickname, String token, String level) {
            this.conn = conn;
            this.room = room;
            this.userid = userid;
            this.usernumber = usernumber;
            this.nickname = nickname;
            this.token = token;
            this.level = level;
        }

        /** Sends frame to this member alone. */
        public void send(JsonObject frame) {
            if (conn != null && conn.isOpen()) {
                conn.send(frame.toString());
            }
        }
    }

    /** Answers a frame (by its "action2") before the server's own handling; true when it did. */
    public interface Handler {
        boolean on(Member from, JsonObject frame);
    }

    private final StandInServer api;
    private final JsonObject own = new JsonObject();
    private final List<Member> members = new CopyOnWriteArrayList<>();
    private final Map<String, List<JsonObject>> received = new LinkedHashMap<>();
    private final Map<String, Handler> handlers = new LinkedHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    /** A socket server with its own state (rooms made as they are joined). */
    public RoomSocketServer(int port) throws InterruptedException {
        this(port, null);
    }

    /** A socket server that shares the state of api (its users and rooms). */
    public RoomSocketServer(int port, StandInServer api) throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", port));
        this.api = api;
        own.add("rooms", new JsonArray());
        if (api != null) {
            GiftRoutes.socket(this, api);
        }
        setReuseAddr(true);
        start();
        started.await(10, TimeUnit.SECONDS);
    }

    @Override
    public void stop() {
        try {
            super.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lets handler answer the frames of action2 first (e.g. the gifts' "sendGift"). */
    public void handle(String action2, Handler handler) {
        handlers.put(action2, handler);
    }

    /** The frames that the members of room sent, oldest first. */
    public synchronized List<JsonObject> frames(String room) {
        return new ArrayList<>(received.getOrDefault(room, new ArrayList<>()));
    }

    /** The members now in room. */
    public List<Member> members(String room) {
        List<Member> out = new ArrayList<>();
        for (Member m : members) {
            if (m.room.equals(room)) {
                out.add(m);
            }
        }
        return out;
    }

    /** Sends frame to every member of room. */
    public void broadcast(String room, JsonObject frame) {
        for (Member m : members(room)) {
            m.send(frame);
        }
    }

    /** Sends frame to every member of every room. */
    public void broadcastAll(JsonObject frame) {
        for (Member m : members) {
            m.send(frame);
        }
    }

    /** The state object the rooms live in: the API server's, or this server's own. */
    private Object lock() {
        return api != null ? api : own;
    }

    private JsonObject state() {
        return api != null ? api.data : own;
    }

    /** The room of number, made (with no owner data) when no seed names it. */
    JsonObject room(String number) {
        JsonObject data = state();
        if (api != null) {
            return RoomRoutes.room(data, number, RoomRoutes.byNumber(data, number) != null ? RoomRoutes.byNumber(data, number) : user(number));
        }
        if (!data.has("rooms")) {
            data.add("rooms", new JsonArray());
        }
        for (JsonElement e : data.getAsJsonArray("rooms")) {
            if (number.equals(StandInServer.str(e.getAsJsonObject(), "roomnumber"))) {
                return e.getAsJsonObject();
            }
        }
        JsonObject room = new JsonObject();
        room.addProperty("roomnumber", number);
        room.addProperty("userid", number);
        data.getAsJsonArray("rooms").add(room);
        return room;
    }

    /** The list named key of room, made empty when missing. */
    static JsonArray list(JsonObject room, String key) {
        if (!room.has(key)) {
            room.add(key, new JsonArray());
        }
        return room.getAsJsonArray(key);
    }

    static boolean contains(JsonArray list, String value) {
        for (JsonElement e : list) {
            if (e.getAsString().equals(value)) {
                return true;
            }
        }
        return false;
    }

    static void remove(JsonArray list, String value) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).getAsString().equals(value)) {
                list.remove(i);
            }
        }
    }

    /** The API server's user of userid, or null. */
    private JsonObject user(String userid) {
        if (api == null || userid == null) {
            return null;
        }
        JsonArray found = StandInServer.where(api.data.getAsJsonArray("users"), "userid", userid);
        return found.size() > 0 ? found.get(0).getAsJsonObject() : null;
    }

    private static JsonObject frame(String action2) {
        JsonObject o = new JsonObject();
        o.addProperty("action2", action2);
        return o;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject f = new JsonParser().parse(message).getAsJsonObject();
        String action = StandInServer.str(f, "action2");
        Member from = conn.getAttachment();
        if ("into".equals(action)) {
            into(conn, f);
            return;
        }
        if (from == null) {
            return;
        }
        synchronized (this) {
            received.computeIfAbsent(from.room, k -> new ArrayList<>()).add(f);
        }
        Handler handler = handlers.get(action);
        if (handler != null && handler.on(from, f)) {
            return;
        }
        synchronized (lock()) {
            answer(from, action, f);
        }
    }

    private void into(WebSocket conn, JsonObject f) {
        String number = StandInServer.str(f, "roomnumber");
        String userid = StandInServer.str(f, "userid");
        JsonObject welcome;
        Member member;
        synchronized (lock()) {
            JsonObject room = room(number);
            JsonObject user = user(userid);
            String level = user != null && user.has("rank_id") ? StandInServer.str(user, "rank_id") : "1";
            member = new Member(conn, number, userid, StandInServer.str(f, "usernumber"), StandInServer.str(f, "nickname"),
                    StandInServer.str(f, "token"), level);
            if (contains(list(room, "kicks"), userid)) {
                JsonObject kick = frame("kickOut");
                kick.addProperty("code", "kick");
                kick.addProperty("msg", "你已被踢出该房间");
                member.send(kick);
                conn.close();
                return;
            }
            boolean viewer = !userid.equals(StandInServer.str(room, "userid"));
            if (viewer && "1".equals(StandInServer.str(room, "guizu_only")) && (user == null || !user.has("guizhu"))) {
                // A room for nobles only puts out a viewer who has none.
                JsonObject kick = frame("kickOut");
                kick.addProperty("code", "no_guizu");
                kick.addProperty("msg", "该房间仅限贵族进入");
                member.send(kick);
                return;
            }
            if (viewer && "1".equals(StandInServer.str(room, "isPayMode")) && user != null) {
                // A pay-per-time room charges its price on entry; a viewer who can't pay is put out.
                int price = Integer.parseInt(StandInServer.str(room, "room_price"));
                int balance = Integer.parseInt(StandInServer.str(user, "balance"));
                if (balance < price) {
                    JsonObject kick = frame("kickOut");
                    kick.addProperty("code", "sfm_user_no_money");
                    kick.addProperty("msg", "余额不足");
                    member.send(kick);
                    return;
                }
                user.addProperty("balance", String.valueOf(balance - price));
                addPoint(StandInServer.str(room, "userid"), price);
            }
            for (Member old : members) {
                if (old.userid.equals(userid)) {
                    // The same user joining again (another device) pushes the older connection out.
                    members.remove(old);
                    remove(list(room(old.room), "members"), userid);
                    JsonObject cut = frame("userInfoUpdate");
                    cut.addProperty("action", "UAA");
                    cut.addProperty("data", userid + "-" + old.nickname);
                    old.send(cut);
                    old.conn.close();
                }
            }
            conn.setAttachment(member);
            members.add(member);
            JsonArray inside = list(room, "members");
            remove(inside, userid);
            inside.add(userid);
            JsonObject info = new JsonObject();
            info.addProperty("userid", userid);
            info.addProperty("usernumber", member.usernumber);
            info.addProperty("nickname", member.nickname);
            info.addProperty("update_avatar_time", user != null ? StandInServer.str(user, "update_avatar_time") : "0");
            info.addProperty("viplevel", "0");
            info.addProperty("richlevel", Integer.parseInt(level));
            info.addProperty("totalcost", "0");
            JsonObject data = new JsonObject();
            data.add("userinfo", info);
            welcome = frame("welcome");
            welcome.addProperty("nickname", member.nickname);
            welcome.addProperty("data", data.toString());
            welcome.addProperty("totalpeople", String.valueOf(members(number).size()));
            welcome.addProperty("guibin_num", nobles(number));
            welcome.addProperty("uimg", "");
            welcome.addProperty("uimgh", "");
        }
        broadcast(number, welcome);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Member m = conn.getAttachment();
        if (m == null || !members.remove(m)) {
            return;
        }
        synchronized (lock()) {
            remove(list(room(m.room), "members"), m.userid);
        }
        JsonObject bye = frame("bye");
        bye.addProperty("userid", m.userid);
        bye.addProperty("usernumber", m.usernumber);
        bye.addProperty("totalpeople", String.valueOf(members(m.room).size()));
        bye.addProperty("guibin_num", nobles(m.room));
        broadcast(m.room, bye);
    }

    /** How many members of room are nobles (have a guizhu). */
    private String nobles(String room) {
        int n = 0;
        for (Member m : members(room)) {
            JsonObject u = user(m.userid);
            n += u != null && u.has("guizhu") ? 1 : 0;
        }
        return String.valueOf(n);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    /** The server's own answer to a member's frame. */
    private void answer(Member from, String action, JsonObject f) {
        JsonObject room = room(from.room);
        boolean owner = from.userid.equals(StandInServer.str(room, "userid"));
        JsonObject sender = user(from.userid);
        boolean root = sender != null && "1".equals(StandInServer.str(sender, "isrootuser"));
        boolean manager = owner || root || contains(list(room, "admins"), from.userid);
        String msg = StandInServer.str(f, "msg");
        switch (action) {
            case "sendMessage":
                if ("END".equals(msg) || (msg != null && (msg.startsWith("SYS,|") || msg.startsWith("GLBSYS,|")))) {
                    if (!root) {
                        alert(from, "没有权限");
                        return;
                    }
                    JsonObject r = frame("sendGiftResult");
                    r.addProperty("r", msg.startsWith("GLBSYS") ? msg.substring(3) : msg);
                    if ("END".equals(msg)) {
                        room.addProperty("isshowing", "0");
                    }
                    if (msg.startsWith("GLBSYS")) {
                        broadcastAll(r);
                    } else {
                        broadcast(from.room, r);
                    }
                    return;
                }
                if (contains(list(room, "bans"), from.userid)) {
                    alert(from, "你已被禁言");
                    return;
                }
                JsonObject m = frame("getMessage");
                m.addProperty("chatuserinfo", from.userid + "-" + from.nickname + "-" + from.level);
                m.addProperty("to", StandInServer.str(f, "to"));
                m.addProperty("msg", msg);
                m.addProperty("font", "");
                m.addProperty("uimg", "");
                m.addProperty("uimgh", "");
                broadcast(from.room, m);
                return;
            case "sendPrivateMessage":
                JsonObject p = frame("getPrivateMessage");
                p.addProperty("chatuserinfo", from.userid);
                p.addProperty("msg", msg);
                p.addProperty("font", "");
                for (Member to : members(from.room)) {
                    if (to.userid.equals(StandInServer.str(f, "to"))) {
                        to.send(p);
                    }
                }
                return;
            case "sendKickback":
                JsonObject k = frame("kickbackResult");
                k.addProperty("r", "SKK" + from.room + ",|" + from.userid + ",|" + from.nickname + ",|" + from.level);
                k.addProperty("uimg", "");
                k.addProperty("uimgh", "");
                broadcast(from.room, k);
                return;
            case "sendGift":
                sendGift(from, room, f);
                return;
            case "clientAction":
                String what = StandInServer.str(f, "action");
                if ("add_fav".equals(what)) {
                    follow(from.userid, StandInServer.str(room, "userid"));
                    alert(from, "关注成功");
                } else if (owner && ("video_stop".equals(what) || "video_start".equals(what))) {
                    JsonObject u = frame("userInfoUpdate");
                    u.addProperty("action", what);
                    u.addProperty("data", "");
                    broadcast(from.room, u);
                }
                return;
            case "setadmin":
                if (!owner && !root) {
                    alert(from, "没有权限");
                    return;
                }
                String uid = StandInServer.str(f, "currentOptUid");
                JsonArray admins = list(room, "admins");
                JsonObject a = frame("userInfoUpdate");
                a.addProperty("action", contains(admins, uid) ? "setadmindel" : "setadminadd");
                a.addProperty("data", uid);
                if (contains(admins, uid)) {
                    remove(admins, uid);
                } else {
                    admins.add(uid);
                }
                broadcast(from.room, a);
                return;
            case "switchChat":
                if (!manager) {
                    alert(from, "没有权限");
                    return;
                }
                String target = StandInServer.str(f, "userid");
                JsonArray bans = list(room, "bans");
                boolean banned = contains(bans, target);
                if (banned) {
                    remove(bans, target);
                } else {
                    bans.add(target);
                }
                for (Member to : members(from.room)) {
                    if (to.userid.equals(target)) {
                        to.send(frame("switchChat"));
                        alert(to, banned ? "你已被解除禁言" : "你已被禁言");
                    }
                }
                alert(from, banned ? "已解除禁言" : "已禁言");
                return;
            case "kickOut":
                if (!manager) {
                    alert(from, "没有权限");
                    return;
                }
                String out = StandInServer.str(f, "userid");
                JsonArray kicks = list(room, "kicks");
                if (!contains(kicks, out)) {
                    kicks.add(out);
                }
                JsonObject kick = frame("kickOut");
                kick.addProperty("code", "kick");
                kick.addProperty("msg", "你已被踢出该房间");
                for (Member to : members(from.room)) {
                    if (to.userid.equals(out)) {
                        to.send(kick);
                        to.conn.close();
                    }
                }
                alert(from, "已踢出");
                return;
            case "begin_pay_mode":
            case "end_pay_mode":
                if (!owner) {
                    return;
                }
                boolean begin = "begin_pay_mode".equals(action);
                room.addProperty("isPayMode", begin ? "1" : "0");
                JsonObject pay = frame(begin ? "beginPayMode" : "endPayMode");
                if (begin) {
                    pay.addProperty("money", StandInServer.str(room, "room_price"));
                }
                for (Member to : members(from.room)) {
                    if (to != from) {
                        to.send(pay);
                    }
                }
                return;
            default:
                // ping answers and frames of parts the stand-in doesn't play (mic, PK, wan...).
        }
    }

    /**
     * The fly message (gift "3", priced flymsg_price), the service announcement ("65", priced
     * announce_price, to every room) and the skip banner ("90", a fly message that links the room),
     * paid from the sender's balance, each with its banner's look (background under upload/sfm/,
     * text, nine-patch margins, place, stay time) from the config's flymsg_style or announce_style.
     * Other gifts are the gift handler's (see handle).
     */
    private void sendGift(Member from, JsonObject room, JsonObject f) {
        String giftid = StandInServer.str(f, "giftid");
        if (!"3".equals(giftid) && !"65".equals(giftid) && !"90".equals(giftid)) {
            JsonObject fail = frame("sendGiftFail");
            fail.addProperty("msg", "1");
            from.send(fail);
            return;
        }
        JsonObject config = api != null ? api.data.getAsJsonObject("config") : new JsonObject();
        String key = "65".equals(giftid) ? "announce_price" : "flymsg_price";
        JsonObject style = config.getAsJsonObject("65".equals(giftid) ? "announce_style" : "flymsg_style");
        int price = config.has(key) ? Integer.parseInt(StandInServer.str(config, key)) : 0;
        JsonObject user = user(from.userid);
        int balance = user != null ? Integer.parseInt(StandInServer.str(user, "balance")) : 0;
        if (user == null || balance < price) {
            JsonObject fail = frame("sendGiftFail");
            fail.addProperty("msg", "1");
            from.send(fail);
            return;
        }
        balance -= price;
        user.addProperty("balance", String.valueOf(balance));
        String anchor = StandInServer.str(room, "userid");
        String point = String.valueOf(addPoint(anchor, price));
        JsonObject anchorUser = user(anchor);
        String toyue = anchorUser != null ? StandInServer.str(anchorUser, "balance") : "0";
        String words = StandInServer.str(f, "giftwords");
        if ("65".equals(giftid)) {
            JsonObject a = frame("announce");
            style.entrySet().forEach(e -> a.add(e.getKey(), e.getValue()));
            a.addProperty("msg", "SAN" + from.room + ",|" + words + ",|" + from.nickname + ",|" + from.userid + ",|"
                    + from.level + ",|" + balance + ",|" + point + ",|" + toyue);
            broadcastAll(a);
            return;
        }
        JsonObject r = frame("sendGiftResult");
        style.entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
        r.addProperty("r", "SFM" + from.room + ",|" + words + ",|" + from.level + ",|" + from.userid + ",|"
                + from.nickname + ",|" + balance + ",|" + point + ",|" + toyue);
        r.addProperty("uimg", "");
        r.addProperty("uimgh", "");
        if ("90".equals(giftid)) {
            r.addProperty("skiproomnumber", from.room);
            broadcastAll(r);
        } else {
            broadcast(from.room, r);
        }
    }

    /** Adds amount to the points of userid; its new points (0 without a user). */
    private int addPoint(String userid, int amount) {
        JsonObject u = user(userid);
        if (u == null) {
            return 0;
        }
        int point = Integer.parseInt(u.has("point") ? StandInServer.str(u, "point") : "0") + amount;
        u.addProperty("point", String.valueOf(point));
        // totalpoint: all that was ever earned, as GiftRoutes keeps it (the finish screen's gains).
        u.addProperty("totalpoint", String.valueOf(Integer.parseInt(u.has("totalpoint") ? StandInServer.str(u, "totalpoint") : "0") + amount));
        return point;
    }

    /** Whether from follows to in the API state (its "follows" {from, to} pairs). */
    static boolean follows(JsonObject data, String from, String to) {
        return data.has("follows") && StandInServer.where(StandInServer.where(data.getAsJsonArray("follows"), "from", from), "to", to).size() > 0;
    }

    /** Makes userid follow anchor in the API state. */
    private void follow(String userid, String anchor) {
        if (api == null || userid.equals(anchor) || follows(api.data, userid, anchor)) {
            return;
        }
        if (!api.data.has("follows")) {
            api.data.add("follows", new JsonArray());
        }
        JsonObject pair = new JsonObject();
        pair.addProperty("from", userid);
        pair.addProperty("to", anchor);
        api.data.getAsJsonArray("follows").add(pair);
    }

    private static void alert(Member to, String msg) {
        JsonObject a = frame("infoAlert");
        a.addProperty("msg", msg);
        to.send(a);
    }
}
