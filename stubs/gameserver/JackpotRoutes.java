// Part of the game-server stand-in: the jackpot log path app.jackpot.log.SendLogTask posts to.
package gameserver;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JackpotRoutes {
    /** Every jackpot log taken, in order. */
    public static final List<JsonObject> logs = Collections.synchronizedList(new ArrayList<>());

    static void register() {
        GameServer.route("POST", "v1/jackpot/logs", request -> {
            JsonObject log = request.json();
            if (log.size() == 0) throw new GameServer.Failure(400, "an empty log is refused");
            logs.add(log);
            JsonObject data = new JsonObject();
            data.addProperty("received", 1);
            return data;
        });
    }
}
