package com.draviza.sdk.permission;

import java.util.HashMap;

/**
 * Receives the permissions still refused once the flow ends, keyed by permission name with their
 * messages.
 */
public interface PermissionRequestCallBack {
    //invoke while permission request finish, the refuseMap contain the Manifest.permission.XXX and requestMessage which refused by user
    void PermissionRequestFinish(HashMap<String,String> refuseMap);

}
