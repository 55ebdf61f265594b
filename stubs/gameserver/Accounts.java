// Part of the game-server stand-in: the players it knows and the tokens it issued. Every path that needs the
// player reads it from the request's accessToken header through playerOf().
package gameserver;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Accounts {
    /** Players by user id; each is the user object the login answers carry. */
    public static final Map<String, JsonObject> players = new ConcurrentHashMap<>();
    /** accessToken -> user id, and refreshToken -> user id. */
    public static final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    public static final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private static final AtomicLong nextId = new AtomicLong(10001);

    /** A new player with its own ids. */
    public static JsonObject create(String openType, String account) {
        String id = String.valueOf(nextId.getAndIncrement());
        JsonObject player = new JsonObject();
        player.addProperty("id", id);
        player.addProperty("userId", id);
        player.addProperty("uid", id);
        player.addProperty("userUid", "U" + id);
        player.addProperty("openType", openType);
        player.addProperty("account", account);
        player.addProperty("nickName", account);
        players.put(id, player);
        return player;
    }

    /** Gives the player fresh tokens, written into the player object, which is returned. */
    public static JsonObject issueTokens(JsonObject player) {
        String id = player.get("userId").getAsString();
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, id);
        refreshTokens.put(refresh, id);
        player.addProperty("accessToken", access);
        player.addProperty("refreshToken", refresh);
        return player;
    }

    /** The player whose accessToken the request carries; refused with the token-expired code otherwise. */
    public static JsonObject playerOf(GameServer.Request request) throws GameServer.Failure {
        String id = accessTokens.get(request.headers.getOrDefault("accesstoken", ""));
        if (id == null) throw new GameServer.Failure(110013, "token expired");
        return players.get(id);
    }
}
