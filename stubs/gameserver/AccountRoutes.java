// Part of the game-server stand-in: sign-in, phone registration and passwords, SMS codes, token refresh and the
// accounts bound to a player. A login account is keyed by its openType and account (for MOBILE the region code and
// number, for third parties the account or the token their sign-in hands back), so any login type signs in alike.
package gameserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountRoutes {
    /** "openType:account" -> user id, for every account a player registered or bound. */
    public static final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** user id -> (openType -> account) of the accounts the player can sign in with. */
    public static final Map<String, Map<String, String>> bindings = new ConcurrentHashMap<>();
    /** user id -> the (MD5) password of its phone login. */
    static final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** "regionCode-mobile" -> the verification code last sent there by SMS. */
    public static final Map<String, String> codes = new ConcurrentHashMap<>();
    /** The types the account centre shows, in the order the status lists them. */
    static final String[] BINDABLE = {"FACEBOOK", "GOOGLE", "TWITTER", "HUAWEI", "NAVER", "MOBILE"};
    private static final SecureRandom random = new SecureRandom();

    static void register() {
        GameServer.route("POST", "v3/users/signin", request -> {
            JsonObject body = request.json();
            String openType = request.field("openType");
            String id = accounts.get(openType + ":" + accountOf(body, openType));
            if ("MOBILE".equals(openType)) {
                if (id == null || !request.field("password").equals(passwords.get(id))) {
                    throw new GameServer.Failure(200074, "wrong account or password");
                }
            } else if (id == null) {
                // the client registers it through v1/users/register and signs in again
                throw new GameServer.Failure(510004, "account does not exist");
            }
            return asLogin(Accounts.issueTokens(Accounts.players.get(id)), body, openType);
        });
        GameServer.route("POST", "v1/users/register", request -> {
            String openType = request.field("openType");
            if ("DRAVIZA".equals(openType)) return BBGRoutes.registerAccount(request);
            String account = accountOf(request.json(), openType);
            if (account.isEmpty() || "MOBILE".equals(openType)) throw new GameServer.Failure(50001, "no account, or a phone (that registers with a code)");
            if (accounts.containsKey(openType + ":" + account)) throw new GameServer.Failure(200073, "already registered");
            return create(openType, account, account);
        });
        GameServer.route("POST", "v3/users/mobiles/{mobile}", request -> {
            String mobile = request.params.get("mobile");
            if (!mobile.matches("\\d{5,15}")) throw new GameServer.Failure(560112, "wrong phone number");
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(request.field("countryCode") + "-" + mobile, code);
            JsonObject data = new JsonObject();
            data.addProperty("scenes", request.field("scenes"));
            return data;
        });
        GameServer.route("POST", "v3/users/register", request -> {
            JsonObject body = request.json();
            String key = accountOf(body, "MOBILE");
            if (accounts.containsKey("MOBILE:" + key)) throw new GameServer.Failure(560109, "phone already registered");
            checkCode(body);
            JsonObject player = create("MOBILE", key, request.field("mobile"));
            passwords.put(player.get("userId").getAsString(), request.field("password"));
            return player;
        });
        GameServer.route("POST", "v3/users/forgetpwd", request -> {
            JsonObject body = request.json();
            String id = accounts.get("MOBILE:" + accountOf(body, "MOBILE"));
            if (id == null) throw new GameServer.Failure(110004, "no such user");
            checkCode(body);
            passwords.put(id, request.field("password"));
            return new JsonObject();
        });
        // the client's forced refresh (v3) and HeaderInterceptor's refresh on 110013 (v1)
        GameServer.route("GET", "v3/users/refresh_token", request -> newAccessToken(playerOfRefreshToken(request)));
        GameServer.route("GET", "v1/users/refresh_token", request -> newAccessToken(playerOfRefreshToken(request)));
        GameServer.route("POST", "v3/users/accounts", request -> {
            String id = Accounts.playerOf(request).get("userId").getAsString();
            JsonObject body = request.json();
            String openType = request.field("openType");
            String account = accountOf(body, openType);
            if (account.isEmpty()) throw new GameServer.Failure(50001, "no account given");
            if (accounts.containsKey(openType + ":" + account)) throw new GameServer.Failure(510018, "already bound");
            if (bound(id).containsKey(openType)) throw new GameServer.Failure(510016, "this type is bound already");
            if ("MOBILE".equals(openType)) {
                checkCode(body);
                passwords.put(id, request.field("password"));
            }
            accounts.put(openType + ":" + account, id);
            bound(id).put(openType, account);
            return binding(openType, true);
        });
        GameServer.route("DELETE", "v3/users/accounts", request -> {
            String id = Accounts.playerOf(request).get("userId").getAsString();
            JsonObject body = request.json();
            String openType = request.field("openType");
            String account = accountOf(body, openType);
            if (!account.equals(bound(id).get(openType))) throw new GameServer.Failure(50001, "not bound");
            if ("MOBILE".equals(openType)) {
                checkCode(body);
                if (!request.field("password").equals(passwords.get(id))) {
                    throw new GameServer.Failure(200074, "wrong account or password");
                }
                passwords.remove(id);
            }
            accounts.remove(openType + ":" + account);
            bound(id).remove(openType);
            return binding(openType, false);
        });
        GameServer.route("GET", "v3/users/getUserBindStatus", request ->
                status(Accounts.playerOf(request).get("userId").getAsString()));
    }

    /** The account a login body names: region code and number for MOBILE, else its account or token. */
    static String accountOf(JsonObject body, String openType) {
        if ("MOBILE".equals(openType)) return string(body, "countryCode") + "-" + string(body, "mobile");
        if (!string(body, "account").isEmpty()) return string(body, "account");
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            String name = e.getKey().toLowerCase();
            if ((name.endsWith("token") || name.endsWith("authcode")) && !string(body, e.getKey()).isEmpty()) {
                return string(body, e.getKey());
            }
        }
        return "";
    }

    private static Map<String, String> bound(String id) {
        return bindings.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
    }

    private static String string(JsonObject body, String name) {
        JsonElement e = body.get(name);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static JsonObject create(String openType, String account, String nickName) {
        JsonObject player = Accounts.create(openType, nickName);
        String id = player.get("userId").getAsString();
        if ("MOBILE".equals(openType)) player.addProperty("mobile", nickName);
        accounts.put(openType + ":" + account, id);
        bound(id).put(openType, account);
        return player.deepCopy();
    }

    /** The signed-in player as the login that was used: its type, account and name. */
    private static JsonObject asLogin(JsonObject player, JsonObject body, String openType) {
        JsonObject user = player.deepCopy();
        user.addProperty("openType", openType);
        if ("MOBILE".equals(openType)) {
            user.addProperty("mobile", string(body, "mobile"));
            user.addProperty("account", string(body, "mobile"));
            user.addProperty("nickName", string(body, "mobile"));
        }
        return user;
    }

    /** Takes the code sent to the body's phone, refusing a missing or different one. */
    private static void checkCode(JsonObject body) throws GameServer.Failure {
        String key = accountOf(body, "MOBILE");
        String sent = codes.get(key);
        if (sent == null) throw new GameServer.Failure(560110, "code expired");
        if (!sent.equals(string(body, "verifyCode"))) throw new GameServer.Failure(560111, "wrong code");
        codes.remove(key);
    }

    private static String playerOfRefreshToken(GameServer.Request request) throws GameServer.Failure {
        String id = Accounts.refreshTokens.get(request.headers.getOrDefault("refreshtoken", ""));
        if (id == null) throw new GameServer.Failure(110004, "no user has this refresh token");
        return id;
    }

    /** A fresh access token for the player; its refresh token stays as it is. */
    private static JsonObject newAccessToken(String id) {
        String access = UUID.randomUUID().toString().replace("-", "");
        Accounts.accessTokens.put(access, id);
        JsonObject player = Accounts.players.get(id);
        player.addProperty("accessToken", access);
        return player.deepCopy();
    }

    private static JsonObject binding(String openType, boolean bound) {
        JsonObject item = new JsonObject();
        item.addProperty("openType", openType);
        item.addProperty("bindStatus", bound);
        return item;
    }

    /** The bind state of each type the account centre shows, with the bound account's name. */
    private static JsonArray status(String id) {
        JsonArray list = new JsonArray();
        Map<String, String> bound = bound(id);
        for (String type : BINDABLE) {
            JsonObject item = binding(type, bound.containsKey(type));
            if (bound.containsKey(type)) {
                String account = bound.get(type);
                item.addProperty("nickName", "MOBILE".equals(type) ? account.substring(account.indexOf('-') + 1) : account);
            }
            list.add(item);
        }
        return list;
    }
}
