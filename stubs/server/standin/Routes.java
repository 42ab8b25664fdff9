/*
 * Part of the stand-in for the app's server (see StandInServer): the paths of the start, the
 * launcher and the claw-machine home.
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
import java.util.zip.CRC32;
import java.util.zip.Deflater;

class Routes {

    static void register(StandInServer s) {
        JsonObject d = s.data;
        s.route("zww/action.php#app_update", req -> {
            JsonObject latest = d.getAsJsonObject("app_version");
            if (compareVersion(str(latest, "version"), req.param("version")) <= 0) {
                return fail("201", "已是最新版本");
            }
            JsonObject o = ok();
            o.addProperty("version", str(latest, "version"));
            o.addProperty("version_must", str(latest, "version_must"));
            o.addProperty("url", base(req) + str(latest, "url"));
            o.addProperty("weburl", str(latest, "weburl"));
            return o;
        });
        s.route("w11/config", req -> {
            JsonObject o = ok(d.get("levels"));
            o.add("config", d.get("config"));
            return o;
        });
        s.route("w11/ios_welcome", req -> {
            JsonArray images = new JsonArray();
            for (JsonElement e : d.getAsJsonArray("welcome")) {
                images.add(base(req) + e.getAsString() + "?w=" + req.param("width") + "&h=" + req.param("height"));
            }
            return ok(images);
        });
        // The hot list asks for its banners without a type: those are the home page's ("home").
        s.route("w11/adbanner", req -> {
            JsonArray banners = where(d.getAsJsonArray("banners"), "type",
                    req.param("type") == null ? "home" : req.param("type")).deepCopy();
            for (JsonElement b : banners) {
                String url = str(b.getAsJsonObject(), "url");
                b.getAsJsonObject().addProperty("url", url.isEmpty() ? "" : base(req) + url);
            }
            return ok(banners);
        });
        s.route("w11/wwj_list", req -> {
            JsonArray machines = where(d.getAsJsonArray("machines"), "parentid", req.param("parentid")).deepCopy();
            for (JsonElement m : machines) {
                String url = str(m.getAsJsonObject(), "url");
                m.getAsJsonObject().addProperty("url", url.isEmpty() ? "" : base(req) + url);
            }
            return ok(StandInServer.page(machines, req));
        });
        s.route("w11/users", req -> {
            JsonObject user = s.user(req);
            if (user == null) {
                return fail("401", "请重新登录");
            }
            JsonObject o = user.deepCopy();
            o.remove("password");
            o.addProperty("api_code", "200");
            o.addProperty("code", "200");
            return o;
        });
        s.route("w11/gift/cate", req -> ok(d.get("giftcates")));
        s.route("w11/gift/list", req -> ok(StandInServer.page(d.getAsJsonArray("gifts"), req)));
        s.route("w11/horse/list", req -> ok(d.get("horsegroups")));
        s.route("w11/region/province", req -> ok(where(d.getAsJsonArray("regions"), "region_type", "1")));
        s.route("w11/region/cities", req -> ok(where(d.getAsJsonArray("regions"), "region_type", "2")));
        s.route("w11/region/city/", req -> ok(where(d.getAsJsonArray("regions"), "parent_id", req.tail)));
        s.route("upload/", req -> png(req.path));
        AccountRoutes.register(s);
        HomeRoutes.register(s);
        RoomRoutes.register(s);
        GiftRoutes.register(s);
        PersonalRoutes.register(s);
        MoneyRoutes.register(s);
        FeedRoutes.register(s);
        ChatRoutes.register(s);
    }

    /** The address the app reached this server under, ending with "/". */
    static String base(StandInServer.Req req) {
        return "http://" + req.header("Host") + "/";
    }

    /** 1 when a is newer than b, 0 when equal, -1 when older; parts compared as numbers. */
    static int compareVersion(String a, String b) {
        String[] x = a.split("\\."), y = (b == null ? "0" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D.*", "0")) : 0;
            if (p != q) {
                return p > q ? 1 : -1;
            }
        }
        return 0;
    }

    /** A 64x64 picture in one colour made from the path, so each picture tells itself apart. */
    static byte[] png(String path) {
        int rgb = path.hashCode() & 0xFFFFFF | 0x404040;
        int size = 64;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write(rgb >> 16 & 0xFF);
                raw.write(rgb >> 8 & 0xFF);
                raw.write(rgb & 0xFF);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        byte[] buf = new byte[65536];
        int n = deflater.deflate(buf);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", java.util.Arrays.copyOf(buf, n));
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes();
        out.write(data.length >>> 24);
        out.write(data.length >>> 16);
        out.write(data.length >>> 8);
        out.write(data.length);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write((int) (c >>> 24));
        out.write((int) (c >>> 16));
        out.write((int) (c >>> 8));
        out.write((int) c);
    }
}
