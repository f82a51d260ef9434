// Part of the replacement of the app's backend server (an outside server), written for tests and
// local runs: the user's orders (list, cancel, buy again, pay again, detail, rating), coupons,
// favourites, the points and wallet ledgers, the payment password and recharging.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class OrderApi {
    private OrderApi() {
    }

    private static final int PAGE_SIZE = 10;
    /** orders.state "1".."5" as submit_goods_order and the pay ways set it (2000 paid "2", 2003 to pick "3"); "6" is a cancelled order. */
    private static final String[] STATE_TEXT = {"", "待付款", "已付款", "拣货中", "配送中", "已送达", "已取消"};
    private static final Set<String> PAY_WAYS = Set.of("2000", "2001", "2002", "2003");
    private static final String[] DETAIL_FIELDS = {"state", "no", "create_time", "arrive_time_limit", "takout_type", "receiver_name",
            "receiver_phone", "receiver_address", "user_detail_address", "beizhu", "extra_price", "amount", "actual_amount"};

    /**
     * orders rows as CartApi's submit_goods_order writes them (a rated one also holds comment {level, content});
     * score_records {score_id, client_id, title, score, create_time}; money_records {money_id, client_id, title, money,
     * create_time}; recharges {recharge_id, client_id, amount, pay_way, state "0" unpaid, create_time}.
     */
    static void register(Backend b, Store store) {
        b.route("/api_app/client/get_client_orders", (form, user) -> {
            String state = form.getOrDefault("state", "0");
            List<JsonObject> rows = store.filter("orders", "client_id", id(user));
            rows.removeIf(o -> !state.equals("0") && !s(o, "state").equals(state));
            JsonArray list = new JsonArray();
            for (JsonObject o : page(rows, form)) {
                String st = s(o, "state");
                list.add(Backend.obj("pay_id", o.get("pay_id"), "grand_id", o.get("grand_id"), "create_time", o.get("create_time"),
                        "state_text", STATE_TEXT[Integer.parseInt(st)], "order_goods", o.get("order_goods"),
                        "actual_amount", o.get("actual_amount"), "delivery_point_phone", o.get("delivery_point_phone"),
                        "can_cancel", flag(st.equals("1")), "can_pay", flag(st.equals("1")), "can_rebuy", flag(Set.of("5", "6").contains(st)),
                        "can_comment", flag(st.equals("5") && !o.has("comment")), "can_call", flag(Set.of("2", "3", "4").contains(st))));
            }
            return Backend.obj("order_list", list);
        });
        b.route("/api_app/order/cancel_order", (form, user) -> {
            JsonObject o = own(store, user, "pay_id", form.getOrDefault("pay_id", ""));
            if (!s(o, "state").equals("1")) throw new Backend.Refusal(2, "该订单不能取消");
            o.addProperty("state", "6");
            JsonObject record = store.find("coupon_records", "coupon_record_id", s(o, "coupon_record_id"));
            if (record != null) record.addProperty("state", "0");
            return null;
        });
        b.route("/api_app/order/rebuy_order", (form, user) -> {
            JsonObject o = own(store, user, "pay_id", form.getOrDefault("pay_id", ""));
            for (JsonElement e : o.getAsJsonArray("order_goods")) {
                JsonObject g = e.getAsJsonObject();
                JsonObject row = null;
                for (JsonObject c : store.filter("carts", "client_id", id(user)))
                    if (s(c, "user_id").equals(s(o, "user_id")) && s(c, "goods_id").equals(s(g, "goods_id"))
                            && s(c, "goods_attr_id").equals(s(g, "goods_attr_id")) && s(c, "group_goods_id").equals(s(g, "group_goods_id"))) row = c;
                int n = g.get("goods_count").getAsInt();
                if (row != null) row.addProperty("goods_amount", String.valueOf(row.get("goods_amount").getAsInt() + n));
                else store.insert("carts", "shopping_cart_id", Backend.obj("client_id", id(user), "user_id", o.get("user_id"),
                        "goods_id", g.get("goods_id"), "goods_attr_id", g.get("goods_attr_id"), "group_id", g.get("group_id"),
                        "group_goods_id", g.get("group_goods_id"), "goods_amount", String.valueOf(n)));
            }
            return null;
        });
        b.route("/api_app/order/check_repay_order", (form, user) -> {
            if (!s(own(store, user, "pay_id", form.getOrDefault("pay_id", "")), "state").equals("1"))
                throw new Backend.Refusal(2, "该订单不能支付");
            return null;
        });
        b.route("/api_app/order/payment", (form, user) -> {
            JsonObject o = own(store, user, "pay_id", form.getOrDefault("pay_id", ""));
            String way = form.getOrDefault("pay_way", "");
            if (!PAY_WAYS.contains(way)) throw new Backend.Refusal(2, "请选择支付方式");
            if (!s(o, "state").equals("1")) return Backend.obj("pay_fail", 1);
            if (way.equals("2000")) {
                BigDecimal money = new BigDecimal(s(user, "money")), cost = new BigDecimal(s(o, "actual_amount"));
                if (money.compareTo(cost) < 0) return Backend.obj("order_can_be_paid", 1, "balance_not_enough", 1);
                user.addProperty("money", money(money.subtract(cost)));
                PayApi.walletRecord(store, user, o);
            }
            o.addProperty("pay_way", way);
            if (!form.getOrDefault("arrive_time_limit", "").isEmpty()) o.addProperty("arrive_time_limit", form.get("arrive_time_limit"));
            JsonObject data = Backend.obj("order_can_be_paid", 1);
            if (way.equals("2000") || way.equals("2003")) o.addProperty("state", way.equals("2000") ? "2" : "3");
            else data.addProperty("url", PayApi.argsUrl(b, way, s(o, "pay_id")));
            return data;
        });
        b.route("/api_app/order/get_order_detail", (form, user) -> {
            JsonObject o = own(store, user, "grand_id", form.getOrDefault("pay_id", ""));
            JsonObject order = Backend.obj("state_text", STATE_TEXT[Integer.parseInt(s(o, "state"))]);
            for (String f : DETAIL_FIELDS) order.add(f, o.get(f));
            return Backend.obj("order", order, "order_goods", o.get("order_goods"), "coupon_list", o.get("coupon_list"));
        });
        b.route("/api_app/order/submit_order_comment", (form, user) -> {
            JsonObject o = own(store, user, "pay_id", form.getOrDefault("pay_id", ""));
            if (!s(o, "state").equals("5") || o.has("comment")) throw new Backend.Refusal(2, "该订单不能评价");
            JsonArray list;
            try {
                list = JsonParser.parseString(form.getOrDefault("goods_list", "")).getAsJsonArray();
            } catch (RuntimeException e) {
                throw new Backend.Refusal(2, "评价内容有误");
            }
            JsonObject overall = null;
            List<JsonObject> goods = new ArrayList<>();
            for (JsonElement e : list) {
                JsonObject c = e.getAsJsonObject();
                if (!s(c, "level").matches("[1-5]")) throw new Backend.Refusal(2, "请选择评分");
                if (s(c, "type").equals("1")) overall = c;
                else if (o.getAsJsonArray("order_goods").asList().stream().anyMatch(g -> s(g.getAsJsonObject(), "goods_id").equals(s(c, "goods_id"))))
                    goods.add(c);
                else throw new Backend.Refusal(2, "评价内容有误");
            }
            if (overall == null) throw new Backend.Refusal(2, "评价内容有误");
            for (JsonObject c : goods)
                store.insert("goods_comments", "comment_id", Backend.obj("goods_id", s(c, "goods_id"), "client_id", id(user),
                        "level", s(c, "level"), "content", s(c, "content"), "create_time", now()));
            o.add("comment", Backend.obj("level", s(overall, "level"), "content", s(overall, "content")));
            return null;
        });

        b.route("/api_app/client/get_my_coupon", (form, user) -> {
            String today = LocalDate.now().toString();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject r : store.filter("coupon_records", "client_id", id(user))) {
                JsonObject c = store.find("coupons", "coupon_id", s(r, "coupon_id"));
                String type = s(r, "state").equals("1") ? "1" : today.compareTo(s(c, "coupon_end_date")) > 0 ? "2" : "0";
                if (type.equals(form.getOrDefault("type", "0")))
                    rows.add(Backend.obj("name", c.get("name"), "create_time", r.get("create_time"), "expire_time", c.get("coupon_end_date"),
                            "reduce_amount", c.get("reduce_amount")));
            }
            return array(page(rows, form));
        });
        b.route("/api_app/client/get_attention_info", (form, user) -> {
            String type = form.getOrDefault("type", "");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject a : store.filter("attentions", "client_id", id(user))) {
                JsonObject shop = store.find("stores", "store_id", s(a, "store_id"));
                if (!s(a, "type").equals(type) || shop == null || !s(shop, "user_id").equals(form.getOrDefault("user_id", ""))) continue;
                JsonObject g = store.find("goods", "goods_id", s(a, "goods_id"));
                if (type.equals("1"))
                    rows.add(Backend.obj("store_id", shop.get("store_id"), "store_logo_url", shop.get("store_logo_url"), "store_name",
                            shop.get("store_name"), "store_announcement", shop.get("store_announcement"), "level", shop.get("level"),
                            "bussiness_time_limit", shop.get("bussiness_time_limit")));
                else if (g != null)
                    rows.add(Backend.obj("goods_id", g.get("goods_id"), "store_id", shop.get("store_id"), "goods_picture", g.get("goods_picture"),
                            "goods_name", g.get("goods_name"), "store_name", shop.get("store_name"), "level", level(store, s(g, "goods_id")),
                            "retail_price", g.get("retail_price"), "trade_text", g.get("trade_text")));
            }
            return array(page(rows, form));
        });
        b.route("/api_app/client/score_detail", (form, user) -> array(page(store.filter("score_records", "client_id", id(user)), form)));
        b.route("/api_app/client/payment_detail", (form, user) -> array(newestFirst(store.filter("money_records", "client_id", id(user)))));

        b.route("/api_app/client/check_init_password", (form, user) -> Backend.obj("is_init", flag(!s(Backend.needLogin(user), "pay_password").isEmpty())));
        b.route("/api_app/client/set_pay_password", (form, user) -> {
            if (!form.getOrDefault("mobilephone", "").equals(s(Backend.needLogin(user), "mobilephone")))
                throw new Backend.Refusal(2, "手机号与账号不符");
            LoginApi.checkCode(store, form);
            user.addProperty("pay_password", form.getOrDefault("password", ""));
            return null;
        });
        b.route("/api_app/client/modify_pay_password", (form, user) -> {
            String old = s(Backend.needLogin(user), "pay_password");
            if (old.isEmpty()) throw new Backend.Refusal(2, "请先设置支付密码");
            if (!old.equals(form.get("password"))) throw new Backend.Refusal(2, "原支付密码错误");
            user.addProperty("pay_password", form.getOrDefault("new_password", ""));
            return null;
        });
        b.route("/api_app/client/recharge", (form, user) -> {
            Backend.needLogin(user);
            BigDecimal amount;
            try {
                amount = new BigDecimal(form.getOrDefault("amount", ""));
            } catch (NumberFormatException e) {
                amount = BigDecimal.ZERO;
            }
            if (amount.signum() <= 0 || amount.scale() > 2) throw new Backend.Refusal(2, "请输入正确的充值金额");
            String way = form.getOrDefault("pay_way", "");
            if (!way.equals("2001") && !way.equals("2002")) throw new Backend.Refusal(2, "请选择支付方式");
            JsonObject r = store.insert("recharges", "recharge_id", Backend.obj("client_id", id(user), "amount", money(amount),
                    "pay_way", way, "state", "0", "create_time", now()));
            return Backend.obj("url", PayApi.argsUrl(b, way, "recharge-" + s(r, "recharge_id")));
        });
    }

    private static String id(JsonObject user) throws Backend.Refusal {
        return s(Backend.needLogin(user), "client_id");
    }

    /** The user's order whose field holds the id, or a refusal. */
    private static JsonObject own(Store store, JsonObject user, String field, String id) throws Backend.Refusal {
        JsonObject o = store.find("orders", field, id);
        if (o == null || !s(o, "client_id").equals(id(user))) throw new Backend.Refusal(2, "订单不存在");
        return o;
    }

    /** A goods' stars: the mean level of its comments, rounded; "0" without any. */
    private static String level(Store store, String goodsId) {
        List<JsonObject> comments = store.filter("goods_comments", "goods_id", goodsId);
        double sum = comments.stream().mapToInt(c -> c.get("level").getAsInt()).sum();
        return String.valueOf(comments.isEmpty() ? 0 : Math.round(sum / comments.size()));
    }

    /** Latest rows first: by create_time, the later added first among equal times. */
    private static List<JsonObject> newestFirst(List<JsonObject> rows) {
        Collections.reverse(rows);
        rows.sort(Comparator.comparing((JsonObject r) -> s(r, "create_time")).reversed());
        return rows;
    }

    /** The form's page (from 1) of the rows, newest first, PAGE_SIZE a page; empty past the end. */
    private static List<JsonObject> page(List<JsonObject> rows, Map<String, String> form) {
        int from = (Math.max(1, Integer.parseInt(form.getOrDefault("page", "1"))) - 1) * PAGE_SIZE;
        return newestFirst(rows).stream().skip(from).limit(PAGE_SIZE).toList();
    }

    private static JsonArray array(List<JsonObject> rows) {
        JsonArray out = new JsonArray();
        rows.forEach(out::add);
        return out;
    }

    private static String s(JsonObject row, String field) {
        JsonElement v = row.get(field);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    private static String flag(boolean on) {
        return on ? "1" : "0";
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
