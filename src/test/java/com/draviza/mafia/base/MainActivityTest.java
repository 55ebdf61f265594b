/*
 * Exercises MainActivity as Unity would, using the base class's running activity, local game
 * server and captured UnitySendMessage list. The tests cover lifecycle forwarding to the SDK
 * object, the back key, safe-area reporting, permission results, the settings page, push
 * registration, HTProtect tokens and role info, the review request, and resource lookup by name.
 * Most of them assert on the text of messages sent to Unity or on captured log lines.
 */
package com.draviza.mafia.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;


import com.draviza.nobunaga.gp.asia.resources.R;
import com.netease.htprotect.HTProtect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends UnityHostTestBase {

    /**
     * Records each forwarded callback by name, with its request codes where there are any, so the
     * forwarding order can be compared as one list.
     */
    static class RecordingSDK extends SDKBase {
        final List<String> calls = new ArrayList<>();

        @Override public void onCreate(android.os.Bundle b) { calls.add("onCreate"); }
        @Override public void onStart() { calls.add("onStart"); }
        @Override public void onResume() { calls.add("onResume"); }
        @Override public void onPause() { calls.add("onPause"); }
        @Override public void onStop() { calls.add("onStop"); }
        @Override public void onRestart() { calls.add("onRestart"); }
        @Override public void onDestroy() { calls.add("onDestroy"); }
        @Override public void onNewIntent(Intent i) { calls.add("onNewIntent"); }
        @Override public void onActivityResult(int r, int c, Intent i) { calls.add("onActivityResult " + r + " " + c); }
        @Override public void onBackPressed() { calls.add("onBackPressed"); }
        @Override public void onConfigurationChanged(Configuration c) { calls.add("onConfigurationChanged"); }
        @Override public void onRequestPermissionsResult(int r, String[] p, int[] g) { calls.add("onRequestPermissionsResult " + r); }
    }

    @Test
    public void lifecycleIsForwardedToTheSdkObject() {
        // The activity the base class started is torn down first. The static sdkBase is replaced
        // before a new activity is built, so the recorder sees that activity's callbacks from
        // onCreate on.
        controller.pause().stop().destroy();
        RecordingSDK sdk = new RecordingSDK();
        MainActivity.sdkBase = sdk;
        controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        a.onNewIntent(new Intent());
        a.onActivityResult(7, 1, null);
        a.onConfigurationChanged(new Configuration());
        a.onRequestPermissionsResult(3, new String[0], new int[0]);
        a.onBackPressed();
        controller.pause().stop().restart().destroy();
        assertEquals(List.of("onCreate", "onStart", "onResume", "onNewIntent", "onActivityResult 7 1",
                "onConfigurationChanged", "onRequestPermissionsResult 3", "onBackPressed", "onPause", "onStop",
                "onRestart", "onStart", "onDestroy"), sdk.calls);
        assertTrue(MainActivity.getSDKObj() == sdk);
    }

    @Test
    public void theSdkObjectIsTheClassTheManifestNames() {
        assertEquals(com.draviza.tw.DraviZaSDK.class, MainActivity.getSDKObj().getClass());
    }

    @Test
    public void backKeyIsSentToUnity() {
        // The back key is not consumed. Instead a KEY_CODE message carrying 4, the platform's
        // KEYCODE_BACK value, goes to Unity.
        boolean consumed = activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(false, consumed);
        String m = awaitMessage("KEY_CODE");
        assertTrue(m, m.startsWith("SdkObj.ReceiveHandler: ") && m.contains("\"KeyCode\":4"));
    }

    @Test
    public void safeAreaIsSentOnlyForANotchBeforeApi28() {
        // At the default SDK level no message is expected. Even with SDK_INT lowered to 27 and the
        // brand set, nothing is sent until the package manager reports the vendor's screen
        // feature.
        activity.GetSafeArea();
        assertNull(find("GET_SAFE_AREA"));

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        ShadowBuild.setBrand("OPPO");
        activity.GetSafeArea();
        assertNull(find("GET_SAFE_AREA"));
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        activity.GetSafeArea();
        String m = find("GET_SAFE_AREA");
        assertNotNull(m);
        assertTrue(m, m.contains("\"x\":80") && m.contains("\"width\":" + activity.screenW));
    }

    @Test
    public void requestedPermissionsAreReportedGrantedAndDenied() {
        ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.CAMERA);
        // Permissions go in as one semicolon-separated string. Camera is granted beforehand, so
        // only record-audio is refused through the fragment's result.
        activity.RequestPermissions(Manifest.permission.CAMERA + ";" + Manifest.permission.RECORD_AUDIO);
        await(() -> activity.getFragmentManager().findFragmentByTag("RequestPermissions") != null);
        android.app.Fragment fragment = activity.getFragmentManager().findFragmentByTag("RequestPermissions");
        assertNotNull(fragment);
        // The result is handed straight to the helper fragment tagged RequestPermissions. Grant
        // codes 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED.
        fragment.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{0, -1});
        String denied = awaitMessage("REQUEST_PERMISSION_CALLBACK");
        assertTrue(denied, denied.contains("\"status\":false") && denied.contains("\"deniedPermissions\":\"android.permission.RECORD_AUDIO\""));

        // The second request must wait until the first fragment is removed. Old messages are
        // cleared so that awaitMessage cannot return the denied callback again.
        UnityHostTestBase.await(() -> activity.getFragmentManager().findFragmentByTag("RequestPermissions") == null);
        com.unity3d.player.UnityPlayer.messages.clear();
        activity.RequestPermissions(Manifest.permission.CAMERA);
        await(() -> activity.getFragmentManager().findFragmentByTag("RequestPermissions") != null);
        activity.getFragmentManager().findFragmentByTag("RequestPermissions")
                .onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        String granted = awaitMessage("REQUEST_PERMISSION_CALLBACK");
        assertTrue(granted, granted.contains("\"status\":true") && granted.contains("\"deniedPermissions\":\"\""));
    }

    @Test
    public void permissionPageOpensTheAppSettings() {
        activity.gotoPermissionPage();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + activity.getPackageName(), intent.getData().toString());
    }

    @Test
    public void pushRegistersTokenAndKeepsAccounts() {
        activity.EnableDebug();
        activity.UpsertAccounts("player-1");
        // Before RegisterPush there is no token, so upserting accounts is expected to log a
        // failure. After registration, the same call logs success with the account.
        assertTrue(logged("onFail") != null);
        activity.RegisterPush();
        String m = awaitMessage("REGISTER_TPNS_TOKEN");
        // The token is expected as 32 lowercase hex characters, in a message addressed to
        // SDKInterface rather than SdkObj.
        assertTrue(m, m.startsWith("SDKInterface.ReceiveHandler: ") && m.matches(".*\"token\":\"[0-9a-f]{32}\".*"));
        activity.UpsertAccounts("player-1");
        assertTrue(logged("onSuccess, data:[0:player-1]") != null);
        activity.ClearAccounts();
        activity.UnRegisterPush();
        assertNotNull(logged("反注册成功"));
        // Unregistering twice logs one fixed line the first time and a different line the second
        // time.
        activity.UnRegisterPush();
        assertNotNull(logged("反注册失败"));
    }

    @Test
    public void htProtectIssuesTokensAfterInitAndKeepsTheRole() {
        activity.HTProtectGetToken();
        // Asking for a token before OpenHTProtect still answers Unity, but with an empty token.
        String before = awaitMessage("INFO_TYPE_HEARTBEAT");
        assertTrue(before, before.startsWith("SDKInterface.ReceiveHandler: ") && before.contains("\"token\":\"\""));
        com.unity3d.player.UnityPlayer.messages.clear();

        // OpenHTProtect is expected to log code 200. Only after that does the heartbeat token
        // start with HT_BUSINESS_ID.
        activity.OpenHTProtect();
        assertNotNull(logged("code is:200"));
        activity.HTProtectGetToken();
        String after = awaitMessage("INFO_TYPE_HEARTBEAT");
        assertTrue(after, after.contains("\"token\":\"" + MainActivity.HT_BUSINESS_ID + ":"));

        activity.HTProtectInfoCheck();
        assertNotNull(ShadowLog.getLogsForTag("---Cmd_GetHTPVersion").get(0).msg);

        // Role fields land in slots of the static HTProtect.roleInfo array: serverId at index 5 as
        // the number 12, roleName at index 2.
        activity.HTProtectSetRoleInfo("{\"roleId\":\"r1\",\"roleName\":\"Nobu\",\"roleAccount\":\"acc\",\"roleServer\":\"S1\",\"serverId\":\"12\",\"gameJson\":\"{}\"}");
        assertEquals(12, HTProtect.roleInfo[5]);
        assertEquals("Nobu", HTProtect.roleInfo[2]);
    }

    /**
     * Without serverId the call is expected to throw NumberFormatException, so a missing server id
     * gets no default.
     */
    @Test(expected = NumberFormatException.class)
    public void htProtectRoleWithoutServerIdThrows() {
        activity.HTProtectSetRoleInfo("{\"roleId\":\"r1\"}");
    }

    @Test
    public void appStoreReviewAsksThePlayStore() {
        activity.AppStoreReview();
        // the review flow is the Play Store's: the request goes to its review service
        ShadowApplication app = shadowOf(org.robolectric.RuntimeEnvironment.getApplication());
        Intent[] review = new Intent[1];
        // Each pass drains the started services. The review intent is kept once seen, and await
        // runs the looper until it shows up or ten seconds pass.
        assertTrue(await(() -> {
            for (Intent i = app.getNextStartedService(); i != null; i = app.getNextStartedService()) {
                if ("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE".equals(i.getAction())) review[0] = i;
            }
            return review[0] != null;
        }));
        // The request must be addressed to the com.android.vending package, which matches the
        // resolve info the base class registered.
        assertEquals("com.android.vending", review[0].getPackage());
    }

    @Test
    public void resourcesAreFoundByName() {
        assertEquals(R.string.bbg_server_ip, MainActivity.getResourceIDByName(activity.getPackageName(), "string", "bbg_server_ip"));
        assertEquals(R.mipmap.ic_launcher, MainActivity.getResourceIDByName(activity.getPackageName(), "mipmap", "ic_launcher"));
        // Unknown names give 0 from getResourceIDByName and an empty string from getStringByName,
        // not an exception.
        assertEquals(0, MainActivity.getResourceIDByName(activity.getPackageName(), "string", "no_such_name"));
        assertEquals("asia", MainActivity.getStringByName(activity, "bbg_game_area"));
        assertEquals("", MainActivity.getStringByName(activity, "no_such_name"));
        assertEquals("google", activity.getString(R.string.store_type));
    }

    /**
     * Returns the first captured log message containing the text, or null. Items with a null
     * message are skipped.
     */
    private static String logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) if (item.msg != null && item.msg.contains(text)) return item.msg;
        return null;
    }
}
