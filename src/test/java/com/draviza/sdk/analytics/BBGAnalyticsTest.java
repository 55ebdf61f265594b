/*
 * Tests the analytics path from MainActivity to the local analytics route. Init fills an
 * environment that BBGGetEnv reads back, and events sent after init reach the server together with
 * that environment. Init also flushes stored log files, and events lacking a category are dropped.
 * The last test checks the JSON field names that trace writes for an event.
 */
package com.draviza.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draviza.mafia.base.MainActivity;
import com.draviza.mafia.base.UnityHostTestBase;
import com.draviza.sdk.analytics.model.BBGEvent;
import com.google.gson.JsonObject;

import gameserver.AnalyticsRoutes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BBGAnalyticsTest extends UnityHostTestBase {

    @Test
    public void initFillsTheEnvironment() throws Exception {
        // The versions come in under camelCase keys in Unity's JSON. The environment exposes
        // snake_case keys, plus channel, package, distributor and os values that this input does
        // not supply.
        activity.InitBBGAnalytics("{\"clientVersion\":\"2.3.4\",\"serverVersion\":\"9\"}");
        JSONObject env = new JSONObject(MainActivity.BBGGetEnv());
        assertEquals("2.3.4", env.getString("client_version"));
        assertEquals("9", env.getString("server_version"));
        assertEquals("GOOGLE", env.getString("channel"));
        assertEquals("com.draviza.nobunaga.gp.asia", env.getString("package_name"));
        assertEquals("DraviZa_ASIA", env.getString("distributor"));
        assertEquals("android", env.getString("os"));
        assertTrue(env.getString("device_id").length() > 0);
    }

    @Test
    public void versionsDefaultWhenAbsent() throws Exception {
        activity.InitBBGAnalytics("{}");
        assertEquals("0", new JSONObject(MainActivity.BBGGetEnv()).getString("client_version"));
    }

    @Test
    public void eventReachesTheServerWithTheEnvironment() {
        AnalyticsRoutes.logs.clear();
        activity.InitBBGAnalytics("{\"clientVersion\":\"1.0\",\"serverVersion\":\"2\"}");
        activity.BBGAnalytics("{\"category\":\"general\",\"eventName\":\"level_up\",\"playerId\":\"p9\",\"serverId\":\"s1\","
                + "\"roleId\":\"r1\",\"roleName\":\"Nobu\",\"cpExtProps\":\"{\\\"lv\\\":3}\"}");
        assertTrue(await(() -> !AnalyticsRoutes.logs.isEmpty()));
        JsonObject log = AnalyticsRoutes.logs.get(0);
        assertEquals("general", log.get("category").getAsString());
        assertEquals("level_up", log.get("event").getAsString());
        assertEquals("p9", log.get("open_id").getAsString());
        assertEquals("{\"lv\":3}", log.get("properties").getAsString());
        assertEquals("{}", log.get("role_properties").getAsString());
        assertEquals("1.0", log.get("client_version").getAsString());
        // The expected ip is the loopback address of the local server connection.
        assertEquals("127.0.0.1", log.get("ip").getAsString());
        assertTrue(log.has("uuid") && log.has("timestamp"));
    }

    @Test
    public void storedLogFilesAreSentPastOneThatReadsEmpty() throws Exception {
        AnalyticsRoutes.logs.clear();
        java.io.File dir = new java.io.File(activity.getExternalFilesDir(null), "bb_trace");
        dir.mkdirs();
        for (String name : new String[] {"a", "b", "c", "d", "e"}) {
            // Files a, c and e are empty and b and d each hold one event. The empty ones must not
            // stop later files from being sent, so exactly two stored_ events must arrive.
            String log = name.equals("b") || name.equals("d") ? "{\"event\":\"stored_" + name + "\"}" : "";
            java.nio.file.Files.write(new java.io.File(dir, name).toPath(), log.getBytes());
        }
        activity.InitBBGAnalytics("{}");
        assertTrue(await(() -> AnalyticsRoutes.logs.stream().filter(l -> l.get("event").getAsString().startsWith("stored_")).count() == 2));
    }

    @Test
    public void eventWithoutCategoryIsDropped() throws Exception {
        AnalyticsRoutes.logs.clear();
        activity.InitBBGAnalytics("{}");
        activity.BBGAnalytics("{\"eventName\":\"level_up\"}");
        activity.BBGAnalytics("{\"category\":\"general\"}");
        assertTrue(await(() -> !AnalyticsRoutes.logs.isEmpty()));
        // After the first log arrives, the sleep and a full ten-second await give a late second
        // event time to show up before the count.
        Thread.sleep(300);
        await(() -> false);
        // show_login events are left out of the count. Of the two calls, only the one that has a
        // category is expected to arrive.
        assertEquals(1, AnalyticsRoutes.logs.stream().filter(l -> !"show_login".equals(l.get("event").getAsString())).count());
    }

    @Test
    public void eventFieldsAreWrittenUnderTheirJsonNames() throws Exception {
        // The empty seventh and eighth arguments are expected to come out as "{}" under
        // properties.
        BBGEvent event = new BBGEvent().create("c", "e", "o", "s", "r", "n", "", "");
        JSONObject json = new JSONObject(BBGAnalytics.INSTANCE.trace(event));
        assertEquals("o", json.getString("open_id"));
        assertEquals("s", json.getString("server_id"));
        assertEquals("r", json.getString("role_id"));
        assertEquals("n", json.getString("role_name"));
        assertEquals("{}", json.getString("properties"));
    }
}
