/*
 * Requests Android runtime permissions for Unity and reports the outcome back as a JSON message.
 * newInstance stores the names, separated by ';', in the fragment arguments; onStart splits them
 * and either asks the system or, below API 23, checks each one and calls
 * onRequestPermissionsResult itself. That method collects the denied names, sends one
 * REQUEST_PERMISSION_CALLBACK message to Unity, then removes the fragment through the current
 * Unity activity's FragmentManager, so each instance serves one request.
 */
package com.draviza.mafia.base.permission;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestPermissionsFragment extends Fragment {
    /**
     * Results carrying any other request code are ignored and leave the fragment attached.
     */
    private static final int GAME_PERMISSION_REST_CODE = 100;

    /**
     * Returns null for a null string, so callers must check before adding the fragment.
     */
    public static RequestPermissionsFragment newInstance(String permissions) {
        if (permissions == null) {
            return null;
        }
        RequestPermissionsFragment requestPermissionsFragment = new RequestPermissionsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("permissions", permissions);
        requestPermissionsFragment.setArguments(bundle);
        return requestPermissionsFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            Bundle args = getArguments();
            String permissions = args.getString("permissions");
            String[] permissionsArray = permissions.split(";");
            // Runtime permission requests exist only from API 23; below that permissions are
            // granted at install, so their state is reported at once.
            if (Build.VERSION.SDK_INT >= 23) {
                // 正在申请权限
                requestPermissions(permissionsArray, GAME_PERMISSION_REST_CODE);
            } else {
                int[] grantResults = new int[permissionsArray.length];
                for (int i = 0; i < permissionsArray.length; i++) {
                    // Yields PERMISSION_GRANTED or PERMISSION_DENIED, the same values a system
                    // result would carry.
                    grantResults[i] = getActivity().checkCallingOrSelfPermission(permissionsArray[i]);
                }
                onRequestPermissionsResult(GAME_PERMISSION_REST_CODE, permissionsArray, grantResults);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GAME_PERMISSION_REST_CODE:
                try {
                    String denied_permissions = "";
                    // An empty result array, as when the request is cancelled, reports every
                    // requested permission as denied.
                    if (grantResults.length > 0) {
                        for (int i = 0; i < grantResults.length; i++) {
                            int grantResult = grantResults[i];
                            String permission = permissions[i];
                            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                                // Example: results [GRANTED, DENIED] for "A;B" build "B;", and the
                                // trailing ';' is cut before reporting, giving "B".
                                denied_permissions += permission + ";";
                            }
                        }
                    } else {
                        denied_permissions = getArguments().getString("permissions") + ";";
                    }

                    // Empty only when results exist and every one was granted.
                    if ("".equals(denied_permissions)) {
                        // 请求权限成功
                        RequestPermissionCallBackToUnity(true, "");
                    } else {
                        // 请求权限失败
                        RequestPermissionCallBackToUnity(false, denied_permissions.substring(0, denied_permissions.length() - 1));
                    }

                    // Removal follows the callback; if anything here throws, the exception is
                    // printed and the fragment stays attached.
                    FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(this);
                    fragmentTransaction.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    // 申请权限回调
    public static void RequestPermissionCallBackToUnity(boolean status, String denied_permissions) {
        try {
            JSONObject requestPermissionCallBackToUnity = new JSONObject();
            requestPermissionCallBackToUnity.put("notice", "REQUEST_PERMISSION_CALLBACK");
            requestPermissionCallBackToUnity.put("status", status);
            requestPermissionCallBackToUnity.put("deniedPermissions", denied_permissions);
            // Unity passes this JSON string to the ReceiveHandler method of the scene object named
            // SdkObj; status is true only when nothing was denied.
            UnityPlayer.UnitySendMessage("SdkObj", "ReceiveHandler", requestPermissionCallBackToUnity.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
