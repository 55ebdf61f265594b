// Part of the game-server stand-in: customer service. The player's questions (v1/complaints), their replies and
// the ratings of staff replies (v1/complaints/replications), and the plain FAQ page under /faq that the SDK's web
// views load. The service staff's side (answering, closing) is played by staffReply() and close().
package gameserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class FaqRoutes {
    static final int PARAM_ERROR = 50001;
    static final int NOT_FOUND = 510404;

    /** Questions by id, as the list answers carry them (plus the owner's "userId" and "gameId"). */
    public static final Map<Long, JsonObject> questions = new ConcurrentHashMap<>();
    /** The replies of each question by question id, oldest first. */
    public static final Map<Long, List<JsonObject>> replies = new ConcurrentHashMap<>();
    private static final AtomicLong nextId = new AtomicLong(1);

    static void register(HttpServer server) {
        server.createContext("/faq", FaqRoutes::page);
        GameServer.route("GET", "v1/complaints", request -> {
            JsonObject player = Accounts.playerOf(request);
            String userId = player.get("userId").getAsString();
            if (!userId.equals(request.query.get("userId"))) throw new GameServer.Failure(PARAM_ERROR, "userId is not the player's");
            List<JsonObject> own = new ArrayList<>();
            for (JsonObject q : questions.values()) {
                if (q.get("userId").getAsString().equals(userId)
                        && q.get("gameId").getAsString().equals(request.query.getOrDefault("gameId", ""))) own.add(q);
            }
            own.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
            return page(own, request);
        });
        GameServer.route("POST", "v1/complaints", request -> {
            JsonObject player = Accounts.playerOf(request);
            for (String field : new String[]{"type", "content"}) {
                if (request.field(field).trim().isEmpty()) throw new GameServer.Failure(PARAM_ERROR, field + " is required");
            }
            long id = nextId.getAndIncrement();
            JsonObject q = new JsonObject();
            q.addProperty("id", id);
            q.addProperty("userId", player.get("userId").getAsString());
            q.addProperty("gameId", request.headers.getOrDefault("gameid", ""));
            for (String field : new String[]{"type", "content", "picUrl", "roleId", "roleName", "serverId", "serverName", "os", "osVersion", "model"}) {
                q.addProperty(field, request.field(field));
            }
            q.addProperty("status", "WAITING");
            q.addProperty("createdTime", now());
            questions.put(id, q);
            replies.put(id, new CopyOnWriteArrayList<>());
            return q;
        });
        GameServer.route("DELETE", "v1/complaints/{id}", request -> {
            JsonObject q = ownQuestion(request, request.params.get("id"));
            questions.remove(q.get("id").getAsLong());
            replies.remove(q.get("id").getAsLong());
            return q;
        });
        GameServer.route("GET", "v1/complaints/replications/{id}", request -> {
            JsonObject q = ownQuestion(request, request.params.get("id"));
            return page(replies.get(q.get("id").getAsLong()), request);
        });
        GameServer.route("POST", "v1/complaints/replications", request -> {
            JsonObject q = ownQuestion(request, request.field("questionId"));
            if (request.field("content").isEmpty()) throw new GameServer.Failure(PARAM_ERROR, "content is required");
            // the player's own message; staff replies come from staffReply()
            return addReply(q, request.field("content"), 0, null);
        });
        GameServer.route("PUT", "v1/complaints/replications/{id}", request -> {
            String replyId = request.params.get("id");
            if (!replyId.equals(request.field("replyId"))) throw new GameServer.Failure(PARAM_ERROR, "replyId does not match the path");
            int star;
            try {
                star = Integer.parseInt(request.field("star"));
            } catch (NumberFormatException e) {
                throw new GameServer.Failure(PARAM_ERROR, "star is not a number");
            }
            if (star < 1 || star > 5) throw new GameServer.Failure(PARAM_ERROR, "star must be 1 to 5");
            for (Map.Entry<Long, List<JsonObject>> e : replies.entrySet()) {
                for (JsonObject reply : e.getValue()) {
                    if (!reply.get("id").getAsString().equals(replyId)) continue;
                    ownQuestion(request, String.valueOf(e.getKey()));
                    if (reply.get("fromUser").getAsInt() != 1) throw new GameServer.Failure(PARAM_ERROR, "only staff replies are rated");
                    if (reply.get("star").getAsInt() != 0) throw new GameServer.Failure(PARAM_ERROR, "already rated");
                    reply.addProperty("star", star);
                    return reply;
                }
            }
            throw new GameServer.Failure(NOT_FOUND, "no such reply");
        });
    }

    /** The service staff answers a question: a reply from the manager, and the question is marked replied. */
    public static JsonObject staffReply(long questionId, String manager, String content) {
        JsonObject q = questions.get(questionId);
        q.addProperty("status", "REPLYED");
        return addReply(q, content, 1, manager);
    }

    /** The service staff closes a question. */
    public static void close(long questionId) {
        questions.get(questionId).addProperty("status", "FINISHED");
    }

    private static JsonObject addReply(JsonObject q, String content, int fromUser, String manager) {
        JsonObject reply = new JsonObject();
        reply.addProperty("id", nextId.getAndIncrement());
        reply.addProperty("questionId", q.get("id").getAsLong());
        reply.addProperty("content", content);
        reply.addProperty("fromUser", fromUser);
        if (manager != null) reply.addProperty("managerAccount", manager);
        reply.addProperty("star", 0);
        reply.addProperty("createdTime", now());
        replies.get(q.get("id").getAsLong()).add(reply);
        return reply;
    }

    /** The question of that id, when it belongs to the request's player. */
    private static JsonObject ownQuestion(GameServer.Request request, String id) throws GameServer.Failure {
        JsonObject player = Accounts.playerOf(request);
        JsonObject q = null;
        try {
            q = questions.get(Long.parseLong(id));
        } catch (NumberFormatException ignored) {
        }
        if (q == null || !q.get("userId").getAsString().equals(player.get("userId").getAsString())) {
            throw new GameServer.Failure(NOT_FOUND, "no such question");
        }
        return q;
    }

    /** {list, total, pageNo, pageSize} for the request's pageNo (from 0) and pageSize. */
    private static JsonElement page(List<JsonObject> all, GameServer.Request request) throws GameServer.Failure {
        int pageNo, pageSize;
        try {
            pageNo = Integer.parseInt(request.query.getOrDefault("pageNo", "0"));
            pageSize = Integer.parseInt(request.query.getOrDefault("pageSize", "20"));
        } catch (NumberFormatException e) {
            throw new GameServer.Failure(PARAM_ERROR, "pageNo and pageSize are numbers");
        }
        JsonArray list = new JsonArray();
        for (int i = pageNo * pageSize; i < all.size() && i < (pageNo + 1) * pageSize; i++) list.add(all.get(i));
        JsonObject data = new JsonObject();
        data.add("list", list);
        data.addProperty("total", all.size());
        data.addProperty("pageNo", pageNo);
        data.addProperty("pageSize", pageSize);
        return data;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The FAQ page: a few answers, the role and server the query names, the player's open questions. */
    private static void page(HttpExchange exchange) throws IOException {
        Map<String, String> query = new GameServer.Request("GET", "faq", exchange.getRequestURI().getRawQuery(), "").query;
        GameServer.requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        String userId = Accounts.accessTokens.get(query.getOrDefault("accessToken", ""));
        long open = questions.values().stream().filter(q -> q.get("userId").getAsString().equals(userId)
                && !"FINISHED".equals(q.get("status").getAsString())).count();
        boolean toFeedback = query.getOrDefault("expand", "").contains("\"navigation_to\":\"submit_feedback\"");
        String html = "<!DOCTYPE html><html lang=\"" + escape(query.getOrDefault("language", "en")) + "\"><head>"
                + "<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>FAQ</title></head><body>"
                + "<h1>Customer service</h1>"
                + "<p>" + escape(query.getOrDefault("roleName", "")) + " @ " + escape(query.getOrDefault("serverName", ""))
                + (userId == null ? " (not signed in)" : " &middot; open questions: " + open) + "</p>"
                + "<details" + (toFeedback ? "" : " open") + "><summary>I can't sign in</summary>"
                + "<p>Sign in again from the account centre; a guest account can be bound to Google, Facebook or a phone.</p></details>"
                + "<details><summary>A purchase did not arrive</summary><p>Restart the game: unfinished purchases are checked again.</p></details>"
                + "<details id=\"submit_feedback\"" + (toFeedback ? " open" : "") + "><summary>Send feedback</summary>"
                + "<p><button onclick=\"bbgNativeJs.getPhoto()\">Attach a photo</button> <span id=\"photo\"></span></p></details>"
                + "<script>function getPhotoSuccess(u){document.getElementById('photo').textContent=u}"
                + "function getPhotoFail(e){document.getElementById('photo').textContent='upload failed: '+e}</script>"
                + "</body></html>";
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
