/*
 * Part of the stand-in for the app's server (see StandInServer): the paths of money, the shop and the dolls.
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

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Function;

class MoneyRoutes {

    static void register(StandInServer s) {
        s.seed("seed-money.json");
        JsonObject d = s.data;
        JsonObject config = d.getAsJsonObject("config");
        // The rates and the customer-service number of AppConfig, where the seed leaves them out.
        String[][] defaults = {{"chongzhi_bili", "10"}, {"duihuan_bili", "0.1"}, {"point_name", "积分"},
                {"kefu_phone_number", str(config, "phone_number")}};
        for (String[] kv : defaults) {
            if (!config.has(kv[0])) {
                config.addProperty(kv[0], kv[1]);
            }
        }
        d.getAsJsonArray("banners").addAll(d.getAsJsonArray("market_banners"));

        // Recharge: an order is made and stays unpaid until the pay platform says otherwise,
        // which the billing stand-ins never do.
        s.route("w11/pay_give_config", req -> ok(d.get("pay_give_config")));
        s.route("w11/charge", req -> charge(s, req, req.param("par1")));
        for (String platform : new String[]{"wx", "zfb", "ll"}) {
            s.route("w11/charge/" + platform + "/android", req -> charge(s, req, platform));
        }
        s.route("w11/goto/h5pay", req -> {
            JsonObject user = s.user(req);
            String extra = req.param("extra");
            JsonObject payer = user != null ? user : extra == null ? null
                    : first(where(d.getAsJsonArray("users"), "usernumber", extra.split("_")[0]));
            if (payer == null) {
                return html("支付", "<p>请先登录</p>");
            }
            String platform = "alipay".equals(req.param("type")) ? "zfb" : "wx";
            JsonObject order = order(d, payer, req.param("amount"), platform, req.param("paytype"));
            return html("支付", "<p>订单 " + str(order, "pay_trade_no") + "</p><p>金额 " + str(order, "amount")
                    + " 元</p><p id=\"status\">未支付</p><p>请在" + ("zfb".equals(platform) ? "支付宝" : "微信") + "中完成支付</p>");
        });
        s.route("w11/usercharge", req -> withUser(s, req, user -> ok(page(newestFirst(where(d.getAsJsonArray("charges"), "userid", str(user, "userid"))), req))));

        // Gifts sent and received (the gift log that the room keeps).
        s.route("w11/user/gift/send/list", req -> withUser(s, req, user -> giftList(d, req, "consumer_id", str(user, "userid"))));
        s.route("w11/user/gift/receive/list", req -> withUser(s, req, user -> giftList(d, req, "receiver_id", str(user, "userid"))));
        s.route("iumobile/h5/game_bet.php", req -> {
            JsonObject user = s.user(req);
            if (user == null) {
                return html("游戏记录", "<p>请先登录</p>");
            }
            StringBuilder rows = new StringBuilder();
            for (JsonElement e : where(d.getAsJsonArray("game_earnings"), "userid", str(user, "userid"))) {
                JsonObject g = e.getAsJsonObject();
                rows.append("<tr><td>").append(str(g, "date")).append("</td><td>").append(str(g, "name"))
                        .append("</td><td>").append(str(g, "money")).append("</td></tr>");
            }
            return html("游戏记录", rows.length() == 0 ? "<p>暂无记录</p>" : "<table>" + rows + "</table>");
        });

        // Earnings: points are withdrawn as money, or exchanged for balance.
        s.route("w11/withdraw-time", req -> withUser(s, req, user -> {
            JsonObject o = ok();
            for (String key : d.getAsJsonObject("withdraw_config").keySet()) {
                o.add(key, d.getAsJsonObject("withdraw_config").get(key));
            }
            JsonArray mine = where(d.getAsJsonArray("withdraws"), "user_id", str(user, "userid"));
            o.addProperty("count", String.valueOf(mine.size()));
            return o;
        }));
        s.route("w11/withdraw", req -> withUser(s, req, user -> withdraw(d, req, user)));
        s.route("w11/withdraw/list", req -> withUser(s, req, user -> ok(page(newestFirst(where(d.getAsJsonArray("withdraws"), "user_id", str(user, "userid"))), req))));
        s.route("w11/exchange", req -> withUser(s, req, user -> exchange(d, req, user)));
        s.route("w11/exchange/list", req -> withUser(s, req, user -> ok(page(newestFirst(where(d.getAsJsonArray("exchanges"), "user_id", str(user, "userid"))), req))));
        s.route("w11/game/shouyi", req -> withUser(s, req, user -> {
            JsonObject o = ok();
            JsonObject earnings = earnings(d, user);
            for (String key : earnings.keySet()) {
                o.add(key, earnings.get(key));
            }
            return o;
        }));
        s.route("w11/game/shouyi_jilu", req -> withUser(s, req, user -> ok(page(inRange(where(d.getAsJsonArray("game_earnings"), "userid", str(user, "userid")), req), req))));
        s.route("w11/my/shows", req -> withUser(s, req, user -> ok(page(where(d.getAsJsonArray("xingtan_users"), "inviter", str(user, "userid")), req))));
        for (String kind : new String[]{"yongjin", "tuiguang"}) {
            s.route("w11/xingtan/" + kind, req -> withUser(s, req, user -> ok(page(inRange(
                    where(where(d.getAsJsonArray("xingtan_earnings"), "userid", str(user, "userid")), "kind", kind), req), req))));
        }

        // Mounts, pretty numbers and VIP, paid from the balance.
        s.route("w11/horse/buy/", req -> withUser(s, req, user -> {
            JsonObject horse = null;
            for (JsonElement g : d.getAsJsonArray("horsegroups")) {
                horse = horse != null ? horse : first(where(g.getAsJsonObject().getAsJsonArray("horses"), "id", req.tail));
            }
            if (horse == null) {
                return fail("404", "座驾不存在");
            }
            return buy(d, req, user, horse, "user_horses", "horse", "horse_id", str(horse, "id"));
        }));
        s.route("w11/users/horse", req -> withUser(s, req, user -> ok(owned(d, "user_horses", user))));
        s.route("w11/users/horse/active/", req -> withUser(s, req, user -> activate(d, "user_horses", user, req.tail)));
        s.route("w11/haoma/list", req -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : d.getAsJsonArray("haoma")) {
                JsonObject h = e.getAsJsonObject();
                if (!sold(d, str(h, "haoma")) && (req.param("digit") == null || str(h, "haoma").length() == req.intParam("digit", 0))
                        && inBand(Integer.parseInt(str(h, "price")), req.intParam("price", 0))) {
                    out.add(h);
                }
            }
            if (req.param("sort") != null) {
                java.util.List<JsonElement> sorted = new java.util.ArrayList<>();
                out.forEach(sorted::add);
                sorted.sort(java.util.Comparator.comparingInt(e -> Integer.parseInt(str(e.getAsJsonObject(), "price"))));
                if ("desc".equals(req.param("sort"))) {
                    java.util.Collections.reverse(sorted);
                }
                out = new JsonArray();
                sorted.forEach(out::add);
            }
            return ok(page(out, req));
        });
        s.route("w11/haoma/buy/", req -> withUser(s, req, user -> {
            JsonObject haoma = first(where(d.getAsJsonArray("haoma"), "haoma", req.tail));
            if (haoma == null || sold(d, req.tail)) {
                return fail("404", "靓号已售出");
            }
            return buy(d, req, user, haoma, "user_haoma", "haoma_info", "haoma", req.tail);
        }));
        s.route("w11/users/haoma", req -> withUser(s, req, user -> ok(owned(d, "user_haoma", user))));
        s.route("w11/users/haoma/active/", req -> withUser(s, req, user -> activate(d, "user_haoma", user, req.tail)));
        s.route("w11/haoma/renew/", req -> withUser(s, req, user -> {
            JsonObject mine = first(where(owned(d, "user_haoma", user), "id", req.tail));
            if (mine == null) {
                return fail("404", "靓号不存在");
            }
            return buy(d, req, user, mine.getAsJsonObject("haoma_info"), "user_haoma", "haoma_info", "haoma", str(mine, "haoma"));
        }));
        s.route("w11/vip/list", req -> {
            JsonObject o = ok(d.get("vips"));
            JsonArray types = new JsonArray();
            for (JsonElement e : d.getAsJsonArray("vip_types")) {
                JsonObject t = e.getAsJsonObject().deepCopy();
                t.add("data", where(d.getAsJsonArray("vips"), "typeid", str(t, "id")));
                types.add(t);
            }
            o.add("type", types);
            return o;
        });
        s.route("w11/vip/buy/", req -> withUser(s, req, user -> {
            JsonObject vip = first(where(d.getAsJsonArray("vips"), "id", req.tail));
            if (vip == null) {
                return fail("404", "会员不存在");
            }
            JsonObject to = receiver(d, req, user);
            if (to == null) {
                return fail("404", "用户不存在");
            }
            String refused = pay(user, str(vip, "price"));
            if (refused != null) {
                return fail("201", refused);
            }
            long now = System.currentTimeMillis() / 1000;
            long from = Math.max(now, to.has("vip_util") ? to.get("vip_util").getAsLong() : 0);
            to.addProperty("vip_util", String.valueOf(from + days(vip) * 86400L));
            return okMsg("购买成功");
        }));

        // Dolls won, their exchange for points and their shipping.
        s.route("w11/mydolls", req -> withUser(s, req, user -> {
            JsonArray mine = where(d.getAsJsonArray("dolls"), "userid", str(user, "userid"));
            JsonObject o = ok();
            o.add("data_hold", where(mine, "state", "hold"));
            o.add("data_delivered", page(where(mine, "state", "delivered"), req));
            boolean baoyou = where(mine, "state", "hold").size() >= config.get("zww_express_wwcount").getAsInt();
            o.addProperty("baoyou", baoyou ? "yes" : "no");
            boolean payed = false;
            for (JsonElement c : where(d.getAsJsonArray("charges"), "userid", str(user, "userid"))) {
                payed |= c.getAsJsonObject().get("status").getAsInt() == 1;
            }
            o.addProperty("payed", payed ? "1" : "0");
            o.addProperty("pay1", "0");
            o.addProperty("pay2", "0");
            o.addProperty("youfei", baoyou ? "0" : str(config, "zww_express_money"));
            o.addProperty("reason", str(config, "zww_express_duihuan_tip"));
            return o;
        }));
        s.route("w11/mydolls_exchange", req -> withUser(s, req, user -> {
            JsonObject doll = first(where(where(d.getAsJsonArray("dolls"), "userid", str(user, "userid")), "id", req.param("id")));
            if (doll == null || !"hold".equals(str(doll, "state"))) {
                return fail("404", "娃娃不存在");
            }
            d.getAsJsonArray("dolls").remove(doll);
            user.addProperty("point", add(str(user, "point"), str(doll, "point")));
            return okMsg("兑换成功，获得" + str(doll, "point") + str(config, "money_name2"));
        }));
        s.route("w11/mydolls_fahuo", req -> withUser(s, req, user -> {
            JsonArray held = where(where(d.getAsJsonArray("dolls"), "userid", str(user, "userid")), "state", "hold");
            if (held.size() == 0) {
                return fail("201", "没有可发货的娃娃");
            }
            if (first(where(d.getAsJsonArray("addresses"), "userid", str(user, "userid"))) == null) {
                return fail("202", "请先填写收货地址");
            }
            if (held.size() < config.get("zww_express_wwcount").getAsInt()) {
                return fail("203", "未满" + str(config, "zww_express_wwcount") + "个娃娃，需支付邮费");
            }
            for (JsonElement e : held) {
                e.getAsJsonObject().addProperty("state", "delivered");
                e.getAsJsonObject().addProperty("time", date(System.currentTimeMillis()));
            }
            return okMsg("申请发货成功");
        }));
        s.route("w11/fahuo_address", req -> withUser(s, req, user -> {
            JsonObject a = first(where(d.getAsJsonArray("addresses"), "userid", str(user, "userid")));
            return a == null ? fail("201", "暂无收货地址") : ok(a);
        }));
        s.route("w11/fahuo_address_save", req -> withUser(s, req, user -> {
            String[] keys = {"shouhuo_name", "shouhuo_mobile", "province", "city", "area", "shouhuo_address"};
            for (String key : keys) {
                if (req.param(key) == null || req.param(key).trim().isEmpty()) {
                    return fail("201", "请填写完整的收货地址");
                }
            }
            if (!req.param("shouhuo_mobile").matches("1\\d{10}")) {
                return fail("202", "手机号码格式不正确");
            }
            JsonObject a = first(where(d.getAsJsonArray("addresses"), "userid", str(user, "userid")));
            if (a == null) {
                a = new JsonObject();
                a.addProperty("userid", str(user, "userid"));
                d.getAsJsonArray("addresses").add(a);
            }
            for (String key : keys) {
                a.addProperty(key, req.param(key));
            }
            return okMsg("保存成功");
        }));

        // The doll shop.
        s.route("w11/goods_list", req -> ok(where(d.getAsJsonArray("goods"), "category", req.param("category"))));
        s.route("w11/goods_detail", req -> {
            JsonObject goods = first(where(d.getAsJsonArray("goods"), "id", req.param("id")));
            return goods == null ? fail("404", "商品不存在") : ok(goods);
        });
    }

    /** The unsold pretty numbers that hold the request's condition (w11/search with type=haoma). */
    static Object searchHaoma(StandInServer s, StandInServer.Req req) {
        String condition = req.param("condition") == null ? "" : req.param("condition");
        JsonArray out = new JsonArray();
        for (JsonElement e : s.data.getAsJsonArray("haoma")) {
            if (str(e.getAsJsonObject(), "haoma").contains(condition) && !sold(s.data, str(e.getAsJsonObject(), "haoma"))) {
                out.add(e);
            }
        }
        return ok(page(out, req));
    }

    /** Answers with the request's user, or asks to log in again. */
    private static Object withUser(StandInServer s, StandInServer.Req req, Function<JsonObject, Object> answer) {
        JsonObject user = s.user(req);
        return user == null ? fail("598", "请重新登录") : answer.apply(user);
    }

    private static JsonObject okMsg(String msg) {
        JsonObject o = ok();
        o.addProperty("api_msg", msg);
        o.addProperty("msg", msg);
        return o;
    }

    private static JsonObject first(JsonArray list) {
        return list.size() == 0 ? null : list.get(0).getAsJsonObject();
    }

    private static JsonArray newestFirst(JsonArray list) {
        JsonArray out = new JsonArray();
        for (int i = list.size() - 1; i >= 0; i--) {
            out.add(list.get(i));
        }
        return out;
    }

    /** Now in seconds, as the record lists carry their times. */
    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    private static String date(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    private static String add(String a, String b) {
        return new BigDecimal(a == null ? "0" : a).add(new BigDecimal(b)).stripTrailingZeros().toPlainString();
    }

    private static String html(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    /** Makes an unpaid recharge order for amount RMB on platform (wx, zfb, ll). */
    private static JsonObject order(JsonObject d, JsonObject user, String amount, String platform, String payType) {
        JsonArray charges = d.getAsJsonArray("charges");
        BigDecimal rmb = new BigDecimal(amount);
        BigDecimal give = BigDecimal.ZERO;
        for (JsonElement e : d.getAsJsonArray("pay_give_config")) {
            if (new BigDecimal(str(e.getAsJsonObject(), "rmb")).compareTo(rmb) == 0) {
                give = new BigDecimal(str(e.getAsJsonObject(), "give_balance"));
            }
        }
        JsonObject order = new JsonObject();
        order.addProperty("id", String.valueOf(charges.size() + 1));
        order.addProperty("userid", str(user, "userid"));
        order.addProperty("amount", rmb.stripTrailingZeros().toPlainString());
        order.addProperty("balanceadd", rmb.multiply(d.getAsJsonObject("config").get("chongzhi_bili").getAsBigDecimal()).add(give).stripTrailingZeros().toPlainString());
        order.addProperty("pay_platform", platform);
        order.addProperty("pay_type", payType == null ? "balance" : payType);
        order.addProperty("pay_trade_no", "T" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + (charges.size() + 1));
        order.addProperty("status", 0);
        order.addProperty("remark", payType == null ? "充值" : payType);
        order.addProperty("created_at", now());
        charges.add(order);
        return order;
    }

    private static Object charge(StandInServer s, StandInServer.Req req, String platform) {
        JsonObject user = s.user(req);
        if (user == null) {
            return fail("598", "请重新登录");
        }
        try {
            if (new BigDecimal(req.param("amount")).signum() <= 0) {
                return fail("201", "充值金额不正确");
            }
        } catch (RuntimeException e) {
            return fail("201", "充值金额不正确");
        }
        JsonObject order = order(s.data, user, req.param("amount"), platform, req.param("paytype"));
        if (req.param("showuserid") != null) {
            order.addProperty("showuserid", req.param("showuserid"));
        }
        String base = Routes.base(req);
        String no = str(order, "pay_trade_no");
        JsonObject o = ok();
        if ("wx".equals(platform)) {
            o.addProperty("appid", "YOUR_WECHAT_APP_ID");
            o.addProperty("partnerid", "1900000109");
            o.addProperty("prepayid", "wx" + no);
            o.addProperty("noncestr", Integer.toHexString(no.hashCode()));
            o.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
            o.addProperty("package", "Sign=WXPay");
            // The sign is the hex form of Java's String.hashCode of the trade number followed by
            // "wx", not a WeChat Pay signature computed over the request fields with a merchant
            // key, so WeChat would reject any payment started with these values.
            o.addProperty("sign", Integer.toHexString((no + "wx").hashCode()).toUpperCase());
        } else if ("zfb".equals(platform)) {
            o.addProperty("seller_email", "pay@example.com");
            o.addProperty("partner", "2088000000000000");
            o.addProperty("private_key", "");
            o.addProperty("notify_url", base + "w11/notify/zfb");
            o.addProperty("orderid", no);
            o.addProperty("info_order", str(order, "remark"));
        } else {
            o.addProperty("oid_partner", "201408071000001546");
            o.addProperty("busi_partner", "101001");
            o.addProperty("no_order", no);
            o.addProperty("dt_order", no.substring(1, 15));
            o.addProperty("name_goods", str(order, "remark"));
            o.addProperty("info_order", str(order, "remark"));
            o.addProperty("money_order", str(order, "amount"));
            o.addProperty("notify_url", base + "w11/notify/ll");
            o.addProperty("user_id", str(user, "userid"));
            o.addProperty("valid_order", "30");
            o.addProperty("sign_type", "MD5");
            // The response declares sign_type MD5, but the sign is the hex form of
            // String.hashCode, which is at most 8 hex digits, not a 32-digit MD5 digest of the
            // order fields, so it would fail a check against that declared scheme.
            o.addProperty("sign", Integer.toHexString((no + "ll").hashCode()));
            o.addProperty("risk_item", "{}");
            o.addProperty("app_request", "1");
        }
        return o;
    }

    /** The user's fields that gift records show. */
    private static JsonObject brief(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String key : new String[]{"userid", "usernumber", "nickname", "avatar", "rank_id", "vip_util", "gender", "update_avatar_time"}) {
            if (u.has(key)) {
                o.add(key, u.get(key));
            }
        }
        return o;
    }

    private static Object giftList(JsonObject d, StandInServer.Req req, String side, String userid) {
        JsonArray items = new JsonArray();
        for (JsonElement e : newestFirst(where(d.getAsJsonArray("giftlog"), side, userid))) {
            JsonObject r = e.getAsJsonObject();
            JsonObject gift = new JsonObject();
            gift.addProperty("id", str(r, "item_id"));
            gift.addProperty("name", str(r, "giftname"));
            gift.addProperty("icon", str(r, "giftimage"));
            gift.addProperty("price", str(r, "item_all_balance"));
            JsonObject item = new JsonObject();
            item.addProperty("id", str(r, "id"));
            item.addProperty("userItem", str(r, "item_num"));
            item.add("item", gift);
            item.add("consumer", brief(first(where(d.getAsJsonArray("users"), "userid", str(r, "consumer_id")))));
            item.add("receiver", brief(first(where(d.getAsJsonArray("users"), "userid", str(r, "receiver_id")))));
            item.addProperty("receiver_got_ticket", str(r, "receiver_got_ticket"));
            try {
                item.addProperty("created_at", String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str(r, "created_at")).getTime() / 1000));
            } catch (java.text.ParseException ex) {
                throw new IllegalStateException(ex);
            }
            items.add(item);
        }
        JsonObject o = ok();
        o.add("items", page(items, req));
        return o;
    }

    private static JsonObject earnings(JsonObject d, JsonObject user) {
        JsonObject e = first(where(d.getAsJsonArray("earnings"), "userid", str(user, "userid")));
        if (e == null) {
            e = new JsonObject();
            e.addProperty("userid", str(user, "userid"));
            for (String key : new String[]{"total", "xingtan_tixian", "xingtan_chongzhi", "taifei", "choushui"}) {
                e.addProperty(key, "0");
            }
            e.addProperty("gailv", "0%");
            d.getAsJsonArray("earnings").add(e);
        }
        return e;
    }

    /** The earnings field that moneyfrom names: game, xingtan_tixian or xingtan_chongzhi. */
    private static String earningsField(String moneyfrom) {
        return "game".equals(moneyfrom) ? "total" : moneyfrom;
    }

    /** Records between the request's start and end dates (yyyy-MM-dd, either may be left out). */
    private static JsonArray inRange(JsonArray list, StandInServer.Req req) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list) {
            String date = str(e.getAsJsonObject(), "date");
            if ((empty(req.param("start")) || date.compareTo(req.param("start")) >= 0)
                    && (empty(req.param("end")) || date.compareTo(req.param("end")) <= 0)) {
                out.add(e);
            }
        }
        return out;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Withdraws points (type=point, amount in RMB at JF_TIXIAN points each) or a whole earnings
     * field (moneyfrom). The account must have a mobile, a verified identity and WeChat bound.
     */
    private static Object withdraw(JsonObject d, StandInServer.Req req, JsonObject user) {
        if (empty(str(user, "mobile"))) {
            return fail("105", "请先绑定手机");
        }
        if (!"3".equals(str(user, "person_verify"))) {
            return fail("103", "请先实名认证");
        }
        boolean wx = false;
        for (JsonElement o : user.getAsJsonArray("oauths")) {
            wx |= "4".equals(str(o.getAsJsonObject(), "type"));
        }
        if (!wx) {
            return fail("104", "请先绑定微信");
        }
        BigDecimal amount;
        if (req.param("moneyfrom") != null) {
            JsonObject earnings = earnings(d, user);
            String field = earningsField(req.param("moneyfrom"));
            amount = new BigDecimal(str(earnings, field));
            if (amount.signum() <= 0) {
                return fail("201", "没有可提现的收益");
            }
            earnings.addProperty(field, "0");
        } else {
            JsonObject limits = d.getAsJsonObject("withdraw_config");
            amount = new BigDecimal(req.param("amount") == null ? "0" : req.param("amount"));
            BigDecimal points = amount.multiply(limits.get("JF_TIXIAN").getAsBigDecimal());
            if (amount.signum() <= 0 || points.intValue() < limits.get("XNB_TI_MIN").getAsInt()) {
                return fail("201", "未达到最低提现额度");
            }
            if (points.compareTo(new BigDecimal(str(user, "point"))) > 0) {
                return fail("202", "可提现" + str(d.getAsJsonObject("config"), "money_name2") + "不足");
            }
            user.addProperty("point", add(str(user, "point"), points.negate().toPlainString()));
        }
        JsonObject w = new JsonObject();
        w.addProperty("id", String.valueOf(d.getAsJsonArray("withdraws").size() + 1));
        w.addProperty("user_id", str(user, "userid"));
        w.addProperty("amount", amount.stripTrailingZeros().toPlainString());
        w.addProperty("status", 0);
        w.addProperty("created_at", now());
        w.addProperty("updated_at", now());
        d.getAsJsonArray("withdraws").add(w);
        JsonObject o = okMsg("提现申请已提交");
        for (String key : w.keySet()) {
            o.add(key, w.get(key));
        }
        return o;
    }

    /**
     * Exchanges amount points for balance at duihuan_bili, or a whole earnings field (moneyfrom)
     * for balance at chongzhi_bili.
     */
    private static Object exchange(JsonObject d, StandInServer.Req req, JsonObject user) {
        JsonObject config = d.getAsJsonObject("config");
        BigDecimal amount;
        BigDecimal received;
        if (req.param("moneyfrom") != null) {
            JsonObject earnings = earnings(d, user);
            String field = earningsField(req.param("moneyfrom"));
            amount = new BigDecimal(str(earnings, field));
            if (amount.signum() <= 0) {
                return fail("201", "没有可兑换的收益");
            }
            earnings.addProperty(field, "0");
            received = amount.multiply(config.get("chongzhi_bili").getAsBigDecimal());
        } else {
            amount = new BigDecimal(req.param("amount") == null ? "0" : req.param("amount"));
            if (amount.signum() <= 0) {
                return fail("201", "兑换数量不正确");
            }
            if (amount.compareTo(new BigDecimal(str(user, "point"))) > 0) {
                return fail("202", str(config, "money_name2") + "不足");
            }
            user.addProperty("point", add(str(user, "point"), amount.negate().toPlainString()));
            received = amount.multiply(config.get("duihuan_bili").getAsBigDecimal());
        }
        user.addProperty("balance", add(str(user, "balance"), received.toPlainString()));
        JsonObject x = new JsonObject();
        x.addProperty("id", String.valueOf(d.getAsJsonArray("exchanges").size() + 1));
        x.addProperty("user_id", str(user, "userid"));
        x.addProperty("exchange_amount", amount.stripTrailingZeros().toPlainString());
        x.addProperty("receive_amount", received.stripTrailingZeros().toPlainString());
        x.addProperty("created_at", now());
        d.getAsJsonArray("exchanges").add(x);
        return okMsg("兑换成功");
    }

    /** Takes price from the user's balance; the reason when it is short, else null. */
    private static String pay(JsonObject user, String price) {
        BigDecimal balance = new BigDecimal(str(user, "balance"));
        if (balance.compareTo(new BigDecimal(price)) < 0) {
            return "余额不足";
        }
        user.addProperty("balance", balance.subtract(new BigDecimal(price)).stripTrailingZeros().toPlainString());
        return null;
    }

    /** The user the purchase is for: bb_id (a usernumber) when given, else the buyer. */
    private static JsonObject receiver(JsonObject d, StandInServer.Req req, JsonObject user) {
        return empty(req.param("bb_id")) ? user : first(where(d.getAsJsonArray("users"), "usernumber", req.param("bb_id")));
    }

    private static int days(JsonObject item) {
        int aging = Integer.parseInt(str(item, "aging"));
        return "月".equals(str(item, "aging_unit")) ? aging * 30 : "年".equals(str(item, "aging_unit")) ? aging * 365 : aging;
    }

    /**
     * Buys item (a mount or a pretty number) for the receiver from the buyer's balance: a new one
     * is owned from now for its aging, one already owned is renewed from its expiry.
     */
    private static Object buy(JsonObject d, StandInServer.Req req, JsonObject user, JsonObject item, String owned, String infoKey, String key, String value) {
        JsonObject to = receiver(d, req, user);
        if (to == null) {
            return fail("404", "用户不存在");
        }
        String refused = pay(user, str(item, "price"));
        if (refused != null) {
            return fail("201", refused);
        }
        JsonObject mine = first(where(where(d.getAsJsonArray(owned), "userid", str(to, "userid")), key, value));
        long now = System.currentTimeMillis();
        if (mine == null) {
            mine = new JsonObject();
            mine.addProperty("id", String.valueOf(d.getAsJsonArray(owned).size() + 1));
            mine.addProperty("userid", str(to, "userid"));
            mine.addProperty(key, value);
            mine.addProperty("active", 0);
            mine.addProperty("expiration", date(now));
            mine.add(infoKey, item);
            d.getAsJsonArray(owned).add(mine);
        }
        long from;
        try {
            from = Math.max(now, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str(mine, "expiration")).getTime());
        } catch (java.text.ParseException e) {
            throw new IllegalStateException(e);
        }
        mine.addProperty("expiration", date(from + days(item) * 86400000L));
        return okMsg("购买成功");
    }

    private static JsonArray owned(JsonObject d, String owned, JsonObject user) {
        return where(d.getAsJsonArray(owned), "userid", str(user, "userid"));
    }

    /** Makes one of the user's items the active one (the others are put away). */
    private static Object activate(JsonObject d, String owned, JsonObject user, String id) {
        JsonArray mine = owned(d, owned, user);
        if (first(where(mine, "id", id)) == null) {
            return fail("404", "不存在");
        }
        for (JsonElement e : mine) {
            e.getAsJsonObject().addProperty("active", id.equals(str(e.getAsJsonObject(), "id")) ? 1 : 0);
        }
        if ("user_haoma".equals(owned)) {
            user.addProperty("haoma", str(first(where(mine, "id", id)), "haoma"));
        }
        return okMsg("启用成功");
    }

    private static boolean sold(JsonObject d, String haoma) {
        return first(where(d.getAsJsonArray("user_haoma"), "haoma", haoma)) != null;
    }

    /** Price bands of PricePopup: 1: 1-999, 2: 1000-9999, 3: 10000-49999, 4: 50000 up; 0 any. */
    private static boolean inBand(int price, int band) {
        int[] low = {0, 1, 1000, 10000, 50000};
        int[] high = {Integer.MAX_VALUE, 999, 9999, 49999, Integer.MAX_VALUE};
        return band < 0 || band > 4 || price >= low[band] && price <= high[band];
    }
}
