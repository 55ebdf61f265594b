// Part of the game-server stand-in: the v1/v2 user paths of the legacy account screens (account and password
// login, register, guest sign-in, binding, SMS and e-mail verification codes, password reset and change).
// Passwords are kept as the client sends them (MD5 of the typed text). The codes it "sends" are kept in `sms`
// (by mobile) and `mail` (by address), where a test reads them as a player reads the message.
package gameserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BBGRoutes {
    /** The last code sent to each mobile number. */
    public static final Map<String, String> sms = new ConcurrentHashMap<>();
    /** The last code (or, after an e-mail reset, the new password) sent to each address. */
    public static final Map<String, String> mail = new ConcurrentHashMap<>();
    /** "openType:account" -> user id: every way a player can log in. */
    /** The logins, shared with AccountRoutes: openType:account -> user id. */
    static final Map<String, String> logins = AccountRoutes.accounts;
    /** user id -> password (as the client sends it) of DRAVIZA accounts. */
    static final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** Tokens given after a phone or e-mail check, -> user id; each is good for one change. */
    static final Map<String, String> validated = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    static void register() {
        GameServer.route("POST", "v1/users/login", BBGRoutes::login);
        GameServer.route("POST", "v1/users/signin", BBGRoutes::login);
        GameServer.route("POST", "v1/users/accounts", request -> {
            JsonObject player = Accounts.playerOf(request);
            String key = request.field("openType") + ":" + request.field("account");
            if (logins.containsKey(key)) throw new GameServer.Failure(510018, "account already bound");
            checkNewLogin(request);
            setAccount(player, request);
            return player;
        });
        // verification codes
        GameServer.route("POST", "v1/users/mobiles/retrieves", request -> {
            JsonObject player = dravizaPlayer(request.field("account"));
            if (!request.field("mobile").equals(string(player, "mobile"))) throw new GameServer.Failure(110004, "no account with this phone");
            checkCode(sms, request.field("mobile"), request.field("verifyCode"));
            checkPassword(request.field("password"));
            passwords.put(id(player), request.field("password"));
            return new JsonObject();
        });
        GameServer.route("POST", "v1/users/mobiles/{mobile}", request -> {
            if (!request.params.get("mobile").matches("\\d{6,15}") || request.field("countryCode").isEmpty()) {
                throw new GameServer.Failure(560112, "wrong phone number");
            }
            return send(sms, request.params.get("mobile"));
        });
        GameServer.route("POST", "v1/users/emails/{email}/verifications", request -> {
            if (!request.params.get("email").matches("[^@\\s]+@[^@\\s]+\\.[a-zA-Z]+")) throw new GameServer.Failure(50001, "wrong e-mail address");
            return send(mail, request.params.get("email"));
        });
        GameServer.route("POST", "v1/users/ciphercodes/retrieves", request -> {
            JsonObject player = dravizaPlayer(request.field("account"));
            if (!request.field("email").equalsIgnoreCase(string(player, "email"))) throw new GameServer.Failure(110004, "no account with this e-mail");
            StringBuilder password = new StringBuilder("Pw");
            for (int i = 0; i < 8; i++) password.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(random.nextInt(31)));
            passwords.put(id(player), md5(password.toString()));
            mail.put(string(player, "email"), password.toString());
            return new JsonObject();
        });
        // v2: the logged-in player's phone, e-mail and password
        GameServer.route("GET", "v2/users/getBindPhoneStatus", request -> {
            JsonObject player = Accounts.playerOf(request);
            JsonObject data = new JsonObject();
            if (string(player, "mobile").isEmpty()) data.addProperty("oldPhoneValidatedToken", validate(player));
            else data.addProperty("mobile", string(player, "mobile"));
            return data;
        });
        GameServer.route("POST", "v2/users/sendBindMobileValidateCode", request -> {
            JsonObject player = Accounts.playerOf(request);
            if (!request.field("mobile").equals(string(player, "mobile"))) throw new GameServer.Failure(560112, "not the bound phone");
            return send(sms, request.field("mobile"));
        });
        GameServer.route("PUT", "v2/users/validateBindMobile", request -> {
            JsonObject player = Accounts.playerOf(request);
            if (!request.field("mobile").equals(string(player, "mobile"))) throw new GameServer.Failure(560112, "not the bound phone");
            checkCode(sms, request.field("mobile"), request.field("verifyCode"));
            return validatedToken(player);
        });
        GameServer.route("PUT", "v2/users/mobiles/{mobile}/verifications", request -> {
            JsonObject player = Accounts.playerOf(request);
            checkValidated(player, request.field("oldPhoneValidatedToken"));
            checkCode(sms, request.params.get("mobile"), request.field("verifyCode"));
            player.addProperty("mobile", request.params.get("mobile"));
            return player;
        });
        GameServer.route("GET", "v2/users/getBindEmailStatus", request -> {
            JsonObject player = Accounts.playerOf(request);
            JsonObject data = new JsonObject();
            if (!string(player, "email").isEmpty()) data.addProperty("email", string(player, "email"));
            return data;
        });
        GameServer.route("POST", "v2/users/sendBindEmailValidateCode", request -> {
            JsonObject player = Accounts.playerOf(request);
            if (string(player, "email").isEmpty()) throw new GameServer.Failure(50001, "no e-mail bound");
            return send(mail, string(player, "email"));
        });
        GameServer.route("PUT", "v2/users/validateBindEmail", request -> {
            JsonObject player = Accounts.playerOf(request);
            checkCode(mail, string(player, "email"), request.field("verifyCode"));
            return validatedToken(player);
        });
        GameServer.route("POST", "v2/users/emails", request -> {
            JsonObject player = Accounts.playerOf(request);
            checkValidated(player, request.field("oldPhoneValidatedToken"));
            checkCode(mail, request.field("email"), request.field("code"));
            player.addProperty("email", request.field("email"));
            return player;
        });
        GameServer.route("POST", "v2/users/ciphercodes", request -> {
            JsonObject player = Accounts.playerOf(request);
            checkValidated(player, request.field("oldPhoneValidatedToken"));
            if (!request.field("password").equals(passwords.get(id(player)))) throw new GameServer.Failure(200074, "wrong password");
            checkPassword(request.field("newPassword"));
            passwords.put(id(player), request.field("newPassword"));
            return new JsonObject();
        });
    }

    /** An account registered earlier (by a test or the start example); mobile and email may be "". */
    public static JsonObject addAccount(String account, String password, String mobile, String email) {
        JsonObject player = Accounts.create("DRAVIZA", account);
        logins.put("DRAVIZA:" + account, id(player));
        passwords.put(id(player), md5(password));
        player.addProperty("mobile", mobile);
        player.addProperty("email", email);
        return player;
    }

    /** v1/users/login and v1/users/signin: the player behind openType:account, with fresh tokens. */
    private static JsonElement login(GameServer.Request request) throws GameServer.Failure {
        String openType = request.field("openType"), account = request.field("account");
        String id = logins.get(openType + ":" + account);
        if (id == null) throw new GameServer.Failure(510004, "user does not exist");
        if ("DRAVIZA".equals(openType) && !request.field("password").equals(passwords.get(id))) {
            throw new GameServer.Failure(200074, "wrong account or password");
        }
        JsonObject data = Accounts.players.get(id).deepCopy();
        data.addProperty("openType", openType);
        data.addProperty("account", account);
        return Accounts.issueTokens(data);
    }

    /** A new DRAVIZA account needs a valid name and password and the code sent to its phone. */
    /** v1/users/register for an account and password (DRAVIZA); AccountRoutes registers the other types. */
    static JsonObject registerAccount(GameServer.Request request) throws GameServer.Failure {
        JsonObject body = request.json();
        String openType = request.field("openType"), account = request.field("account");
        if (logins.containsKey(openType + ":" + account)) throw new GameServer.Failure(200073, "account already registered");
        checkNewLogin(request);
        JsonObject player = Accounts.create(openType, account);
        setAccount(player, request);
        JsonObject data = player.deepCopy();
        data.addProperty("isCreate", 1);
        return data;
    }

    private static void checkNewLogin(GameServer.Request request) throws GameServer.Failure {
        if (request.field("account").isEmpty()) throw new GameServer.Failure(200026, "account is empty");
        if (!"DRAVIZA".equals(request.field("openType"))) return;
        if (!request.field("account").matches("[a-zA-Z]\\w{5,17}")) throw new GameServer.Failure(200071, "account not valid");
        checkPassword(request.field("password"));
        checkCode(sms, request.field("mobile"), request.field("verifyCode"));
    }

    private static void setAccount(JsonObject player, GameServer.Request request) {
        String openType = request.field("openType"), account = request.field("account");
        logins.put(openType + ":" + account, id(player));
        if ("DRAVIZA".equals(openType)) {
            passwords.put(id(player), request.field("password"));
            player.addProperty("mobile", request.field("mobile"));
            player.addProperty("openType", openType);
            player.addProperty("account", account);
            player.addProperty("nickName", account);
        }
    }

    private static void checkPassword(String md5) throws GameServer.Failure {
        if (!md5.matches("[0-9a-fA-F]{32}")) throw new GameServer.Failure(200072, "password not valid");
    }

    private static JsonObject dravizaPlayer(String account) throws GameServer.Failure {
        String id = logins.get("DRAVIZA:" + account);
        if (id == null) throw new GameServer.Failure(110004, "user does not exist");
        return Accounts.players.get(id);
    }

    private static JsonObject send(Map<String, String> box, String to) {
        String code = String.format("%06d", random.nextInt(1000000));
        box.put(to, code);
        return new JsonObject();
    }

    /** The code last sent to `to` must be the one given; it is then used up. */
    private static void checkCode(Map<String, String> box, String to, String code) throws GameServer.Failure {
        String sent = box.get(to);
        if (sent == null) throw new GameServer.Failure(560110, "verification code expired");
        if (!sent.equals(code)) throw new GameServer.Failure(560111, "wrong verification code");
        box.remove(to);
    }

    private static String validate(JsonObject player) {
        String token = UUID.randomUUID().toString().replace("-", "");
        validated.put(token, id(player));
        return token;
    }

    private static JsonObject validatedToken(JsonObject player) {
        JsonObject data = new JsonObject();
        data.addProperty("oldPhoneValidatedToken", validate(player));
        return data;
    }

    private static void checkValidated(JsonObject player, String token) throws GameServer.Failure {
        if (!id(player).equals(validated.remove(token))) throw new GameServer.Failure(560110, "verification expired");
    }

    private static String id(JsonObject player) {
        return player.get("userId").getAsString();
    }

    private static String string(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : "";
    }

    private static String md5(String text) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return String.format("%032x", new java.math.BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
