/*
 * Part of the stand-in for the app's server (see StandInServer): the paths of the home lists and the other shells.
 * The lists are made from the rooms (seed-room.json, with the rooms the anchors open) and their
 * anchors; where a room stands comes from the room itself (city, citycode) or from the anchor's
 * place in seed-home.json. The room-by-password lookup (get_roomnumber) is RoomRoutes'.
 */
package standin;

import static standin.StandInServer.fail;
import static standin.StandInServer.ok;
import static standin.StandInServer.str;
import static standin.StandInServer.where;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

class HomeRoutes {

    static void register(StandInServer s) {
        s.seed("seed-home.json");
        JsonObject d = s.data;
        // Live rooms first, the fullest first; then the anchors who are resting.
        s.route("w11/live/list/hot", req -> lives(d, req, room -> true,
                Comparator.comparing((JsonObject room) -> !live(room)).thenComparing(room -> -members(room))));
        // The rooms opened last first.
        s.route("w11/live/list/new", req -> lives(d, req, room -> true,
                Comparator.comparing((JsonObject room) -> nz(str(room, "starttime"))).reversed()));
        s.route("w11/live/list/follow", req -> {
            JsonObject me = s.user(req);
            if (me == null) {
                return fail("401", "请重新登录");
            }
            Set<String> follows = follows(d, me);
            return lives(d, req, room -> follows.contains(str(room, "userid")),
                    Comparator.comparing((JsonObject room) -> !live(room)).thenComparing(room -> -members(room)));
        });
        // City "0" is a device that could not be located: it gets the rooms of every city.
        s.route("w11/live/list/nearby/", req -> lives(d, req,
                room -> "0".equals(req.tail) || req.tail.equals(place(d, room, "citycode")),
                Comparator.comparing((JsonObject room) -> !live(room)).thenComparing(room -> -members(room))));
        s.route("w11/game/list", req -> {
            JsonArray games = new JsonArray();
            for (JsonElement e : d.getAsJsonArray("games")) {
                JsonObject game = e.getAsJsonObject().deepCopy();
                JsonObject room = room(d, str(game, "roomnumber"));
                // The games played in a room ("room") are those whose room is live now.
                if ("room".equals(req.param("datatype")) && (room == null || !live(room))) {
                    continue;
                }
                game.addProperty("online", room == null ? 0 : members(room));
                game.addProperty("icon", Routes.base(req) + str(game, "icon"));
                game.addProperty("imgbig", Routes.base(req) + str(game, "imgbig"));
                games.add(game);
            }
            return ok(games);
        });
    }

    /** The page the request asks for of the rooms that pass filter, in order, as LiveItems. */
    private static JsonObject lives(JsonObject d, StandInServer.Req req, Predicate<JsonObject> filter, Comparator<JsonObject> order) {
        List<JsonObject> rooms = new ArrayList<>();
        for (JsonElement e : d.getAsJsonArray("rooms")) {
            if (filter.test(e.getAsJsonObject()) && anchor(d, e.getAsJsonObject()) != null) {
                rooms.add(e.getAsJsonObject());
            }
        }
        rooms.sort(order);
        JsonArray items = new JsonArray();
        for (JsonObject room : rooms) {
            items.add(item(d, room, req));
        }
        return ok(StandInServer.page(items, req));
    }

    /** A room as a LiveItem: its state, where it is, its audience and its anchor. */
    private static JsonObject item(JsonObject d, JsonObject room, StandInServer.Req req) {
        JsonObject anchor = anchor(d, room);
        JsonObject item = new JsonObject();
        item.addProperty("id", str(room, "roomnumber"));
        // A resting room's endtime is when it ended, or when it started if no end was kept.
        item.addProperty("endtime", live(room) ? "" : nz(str(room, "endtime")).isEmpty() ? str(room, "starttime") : str(room, "endtime"));
        item.addProperty("location", place(d, room, "city"));
        item.addProperty("lat", place(d, room, "lat"));
        item.addProperty("lng", place(d, room, "lng"));
        item.addProperty("people_num", String.valueOf(members(room)));
        item.addProperty("isPayMode", nz(str(room, "isPayMode")));
        JsonObject a = new JsonObject();
        for (String key : new String[]{"userid", "nickname", "gender", "rank_id", "update_avatar_time", "vip_util"}) {
            a.addProperty(key, str(anchor, key));
        }
        a.addProperty("haoma", str(room, "roomnumber"));
        a.addProperty("pwd", nz(str(room, "pwd")));
        a.addProperty("live_banner", Routes.base(req) + "upload/live/" + str(anchor, "userid") + ".png");
        item.add("anchor", a);
        return item;
    }

    /** Live: showing, and not ended. */
    private static boolean live(JsonObject room) {
        return "1".equals(str(room, "isshowing")) && nz(str(room, "endtime")).isEmpty();
    }

    private static int members(JsonObject room) {
        return room.has("members") ? room.getAsJsonArray("members").size() : 0;
    }

    private static JsonObject anchor(JsonObject d, JsonObject room) {
        JsonArray found = where(d.getAsJsonArray("users"), "userid", str(room, "userid"));
        return found.size() > 0 ? found.get(0).getAsJsonObject() : null;
    }

    private static JsonObject room(JsonObject d, String number) {
        JsonArray found = where(d.getAsJsonArray("rooms"), "roomnumber", number);
        return found.size() > 0 ? found.get(0).getAsJsonObject() : null;
    }

    /**
     * The room's city, citycode, lat or lng: the room's own when it has one (a room opened with a
     * city name gets that city's code from the regions), else the anchor's place, else "".
     */
    private static String place(JsonObject d, JsonObject room, String key) {
        if (room.has(key) && !nz(str(room, key)).isEmpty()) {
            return str(room, key);
        }
        if ("citycode".equals(key) && room.has("city")) {
            JsonArray region = where(where(d.getAsJsonArray("regions"), "region_type", "2"), "region_name", str(room, "city"));
            if (region.size() > 0) {
                return str(region.get(0).getAsJsonObject(), "code");
            }
        }
        JsonArray found = where(d.getAsJsonArray("anchor_places"), "userid", str(room, "userid"));
        return found.size() > 0 ? nz(str(found.get(0).getAsJsonObject(), key)) : "";
    }

    /** The userids me follows: the user's own list and the follow pairs from me. */
    private static Set<String> follows(JsonObject d, JsonObject me) {
        Set<String> ids = new LinkedHashSet<>();
        if (me.has("follows")) {
            for (JsonElement id : me.getAsJsonArray("follows")) {
                ids.add(id.getAsString());
            }
        }
        if (d.has("follows")) {
            for (JsonElement pair : where(d.getAsJsonArray("follows"), "from", str(me, "userid"))) {
                ids.add(str(pair.getAsJsonObject(), "to"));
            }
        }
        return ids;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
