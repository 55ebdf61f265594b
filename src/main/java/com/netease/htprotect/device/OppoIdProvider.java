package com.netease.htprotect.device;

import android.content.Context;
import android.content.Intent;

/**
 * Asks the HeyTap open-id service of OPPO, OnePlus and realme (com.heytap.openid) for the OAID,
 * through OpenDeviceIdentifier; "" when the device has none.
 */
final class OppoIdProvider {
    private OppoIdProvider() {
    }

    static String getId(Context context) {
        // Action and explicit component are both set; at most CONNECT_TIMEOUT_MS (3 s) is waited
        // before "".
        return IdService.oaid(context, new Intent("action.com.heytap.openid.OPEN_ID_SERVICE")
                .setClassName("com.heytap.openid", "com.heytap.openid.IdentifyService"));
    }
}
