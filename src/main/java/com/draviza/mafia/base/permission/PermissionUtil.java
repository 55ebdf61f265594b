package com.draviza.mafia.base.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

/**
 * Permission calls for Unity, on UnityPlayer.currentActivity.
 */
public class PermissionUtil {
    /**
     * Asks for the ";"-separated permissions; RequestPermissionsFragment reports the result to Unity.
     */
    public static void RequestPermissions(String data) {
        RequestPermissionsFragment fragment = RequestPermissionsFragment.newInstance(data);
        // With no fragment there is nothing to request, so nothing is added.
        if (fragment == null) return;
        // Added without a view, under the tag RequestPermissions; commit runs the transaction
        // later on the main thread.
        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(fragment, "RequestPermissions").commit();
    }

    /**
     * Opens the system settings page of this app.
     */
    public static void gotoAppSettingPage() {
        Activity activity = UnityPlayer.currentActivity;
        // The package URI selects this app's own details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
