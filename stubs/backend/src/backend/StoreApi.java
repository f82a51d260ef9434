// Part of the replacement of the app's backend server (an outside server), written for tests and
// local runs: the store page and following stores and goods.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

final class StoreApi {
    private StoreApi() {
    }

    /** Goods rows a page of get_store_detail holds. */
    static final int PAGE_SIZE = 10;

    static void register(Backend b, Store store) {
        b.route("/api_app/user/get_store_detail", (form, user) -> {
            JsonObject shop = store(store, form.getOrDefault("store_id", ""));
            List<JsonObject> goods = store.filter("goods", "store_id", shop.get("store_id").getAsString());
            int from = (Integer.parseInt(form.getOrDefault("page", "1")) - 1) * PAGE_SIZE;
            JsonArray list = new JsonArray();
            for (int i = Math.max(0, from); i < Math.min(goods.size(), from + PAGE_SIZE); i++) {
                JsonObject g = goods.get(i);
                list.add(Backend.obj("goods_id", g.get("goods_id"), "goods_picture", g.get("goods_picture"), "is_recommend", g.get("is_recommend"),
                        "goods_name", g.get("goods_name"), "goods_price", g.get("goods_price"), "trade_text", g.get("trade_text"),
                        "good_type", g.get("good_type")));
            }
            JsonObject data = Backend.obj("store_id", shop.get("store_id"), "store_name", shop.get("store_name"),
                    "store_logo_url", shop.get("store_logo_url"), "store_desc", shop.get("store_desc"), "sales_num", shop.get("sales_num"),
                    "attention_num", shop.get("attention_num"), "is_disabled", shop.get("is_disabled"), "disable_reason", shop.get("disable_reason"),
                    "attention_state", user != null && attention(store, user, Map.of("type", "1", "store_id", shop.get("store_id").getAsString())) != null ? "1" : "0");
            return Backend.obj("store_data", data, "goods_data", list);
        });
        b.route("/api_app/client/add_attention", (form, user) -> {
            Backend.needLogin(user);
            JsonObject target = target(store, form);
            if (attention(store, user, form) != null) throw new Backend.Refusal(2, "已经关注过了");
            boolean isStore = form.get("type").equals("1");
            store.insert("attentions", "attention_id", Backend.obj("client_id", user.get("client_id"), "type", form.get("type"),
                    "store_id", target.get("store_id"), "goods_id", isStore ? "" : target.get("goods_id").getAsString()));
            if (isStore) follows(target, 1);
            return null;
        });
        b.route("/api_app/client/del_attention", (form, user) -> {
            Backend.needLogin(user);
            JsonObject target = target(store, form);
            JsonObject row = attention(store, user, form);
            if (row == null) throw new Backend.Refusal(2, "尚未关注");
            store.table("attentions").remove(row);
            if (form.get("type").equals("1")) follows(target, -1);
            return null;
        });
    }

    private static JsonObject store(Store store, String id) throws Backend.Refusal {
        JsonObject shop = store.find("stores", "store_id", id);
        if (shop == null) throw new Backend.Refusal(2, "店铺不存在");
        return shop;
    }

    /** The store (type 1, by store_id) or the goods (type 2, by goods_id) the form names. */
    private static JsonObject target(Store store, Map<String, String> form) throws Backend.Refusal {
        switch (form.getOrDefault("type", "")) {
            case "1":
                return store(store, form.getOrDefault("store_id", ""));
            case "2":
                JsonObject g = store.find("goods", "goods_id", form.getOrDefault("goods_id", ""));
                if (g == null) throw new Backend.Refusal(2, "商品不存在");
                return g;
            default:
                throw new Backend.Refusal(2, "关注类型错误");
        }
    }

    /** The user's attentions row for the form's target, or null. */
    private static JsonObject attention(Store store, JsonObject user, Map<String, String> form) {
        String type = form.getOrDefault("type", "");
        String field = type.equals("1") ? "store_id" : "goods_id";
        for (JsonObject a : store.filter("attentions", "client_id", user.get("client_id").getAsString()))
            if (a.get("type").getAsString().equals(type) && a.get(field).getAsString().equals(form.getOrDefault(field, ""))) return a;
        return null;
    }

    /** The store row's attention_num, which counts its followers, moved by delta. */
    private static void follows(JsonObject shop, int delta) {
        shop.addProperty("attention_num", String.valueOf(Integer.parseInt(shop.get("attention_num").getAsString()) + delta));
    }
}
