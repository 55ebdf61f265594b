package com.netease.htprotect.device;

import java.lang.reflect.Method;

/**
 * Reads android.os.SystemProperties, a hidden API reached by reflection. Any failure gives the
 * default.
 */
final class SystemPropertyReader {
    private SystemPropertyReader() {
    }

    static String get(String key, String defaultValue) {
        try {
            // Looked up on each call. Throwable is caught, so reflection errors such as
            // LinkageError also give the default.
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, defaultValue);
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }
}
