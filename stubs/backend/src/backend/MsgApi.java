// Part of the replacement of the app's backend server (an outside server), written for tests and
// local runs: the market's topics, their comments and likes, and the notices.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class MsgApi {
    private MsgApi() {
    }

    private static final int PAGE_SIZE = 10;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * topic_comments rows: {comment_id, type "1" on a topic / "2" a reply to a comment, target_id, client_id, body,
     * create_time}; topic_likes rows: {like_id, comment_id, client_id}.
     */
    static void register(Backend b, Store store) {
        b.route("/api_app/topic/topics", (form, user) -> {
            String title = form.getOrDefault("title", "");
            List<JsonObject> rows = store.filter("topics", "user_id", form.getOrDefault("user_id", ""));
            rows.removeIf(t -> !t.get("title").getAsString().contains(title));
            JsonArray topics = new JsonArray();
            for (JsonObject t : page(rows, form))
                topics.add(Backend.obj("topic_id", t.get("topic_id"), "title", t.get("title"), "pic_url", t.get("pic_url"),
                        "create_time", t.get("create_time"), "reply_count", count(store, "1", t.get("topic_id").getAsString())));
            return Backend.obj("topics", topics);
        });
        b.route("/api_app/topic/topic_detail", (form, user) -> {
            JsonObject t = store.find("topics", "topic_id", form.getOrDefault("topic_id", ""));
            if (t == null) throw new Backend.Refusal(2, "话题不存在");
            String id = t.get("topic_id").getAsString();
            JsonArray comments = new JsonArray();
            for (JsonObject c : newestFirst(comments(store, "1", id))) {
                JsonObject row = comment(store, c, user);
                row.add("head_img_url", row.remove("headimgurl"));
                row.addProperty("reply_count", count(store, "2", c.get("comment_id").getAsString()));
                comments.add(row);
            }
            return Backend.obj("topic", Backend.obj("topic_id", id, "title", t.get("title"), "body_url", t.get("body_url"),
                    "reply_count", count(store, "1", id)), "comments", comments);
        });
        b.route("/api_app/topic/comment_list", (form, user) -> {
            JsonArray list = new JsonArray();
            for (JsonObject c : page(comments(store, "2", form.getOrDefault("id", "")), form)) list.add(comment(store, c, user));
            return list;
        });
        b.route("/api_app/topic/submit_comment", (form, user) -> {
            Backend.needLogin(user);
            String type = form.getOrDefault("type", ""), id = form.getOrDefault("id", "");
            String body = form.getOrDefault("body", "").trim();
            if (body.isEmpty()) throw new Backend.Refusal(2, "请输入内容");
            if (type.equals("1") ? store.find("topics", "topic_id", id) == null
                    : !type.equals("2") || store.find("topic_comments", "comment_id", id) == null)
                throw new Backend.Refusal(2, "评论的对象不存在");
            store.insert("topic_comments", "comment_id", Backend.obj("type", type, "target_id", id,
                    "client_id", user.get("client_id"), "body", body, "create_time", LocalDateTime.now().format(TIME)));
            return null;
        });
        b.route("/api_app/topic/submit_like", (form, user) -> {
            Backend.needLogin(user);
            String id = form.getOrDefault("id", "");
            if (store.find("topic_comments", "comment_id", id) == null) throw new Backend.Refusal(2, "评论不存在");
            String client = user.get("client_id").getAsString();
            JsonObject like = like(store, id, client);
            if (like != null) store.table("topic_likes").remove(like);
            else store.insert("topic_likes", "like_id", Backend.obj("comment_id", id, "client_id", client));
            return null;
        });
        b.route("/api_app/client/get_notification", (form, user) -> {
            JsonArray list = new JsonArray();
            for (JsonObject n : page(store.filter("notices", "user_id", form.getOrDefault("user_id", "")), form))
                list.add(Backend.obj("title", n.get("title"), "content", n.get("content"), "create_time", n.get("create_time")));
            return list;
        });
    }

    /** The comments of this type under the target (a topic for "1", a comment for "2"). */
    private static List<JsonObject> comments(Store store, String type, String target) {
        List<JsonObject> rows = store.filter("topic_comments", "target_id", target);
        rows.removeIf(c -> !c.get("type").getAsString().equals(type));
        return rows;
    }

    private static String count(Store store, String type, String target) {
        return String.valueOf(comments(store, type, target).size());
    }

    private static JsonObject like(Store store, String comment, String client) {
        for (JsonObject l : store.filter("topic_likes", "comment_id", comment))
            if (l.get("client_id").getAsString().equals(client)) return l;
        return null;
    }

    /** A comment as the app reads it: the author's name and picture, the like count and the session user's like. */
    private static JsonObject comment(Store store, JsonObject c, JsonObject user) {
        String id = c.get("comment_id").getAsString();
        JsonObject author = store.find("users", "client_id", c.get("client_id").getAsString());
        boolean liked = user != null && like(store, id, user.get("client_id").getAsString()) != null;
        return Backend.obj("comment_id", id, "name", author == null ? "" : author.get("name"),
                "headimgurl", author == null ? "" : author.get("headimgurl"), "body", c.get("body"), "create_time", c.get("create_time"),
                "like_count", String.valueOf(store.filter("topic_likes", "comment_id", id).size()), "is_like", liked ? "1" : "0");
    }

    private static List<JsonObject> newestFirst(List<JsonObject> rows) {
        rows.sort(Comparator.comparing((JsonObject r) -> r.get("create_time").getAsString()).reversed());
        return rows;
    }

    /** The form's page (from 1) of the rows, newest first, PAGE_SIZE a page; empty past the end. */
    private static List<JsonObject> page(List<JsonObject> rows, Map<String, String> form) {
        int from = (Math.max(1, Integer.parseInt(form.getOrDefault("page", "1"))) - 1) * PAGE_SIZE;
        newestFirst(rows);
        return rows.subList(Math.min(from, rows.size()), Math.min(from + PAGE_SIZE, rows.size()));
    }
}
