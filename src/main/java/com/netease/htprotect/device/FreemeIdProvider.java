package com.netease.htprotect.device;

import android.content.Context;
import android.content.Intent;

/**
 * Asks the OAID supplier of Freeme OS (com.android.creator) for the OAID, through
 * OpenDeviceIdentifier; "" when the device has none.
 */
final class FreemeIdProvider {
    private FreemeIdProvider() {
    }

    static String getId(Context context) {
        // Bound by action within one package, without a class name. Any failure gives "".
        return IdService.oaid(context, new Intent("android.service.action.msa").setPackage("com.android.creator"));
    }
}
