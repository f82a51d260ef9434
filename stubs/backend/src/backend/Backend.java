// Replacement of the app's backend server (an outside server), written for tests and local runs.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plain HTTP on 127.0.0.1. API paths map to handlers that get the request's form fields (query
 * string, url-encoded body or multipart text fields) and the logged-in user (or null), and return
 * the answer's "data"; the answer is {"errorCode":0,"errorMessage":"","data":...}, or a refusal.
 */
public final class Backend {
    /** An endpoint: form fields plus the session's user (users row, null when not logged in) to data. */
    public interface Handler {
        JsonElement handle(Map<String, String> form, JsonObject user) throws Refusal;
    }

    /** Thrown by a handler to answer with a non-zero errorCode and a message. */
    public static final class Refusal extends Exception {
        final int code;

        public Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final Gson GSON = new Gson();
    private static final Pattern URL_PATH = Pattern.compile("/(img|files|download)/.*");
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, Function<Map<String, String>, String>> pages = new ConcurrentHashMap<>();
    private final Store store;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(8);

    private Backend(int port, Store store) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.setExecutor(pool);
        route("/api_app/site/get_version_info", (form, user) -> obj("data", obj(
                "version", store.version(), "versionName", store.versionName(), "download_url", "/download/app.apk")));
        route("/api_app/upload/file", (form, user) -> {
            String name = form.get("file");
            if (name == null || store.file(name) == null) throw new Refusal(2, "请选择文件");
            return obj("url", "/files/" + name);
        });
        IndexApi.register(this, store);
        PayApi.register(this, store);
        OrderApi.register(this, store);
        CartApi.register(this, store);
        GroupApi.register(this, store);
        LoginApi.register(this, store);
        MsgApi.register(this, store);
        MyApi.register(this, store);
        CateApi.register(this, store);
        StoreApi.register(this, store);
        server.start();
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) with a fresh store from the seed. */
    public static Backend start(int port) {
        try {
            return new Backend(port, new Store(Path.of(System.getProperty("backend.seed", "stubs/backend/seed.json"))));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public Store store() {
        return store;
    }

    /** http://127.0.0.1:port, put before relative /img/, /files/ and /download/ paths in answers. */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds (or replaces) the handler of an API path; GET and POST both reach it. */
    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** Adds (or replaces) a path answered with an HTML page made from the request's fields (pages a WebView opens). */
    public void page(String path, Function<Map<String, String>, String> html) {
        pages.put(path, html);
    }

    /** The session check: the user, or the refusal the app answers by going to login. */
    public static JsonObject needLogin(JsonObject user) throws Refusal {
        if (user == null) throw new Refusal(1, "登陆过期,请重新登录");
        return user;
    }

    /** A JSON object from name/value pairs; values that are not JSON already go through Gson. */
    public static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2)
            o.add((String) pairs[i], pairs[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(pairs[i + 1]));
        return o;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean get = ex.getRequestMethod().equals("GET");
            byte[] bytes;
            if (get && path.startsWith("/img/") && path.endsWith(".png")) {
                send(ex, 200, "image/png", store.image(path.substring(5)));
            } else if (get && path.equals("/download/app.apk")) {
                send(ex, 200, "application/vnd.android.package-archive", store.apk());
            } else if (get && path.startsWith("/files/") && (bytes = store.file(path.substring(7))) != null) {
                send(ex, 200, "application/octet-stream", bytes);
            } else if (pages.containsKey(path)) {
                String html;
                synchronized (store) {
                    html = pages.get(path).apply(form(ex));
                }
                send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else if (routes.containsKey(path)) {
                Map<String, String> form = form(ex);
                JsonObject out = obj("errorCode", 0, "errorMessage", "", "data", new JsonObject());
                synchronized (store) {
                    try {
                        JsonElement data = routes.get(path).handle(form, store.sessionUser(form));
                        if (data != null) out.add("data", absolute(data));
                    } catch (Refusal r) {
                        out.addProperty("errorCode", r.code);
                        out.addProperty("errorMessage", r.getMessage());
                    }
                }
                send(ex, 200, "application/json; charset=utf-8", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** Query string plus the body's fields; a multipart file part is kept in the store and its field holds the new name. */
    private Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        urlEncoded(ex.getRequestURI().getRawQuery(), form);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!type.startsWith("multipart/") || !boundary.find()) {
            urlEncoded(new String(body, StandardCharsets.UTF_8), form);
            return form;
        }
        // Bytes as ISO-8859-1 text keep one char per byte, so parts can be cut with String methods.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            byte[] value = part.substring(split + 4, Math.max(split + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            form.put(name.group(1), file.find() ? store.putFile(value, file.group(1)) : new String(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void urlEncoded(String text, Map<String, String> form) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            form.put(URLDecoder.decode(k, StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** A copy of the answer with the server's base before every relative /img/, /files/ or /download/ path. */
    private JsonElement absolute(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            e.getAsJsonObject().entrySet().forEach(x -> o.add(x.getKey(), absolute(x.getValue())));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            e.getAsJsonArray().forEach(x -> a.add(absolute(x)));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && URL_PATH.matcher(e.getAsString()).matches())
            return new JsonPrimitive(base() + e.getAsString());
        return e;
    }

    /** Usage: [port] [--version N]; the port defaults to 8090, --version raises the announced app version. */
    public static void main(String[] args) {
        int port = 8090;
        Integer version = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--version")) version = Integer.parseInt(args[++i]);
            else port = Integer.parseInt(args[i]);
        }
        Backend backend = start(port);
        if (version != null) backend.store().setVersion(version, version + ".0");
        System.out.println("backend listening on " + backend.base());
    }
}
