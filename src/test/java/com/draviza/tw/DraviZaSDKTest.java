/*
 * Drives the SDK object that MainActivity hands out through the string-argument methods Unity
 * calls, and checks the visible effect of each job. The effects checked are the JSON messages
 * posted to UnityPlayer for SdkObj's receiver, the saved preferences and header token, the roles
 * the in-process game server records, the Robolectric log, and the Crashlytics user log on disk.
 * Effects that arrive later are waited on with the inherited await. Several tests also call the
 * DraviZaSdk facade directly, so both paths are seen to share the same saved state.
 */
package com.draviza.tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.appsflyer.AppsFlyerLib;
import com.draviza.mafia.base.MainActivity;
import com.draviza.mafia.base.UnityHostTestBase;
import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.model.BBGLanguage;
import com.draviza.sdk.model.CurrentLoginUser;
import com.draviza.sdk.model.HttpHeader;
import com.draviza.sdk.model.OpenType;
import com.draviza.sdk.model.SubmitRoleInfo;
import com.draviza.sdk.util.SharePrefUtil;
import com.google.firebase.FirebaseApp;
import com.google.gson.JsonObject;
import com.unity3d.player.UnityPlayer;

import gameserver.CoreRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/** The SDK object's jobs as Unity calls them, and the facade DraviZaSdk. */
@RunWith(RobolectricTestRunner.class)
public class DraviZaSDKTest extends UnityHostTestBase {

    private DraviZaSDK sdk() {
        return (DraviZaSDK) MainActivity.getSDKObj();
    }

    /**
     * Matches the whole message text, so the JSON must be exactly what the SDK writes, field order
     * included: swapping code and message in the eventKey 9 message would fail the match.
     */
    private static boolean sent(String json) {
        return UnityPlayer.messages.contains("SdkObj.ReceiveHandler: " + json);
    }

    @Test
    public void initSendsEventKey1() {
        // Nothing in the test body triggers init, so this message must have been sent by the setup
        // that runs before the test.
        assertTrue(sent("{\"eventKey\":1}"));
    }

    @Test
    public void logoutForgetsTheUserAndSendsEventKey13() {
        CurrentLoginUser user = new CurrentLoginUser();
        user.setOpenType(OpenType.GOOGLE);
        // Seeds all three places a login lives (saved user, saved token, in-memory header), so the
        // checks after Logout show that each one is cleared.
        SharePrefUtil.INSTANCE.saveObject(activity, "sp_current_login_user", user);
        SharePrefUtil.INSTANCE.saveObject(activity, "sp_current_access_token", "tok");
        HttpHeader.INSTANCE.setAccessToken("tok");
        // Precondition: the seeded user reads back as GOOGLE, so the empty type after Logout is a
        // real change.
        assertEquals("GOOGLE", DraviZaSdk.defaultSdk().getCurrentUserType(activity));

        sdk().Logout("");

        assertTrue(sent("{\"eventKey\":13}"));
        assertEquals("", DraviZaSdk.defaultSdk().getCurrentUserType(activity));
        assertNull(SharePrefUtil.INSTANCE.readObject(activity, "sp_current_access_token"));
        assertNull(HttpHeader.INSTANCE.getAccessToken());
    }

    @Test
    public void submitExtendDataReachesTheServerAndIsKept() {
        // The nanoTime suffix keeps this role apart from roles that other tests left in the shared
        // CoreRoutes.roles map.
        String roleId = "R" + System.nanoTime();
        sdk().SubmitExtendData("{\"roleId\":\"" + roleId + "\",\"roleName\":\"Nobunaga\",\"roleLevel\":\"12\","
                + "\"zoneId\":\"3\",\"zoneName\":\"Owari\"}");

        assertTrue(await(() -> CoreRoutes.roles.values().stream().anyMatch(r -> roleId.equals(r.get("roleId").getAsString()))));
        JsonObject role = CoreRoutes.roles.values().stream().filter(r -> roleId.equals(r.get("roleId").getAsString())).findFirst().get();
        assertEquals("12", role.get("roleLevel").getAsString());
        // The submitted zoneName comes back on the server as serverName, and the kept
        // SubmitRoleInfo turns zoneId into serverId, so these asserts pin the renaming on both
        // paths.
        assertEquals("Owari", role.get("serverName").getAsString());
        SubmitRoleInfo kept = (SubmitRoleInfo) SharePrefUtil.INSTANCE.readObject(activity, "sp_role_info");
        assertEquals(roleId, kept.getRoleId());
        assertEquals("Nobunaga", kept.getRoleName());
        assertEquals("3", kept.getServerId());
    }

