/*
 * Runnable that fetches the Huawei device id for its context and swallows any exception the fetch
 * throws, so the running thread carries on.
 */
package com.netease.htprotect.device;

import android.content.Context;

final class DeviceIdWorker implements Runnable {
    final Context context;

    DeviceIdWorker(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            HuaweiIdProvider.fetchId(this.context);
        } catch (Exception ignored) {
        }
    }
}
