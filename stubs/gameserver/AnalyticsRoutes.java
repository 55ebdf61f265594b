// Part of the game-server stand-in: the analytics paths (ip lookup and log upload).
package gameserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AnalyticsRoutes {
    /** Every log record uploaded, in order. */
    public static final List<JsonObject> logs = Collections.synchronizedList(new ArrayList<>());

    static void register() {
        GameServer.route("GET", "v1/api/ip", request -> {
            JsonObject data = new JsonObject();
            data.addProperty("ip", "127.0.0.1");
            data.addProperty("country", "local");
            return data;
        });
        GameServer.route("POST", "v1/api/logs", request -> {
            JsonElement body = JsonParser.parseString(request.body);
            if (!body.isJsonArray()) throw new GameServer.Failure(400, "a JSON array of records is expected");
            JsonArray array = body.getAsJsonArray();
            for (JsonElement record : array) logs.add(record.getAsJsonObject());
            JsonObject data = new JsonObject();
            data.addProperty("received", array.size());
            return data;
        });
    }
}
