package com.netease.htprotect.device;

import android.content.Context;
import android.content.Intent;

/**
 * Asks ASUS's supplementary device-id service (com.asus.msa.SupplementaryDID) for the OAID,
 * through OpenDeviceIdentifier; "" when the device has none.
 */
final class AsusIdProvider {
    private AsusIdProvider() {
    }

    static String getId(Context context) {
        // Action plus explicit component, so only that package's service is bound. An absent
        // package or a connect timeout gives "".
        return IdService.oaid(context, new Intent("com.asus.msa.action.ACCESS_DID")
                .setClassName("com.asus.msa.SupplementaryDID", "com.asus.msa.SupplementaryDID.SupplementaryDIDService"));
    }
}
