// Part of the replacement of the app's backend server (an outside server), written for tests and
// local runs: the group-buy endpoints, by endpoint (the commander centre and the application, the
// group-buy home, its categories, search and nearby commanders).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class GroupApi {
    private GroupApi() {
    }

    /** Rows per page of the paged lists (p counts from 0). */
    static final int PAGE_SIZE = 10;
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(Backend b, Store store) {
        // ---- commander centre ----
        b.route("/api_app/client/my_message_info", (form, user) -> {
            JsonObject l = leader(store, user);
            JsonObject info = new JsonObject();
            for (String f : new String[]{"header_pic", "name", "x_uid", "market_name", "kcommission", "rozen_commisson",
                    "sale_momey", "commisson", "total_commisson"})
                info.add(f, l.get(f));
            return Backend.obj("my_info", info);
        });

        // ---- sales history: the group's orders paid from start_time to stop_time (days, inclusive) ----
        b.route("/api_app/client/my_sale_money", (form, user) -> {
            JsonObject l = leader(store, user);
            String start = form.getOrDefault("start_time", ""), stop = form.getOrDefault("stop_time", "");
            List<JsonObject> paid = new ArrayList<>();
            for (JsonObject o : store.filter("group_orders", "group_id", l.get("group_id").getAsString())) {
                JsonElement t = o.get("savetime");
                if (t == null || t.isJsonNull()) continue;
                String day = t.getAsString().substring(0, 10);
                if (day.compareTo(start) >= 0 && day.compareTo(stop) <= 0) paid.add(o);
            }
            paid.sort(Comparator.comparing((JsonObject o) -> o.get("savetime").getAsString()).reversed());
            BigDecimal sale = BigDecimal.ZERO, commission = BigDecimal.ZERO;
            JsonArray order = new JsonArray();
            for (JsonObject o : paid) {
                sale = sale.add(new BigDecimal(o.get("price").getAsString()));
                commission = commission.add(new BigDecimal(o.get("commission").getAsString()));
                JsonObject goods = store.find("goods", "goods_id", o.get("goods_id").getAsString());
                JsonObject buyer = store.find("users", "client_id", o.get("client_id").getAsString());
                order.add(Backend.obj("id", o.get("id"), "goods_id", o.get("goods_id"), "goods_name", goods.get("goods_name"),
                        "goods_picture", goods.get("goods_picture"), "user_name", buyer.get("name"), "pic", buyer.get("headimgurl"),
                        "price", o.get("price"), "savetime", o.get("savetime")));
            }
            return Backend.obj("order", order, "total_sale", money(sale), "commission", money(commission),
                    "total_commisson", l.get("total_commisson"));
        });

        // ---- withdraw ----
        b.route("/api_app/client/wx_Initiate_withdrawal", (form, user) -> {
            JsonObject l = leader(store, user);
            return Backend.obj("commission_info", Backend.obj("kcommission", l.get("kcommission"), "name", l.get("name"), "phone", l.get("phone")));
        });
        b.route("/api_app/client/get_bank_name", (form, user) -> store.table("banks"));
        b.route("/api_app/client/Submit_audit", (form, user) -> {
            JsonObject l = leader(store, user);
            BigDecimal have = new BigDecimal(l.get("kcommission").getAsString()), amount;
            try {
                amount = new BigDecimal(form.getOrDefault("kcommission", ""));
            } catch (NumberFormatException e) {
                throw new Backend.Refusal(2, "请输入提现金额");
            }
            if (amount.signum() <= 0) throw new Backend.Refusal(2, "请输入提现金额");
            if (amount.compareTo(have) > 0) throw new Backend.Refusal(2, "提现金额超过可提现佣金");
            String type = form.getOrDefault("acc_type", "");
            String[] needed = switch (type) {
                case "1" -> new String[]{"name", "phone", "acc_name", "acc_branch", "acc_code"};
                case "2" -> new String[]{"name", "phone", "acc_code"};
                case "3" -> new String[]{};
                default -> throw new Backend.Refusal(2, "请选择提现方式");
            };
            for (String f : needed)
                if (form.getOrDefault(f, "").isBlank()) throw new Backend.Refusal(2, "请填写完整的收款信息");
            store.insert("withdrawals", "id", Backend.obj("commander_id", l.get("id"), "x_uid", l.get("x_uid"), "acc_type", type,
                    "name", form.getOrDefault("name", ""), "phone", form.getOrDefault("phone", ""),
                    "acc_name", form.getOrDefault("acc_name", ""), "acc_branch", form.getOrDefault("acc_branch", ""),
                    "acc_code", form.getOrDefault("acc_code", ""), "kcommission", money(amount),
                    "createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "savetime", null, "status", "0"));
            l.addProperty("kcommission", money(have.subtract(amount)));
            l.addProperty("rozen_commisson", money(new BigDecimal(l.get("rozen_commisson").getAsString()).add(amount)));
            return null;
        });

        // ---- withdrawal records, newest first ----
        b.route("/api_app/client/get_my_annal_info", (form, user) -> {
            List<JsonObject> rows = store.filter("withdrawals", "commander_id", leader(store, user).get("id").getAsString());
            rows.sort(Comparator.comparing((JsonObject o) -> o.get("createtime").getAsString())
                    .thenComparing(o -> Long.parseLong(o.get("id").getAsString())).reversed());
            JsonArray out = new JsonArray();
            for (JsonObject o : page(rows, form))
                out.add(Backend.obj("id", o.get("id"), "kcommission", o.get("kcommission"), "createtime", o.get("createtime"),
                        "savetime", o.get("savetime"), "acc_type", o.get("acc_type"), "status", o.get("status")));
            return out;
        });

        // ---- shelf: the group's goods, paged; a row's status "1" is on sale ----
        b.route("/api_app/client/check_my_goods", (form, user) ->
                goodsRows(store, page(store.filter("group_goods", "group_id", leader(store, user).get("group_id").getAsString()), form)));
        b.route("/api_app/client/save_up_goods_status", (form, user) -> {
            JsonObject row = groupRow(store, leader(store, user), form.getOrDefault("id", ""));
            row.addProperty("status", "1".equals(form.get("status")) ? "2" : "1");
            return null;
        });

        // ---- on-sale goods ----
        b.route("/api_app/client/my_sale_goods", (form, user) -> {
            List<JsonObject> on = new ArrayList<>();
            for (JsonObject o : store.filter("group_goods", "group_id", leader(store, user).get("group_id").getAsString()))
                if ("1".equals(o.get("status").getAsString())) on.add(o);
            return goodsRows(store, on);
        });
        b.route("/api_app/client/my_group_goods", (form, user) -> {
            JsonObject row = groupRow(store, leader(store, user), form.getOrDefault("id", ""));
            if (!row.get("group_id").getAsString().equals(form.get("group_id"))) throw new Backend.Refusal(2, "商品不存在");
            row.addProperty("status", "2");
            return null;
        });

        // ---- commander application ----
        // Stands in for the SMS gateway: the code is kept in table commander_codes instead of being texted.
        b.route("/api_app/user/get_by_verification_code", (form, user) -> {
            String phone = form.getOrDefault("mobilephone", "");
            if (!phone.matches("\\d{11}")) throw new Backend.Refusal(2, "请输入正确的手机号");
            JsonObject row = store.find("commander_codes", "mobilephone", phone);
            if (row == null) store.table("commander_codes").add(row = Backend.obj("mobilephone", phone));
            row.addProperty("code", String.format("%04d", RANDOM.nextInt(10000)));
            return null;
        });
        // A pending application goes to table commander_applies (state "0"); leaders holds the approved.
        b.route("/api_app/user/Apply_commander", (form, user) -> {
            String client = Backend.needLogin(user).get("client_id").getAsString();
            String phone = form.getOrDefault("mobilephone", "");
            JsonObject code = store.find("commander_codes", "mobilephone", phone);
            if (code == null || !code.get("code").getAsString().equals(form.get("sms_code")))
                throw new Backend.Refusal(2, "验证码错误");
            if (store.find("leaders", "client_id", client) != null || store.find("commander_applies", "client_id", client) != null)
                throw new Backend.Refusal(2, "您已申请过团长");
            store.insert("commander_applies", "id", Backend.obj("client_id", client, "user_id", form.getOrDefault("user_id", ""),
                    "name", form.getOrDefault("name", ""), "mobilephone", phone,
                    "province_name", form.getOrDefault("province_name", ""), "city_name", form.getOrDefault("city_name", ""),
                    "detail_address", form.getOrDefault("detail_address", ""), "upper_id", form.getOrDefault("upper_id", ""),
                    "state", "0", "createtime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
            return null;
        });

        // ---- group-buy home: the commander the user chose for the market, else the one nearest the point ----
        b.route("/api_app/client/click_team_activity", (form, user) -> {
            JsonObject choice = choice(store, Backend.needLogin(user), form);
            JsonObject l = "1".equals(IndexApi.s(choice, "chosen")) ? store.find("leaders", "id", IndexApi.s(choice, "commander_id")) : null;
            if (l == null) l = nearest(store, form).stream().findFirst().orElseThrow(() -> new Backend.Refusal(2, "附近暂无团长"));
            choice.addProperty("commander_id", l.get("id").getAsString());
            JsonArray navi = new JsonArray();
            for (JsonObject n : store.filter("group_navis", "user_id", form.getOrDefault("user_id", "")))
                navi.add(Backend.obj("name", n.get("name"), "pic_url", n.get("pic_url"), "type", n.get("type"), "type_id", n.get("type_id"), "url", n.get("url")));
            return Backend.obj("commander_message", Backend.obj("id", l.get("id"), "name", l.get("name"), "header_pic", l.get("header_pic"),
                    "market_name", l.get("market_name")), "goods_data", onShelf(store, l, g -> true), "group_id", l.get("group_id").getAsString(),
                    "navi_list", navi, "time", System.currentTimeMillis() / 1000, "stoptime", Long.parseLong(l.get("stoptime").getAsString()));
        });
        b.route("/api_app/goods_admin/get_commander_goods", (form, user) -> {
            String cate = form.getOrDefault("category_id", "");
            JsonObject l = store.find("leaders", "group_id", form.getOrDefault("group_id", ""));
            return Backend.obj("commander_goods", l == null ? new JsonArray() : onShelf(store, l, g -> {
                JsonObject c = store.find("categories", "category_id", IndexApi.s(g, "category_id"));
                return c != null && (cate.equals(IndexApi.s(c, "category_id")) || cate.equals(IndexApi.s(c, "parent_id")));
            }));
        });
        // The search looks in the group of the user's current commander (the one the home showed last).
        b.route("/api_app/goods_admin/get_goods_name_by_goods", (form, user) -> {
            JsonObject l = store.find("leaders", "id", IndexApi.s(choice(store, Backend.needLogin(user), form), "commander_id"));
            if (l == null) throw new Backend.Refusal(2, "请先选择团长");
            String name = form.getOrDefault("goods_name", "");
            return Backend.obj("goods_data", onShelf(store, l, g -> IndexApi.s(g, "goods_name").contains(name)));
        });
        b.route("/api_app/user/get_Lately_commander", (form, user) -> {
            double lat = Double.parseDouble(form.getOrDefault("latitude", "0")), lng = Double.parseDouble(form.getOrDefault("longitude", "0"));
            JsonArray out = new JsonArray();
            for (JsonObject l : nearest(store, form))
                out.add(Backend.obj("id", l.get("id"), "name", l.get("name"),
                        "distance", String.format("%.1fkm", IndexApi.km(lat, lng, l.get("latitude").getAsDouble(), l.get("longitude").getAsDouble())),
                        "province_name", l.get("province_name"), "city_name", l.get("city_name"), "market_name", l.get("market_name"), "header_pic", l.get("header_pic")));
            return Backend.obj("commander_info", out);
        });
        b.route("/api_app/user/Choice_commander", (form, user) -> {
            JsonObject choice = choice(store, Backend.needLogin(user), form);
            JsonObject l = store.find("leaders", "id", form.getOrDefault("id", ""));
            if (l == null || !IndexApi.s(l, "user_id").equals(form.getOrDefault("user_id", ""))) throw new Backend.Refusal(2, "团长不存在");
            choice.addProperty("commander_id", l.get("id").getAsString());
            choice.addProperty("chosen", "1");
            return null;
        });
    }

    /** The user's row of table commander_choices for the market (user_id), made when missing: commander_id, chosen "1" when picked. */
    private static JsonObject choice(Store store, JsonObject user, Map<String, String> form) {
        String market = form.getOrDefault("user_id", "");
        for (JsonObject c : store.filter("commander_choices", "client_id", IndexApi.s(user, "client_id")))
            if (IndexApi.s(c, "user_id").equals(market)) return c;
        JsonObject c = Backend.obj("client_id", IndexApi.s(user, "client_id"), "user_id", market, "commander_id", "", "chosen", "0");
        store.table("commander_choices").add(c);
        return c;
    }

    /** The market's (user_id's) commanders, nearest the form's point first. */
    private static List<JsonObject> nearest(Store store, Map<String, String> form) {
        double lat = Double.parseDouble(form.getOrDefault("latitude", "0")), lng = Double.parseDouble(form.getOrDefault("longitude", "0"));
        List<JsonObject> rows = store.filter("leaders", "user_id", form.getOrDefault("user_id", ""));
        rows.sort(Comparator.comparingDouble(l -> IndexApi.km(lat, lng, l.get("latitude").getAsDouble(), l.get("longitude").getAsDouble())));
        return rows;
    }

    /** The commander's on-sale group rows whose goods pass the test, as goods_data rows. */
    private static JsonArray onShelf(Store store, JsonObject leader, Predicate<JsonObject> goodsTest) {
        JsonArray out = new JsonArray();
        for (JsonObject o : store.filter("group_goods", "group_id", leader.get("group_id").getAsString())) {
            JsonObject g = store.find("goods", "goods_id", o.get("goods_id").getAsString());
            if (!"1".equals(IndexApi.s(o, "status")) || !goodsTest.test(g)) continue;
            out.add(Backend.obj("id", o.get("id"), "goods_id", o.get("goods_id"), "group_id", o.get("group_id"), "store_id", o.get("store_id"),
                    "goods_name", g.get("goods_name"), "group_picture", g.get("goods_picture"), "group_price", o.get("group_price"),
                    "user_goods_price", o.get("user_goods_price")));
        }
        return out;
    }

    /** The session user's commander row; a user who is none is refused. */
    private static JsonObject leader(Store store, JsonObject user) throws Backend.Refusal {
        JsonObject l = store.find("leaders", "client_id", Backend.needLogin(user).get("client_id").getAsString());
        if (l == null) throw new Backend.Refusal(2, "您还不是团长");
        return l;
    }

    /** The group_goods row with this id in the commander's group; another group's row is refused. */
    private static JsonObject groupRow(Store store, JsonObject leader, String id) throws Backend.Refusal {
        JsonObject row = store.find("group_goods", "id", id);
        if (row == null || !row.get("group_id").getAsString().equals(leader.get("group_id").getAsString()))
            throw new Backend.Refusal(2, "商品不存在");
        return row;
    }

    /** Page p (from 0) of the rows. */
    private static List<JsonObject> page(List<JsonObject> rows, Map<String, String> form) {
        int from = Math.max(0, Integer.parseInt(form.getOrDefault("p", "0"))) * PAGE_SIZE;
        return from >= rows.size() ? List.of() : rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE));
    }

    /** group_goods rows with their goods' name and picture. */
    private static JsonArray goodsRows(Store store, List<JsonObject> rows) {
        JsonArray out = new JsonArray();
        for (JsonObject o : rows) {
            JsonObject goods = store.find("goods", "goods_id", o.get("goods_id").getAsString());
            out.add(Backend.obj("id", o.get("id"), "group_id", o.get("group_id"), "goods_id", o.get("goods_id"),
                    "goods_name", goods.get("goods_name"), "group_picture", goods.get("goods_picture"),
                    "group_price", o.get("group_price"), "stock", o.get("stock"), "status", o.get("status")));
        }
        return out;
    }

    private static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
