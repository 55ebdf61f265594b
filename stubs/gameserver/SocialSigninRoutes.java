// Part of the game-server stand-in: sign-in and binding with a third-party account (Google, Facebook, Naver, X).
// There is no provider to ask who a token belongs to, so a third-party account is its open type and the credential
// the client sends (the LoginType JSON: googleIdToken, facebookAccessToken, naverToken, twitterXAuthCode, or the
// account). v3/users/signin signs that account's player in, creating it the first time; v3/users/accounts binds it
// to the logged-in player.
package gameserver;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SocialSigninRoutes {
    /** "OPENTYPE credential" -> user id. */
    public static final Map<String, String> logins = new ConcurrentHashMap<>();

    static final String[] CREDENTIALS = {"account", "googleIdToken", "facebookAccessToken", "naverToken", "twitterXAuthCode"};

    static void register() {
        GameServer.route("POST", "v3/users/signin", request -> {
            String key = accountOf(request);
            String id = logins.get(key);
            boolean created = id == null;
            JsonObject player = created ? Accounts.create(request.field("openType"), key.substring(key.indexOf(' ') + 1)) : Accounts.players.get(id);
            logins.putIfAbsent(key, player.get("userId").getAsString());
            JsonObject user = Accounts.issueTokens(player).deepCopy();
            user.addProperty("isCreate", created ? 1 : 0);
            return user;
        });
        GameServer.route("POST", "v3/users/accounts", request -> {
            JsonObject player = Accounts.playerOf(request);
            String key = accountOf(request);
            String owner = logins.putIfAbsent(key, player.get("userId").getAsString());
            if (owner != null && !owner.equals(player.get("userId").getAsString())) {
                throw new GameServer.Failure(510018, "account already bound");
            }
            return player;
        });
    }

    private static String accountOf(GameServer.Request request) throws GameServer.Failure {
        String openType = request.field("openType");
        for (String name : CREDENTIALS) {
            String value = request.field(name);
            if (!openType.isEmpty() && !value.isEmpty()) return openType + " " + value;
        }
        throw new GameServer.Failure(50001, "openType and account are required");
    }
}