    @Test
    public void setLanguageTakesTheListedUpperCaseCodes() {
        // BBGLanguage is a shared singleton, so the finally block puts the prior locale back for
        // later tests.
        Locale before = BBGLanguage.INSTANCE.getLanguage();
        try {
            sdk().SetLanguage("JP");
            assertEquals(Locale.JAPAN, BBGLanguage.INSTANCE.getLanguage());
            // The lower-case code is not taken: the locale stays JAPAN from the call before.
            sdk().SetLanguage("kr");
            assertEquals(Locale.JAPAN, BBGLanguage.INSTANCE.getLanguage());
        } finally {
            BBGLanguage.INSTANCE.setLanguage(before);
        }
    }

    private static long appsFlyerLogs() {
        // Counts the AppsFlyer debug lines for this test's af_level event; the library writes them
        // only while debug logging is switched on above.
        return ShadowLog.getLogs().stream().filter(l -> l.tag.startsWith("AppsFlyer") && l.msg.contains("sendTrackingWithEvent: af_level")).count();
    }

    /**
     * Without Play services (none under Robolectric) the Firebase event is not logged: what shows is the availability
     * check. AppsFlyer, started by the application with its dev key, takes the event on to its own sending.
     */
    @Test
    public void draviZaBIGoesToFirebaseAndAppsFlyer() {
        AppsFlyerLib.getInstance().setDebugLog(true);
        try {
            // A condition that is never true makes await simply run out its 300 ms, so the
            // app-open event is logged before the clear and is not counted.
            await(() -> false, 300); // the app-open event onCreate sent has had its turn
            ShadowLog.clear();
            // roleInfo is a JSON string nested inside the JSON argument, which is why its quotes
            // are escaped twice.
            sdk().DraviZaBI("{\"facebook_event_name\":\"fb_level\",\"firebase_event_name\":\"level_up\",\"af_event_name\":\"af_level\","
                    + "\"roleInfo\":\"{\\\"roleId\\\":\\\"R1\\\",\\\"roleName\\\":\\\"Nobunaga\\\",\\\"serverId\\\":\\\"3\\\",\\\"serverName\\\":\\\"Owari\\\"}\"}");
            assertTrue(await(() -> appsFlyerLogs() > 0));
            assertTrue(ShadowLog.getLogsForTag("GooglePlayServicesUtil").stream().anyMatch(l -> l.msg.contains("missing")));
        } finally {
            AppsFlyerLib.getInstance().setDebugLog(false);
        }
    }

    @Test
    public void sendLogToFirebaseGoesToTheCrashlyticsSessionLog() {
        // The nanoTime suffix makes sure a match in the log files comes from this call and not
        // from an earlier one.
        String label = "boss-fight-" + System.nanoTime();
        sdk().SendLogToFirebase(label);

        File files = FirebaseApp.getInstance().getApplicationContext().getFilesDir();
        assertTrue(await(() -> userLogContains(files.toPath(), label)));
    }

    /**
     * Looks at every file named userlog under the given directory. It reads them as ISO-8859-1 so
     * that any bytes decode. A file that cannot be read, or a directory that cannot be walked,
     * counts as not found, so await keeps retrying instead of failing.
     */
    private static boolean userLogContains(Path dir, String text) {
        try (Stream<Path> paths = Files.walk(dir)) {
            return paths.filter(p -> p.getFileName().toString().equals("userlog")).anyMatch(p -> {
                try {
                    return new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1).contains(text);
                } catch (Exception e) {
                    return false;
                }
            });
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void uniqueIdIsTheDeviceIdInitFound() {
        // Clearing the held id and running initSdk again makes the id get looked up afresh instead
        // of being carried over from an earlier test.
        HttpHeader.INSTANCE.setDevUniqueId(null);
        DraviZaSdk.defaultSdk().initSdk(activity, null);
        // no advertising id without Play services: the ANDROID_ID stands in
        assertTrue(await(() -> "5e1d2c3b4a697788".equals(DraviZaSdk.defaultSdk().getUniqueId(activity))));
    }

    @Test
    public void sendSdkEventReachesUnityThroughTheBus() {
        DraviZaSdk.defaultSdk().sendSdkEvent(SDKEventKey.ON_PAY_FAIL, 3, "declined");
        // ON_PAY_FAIL reaches Unity as eventKey 9, with the code and message following in that
        // order.
        assertTrue(sent("{\"eventKey\":9,\"code\":3,\"message\":\"declined\"}"));
    }

    @Test
    public void anUnregisteredReceiverHearsNoMore() {
        List<String> heard = new ArrayList<>();
        // The receiver subscribes only to ON_LOGOUT_SUCCESS, so each Logout it hears adds exactly
        // one entry.
        SDKEventReceiver receiver = new SDKEventReceiver() {
            @Subscribe(event = SDKEventKey.ON_LOGOUT_SUCCESS)
            void onLogout() {
                heard.add("logout");
            }
        };
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(receiver);
        sdk().Logout("");
        assertEquals(List.of("logout"), heard);

        DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
        sdk().Logout("");
        // Still one entry: the second Logout went out, but the removed receiver no longer heard
        // it.
        assertEquals(List.of("logout"), heard);
    }
}
