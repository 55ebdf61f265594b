package com.draviza.mafia.base;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.draviza.sdk.DraviZaSdk;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.function.BooleanSupplier;

/**
 * Plays Unity's part: starts the game server stand-in and MainActivity, and waits for what the SDK sends back.
 */
public abstract class UnityHostTestBase {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startUnity() throws Exception {
        // The server is started before setup below, which runs the activity's onCreate.
        GameServer.start();
        // A fixed ANDROID_ID gives every test the same device id.
        android.provider.Settings.Secure.putString(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5e1d2c3b4a697788");
        // the device's primary storage, where the analytics keep their device id
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf((android.os.storage.StorageManager) app.getSystemService(android.content.Context.STORAGE_SERVICE))
                .addStorageVolume(new org.robolectric.shadows.StorageVolumeBuilder("primary", app.getExternalFilesDir(null).getParentFile(),
                        "primary", android.os.Process.myUserHandle(), android.os.Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        // Android creates the manifest's content providers (FirebaseInitProvider) at process start, Robolectric only on
        // first use; Crashlytics' own collection switch off, as no Firebase server is here to fetch settings from
        app.getSharedPreferences("com.google.firebase.crashlytics", 0).edit().putBoolean("firebase_crashlytics_collection_enabled", false).commit();
        org.robolectric.android.controller.ContentProviderController.of(new com.google.firebase.provider.FirebaseInitProvider()).create();
        // the Play Store's billing and in-app review services (stand-ins in stubs/com/android/vending), found and bound
        // as on a device: by their action in package com.android.vending, or by the component found
        String[] actions = {"com.android.vending.billing.InAppBillingService.BIND", "com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE"};
        android.os.IBinder[] services = {new com.android.vending.BillingService(app), new com.android.vending.ReviewService(app)};
        for (int i = 0; i < actions.length; i++) {
            android.content.Intent intent = new android.content.Intent(actions[i]).setPackage("com.android.vending");
            android.content.pm.ResolveInfo found = new android.content.pm.ResolveInfo();
            found.serviceInfo = new android.content.pm.ServiceInfo();
            found.serviceInfo.packageName = "com.android.vending";
            found.serviceInfo.name = services[i].getClass().getName();
            // Each service is registered twice, once for the action-and-package intent and once
            // with its component set, so binding works either way.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, found);
            android.content.ComponentName component = new android.content.ComponentName("com.android.vending", found.serviceInfo.name);
            shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(intent, component, services[i]);
            shadowOf((android.app.Application) app).setComponentNameAndServiceForBindServiceForIntent(
                    new android.content.Intent(intent).setComponent(component), component, services[i]);
        }
        UnityPlayer.messages.clear();
        com.draviza.sdk.analytics.util.TransmitUtil.INSTANCE.getTransmitQueue$draviza_sdk().clear(); // BI events an earlier test's app left waiting
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        MainActivity.GetInstance();
    }

    @After
    public void stopUnity() {
        controller.close(); // as Android closes it: DraviZaSDK.onDestroy shuts the SDK facade down
        // the next test is a new app process, where the facade's own receiver is attached again
        DraviZaSdk sdk = DraviZaSdk.defaultSdk();
        // A fresh DraviZaSdk$1, built with sdk as its enclosing instance, replaces
        // sdkEventReceiver.
        ReflectionHelpers.setField(sdk, "sdkEventReceiver", ReflectionHelpers.callConstructor(
                ReflectionHelpers.loadClass(getClass().getClassLoader(), "com.draviza.sdk.DraviZaSdk$1"), ClassParameter.from(DraviZaSdk.class, sdk)));
        // sdkBase is static. Clearing it lets the next test build its SDK object from the manifest
        // again.
        MainActivity.sdkBase = null;
    }

    /** A player the server registered, stored on the device as ConnectAccount stores a signed-in user. */
    protected com.draviza.sdk.model.CurrentLoginUser signIn(String openType, String account) {
        com.google.gson.JsonObject player = gameserver.Accounts.issueTokens(gameserver.Accounts.create(openType, account));
        com.draviza.sdk.model.CurrentLoginUser user = new com.google.gson.Gson().fromJson(player, com.draviza.sdk.model.CurrentLoginUser.class);
        com.draviza.sdk.util.SharePrefUtil.INSTANCE.saveObject(activity, "sp_current_login_user", user);
        com.draviza.sdk.util.SharePrefUtil.INSTANCE.saveObject(activity, "sp_current_access_token", user.getAccessToken());
        com.draviza.sdk.util.SharePrefUtil.INSTANCE.saveObject(activity, "sp_current_refresh_token", user.getRefreshToken());
        com.draviza.sdk.model.HttpHeader.INSTANCE.setAccessToken(user.getAccessToken());
        return user;
    }

    /** Runs the main looper until the condition holds or ten seconds pass. */
    public static boolean await(BooleanSupplier condition) {
        return await(condition, 10000);
    }

    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Each round runs the main looper's posted work. The 20 ms sleep gives other threads
            // time to act.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and reports false.
                return false;
            }
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return condition.getAsBoolean();
    }

    /** Waits for a message to Unity that contains the text, and returns it (null when none came). */
    public static String awaitMessage(String text) {
        // The wait's result is ignored; the second find returns null when nothing matched in time.
        await(() -> find(text) != null);
        return find(text);
    }

    public static String find(String text) {
        // Iterating under the list's lock keeps it from changing mid-loop, provided writers take
        // the same lock.
        synchronized (UnityPlayer.messages) {
            for (String m : UnityPlayer.messages) if (m.contains(text)) return m;
        }
        return null;
    }
}
