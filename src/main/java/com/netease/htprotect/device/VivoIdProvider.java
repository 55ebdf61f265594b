package com.netease.htprotect.device;

import android.content.Context;

/**
 * Asks the MSA id service (com.mdid.msa) for the OAID, through OpenDeviceIdentifier; "" when the
 * device has none. (vivo's own id source is a content provider, not a bound service.)
 */
final class VivoIdProvider {
    private VivoIdProvider() {
    }

    static String getId(Context context) {
        // Bound through the MSA service only; no content provider is queried.
        return IdService.oaid(context, IdService.msa(context));
    }
}
