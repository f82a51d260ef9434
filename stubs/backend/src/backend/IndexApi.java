// Part of the replacement of the app's backend server (an outside server), written for tests and
// local runs: the start and the market choice.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
