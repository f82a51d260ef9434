// Part of the replacement of the app's backend server (an outside server), written for tests and
// local runs: the categories, the goods search and the store search.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class CateApi {
    private CateApi() {
    }

    /** Rows a page of search_goods and get_search_store holds. */
    static final int PAGE_SIZE = 10;

    static void register(Backend b, Store store) {
        b.route("/api_app/goods_admin/get_all_category", (form, user) -> {
            String market = market(store, form);
            JsonArray list = new JsonArray();
            for (JsonObject c : store.filter("categories", "parent_id", "0")) {
                if (!c.get("user_id").getAsString().equals(market)) continue;
                JsonArray level2 = new JsonArray();
                for (JsonObject s : store.filter("categories", "parent_id", c.get("category_id").getAsString()))
                    level2.add(Backend.obj("category_id", s.get("category_id"), "category_name", s.get("category_name")));
                list.add(Backend.obj("category_id", c.get("category_id"), "category_name", c.get("category_name"),
                        "is_discount", c.get("is_discount"), "level_2", level2));
            }
            return list;
        });
        b.route("/api_app/goods_admin/get_category_goods", (form, user) -> {
            JsonArray list = new JsonArray();
            for (JsonObject g : store.filter("goods", "category_id", form.getOrDefault("category_id", "")))
                list.add(Backend.obj("goods_id", g.get("goods_id"), "goods_name", g.get("goods_name"), "is_discount", g.get("is_discount"),
                        "goods_picture", g.get("goods_picture"), "retail_price", g.get("retail_price")));
            return Backend.obj("category_goods", list);
        });
        b.route("/api_app/goods_admin/search_goods", (form, user) -> {
            String market = market(store, form);
            String goodsId = form.getOrDefault("goods_id", "");
            String name = form.getOrDefault("goods_name", "");
            String discount = form.getOrDefault("is_discount", "");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : store.table("goods")) {
                JsonObject g = e.getAsJsonObject();
                JsonObject shop = store.find("stores", "store_id", g.get("store_id").getAsString());
                if (shop == null || !shop.get("user_id").getAsString().equals(market)) continue;
                if (!goodsId.isEmpty() ? !g.get("goods_id").getAsString().equals(goodsId) : !g.get("goods_name").getAsString().contains(name)) continue;
                if (!discount.isEmpty() && !g.get("is_discount").getAsString().equals(discount)) continue;
                rows.add(g);
            }
            Comparator<JsonObject> order = switch (form.getOrDefault("sort", "5")) {
                case "1" -> Comparator.comparingDouble(g -> num(g, "retail_price"));
                case "2" -> Comparator.comparingDouble(g -> -num(g, "retail_price"));
                case "3" -> Comparator.comparingDouble(g -> num(g, "ordered_count"));
                case "4" -> Comparator.comparingDouble(g -> -num(g, "ordered_count"));
                case "6" -> Comparator.comparingDouble(g -> -num(g, "goods_id"));
                // Popularity: how many shoppers follow the goods.
                case "7" -> Comparator.comparingInt(g -> -follows(store, g.get("goods_id").getAsString()));
                default -> (x, y) -> 0;
            };
            rows.sort(order);
            JsonArray list = new JsonArray();
            for (JsonObject g : page(rows, form)) {
                JsonObject shop = store.find("stores", "store_id", g.get("store_id").getAsString());
                list.add(Backend.obj("goods_id", g.get("goods_id"), "store_id", g.get("store_id"), "goods_name", g.get("goods_name"),
                        "goods_picture", g.get("goods_picture"), "store_name", shop.get("store_name"), "goods_price", g.get("goods_price"),
                        "retail_price", g.get("retail_price"), "trade_text", g.get("trade_text"), "good_type", g.get("good_type"),
                        "is_recommend", g.get("is_recommend"), "is_disabled", g.get("is_disabled"), "disable_reason", g.get("disable_reason"),
                        "data", Backend.obj("retail_price", g.get("retail_price"), "origin_price", g.get("origin_price"))));
            }
            return list;
        });
        b.route("/api_app/user/get_search_store", (form, user) -> {
            String market = market(store, form);
            String name = form.getOrDefault("store_name", "");
            String recommend = form.getOrDefault("is_recommend", "");
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject s : store.filter("stores", "user_id", market)) {
                if (!s.get("store_name").getAsString().contains(name)) continue;
                if (!recommend.isEmpty() && !s.get("is_recommend").getAsString().equals(recommend)) continue;
                rows.add(s);
            }
            // 0 as listed, 1 best selling, 2 best rated, 3 most followed first.
            String sort = form.getOrDefault("sort", "0");
            if (!sort.equals("0")) rows.sort(Comparator.comparingDouble(s -> -num(s, switch (sort) {
                case "1" -> "sales_num";
                case "2" -> "level";
                default -> "attention_num";
            })));
            JsonArray list = new JsonArray();
            for (JsonObject s : page(rows, form))
                list.add(Backend.obj("store_id", s.get("store_id"), "store_logo_url", s.get("store_logo_url"), "store_name", s.get("store_name"),
                        "store_announcement", s.get("store_announcement"), "attention_num", s.get("attention_num"), "level", s.get("level"),
                        "bussiness_time_limit", s.get("bussiness_time_limit"), "is_disabled", s.get("is_disabled"), "disable_reason", s.get("disable_reason")));
            return Backend.obj("store_list", list);
        });
    }

    /** The market in user_id; one the markets table doesn't hold is refused. */
    private static String market(Store store, Map<String, String> form) throws Backend.Refusal {
        String market = form.getOrDefault("user_id", "");
        if (store.find("markets", "user_id", market) == null) throw new Backend.Refusal(2, "市场不存在");
        return market;
    }

    /** Page n (from 1) of the rows; a page past the end is empty. */
    private static List<JsonObject> page(List<JsonObject> rows, Map<String, String> form) {
        int from = (Integer.parseInt(form.getOrDefault("page", "1")) - 1) * PAGE_SIZE;
        return from < 0 || from >= rows.size() ? List.of() : rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE));
    }

    private static double num(JsonObject row, String field) {
        String v = row.get(field).getAsString();
        return v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    private static int follows(Store store, String goodsId) {
        int n = 0;
        for (JsonObject a : store.filter("attentions", "goods_id", goodsId))
            if (a.get("type").getAsString().equals("2")) n++;
        return n;
    }
}
