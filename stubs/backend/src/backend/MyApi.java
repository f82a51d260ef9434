// Part of the replacement of the app's backend server (an outside server), written for tests and
// local runs: the account pages (my tab, addresses, sign-in, help, feedback, invite) and the place
// search that stubs/lib's PoiSearch asks.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

final class MyApi {
    private MyApi() {
    }

    /** Points for a plain day's sign-in, and for the seventh day in a row (the red packet). */
    private static final int DAY_POINTS = 5, SEVENTH_POINTS = 20;
    private static final String[] ORDER_COUNTS = {"unpay", "pay", "picking", "delivered", "arrived"};
    private static final String[] ADDRESS_FIELDS = {"name", "mobilephone", "dis", "accurate_address", "accurate_name", "buliding_no_address"};

    static void register(Backend b, Store store) {
        b.route("/api_app/client/get_client_info", (form, user) -> {
            String id = Backend.needLogin(user).get("client_id").getAsString();
            JsonObject out = Backend.obj("name", user.get("name"), "headimgurl", user.get("headimgurl"),
                    "is_commander", store.find("leaders", "client_id", id) != null ? "2" : "1",
                    "can_sign", signedOn(store, id, LocalDate.now()) ? "0" : "1", "sing_icon_url", "/img/sign_icon.png",
                    "score", user.get("score"), "money", user.get("money"),
                    "coupon_num", String.valueOf(store.filter("coupon_records", "client_id", id).stream()
                            .filter(r -> r.get("state").getAsString().equals("0")).count()));
            for (int s = 0; s < ORDER_COUNTS.length; s++) {
                String state = String.valueOf(s + 1);
                out.addProperty(ORDER_COUNTS[s] + "_order_count", String.valueOf(store.filter("orders", "client_id", id).stream()
                        .filter(o -> o.get("state").getAsString().equals(state)).count()));
            }
            JsonArray pics = new JsonArray();
            for (JsonObject banner : store.filter("banners", "user_id", form.getOrDefault("user_id", "")))
                if (banner.get("place").getAsString().equals("my"))
                    pics.add(Backend.obj("pic_url", banner.get("pic_url"), "location_type", banner.get("location_type"), "location", banner.get("location")));
            out.add("pic_list", pics);
            return out;
        });
        b.route("/api_app/client/edit_client_info", (form, user) -> {
            Backend.needLogin(user);
            if (form.containsKey("name") && form.get("name").trim().isEmpty()) throw new Backend.Refusal(2, "请输入昵称");
            for (String field : new String[]{"name", "headimgurl"})
                if (form.containsKey(field)) user.addProperty(field, form.get(field).trim());
            return null;
        });

        b.route("/api_app/client/get_address", (form, user) -> {
            JsonArray list = new JsonArray();
            store.filter("addresses", "client_id", Backend.needLogin(user).get("client_id").getAsString()).forEach(list::add);
            return Backend.obj("address_list", list);
        });
        b.route("/api_app/client/add_address", (form, user) -> {
            JsonObject row = Backend.obj("client_id", Backend.needLogin(user).get("client_id"));
            fillAddress(store, form, row);
            return Backend.obj("id", store.insert("addresses", "dev_id", row).get("dev_id"));
        });
        b.route("/api_app/client/edit_address", (form, user) -> {
            fillAddress(store, form, ownAddress(store, form, Backend.needLogin(user)));
            return null;
        });
        b.route("/api_app/client/delete_address", (form, user) -> {
            store.table("addresses").remove(ownAddress(store, form, Backend.needLogin(user)));
            return null;
        });

        b.route("/api_app/client/get_sign_info", (form, user) -> {
            String id = Backend.needLogin(user).get("client_id").getAsString();
            int done = cycleDay(store, id);
            JsonArray days = new JsonArray();
            for (int d = 1; d <= 7; d++)
                days.add(Backend.obj("is_signed", d <= done ? "1" : "0", "type", d == 7 ? "2" : "1",
                        "sign_text", d == 7 ? "红包" + SEVENTH_POINTS + "积分" : "+" + DAY_POINTS + "积分"));
            return Backend.obj("sign_list", days, "sign_rule_url", b.base() + "/page/sign_rule",
                    "seven_day_reward", SEVENTH_POINTS + "积分", "today", done);
        });
        b.route("/api_app/client/sign_in", (form, user) -> {
            String id = Backend.needLogin(user).get("client_id").getAsString();
            if (signedOn(store, id, LocalDate.now())) throw new Backend.Refusal(2, "今天已签到");
            boolean seventh = cycleDay(store, id) == 6;
            int points = seventh ? SEVENTH_POINTS : DAY_POINTS;
            store.insert("signs", "sign_id", Backend.obj("client_id", id, "date", LocalDate.now().toString()));
            user.addProperty("score", String.valueOf(user.get("score").getAsInt() + points));
            store.insert("score_records", "score_id", Backend.obj("client_id", id, "title", seventh ? "连续签到7天" : "签到",
                    "score", "+" + points, "create_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))));
            return Backend.obj("type", seventh ? "2" : "1", "reward", String.valueOf(points));
        });
        b.page("/page/sign_rule", f -> html("签到规则", "每天签到得" + DAY_POINTS + "积分，连续签到第7天得" + SEVENTH_POINTS + "积分红包。"));

        b.route("/api_app/site/help_center", (form, user) -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : store.table("help"))
                list.add(Backend.obj("title", e.getAsJsonObject().get("title"), "url", b.base() + "/page/help?id=" + e.getAsJsonObject().get("help_id").getAsString()));
            return list;
        });
        b.page("/page/help", f -> {
            JsonObject row = store.find("help", "help_id", f.getOrDefault("id", ""));
            return row == null ? html("", "") : html(row.get("title").getAsString(), row.get("body").getAsString());
        });

        b.route("/api_app/client/submit_feedback", (form, user) -> {
            String id = Backend.needLogin(user).get("client_id").getAsString();
            String content = form.getOrDefault("content", "").trim();
            if (content.isEmpty()) throw new Backend.Refusal(2, "请输入内容");
            store.insert("feedbacks", "feedback_id", Backend.obj("client_id", id, "content", content));
            return null;
        });

        b.route("/api_app/client/get_invite_info", (form, user) -> {
            String id = Backend.needLogin(user).get("client_id").getAsString();
            return Backend.obj("share_url", b.base() + "/page/invite?client_id=" + id, "qrcode_url", "/img/qrcode_" + id + ".png");
        });
        b.page("/page/invite", f -> html("邀请好友", "邀请人：" + f.getOrDefault("client_id", "")));

        // PoiSearch (stubs/lib): places whose name or address holds the keyword, within radius
        // metres of the point (nearest first) when one is given; page_size rows of page page_num.
        b.route("/place/search", (form, user) -> {
            String keyword = form.getOrDefault("keyword", "");
            boolean bound = form.containsKey("radius");
            double lat = Double.parseDouble(form.getOrDefault("latitude", "0")), lng = Double.parseDouble(form.getOrDefault("longitude", "0"));
            ToDoubleFunction<JsonObject> km = p -> IndexApi.km(lat, lng, p.get("latitude").getAsDouble(), p.get("longitude").getAsDouble());
            double radiusKm = bound ? Double.parseDouble(form.get("radius")) / 1000 : 0;
            List<JsonObject> hits = new ArrayList<>();
            for (JsonElement e : store.table("places")) {
                JsonObject p = e.getAsJsonObject();
                if ((p.get("name").getAsString().contains(keyword) || p.get("address").getAsString().contains(keyword))
                        && (!bound || km.applyAsDouble(p) <= radiusKm))
                    hits.add(p);
            }
            if (bound) hits.sort(Comparator.comparingDouble(km));
            int size = Integer.parseInt(form.getOrDefault("page_size", "20")), page = Integer.parseInt(form.getOrDefault("page_num", "1"));
            JsonArray pois = new JsonArray();
            hits.stream().skip((long) Math.max(page - 1, 0) * size).limit(size).forEach(pois::add);
            return Backend.obj("pois", pois);
        });
    }

