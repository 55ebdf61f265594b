package com.netease.htprotect.device;

import android.content.Context;
import android.content.Intent;

/**
 * Asks Samsung's device-id service (com.samsung.android.deviceidservice) for the OAID, through
 * OpenDeviceIdentifier; "" when the device has none.
 */
final class SamsungIdProvider {
    private SamsungIdProvider() {
    }

    static String getId(Context context) {
        // Explicit component only. A missing package, timeout or failed call gives "".
        return IdService.oaid(context, new Intent().setClassName("com.samsung.android.deviceidservice", "com.samsung.android.deviceidservice.DeviceIdService"));
    }
}
