package com.draviza.sdk.permission;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;

/**
 * This tool is used to request permissions and automatically handle permission rights.
 */

public class PermissionRequestUtil {

    /**
     * The last caller's callback; a new request replaces it for any fragment still running.
     */
    static PermissionRequestCallBack callBack;
    /**
     * @param activity         activity
     * @param permissionList   permission list
     * @param mustPermission   must request permission, if user refused, system will navigate user to setting page
     * @param permissionResult request permission result callback
     */

    public static void requestPermission(FragmentActivity activity, HashMap<String, String> permissionList, String[] mustPermission, PermissionRequestCallBack permissionResult) {
        callBack = permissionResult;
        Fragment fragment = new PermissionFragment();
        Bundle arguments = new Bundle();
        arguments.putSerializable("permissionList", permissionList);
        arguments.putStringArray("mustPermission", mustPermission);
        fragment.setArguments(arguments);
        // The fragment is added without a view and pushed on the back stack, so popBackStack can
        // remove it when the flow ends.
        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(fragment, PermissionFragment.class.getName())
                .addToBackStack(PermissionFragment.class.getName())
                .commit();
    }
}
