package com.netease.htprotect.device;

import android.content.Context;
import android.content.Intent;

/**
 * Asks the generic OAID supplier (com.android.creator) that ZTE devices fall back to for the OAID,
 * through OpenDeviceIdentifier; "" when the device has none.
 */
final class ZteFallbackIdProvider {
    private ZteFallbackIdProvider() {
    }

    static String getId(Context context) {
        // Same intent as FreemeIdProvider, so both reach the same service when it is present.
        return IdService.oaid(context, new Intent("android.service.action.msa").setPackage("com.android.creator"));
    }
}
