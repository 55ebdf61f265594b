// Part of the game-server stand-in: QR-code login. The game's PC/console side asks for a code (POST
// v3/users/qrcode) and shows it as DRAVIZA_<host>_<gameId>_<id>; the logged-in player's phone scans it
// (scanned), then confirms (login) or cancels (cancel); the PC side polls the code (GET v3/users/qrcode/{id}) and
// gets a session of that player once the login is confirmed. A code lives EXPIRE_MS and ends at login or cancel.
package gameserver;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class QrRoutes {
    public static final long EXPIRE_MS = 180_000;
    /** The codes issued, by id: gameId, host, status (CREATED, SCANNED, LOGIN, CANCEL), created, userId. */
    public static final Map<String, JsonObject> codes = new ConcurrentHashMap<>();

    /** Issues a code for the game's PC/console side; returns it with its id and the text the QR code shows. */
    public static JsonObject issue(String gameId, String host) {
        String id = UUID.randomUUID().toString().replace("-", "");
        JsonObject code = new JsonObject();
        code.addProperty("qrcodeId", id);
        code.addProperty("gameId", gameId);
        code.addProperty("host", host);
        code.addProperty("status", "CREATED");
        code.addProperty("created", System.currentTimeMillis());
        code.addProperty("content", "DRAVIZA_" + host + "_" + gameId + "_" + id);
        codes.put(id, code);
        return code;
    }

    static void register() {
        GameServer.route("POST", "v3/users/qrcode", request -> {
            String gameId = request.headers.getOrDefault("gameid", "");
            String host = request.field("host");
            if (gameId.isEmpty() || host.isEmpty()) throw new GameServer.Failure(50001, "gameId and host are required");
            return issue(gameId, host);
        });
        GameServer.route("GET", "v3/users/qrcode/{id}", request -> {
            JsonObject code = live(request, "CREATED", "SCANNED", "LOGIN", "CANCEL");
            JsonObject data = code.deepCopy();
            if ("LOGIN".equals(code.get("status").getAsString()) && !code.has("session")) {
                // the PC side's own session of the player who confirmed, handed out once
                JsonObject player = Accounts.players.get(code.get("userId").getAsString());
                JsonObject session = Accounts.issueTokens(player).deepCopy();
                code.addProperty("session", true);
                data.add("user", session);
            }
            return data;
        });
        GameServer.route("POST", "v3/users/qrcode/{id}/scanned", request -> {
            JsonObject player = Accounts.playerOf(request);
            JsonObject code = live(request, "CREATED");
            code.addProperty("status", "SCANNED");
            code.addProperty("userId", player.get("userId").getAsString());
            return null;
        });
        GameServer.route("POST", "v3/users/qrcode/{id}/login", request -> {
            JsonObject player = Accounts.playerOf(request);
            JsonObject code = live(request, "SCANNED");
            if (!code.get("userId").getAsString().equals(player.get("userId").getAsString())) {
                throw new GameServer.Failure(50001, "qrcode scanned by another player");
            }
            code.addProperty("status", "LOGIN");
            return null;
        });
        GameServer.route("POST", "v3/users/qrcode/{id}/cancel", request -> {
            Accounts.playerOf(request);
            JsonObject code = live(request, "CREATED", "SCANNED");
            code.addProperty("status", "CANCEL");
            return null;
        });
    }

    /** The code of the path, for this game, not expired, in one of the given states; refused otherwise. */
    private static JsonObject live(GameServer.Request request, String... states) throws GameServer.Failure {
        JsonObject code = codes.get(request.params.get("id"));
        if (code == null || !code.get("gameId").getAsString().equals(request.headers.getOrDefault("gameid", ""))) {
            throw new GameServer.Failure(50001, "qrcode not found");
        }
        String status = code.get("status").getAsString();
        boolean ended = status.equals("LOGIN") || status.equals("CANCEL");
        if (!ended && System.currentTimeMillis() - code.get("created").getAsLong() > EXPIRE_MS) {
            throw new GameServer.Failure(50001, "qrcode expired");
        }
        for (String s : states) if (s.equals(status)) return code;
        throw new GameServer.Failure(50001, "qrcode already " + status.toLowerCase());
    }
}
