package com.netease.htprotect.device;

import android.content.Context;
import android.content.Intent;

/**
 * Asks HMS Core's open-device-id service (com.huawei.hwid) for the OAID, through
 * OpenDeviceIdentifier.
 */
final class HuaweiIdProvider {
    private HuaweiIdProvider() {
    }

    /** The OAID, or "" when the device has no such service or it fails. */
    static String getId(Context context) {
        // getId suits callers that want "" on failure; fetchId lets the caller see the exception.
        try {
            return fetchId(context);
        } catch (Exception e) {
            return "";
        }
    }

    /** The OAID; throws when the service is missing or fails (DeviceIdWorker swallows that). */
    static String fetchId(Context context) throws Exception {
        // Action limited to one package; no component class is named.
        Intent intent = new Intent("com.uodis.opendevice.OPENIDS_SERVICE").setPackage("com.huawei.hwid");
        return IdService.ask(context, intent, binder -> OpenDeviceIdentifier.Stub.asInterface(binder).getOaid());
    }
}
