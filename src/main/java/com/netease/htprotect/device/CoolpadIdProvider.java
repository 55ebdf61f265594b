package com.netease.htprotect.device;

import android.content.Context;
import android.content.Intent;

/**
 * Asks Coolpad's device-id service (com.coolpad.deviceidsupport) for this app's OAID, through
 * DeviceIdManager; "" when the device has none.
 */
final class CoolpadIdProvider {
    private CoolpadIdProvider() {
    }

    static String getId(Context context) {
        Intent intent = new Intent().setClassName("com.coolpad.deviceidsupport", "com.coolpad.deviceidsupport.DeviceIdService");
        try {
            // This service takes the package name and answers for that app, unlike getOaid()
            // without arguments. Any failure, a missing service included, gives "".
            return IdService.ask(context, intent, binder -> DeviceIdManager.Stub.asInterface(binder).getOaidFor(context.getPackageName()));
        } catch (Exception e) {
            return "";
        }
    }
}
