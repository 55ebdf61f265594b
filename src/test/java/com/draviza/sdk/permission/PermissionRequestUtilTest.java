/*
 * Runs PermissionRequestUtil.requestPermission on a real PermissionActivity and checks what its
 * callback receives: the map of refused permissions to their reasons. Each flow is driven by hand.
 * request() starts it, press() answers the explanation dialog, and answer() plays the system's
 * reply to the last recorded permission request, with the main looper idled after each step.
 * Whether a request counts as a first run is kept in the "first_request_permission" preferences;
 * tests seed them directly, and they survive when the activity is rebuilt. Each finished flow is
 * checked to leave the activity's fragment back stack empty.
 */
package com.draviza.sdk.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestUtilTest {
    private PermissionActivity activity;
    /**
     * Holds the last map the callback received; null means it hasn't been called yet, which the
     * tests tell apart from an empty map, meaning nothing was refused.
     */
    private final AtomicReference<HashMap<String, String>> refused = new AtomicReference<>();

    @Before
    public void open() {
        activity = Robolectric.buildActivity(PermissionActivity.class).setup().get();
    }

    private void request(Map<String, String> permissions, String... must) {
        // Map.of gives an immutable map, so the util gets a mutable HashMap copy; refused::set is
        // the callback.
        PermissionRequestUtil.requestPermission(activity, new HashMap<>(permissions), must, refused::set);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(int... results) {
        // Replies to the most recent request with its own request code and permission order, so
        // results must follow that order.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The latest dialog is the androidx AlertDialog the util shows.
     */
    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refusedPermissionsAreReportedToTheCallback() {
        request(Map.of(Manifest.permission.CAMERA, "to scan codes", Manifest.permission.RECORD_AUDIO, "to chat"));
        // first run of this version: every permission is explained, then asked for
        String told = ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(told, told.contains("to scan codes") && told.contains("to chat"));
        press(DialogInterface.BUTTON_POSITIVE);
        // Map.of has no fixed order, so results are built by name against the order actually
        // requested.
        List<String> asked = List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        int[] results = new int[asked.size()];
        for (int i = 0; i < results.length; i++) {
            results[i] = asked.get(i).equals(Manifest.permission.CAMERA) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        answer(results);
        // Only the denied permission is reported, with its reason.
        assertEquals(Map.of(Manifest.permission.RECORD_AUDIO, "to chat"), refused.get());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aPermissionNeverAskedForIsExplainedAndAskedForAfterTheFirstRun() {
        request(Map.of(Manifest.permission.CAMERA, "to scan codes"));
        // the game ends while the first run's explanation shows, before anything is asked; next launch:
        open();
        // The rebuilt activity still sees the stored preferences, and since nothing was asked the
        // first time, the camera is explained again.
        request(Map.of(Manifest.permission.CAMERA, "to scan codes"));
        assertNull(refused.get());
        String told = ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // Each reason is followed by a newline.
        assertEquals("to scan codes\n", told);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(Manifest.permission.CAMERA), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        answer(PackageManager.PERMISSION_GRANTED);
        assertEquals(Map.of(), refused.get());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void permissionsAlreadyGrantedEndTheRequestAtOnce() {
        // Storing sp_version 13 means no explanation is shown; the granted must permission then
        // ends the request at once with an empty map.
        activity.getSharedPreferences("first_request_permission", 0).edit().putInt("sp_version", 13).commit();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        request(Map.of(Manifest.permission.CAMERA, "to scan codes"), Manifest.permission.CAMERA);
        assertEquals(Map.of(), refused.get());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aMustPermissionDeniedForeverLeadsToTheSettingsPage() {
        // a later version: the camera was answered (refused for good) before
        activity.getSharedPreferences("first_request_permission", 0).edit().putInt("sp_version", 13)
                .putBoolean(Manifest.permission.CAMERA, true).commit();
        // Only the camera is now missing.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        request(Map.of(Manifest.permission.CAMERA, "to scan codes", Manifest.permission.RECORD_AUDIO, "to chat"),
                Manifest.permission.CAMERA);
        String told = ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // A must permission refused for good gets its reason plus a pointer to Settings instead of
        // a new system request.
        assertEquals("to scan codes\nPlease allow the permission in Settings.", told);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        // The callback waits until the user comes back from Settings.
        assertNull(refused.get());

        // the user allows the camera in Settings and comes back
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result code doesn't matter: the grants are checked again, and with the camera now
        // granted nothing is refused.
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Map.of(), refused.get());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
