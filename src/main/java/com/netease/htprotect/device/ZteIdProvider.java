package com.netease.htprotect.device;

import android.content.Context;

/**
 * Asks the MSA id service (com.mdid.msa) of ZTE devices for the OAID, through
 * OpenDeviceIdentifier; "" when the device has none.
 */
final class ZteIdProvider {
    private ZteIdProvider() {
    }

    static String getId(Context context) {
        // Same MSA bind as the other MSA providers, with this app's package name.
        return IdService.oaid(context, IdService.msa(context));
    }
}
