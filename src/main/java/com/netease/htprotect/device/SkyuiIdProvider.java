package com.netease.htprotect.device;

import android.content.Context;

/**
 * Asks the MSA id service (com.mdid.msa) of SkyUI (NIO) devices for the OAID, through
 * OpenDeviceIdentifier; "" when the device has none.
 */
final class SkyuiIdProvider {
    private SkyuiIdProvider() {
    }

    static String getId(Context context) {
        // Same MSA bind as the other MSA providers, with this app's package name.
        return IdService.oaid(context, IdService.msa(context));
    }
}
