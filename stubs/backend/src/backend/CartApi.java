// Part of the replacement of the app's backend server (an outside server), written for tests and
// local runs: the cart, the checkout's addresses, times, pay ways, coupons and market, and placing
// the order.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class CartApi {
    private CartApi() {
    }

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * carts rows: {shopping_cart_id, client_id, user_id (market), goods_id, goods_attr_id, group_id, group_goods_id,
     * goods_amount}; delivery_slots rows: {slot_id, user_id, name}, offered on each of the app's deliver_days from
     * today; orders rows: see submit_goods_order.
     */
    static void register(Backend b, Store store) {
        b.route("/api_app/goods_admin/get_shopping_cart", (form, user) -> {
            String client = Backend.needLogin(user).get("client_id").getAsString();
            JsonArray carts = new JsonArray();
            for (JsonObject c : rows(store, client, form.getOrDefault("user_id", ""))) carts.add(line(store, c));
            return Backend.obj("carts", carts, "carts_amount", amount(store, client, form.getOrDefault("user_id", "")),
                    "freight", store.app().get("freight"), "free_freight_amount", store.app().get("free_freight_amount"));
        });
        b.route("/api_app/goods_admin/edit_shopping_cart", (form, user) -> {
            JsonObject c = own(store, Backend.needLogin(user), form.getOrDefault("shopping_cart_id", ""));
            int n;
            try {
                n = Integer.parseInt(form.getOrDefault("goods_amount", ""));
            } catch (NumberFormatException e) {
                throw new Backend.Refusal(2, "数量不正确");
            }
            if (n < 1) throw new Backend.Refusal(2, "数量不能小于1");
            if (n > stock(store, c)) throw new Backend.Refusal(2, name(store, c) + "库存不足");
            c.addProperty("goods_amount", String.valueOf(n));
            return Backend.obj("carts_amount", amount(store, c.get("client_id").getAsString(), c.get("user_id").getAsString()));
        });
        b.route("/api_app/goods_admin/del_shopping_cart", (form, user) -> {
            JsonObject c = own(store, Backend.needLogin(user), form.getOrDefault("shopping_cart_id", ""));
            store.table("carts").remove(c);
            return Backend.obj("carts_amount", amount(store, c.get("client_id").getAsString(), c.get("user_id").getAsString()));
        });
        b.route("/api_app/goods_admin/check_shopping_cart", (form, user) -> {
            checked(store, Backend.needLogin(user), form);
            return null;
        });
        b.route("/api_app/client/get_default_address", (form, user) -> {
            for (JsonObject a : store.filter("addresses", "client_id", Backend.needLogin(user).get("client_id").getAsString()))
                if (a.has("is_default") && a.get("is_default").getAsString().equals("1"))
                    return Backend.obj("user_id", a.get("user_id"), "dev_id", a.get("dev_id"), "name", a.get("name"),
                            "mobilephone", a.get("mobilephone"), "accurate_address", a.get("accurate_address"),
                            "accurate_name", a.get("accurate_name"), "buliding_no_address", a.get("buliding_no_address"));
            return null;
        });
        b.route("/api_app/user/get_deliver_time", (form, user) -> {
            Backend.needLogin(user);
            List<JsonObject> slots = store.filter("delivery_slots", "user_id", form.getOrDefault("user_id", ""));
            JsonArray dates = new JsonArray(), times = new JsonArray();
            for (int d = 0; !slots.isEmpty() && d < store.app().get("deliver_days").getAsInt(); d++) {
                dates.add(Backend.obj("name", LocalDate.now().plusDays(d).format(DateTimeFormatter.ofPattern("MM月dd日"))));
                JsonArray day = new JsonArray();
                for (JsonObject s : slots) day.add(Backend.obj("name", s.get("name")));
                times.add(day);
            }
            JsonArray data = new JsonArray();
            data.add(dates);
            data.add(times);
            return data;
        });
        b.route("/api_app/order/get_pay_way_list", (form, user) -> {
            JsonArray ways = new JsonArray();
            for (JsonElement w : store.app().getAsJsonArray("pay_way_list")) ways.add(Backend.obj("pay_way", w));
            return Backend.obj("balance", Backend.needLogin(user).get("money"), "pay_way_list", ways);
        });
        b.route("/api_app/order/check_usable_coupon", (form, user) -> {
            List<JsonObject> lines = checked(store, Backend.needLogin(user), form);
            JsonArray list = new JsonArray();
            for (JsonObject r : store.filter("coupon_records", "client_id", user.get("client_id").getAsString())) {
                BigDecimal reduce = reduce(store, r, form.getOrDefault("user_id", ""), lines);
                if (reduce == null) continue;
                JsonObject coupon = store.find("coupons", "coupon_id", r.get("coupon_id").getAsString());
                list.add(Backend.obj("coupon_record_id", r.get("coupon_record_id"), "coupon_name", coupon.get("name"),
                        "reduce_amount", coupon.get("reduce_amount"), "real_reduce_amount", money(reduce)));
            }
            return list;
        });
        b.route("/api_app/order/get_order_takout_info", (form, user) -> {
            Backend.needLogin(user);
            JsonObject m = market(store, form.getOrDefault("user_id", ""));
            return Backend.obj("user_name", m.get("user_name"), "user_mobilephone", m.get("user_mobilephone"),
                    "user_detail_address", m.get("address"));
        });
        b.route("/api_app/order/submit_goods_order", (form, user) -> {
            String market = form.getOrDefault("user_id", "");
            List<JsonObject> lines = checked(store, Backend.needLogin(user), form);
            JsonObject m = market(store, market);
            String type = form.getOrDefault("takout_type", "");
            if (!type.equals("1") && !type.equals("2")) throw new Backend.Refusal(2, "请选择配送方式");
            JsonObject address = store.find("addresses", "dev_id", form.getOrDefault("dev_id", ""));
            if (address != null && !address.get("client_id").getAsString().equals(user.get("client_id").getAsString())) address = null;
            if (type.equals("1") && address == null) throw new Backend.Refusal(2, "请选择收货地址");
            String time = form.getOrDefault("arrive_time_limit", "");
            if (time.isEmpty()) throw new Backend.Refusal(2, "请选择时间");
            BigDecimal goods = sum(lines, null);
            BigDecimal freight = type.equals("1") && goods.compareTo(new BigDecimal(store.app().get("free_freight_amount").getAsString())) < 0
                    ? new BigDecimal(store.app().get("freight").getAsString()) : BigDecimal.ZERO;
            String recordId = form.getOrDefault("coupon_record_id", "");
            JsonObject record = recordId.isEmpty() ? null : store.find("coupon_records", "coupon_record_id", recordId);
            BigDecimal reduce = record == null || !record.get("client_id").getAsString().equals(user.get("client_id").getAsString())
                    ? null : reduce(store, record, market, lines);
            if (!recordId.isEmpty() && reduce == null) throw new Backend.Refusal(2, "优惠券不可用");
            BigDecimal actual = goods.add(freight).subtract(reduce == null ? BigDecimal.ZERO : reduce).max(BigDecimal.ZERO);
            if (!money(actual).equals(form.getOrDefault("actual_price", ""))) throw new Backend.Refusal(2, "订单金额有误，请重新下单");
            JsonArray orderGoods = new JsonArray(), coupons = new JsonArray();
            for (JsonObject l : lines)
                orderGoods.add(Backend.obj("goods_id", l.get("goods_id"), "goods_attr_id", l.get("goods_attr_id"),
                        "group_id", l.get("group_id"), "group_goods_id", l.get("group_goods_id"), "store_id", l.get("store_id"),
                        "store_name", l.get("store_name"), "goods_name", l.get("goods_name"), "goods_picture", l.get("goods_picture"),
                        "goods_price", l.get("goods_init_price"), "goods_attr", l.get("goods_attr_name"),
                        "goods_count", l.get("goods_amount").getAsInt()));
            if (reduce != null)
                coupons.add(Backend.obj("name", store.find("coupons", "coupon_id", record.get("coupon_id").getAsString()).get("name")));
            LocalDateTime now = LocalDateTime.now();
            JsonObject order = Backend.obj("no", now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                            + String.format("%04d", store.table("orders").size() + 1),
                    "client_id", user.get("client_id"), "user_id", market, "pay_way", form.getOrDefault("pay_way", ""),
                    "create_time", now.format(TIME), "arrive_time_limit", time, "takout_type", type,
                    "dev_id", address == null ? "" : address.get("dev_id").getAsString(),
                    "receiver_name", address == null ? user.get("name") : address.get("name"),
                    "receiver_phone", address == null ? user.get("mobilephone") : address.get("mobilephone"),
                    "receiver_address", address == null ? "" : address.get("accurate_address").getAsString()
                            + address.get("accurate_name").getAsString() + address.get("buliding_no_address").getAsString(),
                    "user_detail_address", m.get("address"), "delivery_point_phone", m.get("user_mobilephone"),
                    "beizhu", form.getOrDefault("beizhu", ""), "amount", money(goods.add(freight)), "extra_price", money(freight),
                    "coupon_record_id", reduce == null ? "" : recordId, "coupon_list", coupons,
                    "reduce_amount", money(reduce == null ? BigDecimal.ZERO : reduce), "actual_amount", money(actual),
                    "order_goods", orderGoods);
            store.insert("orders", "pay_id", order).addProperty("grand_id", order.get("pay_id").getAsString());
            JsonObject data;
            try {
                data = pay(store, user, order);
            } catch (Backend.Refusal r) {
                store.table("orders").remove(order);
                throw r;
            }
            for (JsonObject l : lines) store.table("carts").remove(store.find("carts", "shopping_cart_id", l.get("shopping_cart_id").getAsString()));
            if (reduce != null) record.addProperty("state", "1");
            data.add("pay_id", order.get("pay_id"));
            return data;
        });
    }

    /**
     * The pay-way part of submit_goods_order, run once the order is in the table with its pay_id (form field pay_way
     * is in order.pay_way): it sets the order's state ("1" unpaid, "2" paid, "3" picking, "4" delivering, "5"
     * arrived) and gives the answer's data (pay_id is added to it); a refusal takes the order out again and leaves
     * the cart and the coupon as they were. Here every order is left unpaid.
     */
    static JsonObject pay(Store store, JsonObject user, JsonObject order) throws Backend.Refusal {
        order.addProperty("state", "1");
        return new JsonObject();
    }

    /** The client's cart rows in the market. */
    private static List<JsonObject> rows(Store store, String client, String market) {
        List<JsonObject> out = store.filter("carts", "client_id", client);
        out.removeIf(c -> !c.get("user_id").getAsString().equals(market));
        return out;
    }

    private static int amount(Store store, String client, String market) {
        int n = 0;
        for (JsonObject c : rows(store, client, market)) n += c.get("goods_amount").getAsInt();
        return n;
    }

    /** The user's cart row with this id, or a refusal. */
    private static JsonObject own(Store store, JsonObject user, String id) throws Backend.Refusal {
        JsonObject c = store.find("carts", "shopping_cart_id", id);
        if (c == null || !c.get("client_id").getAsString().equals(user.get("client_id").getAsString()))
            throw new Backend.Refusal(2, "购物车商品不存在");
        return c;
    }

    /**
     * The form's cart_ids ("[12,15]") as cart lines, each the user's row in the form's market, its goods on sale
     * and in stock; else a refusal naming the goods.
     */
    private static List<JsonObject> checked(Store store, JsonObject user, Map<String, String> form) throws Backend.Refusal {
        List<JsonObject> lines = new ArrayList<>();
        for (String id : form.getOrDefault("cart_ids", "").replaceAll("[\\[\\]\\s]", "").split(",")) {
            if (id.isEmpty()) continue;
            JsonObject c = store.find("carts", "shopping_cart_id", id);
            if (c == null) throw new Backend.Refusal(2, "购物车商品不存在");
            JsonObject goods = store.find("goods", "goods_id", c.get("goods_id").getAsString());
            if (!c.get("client_id").getAsString().equals(user.get("client_id").getAsString())
                    || !c.get("user_id").getAsString().equals(form.getOrDefault("user_id", "")))
                throw new Backend.Refusal(2, name(store, c) + "不在您的购物车中");
            if ("1".equals(goods.get("is_disabled").getAsString()))
                throw new Backend.Refusal(2, name(store, c) + "：" + goods.get("disable_reason").getAsString());
            if (c.get("goods_amount").getAsInt() > stock(store, c)) throw new Backend.Refusal(2, name(store, c) + "库存不足");
            lines.add(line(store, c));
        }
        if (lines.isEmpty()) throw new Backend.Refusal(2, "请选择商品");
        return lines;
    }

    /** A cart row joined with its goods and store, with the price it sells at (group, attribute or retail). */
    private static JsonObject line(Store store, JsonObject c) {
        JsonObject goods = store.find("goods", "goods_id", c.get("goods_id").getAsString());
        JsonObject shop = store.find("stores", "store_id", goods.get("store_id").getAsString());
        String price = goods.get("retail_price").getAsString(), attrName = "";
        JsonObject group = store.find("group_goods", "id", c.get("group_goods_id").getAsString());
        for (JsonElement e : goods.getAsJsonArray("app_attribute")) {
            JsonObject a = e.getAsJsonObject();
            if (!a.get("goods_attr_id").getAsString().equals(c.get("goods_attr_id").getAsString())) continue;
            price = a.get("goods_price").getAsString();
            List<String> names = new ArrayList<>();
            for (String attrId : a.get("attr_id_list").getAsString().split(","))
                for (String list : new String[]{"attribute", "attribute2"})
                    for (JsonElement cat : goods.getAsJsonArray(list))
                        for (JsonElement sub : cat.getAsJsonObject().getAsJsonArray("sub"))
                            if (sub.getAsJsonObject().get("attr_id").getAsString().equals(attrId))
                                names.add(sub.getAsJsonObject().get("attr_name").getAsString());
            attrName = String.join(" ", names);
        }
        if (group != null) price = group.get("group_price").getAsString();
        return Backend.obj("shopping_cart_id", c.get("shopping_cart_id"), "goods_id", c.get("goods_id"),
                "goods_attr_id", c.get("goods_attr_id"), "group_id", c.get("group_id"), "group_goods_id", c.get("group_goods_id"),
                "store_id", goods.get("store_id"), "store_name", shop.get("store_name"), "goods_name", goods.get("goods_name"),
                "goods_picture", goods.get("goods_picture"), "goods_attr_name", attrName, "goods_init_price", price,
                "goods_amount", c.get("goods_amount"));
    }

    private static String name(Store store, JsonObject c) {
        return store.find("goods", "goods_id", c.get("goods_id").getAsString()).get("goods_name").getAsString();
    }

    /** The row's stock: its group-buy entry's, else its goods'. */
    private static int stock(Store store, JsonObject c) {
        JsonObject group = store.find("group_goods", "id", c.get("group_goods_id").getAsString());
        return (group != null ? group : store.find("goods", "goods_id", c.get("goods_id").getAsString())).get("stock").getAsInt();
    }

    /** Price × amount over the lines, only those of the store when one is named. */
    private static BigDecimal sum(List<JsonObject> lines, String storeId) {
        BigDecimal total = BigDecimal.ZERO;
        for (JsonObject l : lines)
            if (storeId == null || storeId.isEmpty() || storeId.equals(l.get("store_id").getAsString()))
                total = total.add(new BigDecimal(l.get("goods_init_price").getAsString()).multiply(new BigDecimal(l.get("goods_amount").getAsString())));
        return total;
    }

    /**
     * What a taken coupon takes off these lines: its reduce_amount, at most what it covers; null when the record is
     * used, the coupon is another market's, out of its dates or its full_amount is not reached (a store coupon
     * counts only that store's lines).
     */
    private static BigDecimal reduce(Store store, JsonObject record, String market, List<JsonObject> lines) {
        JsonObject coupon = store.find("coupons", "coupon_id", record.get("coupon_id").getAsString());
        String today = LocalDate.now().toString();
        if (coupon == null || !"0".equals(record.get("state").getAsString()) || !coupon.get("user_id").getAsString().equals(market)
                || today.compareTo(coupon.get("coupon_start_date").getAsString()) < 0
                || today.compareTo(coupon.get("coupon_end_date").getAsString()) > 0) return null;
        BigDecimal base = sum(lines, coupon.get("store_id").getAsString());
        if (base.signum() == 0 || base.compareTo(new BigDecimal(coupon.get("full_amount").getAsString())) < 0) return null;
        return base.min(new BigDecimal(coupon.get("reduce_amount").getAsString()));
    }

    private static JsonObject market(Store store, String id) throws Backend.Refusal {
        JsonObject m = store.find("markets", "user_id", id);
        if (m == null) throw new Backend.Refusal(2, "请先选择市场");
        return m;
    }

    private static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
