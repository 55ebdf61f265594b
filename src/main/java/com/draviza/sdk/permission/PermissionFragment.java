/*
 * Runs a permission request flow inside a headless fragment that PermissionRequestUtil adds with
 * arguments holding a map from permission name to message and an array of must permissions.
 * onCreate starts requestPermission, which drops granted entries, shows the messages of the ones
 * still askable in a non-cancelable dialog and then asks the system. onRequestPermissionsResult
 * either repeats the flow, sends the user to the app settings for a refused must permission, or
 * reports the refused map through PermissionRequestUtil.callBack and pops the fragment. The
 * settings screen returns through onActivityResult, which restarts the flow. One SharedPreferences
 * file holds both the last seen version code and an answered flag for each permission.
 */
package com.draviza.sdk.permission;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PermissionFragment extends Fragment {
    /**
     * Shared by the permission request and the settings launch, so onRequestPermissionsResult and
     * onActivityResult both match on it.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 14741;
    /**
     * Permissions still in play, mapped from name to the message shown to the user; entries are
     * removed as they are granted or dropped, so whatever remains after a result is reported as
     * refused.
     */
    private HashMap<String, String> permissionMap = new HashMap<>();
    /**
     * Permissions refused for good (no rationale and already answered); they are merged into the
     * reported map at the end and removed again once granted.
     */
    private HashMap<String, String> alreadyRefuseMap = new HashMap<>();
    /**
     * Names whose refusal does not end the flow but leads to another request or the settings
     * dialog; it is read with a for-each loop, so it must be non-null whenever a refused
     * permission is checked.
     */
    private String[] mustPermission;
    private FragmentActivity activity;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host is cast to FragmentActivity because the fragment manager, preferences and
        // dialogs below all use it.
        activity = (FragmentActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the permission map the fragment does nothing and is never popped.
        if (getArguments() == null || getArguments().getSerializable("permissionList") == null) {
            return;
        }
        permissionMap = (HashMap<String, String>) getArguments().getSerializable("permissionList");
        mustPermission = getArguments().getStringArray("mustPermission");
        requestPermission();
    }

    //request permission
    private void requestPermission() {

        StringBuffer buffer = new StringBuffer();
        StringBuffer requestPermissionBuffer = new StringBuffer();
        Iterator<Map.Entry<String, String>> iterator = permissionMap.entrySet().iterator();
        boolean isShowDialog = false;

        // Once after each install or version upgrade, every listed permission is explained and
        // requested, granted ones included.
        if (isFirstRequestPermission(activity)) {
            isShowDialog = true;
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                // Inserting at the front reverses the order: entries A then B give the messages B
                // then A and the string ",B,A", which becomes [B, A] once the leading comma is
                // cut.
                buffer.insert(0, entry.getValue() + "\n");
                requestPermissionBuffer.insert(0, "," + entry.getKey());
            }

        } else {
            // Permissions the user has answered before; one never answered has no rationale either.
            SharedPreferences answered = activity.getSharedPreferences("first_request_permission", Context.MODE_PRIVATE);
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();

                if (ContextCompat.checkSelfPermission(activity, entry.getKey()) == PackageManager.PERMISSION_GRANTED) {
                    iterator.remove();
                    // Granted since an earlier pass (e.g. in settings), so no longer refused.
                    alreadyRefuseMap.remove(entry.getKey());
                } else {
                    // A permission is askable when the system still allows a rationale, or when
                    // the user has never answered it, since the rationale check is also false
                    // before the first request.
                    if (shouldShowRequestPermissionRationale(entry.getKey()) || !answered.getBoolean(entry.getKey(), false)) {
                        isShowDialog = true;
                        buffer.insert(0, entry.getValue() + "\n");
                        requestPermissionBuffer.insert(0, "," + entry.getKey());
                    } else {
                        // Refused for good: it is recorded, and if it is a must permission the
                        // flow switches to the settings dialog and stops here without asking for
                        // anything; otherwise it is dropped from the request.
                        alreadyRefuseMap.put(entry.getKey(), entry.getValue());
                        for (String permission : mustPermission) {
                            if (permission.equals(entry.getKey())) {
                                openSetting(activity, entry.getValue());
                                return;
                            }
                        }
                        iterator.remove();
                    }
                }
            }
        }

        // Any entry still here needs a request; if the map is empty, nothing is requested and the
        // callback gets the permanently refused permissions, if any, and the flow ends.
        if (!permissionMap.isEmpty()) {
            if (isShowDialog) {
                new AlertDialog.Builder(activity)
                        .setMessage(buffer)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The system prompt only appears after the user confirms, so the
                                // messages are read first.
                                requestPermissions(requestPermissionBuffer.substring(1).split(","), PERMISSIONS_REQUEST_CODE);
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                requestPermissions(requestPermissionBuffer.substring(1).split(","), PERMISSIONS_REQUEST_CODE);
            }
        } else {
            if(PermissionRequestUtil.callBack!=null){
                PermissionRequestUtil.callBack.PermissionRequestFinish(alreadyRefuseMap);
            }
            // Pops the back stack entry PermissionRequestUtil added, which removes this fragment.
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // Every name in the result is marked answered, so later passes can tell a never-asked
            // permission from one refused with the system no longer offering a rationale.
            SharedPreferences.Editor answered = activity.getSharedPreferences("first_request_permission", Context.MODE_PRIVATE).edit();
            for (String permission : permissions) {
                answered.putBoolean(permission, true);
            }
            answered.apply();
            for (int i = 0; i < permissions.length; i++) {
                // Stops at the first refused must permission: if a rationale is still allowed the
                // whole flow restarts, else the settings dialog opens; no callback is sent in
                // either case.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    for (String permission : mustPermission) {
                        if (permission.equals(permissions[i])) {
                            if (shouldShowRequestPermissionRationale(permissions[i])) {
                                requestPermission();
                            } else {
                                openSetting(activity, permissionMap.get(permissions[i]));
                            }
                            return;
                        }
                    }
                } else {
                    // Granted permissions leave both maps; refused non-must permissions stay in
                    // permissionMap to be reported.
                    permissionMap.remove(permissions[i]);
                    alreadyRefuseMap.remove(permissions[i]);
                }
            }
            // Example: A and B are asked while C was refused for good earlier; A granted and B
            // refused gives the callback {B, C}. If the result arrays are empty, nothing is
            // removed and every asked permission is reported.
            permissionMap.putAll(alreadyRefuseMap);
            if(PermissionRequestUtil.callBack!=null){
                PermissionRequestUtil.callBack.PermissionRequestFinish(permissionMap);
            }
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the settings screen uses the same request code; the flow restarts, and
        // ends with the callback once every must permission is granted.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            requestPermission();
        }
    }

    //open setting permission
    public void openSetting(FragmentActivity activity, String refuseMessage) {

        // The text is the refuse message plus a string resource looked up by name; the dialog
        // can't be cancelled, so its only way out is the settings screen.
        new AlertDialog.Builder(activity)
                .setMessage(refuseMessage + "\n" + activity.getString(getStringId(activity, "bbg_text_open_permission")))
                .setPositiveButton(activity.getString(getStringId(activity, "bbg_text_setting")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                        // Started from the fragment so the return arrives in this fragment's
                        // onActivityResult with the same request code.
                        startActivityForResult(intent, PERMISSIONS_REQUEST_CODE);
                    }
                })
                .setCancelable(false)
                .show();
    }

    private static int getStringId(FragmentActivity activity, String resourceName) {
        // getIdentifier returns 0 when no string of that name exists in the app package.
        return activity.getResources().getIdentifier(resourceName, "string", activity.getPackageName());
    }

    /**
     * True only on the first call after the version code rises above the stored one (0 when
     * absent); the new code is stored, so later calls in the same version return false.
     */
    public boolean isFirstRequestPermission(Context context) {
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the own package can't be found it is treated as not first, so only the
            // per-permission checks run.
            return false;
        }

        int currentVersionCode = packageInfo.versionCode;
        SharedPreferences sharedPreferences = context.getSharedPreferences("first_request_permission", Context.MODE_PRIVATE);
        int savedVersionCode = sharedPreferences.getInt("sp_version", 0);

        if (currentVersionCode > savedVersionCode) {
            sharedPreferences.edit().putInt("sp_version", currentVersionCode).apply();
            return true;
        }
        return false;
    }
}
