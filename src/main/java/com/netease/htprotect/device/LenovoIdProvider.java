package com.netease.htprotect.device;

import android.content.Context;
import android.content.Intent;

/**
 * Asks Lenovo's ZUI device-id service (com.zui.deviceidservice) for the OAID, through
 * OpenDeviceIdentifier; "" when the device has none.
 */
final class LenovoIdProvider {
    private LenovoIdProvider() {
    }

    static String getId(Context context) {
        // Only the explicit component, no action. An absent package or a connect timeout gives "".
        return IdService.oaid(context, new Intent().setClassName("com.zui.deviceidservice", "com.zui.deviceidservice.DeviceidService"));
    }
}
