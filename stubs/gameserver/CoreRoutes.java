// Part of the game-server stand-in: the SDK's own paths (client configuration, game roles, activities).
package gameserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CoreRoutes {
    /** The last role each player (by accessToken header, "" when logged out) submitted. */
    public static final Map<String, JsonObject> roles = new ConcurrentHashMap<>();
    /** The running activities by type ("promotion", "questionnaire"); tests and the example add them. */
    public static final Map<String, JsonArray> activities = new ConcurrentHashMap<>();

    static void register() {
        GameServer.route("POST", "v1/users/roles", request -> {
            JsonObject role = request.json();
            if (!role.has("roleId") || role.get("roleId").getAsString().isEmpty()) {
                throw new GameServer.Failure(400, "roleId is required");
            }
            roles.put(request.headers.getOrDefault("accesstoken", ""), role);
            return role;
        });
        GameServer.route("GET", "v1/system/client/configure", request -> {
            JsonObject data = new JsonObject();
            data.addProperty("type", request.query.getOrDefault("type", ""));
            data.addProperty("gameId", request.headers.getOrDefault("gameid", ""));
            return data;
        });
        GameServer.route("GET", "v1/system/client/activity/allByType/{type}/get", request -> {
            JsonObject data = new JsonObject();
            data.add("list", activities.getOrDefault(request.params.get("type"), new JsonArray()));
            return data;
        });
    }
}
