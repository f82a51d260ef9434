// Part of the replacement of the app's backend server (an outside server), written for tests and
// local runs: the pay password check, the pay-way part of placing an order and the pay arguments the
// app hands to WeChat pay or Alipay. Nothing here takes money through those two: their orders stay unpaid.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;

final class PayApi {
    private PayApi() {
    }

    /** The merchant this replacement signs pay arguments as (the app's WeChat id is its placeholder too). */
    private static final String WX_APPID = "YOUR_WECHAT_APP_ID", WX_PARTNER = "1900000001", ALI_APPID = "2021000000000001",
            SIGN_KEY = "cyg-pay-sign-key";

    static void register(Backend b, Store store) {
        // users.pay_password holds the MD5 the app sends ("" when none is set).
        b.route("/api_app/client/check_pay_password", (form, user) -> {
            String stored = Backend.needLogin(user).has("pay_password") ? user.get("pay_password").getAsString() : "";
            if (stored.isEmpty()) throw new Backend.Refusal(2, "请先设置支付密码");
            if (!stored.equals(form.getOrDefault("pay_password", ""))) throw new Backend.Refusal(2, "支付密码错误");
            return null;
        });
        // No login fields: the app fetches these with a plain GET. pay_id is an order's, or another payment's (a recharge).
        b.route("/pay/args", (form, user) -> {
            String way = form.getOrDefault("pay_way", ""), id = form.getOrDefault("pay_id", "");
            if (id.isEmpty()) throw new Backend.Refusal(2, "缺少支付单号");
            JsonObject order = store.find("orders", "pay_id", id);
            String time = String.valueOf(System.currentTimeMillis() / 1000);
            Map<String, String> args = new TreeMap<>();
            if (way.equals("2001")) {
                args.putAll(Map.of("appid", WX_APPID, "partnerid", WX_PARTNER, "prepayid", "wx" + LoginApi.md5(way + id).substring(0, 24),
                        "package", "Sign=WXPay", "noncestr", LoginApi.md5(id + time).substring(0, 16), "timestamp", time));
                args.put("sign", sign(args));
                args.remove("package");
                return Backend.GSON.toJsonTree(args);
            }
            if (!way.equals("2002")) throw new Backend.Refusal(2, "不支持该支付方式");
            JsonObject biz = Backend.obj("out_trade_no", id, "product_code", "QUICK_MSECURITY_PAY");
            if (order != null) biz.add("total_amount", order.get("actual_amount"));
            args.putAll(Map.of("app_id", ALI_APPID, "method", "alipay.trade.app.pay", "charset", "utf-8", "version", "1.0",
                    "timestamp", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")),
                    "biz_content", biz.toString()));
            args.put("sign", sign(args));
            StringBuilder text = new StringBuilder();
            args.forEach((k, v) -> text.append(text.length() == 0 ? "" : "&").append(k).append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
            return Backend.GSON.toJsonTree(text.toString());
        });
    }

    /** The absolute URL of the pay-arguments GET for pay way 2001 or 2002 and an order's pay_id (or a recharge's id). */
    static String argsUrl(Backend b, String payWay, String payId) {
        return b.base() + "/pay/args?pay_way=" + URLEncoder.encode(payWay, StandardCharsets.UTF_8)
                + "&pay_id=" + URLEncoder.encode(payId, StandardCharsets.UTF_8);
    }

    /**
     * The pay-way part of submit_goods_order, run once the order is in the table with its pay_id (a refusal takes it
     * out again): a way not in the app's pay_way_list is refused; 2000 takes actual_amount from the user's money
     * (refused when it is short, else written in money_records) and the order is paid (state "2"); 2003 goes to be picked and delivered, paid on
     * delivery (state "3"); 2001 and 2002 stay unpaid (state "1"), as no payment service confirms here, and the
     * answer's data gives the URL of their pay arguments.
     */
    static JsonObject pay(Backend b, Store store, JsonObject user, JsonObject order) throws Backend.Refusal {
        String way = order.get("pay_way").getAsString();
        boolean offered = false;
        for (JsonElement w : store.app().getAsJsonArray("pay_way_list")) offered |= w.getAsString().equals(way);
        if (!offered) throw new Backend.Refusal(2, "不支持该支付方式");
        order.addProperty("state", way.equals("2000") ? "2" : way.equals("2003") ? "3" : "1");
        if (way.equals("2001") || way.equals("2002")) return Backend.obj("url", argsUrl(b, way, order.get("pay_id").getAsString()));
        if (way.equals("2000")) {
            BigDecimal money = new BigDecimal(user.has("money") ? user.get("money").getAsString() : "0");
            BigDecimal left = money.subtract(new BigDecimal(order.get("actual_amount").getAsString()));
            if (left.signum() < 0) throw new Backend.Refusal(2, "余额不足");
            user.addProperty("money", left.setScale(2, RoundingMode.HALF_UP).toPlainString());
            walletRecord(store, user, order);
        }
        return new JsonObject();
    }

    /** Writes a wallet payment of the order's actual_amount in the user's money_records. */
    static void walletRecord(Store store, JsonObject user, JsonObject order) {
        store.insert("money_records", "money_id", Backend.obj("client_id", user.get("client_id").getAsString(), "title", "订单支付",
                "money", "-" + order.get("actual_amount").getAsString(), "create_time", OrderApi.now()));
    }

    /** Upper-case MD5 of the sorted fields joined as k=v&... with the key, as WeChat pay signs. */
    private static String sign(Map<String, String> sorted) {
        StringBuilder text = new StringBuilder();
        sorted.forEach((k, v) -> text.append(k).append('=').append(v).append('&'));
        return LoginApi.md5(text + "key=" + SIGN_KEY).toUpperCase();
    }
}
