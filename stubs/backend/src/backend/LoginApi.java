// Part of the replacement of the app's backend server (an outside server), written for tests and
// local runs: the SMS code, login, register and the user agreement.
package backend;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;

final class LoginApi {
    private LoginApi() {
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(Backend b, Store store) {
        // Stands in for the SMS gateway: the code is kept in table sms_codes instead of being texted.
        b.route("/api_app/site/get_mobilephone_code", (form, user) -> {
            String phone = form.getOrDefault("mobilephone", "");
            if (!phone.matches("\\d{11}")) throw new Backend.Refusal(2, "请输入正确的手机号");
            if (!md5(phone + store.app().get("sms_salt").getAsString()).equals(form.get("token")))
                throw new Backend.Refusal(2, "验证失败");
            JsonObject row = store.find("sms_codes", "mobilephone", phone);
            if (row == null) store.table("sms_codes").add(row = Backend.obj("mobilephone", phone));
            row.addProperty("code", String.format("%04d", RANDOM.nextInt(10000)));
            row.addProperty("sms_token", UUID.randomUUID().toString().replace("-", ""));
            return Backend.obj("sms_token", row.get("sms_token"));
        });
        b.route("/api_app/site/mobilephone_login", (form, user) -> {
            JsonObject row = store.find("users", "mobilephone", checkCode(store, form));
            if (row == null) throw new Backend.Refusal(2, "该手机号未注册");
            return Backend.GSON.toJsonTree(store.createSession(row.get("client_id").getAsString()));
        });
        b.route("/api_app/site/mobile_register", (form, user) -> {
            String phone = checkCode(store, form);
            if (store.find("users", "mobilephone", phone) != null) throw new Backend.Refusal(2, "该手机号已注册");
            JsonObject row = store.insert("users", "client_id", Backend.obj("mobilephone", phone,
                    "rem_mobilephone", form.getOrDefault("rem_mobilephone", ""), "name", phone, "headimgurl", "",
                    "score", "0", "money", "0.00", "pay_password", ""));
            return Backend.GSON.toJsonTree(store.createSession(row.get("client_id").getAsString()));
        });
        b.page("/api_app/site/get_protocol", form -> {
            JsonObject p = store.app().getAsJsonObject("protocol");
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + p.get("title").getAsString()
                    + "</title></head><body><h1>" + p.get("title").getAsString() + "</h1><p>"
                    + String.join("</p><p>", Backend.GSON.fromJson(p.get("paragraphs"), String[].class)) + "</p></body></html>";
        });
    }

    /** The form's phone when its sms_code and sms_token match that phone's latest code; else a refusal. */
    static String checkCode(Store store, Map<String, String> form) throws Backend.Refusal {
        String phone = form.getOrDefault("mobilephone", "");
        JsonObject row = store.find("sms_codes", "mobilephone", phone);
        if (row == null || !row.get("code").getAsString().equals(form.get("sms_code"))
                || !row.get("sms_token").getAsString().equals(form.get("sms_token")))
            throw new Backend.Refusal(2, "验证码错误");
        return phone;
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
