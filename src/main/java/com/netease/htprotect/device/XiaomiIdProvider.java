package com.netease.htprotect.device;

import android.content.Context;

/**
 * Asks the MSA id service (com.mdid.msa) for the OAID, through OpenDeviceIdentifier; "" when the
 * device has none. (MIUI's own id source is a system class, not a bound service.)
 */
final class XiaomiIdProvider {
    private XiaomiIdProvider() {
    }

    static String getId(Context context) {
        // Bound through the MSA service only; the system class is not consulted.
        return IdService.oaid(context, IdService.msa(context));
    }
}
