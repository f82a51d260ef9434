/*
 * Keeps the user's properties in the "userInfo" preference file, one key per property. String
 * properties go through get and set, and login is stored as a boolean. Writes use apply, which
 * updates the in-memory store at once and writes to disk in the background.
 */
package valraro.cyg.client.support.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user, kept in SharedPreferences "userInfo". Setters write through, so a new
 * instance reads them at once; missing strings read as "".
 */
public class UserInfo {
    private final SharedPreferences sp;

    public UserInfo(Context context) {
        sp = context.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
    }

    private String get(String key) {
        // A missing key returns the default "" rather than null, so callers can compare against ""
        // without a null check.
        return sp.getString(key, "");
    }

    private void set(String key, String value) {
        // apply returns without waiting for the disk write.
        sp.edit().putString(key, value).apply();
    }

    public boolean getLogin() {
        // Defaults to false when the key was never written, as on a first launch or after the file
        // is cleared.
        return sp.getBoolean("login", false);
    }

    public void setLogin(boolean login) {
        sp.edit().putBoolean("login", login).apply();
    }

    public String getMarket() {
        return get("market");
    }

    public void setMarket(String market) {
        set("market", market);
    }

    public String getId() {
        return get("id");
    }

    public void setId(String id) {
        set("id", id);
    }

    public String getDate() {
        return get("date");
    }

    public void setDate(String date) {
        set("date", date);
    }

    public String getToken() {
        return get("token");
    }

    public void setToken(String token) {
        set("token", token);
    }

    public String getSession() {
        return get("session");
    }

    public void setSession(String session) {
        set("session", session);
    }

    public String getPhone() {
        return get("phone");
    }

    public void setPhone(String phone) {
        set("phone", phone);
    }

    public String getName() {
        return get("name");
    }

    public void setName(String name) {
        set("name", name);
    }

    public String getIcon() {
        return get("icon");
    }

    public void setIcon(String icon) {
        set("icon", icon);
    }
}
