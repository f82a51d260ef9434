// Part of the replacement of the app's backend server (an outside server), written for tests and
// local runs: the start, the market choice, the market home, coupons, goods details and adding to
// the cart.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class IndexApi {
    private IndexApi() {
    }

    /** A point within this many km of a market picks it by itself. */
    private static final double NEAR_KM = 3;

    static void register(Backend b, Store store) {
        b.route("/api_app/user/get_app_info", (form, user) -> Backend.obj("advertising", store.app().get("advertising")));
        b.route("/api_app/user/get_user_by_point", (form, user) -> {
            double lat = Double.parseDouble(form.getOrDefault("latitude", "0"));
            double lng = Double.parseDouble(form.getOrDefault("longitude", "0"));
            boolean located = lat != 0 || lng != 0;
            JsonArray list = new JsonArray();
            String nearest = nearestMarket(store, lat, lng);
            for (JsonElement e : store.table("markets")) {
                JsonObject m = e.getAsJsonObject();
                double km = km(lat, lng, m.get("latitude").getAsDouble(), m.get("longitude").getAsDouble());
                list.add(Backend.obj("user_id", m.get("user_id"), "user_name", m.get("user_name"), "address", m.get("address"),
                        "user_logo_url", m.get("user_logo_url"), "distance", located ? String.format("%.1fkm", km) : ""));
            }
            return Backend.obj("user_id", nearest, "activity_url", store.app().get("activity_url"), "user_list", list);
        });
        b.route("/api_app/user/get_home_by_user_id", (form, user) -> {
            // Login fields that match no session: the app answers by signing in again.
            if (user == null && !form.getOrDefault("session_id", "").isEmpty()) Backend.needLogin(null);
            String market = form.getOrDefault("user_id", "");
            JsonObject m = store.find("markets", "user_id", market);
            if (m == null) throw new Backend.Refusal(2, "市场不存在");
            JsonArray pics = new JsonArray(), links = new JsonArray(), navi = new JsonArray(), division = new JsonArray();
            for (JsonObject r : store.filter("banners", "user_id", market)) {
                switch (s(r, "place")) {
                    case "home" -> pics.add(pick(r, "pic_url", "type", "type_id", "url"));
                    case "link" -> links.add(pick(r, "icon", "title", "type", "type_id", "url"));
                    case "navi" -> navi.add(pick(r, "name", "icon", "location_type", "location"));
                    case "division" -> division.add(pick(r, "pic_url", "location_type", "location"));
                    default -> { }
                }
            }
            JsonArray divisionRows = new JsonArray();
            if (!division.isEmpty()) divisionRows.add(division);
            JsonArray topics = new JsonArray(), notices = new JsonArray();
            store.filter("topics", "user_id", market).forEach(t -> topics.add(pick(t, "topic_id", "title")));
            store.filter("notices", "user_id", market).forEach(n -> notices.add(pick(n, "notice_id", "title")));
            // Each top category with goods in the market's stores, its own and its sub-categories'.
            JsonArray categories = new JsonArray();
            for (JsonObject c : store.filter("categories", "parent_id", "0")) {
                JsonArray goods = new JsonArray();
                for (JsonElement e : store.table("goods")) {
                    JsonObject g = e.getAsJsonObject();
                    JsonObject cat = store.find("categories", "category_id", s(g, "category_id"));
                    boolean inCategory = cat != null && (s(cat, "category_id").equals(s(c, "category_id")) || s(cat, "parent_id").equals(s(c, "category_id")));
                    if (inCategory && market.equals(marketOf(store, g)))
                        goods.add(pick(g, "goods_id", "store_id", "goods_picture", "is_recommend", "goods_name", "retail_price",
                                "good_type", "trade_text", "is_disabled", "disable_reason"));
                }
                if (goods.isEmpty()) continue;
                JsonObject section = pick(c, "category_id", "category_name", "pic_url", "category_banner_url");
                section.add("goods_list", goods);
                categories.add(section);
            }
            return Backend.obj("user_name", m.get("user_name"),
                    "client_info", Backend.obj("goods_amount", String.valueOf(user == null ? 0 : cartCount(store, user, market))),
                    "home_pic_url", pics, "link_bar", links, "navi_list", navi,
                    "news", Backend.obj("topics", topics, "notice", notices),
                    "division_show", divisionRows, "category_list", categories);
        });
        b.route("/api_app/client/get_coupon", (form, user) -> untakenCoupons(store, form, user));
        b.route("/api_app/client/take_coupon", (form, user) -> {
            JsonObject u = Backend.needLogin(user);
            JsonArray coupons = untakenCoupons(store, form, u).getAsJsonArray("coupon_list");
            if (coupons.isEmpty()) throw new Backend.Refusal(2, "没有可领取的优惠券");
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            for (JsonElement c : coupons)
                store.insert("coupon_records", "coupon_record_id", Backend.obj("client_id", s(u, "client_id"),
                        "coupon_id", s(c.getAsJsonObject(), "coupon_id"), "user_id", s(c.getAsJsonObject(), "user_id"), "state", "0", "create_time", now));
            return Backend.obj("coupon_list", coupons);
        });
        b.route("/api_app/goods_admin/goods_detail", (form, user) -> {
            JsonObject g = store.find("goods", "goods_id", form.getOrDefault("goods_id", ""));
            if (g == null || !s(g, "store_id").equals(form.getOrDefault("store_id", ""))) throw new Backend.Refusal(2, "商品不存在");
            return detail(store, g, user);
        });
        b.route("/api_app/goods_admin/commander_goods_detail_", (form, user) -> {
            JsonObject gg = groupGoods(store, form);
            JsonObject d = detail(store, store.find("goods", "goods_id", s(gg, "goods_id")), user);
            d.addProperty("id", s(gg, "id"));
            d.addProperty("group_id", s(gg, "group_id"));
            d.addProperty("retail_price", s(gg, "group_price"));
            d.addProperty("Y_goods_price", s(gg, "user_goods_price"));
            d.addProperty("stock", s(gg, "stock"));
            return d;
        });
        b.route("/api_app/goods_admin/add_shopping_cart", (form, user) -> {
            JsonObject u = Backend.needLogin(user);
            String market = form.getOrDefault("user_id", "");
            boolean group = !form.getOrDefault("group_id", "").isEmpty();
            JsonObject gg = group ? groupGoods(store, form) : null;
            JsonObject g = store.find("goods", "goods_id", group ? s(gg, "goods_id") : form.getOrDefault("goods_id", ""));
            if (g == null || !s(g, "store_id").equals(group ? s(gg, "store_id") : form.getOrDefault("store_id", ""))
                    || !market.equals(marketOf(store, g))) throw new Backend.Refusal(2, "商品不存在");
            if (s(g, "is_disabled").equals("1")) throw new Backend.Refusal(2, s(g, "disable_reason"));
            int amount;
            try {
                amount = Integer.parseInt(form.getOrDefault("goods_amount", ""));
            } catch (NumberFormatException e) {
                amount = 0;
            }
            if (amount < 1) throw new Backend.Refusal(2, "数量不正确");
            String attr = group ? s(gg, "goods_attr_id") : "";
            if (!group && !s(g, "good_type").equals("0")) {
                attr = form.getOrDefault("goods_attr_id", "");
                boolean known = false;
                for (JsonElement a : g.getAsJsonArray("app_attribute")) known |= s(a.getAsJsonObject(), "goods_attr_id").equals(attr);
                if (!known) throw new Backend.Refusal(2, "请选择规格");
            }
            String clientId = s(u, "client_id");
            if (store.filter("addresses", "client_id", clientId).stream().noneMatch(a -> s(a, "user_id").equals(market)))
                throw new Backend.Refusal(2, "请添加地址");
            String groupGoodsId = group ? s(gg, "id") : "";
            JsonObject row = null;
            for (JsonObject c : store.filter("carts", "client_id", clientId))
                if (s(c, "user_id").equals(market) && s(c, "goods_id").equals(s(g, "goods_id"))
                        && s(c, "goods_attr_id").equals(attr) && s(c, "group_goods_id").equals(groupGoodsId)) row = c;
            if (row == null)
                store.insert("carts", "shopping_cart_id", Backend.obj("client_id", clientId, "user_id", market, "goods_id", s(g, "goods_id"),
                        "goods_attr_id", attr, "group_id", group ? s(gg, "group_id") : "", "group_goods_id", groupGoodsId, "goods_amount", String.valueOf(amount)));
            else row.addProperty("goods_amount", String.valueOf(Integer.parseInt(s(row, "goods_amount")) + amount));
            return Backend.obj("carts_amount", cartCount(store, u, market));
        });
    }

    /** The field as text, "" when missing. */
    static String s(JsonObject o, String field) {
        JsonElement v = o.get(field);
        return v == null || v.isJsonNull() ? "" : v.getAsString();
    }

    /** A copy of the named fields of a row. */
    private static JsonObject pick(JsonObject row, String... fields) {
        JsonObject o = new JsonObject();
        for (String f : fields) if (row.has(f)) o.add(f, row.get(f).deepCopy());
        return o;
    }

    /** The market (markets.user_id) of a goods row's store, "" when the store is unknown. */
    private static String marketOf(Store store, JsonObject goods) {
        JsonObject st = store.find("stores", "store_id", s(goods, "store_id"));
        return st == null ? "" : s(st, "user_id");
    }

    /** How many pieces the user's cart holds in the market. */
    static int cartCount(Store store, JsonObject user, String market) {
        int n = 0;
        for (JsonObject c : store.filter("carts", "client_id", s(user, "client_id")))
            if (s(c, "user_id").equals(market)) n += Integer.parseInt(s(c, "goods_amount"));
        return n;
    }

    /** data.coupon_list: the market's coupons (a store's, with store_id) that the caller has not taken. */
    private static JsonObject untakenCoupons(Store store, Map<String, String> form, JsonObject user) {
        String storeId = form.getOrDefault("store_id", "");
        List<JsonObject> taken = user == null ? List.of() : store.filter("coupon_records", "client_id", s(user, "client_id"));
        JsonArray list = new JsonArray();
        for (JsonObject c : store.filter("coupons", "user_id", form.getOrDefault("user_id", "")))
            if (s(c, "store_id").equals(storeId) && taken.stream().noneMatch(r -> s(r, "coupon_id").equals(s(c, "coupon_id"))))
                list.add(c.deepCopy());
        return Backend.obj("coupon_list", list);
    }

    /** The group_goods row of the form's id and group_id, on sale. */
    private static JsonObject groupGoods(Store store, Map<String, String> form) throws Backend.Refusal {
        JsonObject gg = store.find("group_goods", "id", form.getOrDefault("id", ""));
        if (gg == null || !s(gg, "group_id").equals(form.getOrDefault("group_id", "")) || !s(gg, "status").equals("1"))
            throw new Backend.Refusal(2, "商品不存在");
        return gg;
    }

    /** What the quick-buy popup and the goods page read of a goods row. */
    private static JsonObject detail(Store store, JsonObject g, JsonObject user) {
        String goodsId = s(g, "goods_id");
        // The goods page cuts this value out of the raw answer: a quoted text with a field after it.
        JsonObject d = Backend.obj("mini_share_path", "pages/goods/detail/" + goodsId + "/" + s(g, "store_id"));
        g.entrySet().forEach(e -> d.add(e.getKey(), e.getValue().deepCopy()));
        JsonObject st = store.find("stores", "store_id", s(g, "store_id"));
        d.addProperty("store_name", st == null ? "" : s(st, "store_name"));
        d.addProperty("Y_goods_price", s(g, "origin_price"));
        d.addProperty("goods_spec_url", s(g, "goods_spec_url"));
        StringBuilder names = new StringBuilder();
        for (String set : new String[]{"attribute", "attribute2"})
            for (JsonElement a : g.getAsJsonArray(set))
                names.append(names.length() == 0 ? "" : " ").append(s(a.getAsJsonObject(), "attr_category_name"));
        d.addProperty("attr_name_list", names.toString());
        boolean follows = user != null && store.filter("attentions", "client_id", s(user, "client_id")).stream()
                .anyMatch(a -> s(a, "type").equals("2") && s(a, "goods_id").equals(goodsId));
        d.addProperty("attention_state", follows ? "1" : "0");
        JsonArray comments = new JsonArray();
        for (JsonObject c : store.filter("goods_comments", "goods_id", goodsId)) {
            JsonObject author = store.find("users", "client_id", s(c, "client_id"));
            comments.add(Backend.obj("head_url", author == null ? "" : s(author, "headimgurl"), "name", author == null ? "" : s(author, "name"),
                    "time", s(c, "create_time"), "content", s(c, "content"), "level", s(c, "level")));
        }
        d.add("comments", comments);
        return d;
    }

    /** The user_id of the market nearest the point within NEAR_KM, or "" (also for no point, 0/0). */
    static String nearestMarket(Store store, double lat, double lng) {
        String nearest = "";
        double best = NEAR_KM;
        for (JsonElement e : store.table("markets")) {
            JsonObject m = e.getAsJsonObject();
            double km = km(lat, lng, m.get("latitude").getAsDouble(), m.get("longitude").getAsDouble());
            if ((lat != 0 || lng != 0) && km < best) {
                best = km;
                nearest = m.get("user_id").getAsString();
            }
        }
        return nearest;
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double p = Math.PI / 180, a = Math.sin((lat2 - lat1) * p / 2), c = Math.sin((lng2 - lng1) * p / 2);
        return 12742 * Math.asin(Math.sqrt(a * a + Math.cos(lat1 * p) * Math.cos(lat2 * p) * c * c));
    }
}