    /** The user's address named by the form's id, or a refusal. */
    private static JsonObject ownAddress(Store store, Map<String, String> form, JsonObject user) throws Backend.Refusal {
        JsonObject row = store.find("addresses", "dev_id", form.getOrDefault("id", ""));
        if (row == null || !row.get("client_id").equals(user.get("client_id"))) throw new Backend.Refusal(2, "地址不存在");
        return row;
    }

    /** Copies the form's address fields into row; the market is the one serving the point; a new default clears the others. */
    private static void fillAddress(Store store, Map<String, String> form, JsonObject row) throws Backend.Refusal {
        double lat = Double.parseDouble(form.getOrDefault("latitude", "0")), lng = Double.parseDouble(form.getOrDefault("longitude", "0"));
        String market = IndexApi.nearestMarket(store, lat, lng);
        if (market.isEmpty()) throw new Backend.Refusal(2, "该地址附近暂无服务的社区店");
        for (String f : ADDRESS_FIELDS) row.addProperty(f, form.getOrDefault(f, ""));
        row.addProperty("latitude", lat);
        row.addProperty("longitude", lng);
        row.addProperty("user_id", market);
        row.addProperty("is_default", form.getOrDefault("is_default", "0"));
        if (row.get("is_default").getAsString().equals("1"))
            for (JsonObject other : store.filter("addresses", "client_id", row.get("client_id").getAsString()))
                if (other != row) other.addProperty("is_default", "0");
    }

    private static boolean signedOn(Store store, String clientId, LocalDate day) {
        return store.filter("signs", "client_id", clientId).stream().anyMatch(s -> s.get("date").getAsString().equals(day.toString()));
    }

    /** Days signed in the current seven-day run: a run ends when a day is missed, and starts again after its seventh day. */
    private static int cycleDay(Store store, String clientId) {
        LocalDate day = LocalDate.now();
        boolean today = signedOn(store, clientId, day);
        if (!today) day = day.minusDays(1);
        int run = 0;
        while (signedOn(store, clientId, day)) {
            run++;
            day = day.minusDays(1);
        }
        return today ? (run - 1) % 7 + 1 : run % 7;
    }

    private static String html(String title, String body) {
        return "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h3>" + title + "</h3><p>" + body + "</p></body></html>";
    }
}
