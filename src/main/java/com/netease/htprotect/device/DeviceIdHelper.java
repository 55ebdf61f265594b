package com.netease.htprotect.device;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Picks one provider from the build properties. The checks run in a fixed order and the first
 * match wins, so a device that matches several checks uses the earliest one.
 */
public final class DeviceIdHelper {
    private static final boolean isAndroid10Plus;
    private static final boolean isAndroid9Plus;
    /**
     * These are upper-cased once at class load so the comparisons below can use upper-case
     * constants.
     */
    private static final String brand = Build.BRAND.toUpperCase();
    private static final String manufacturer = Build.MANUFACTURER.toUpperCase();
    private static final String product = Build.PRODUCT.toUpperCase();

    static {
        boolean atLeast29 = false;
        isAndroid9Plus = Build.VERSION.SDK_INT >= 28;
        if (Build.VERSION.SDK_INT >= 29) {
            atLeast29 = true;
        }
        isAndroid10Plus = atLeast29;
    }

    private static boolean isFreemeOs() {
        // The default "unknown" is not empty, so a missing property reaches the comparison and
        // gives false.
        String label = SystemPropertyReader.get("ro.build.freeme.label", "unknown");
        return (TextUtils.isEmpty(label) || !"FREEMEOS".equalsIgnoreCase(label)) ? false : true;
    }

    private static boolean isSmartisan() {
        return "SMARTISAN".equals(brand) || "DELTAINNO".equals(manufacturer);
    }

    private static boolean isEebbk() {
        return "EEBBK".equals(manufacturer) || "EEBBK".equals(brand);
    }

    private static boolean isLenovo() {
        String str = manufacturer;
        if ("LENOVO".equals(str) || "MOTOLORA".equals(str) || "ZUK".equals(brand)) {
            return true;
        }
        return false;
    }

    private static boolean isHuawei() {
        String str = manufacturer;
        if ("HUAWEI".equals(str) || "HONOR".equals(str) || "华为".equals(brand)) {
            return true;
        }
        return false;
    }

    private static boolean isOppo() {
        String str = manufacturer;
        // This also matches any device with a non-empty ROM version property, whatever its
        // manufacturer.
        if ("OPPO".equals(str) || "ONEPLUS".equals(str) || "REALME".equals(str) || product.startsWith("ONEPLUS") || !TextUtils.isEmpty(SystemPropertyReader.get("ro.build.version.opporom", ""))) {
            return true;
        }
        return false;
    }

    private static boolean isVivo() {
        if ("VIVO".equals(manufacturer) || !TextUtils.isEmpty(SystemPropertyReader.get("ro.vivo.os.version", ""))) {
            return true;
        }
        return false;
    }

    private static boolean isXiaomi() {
        String str = manufacturer;
        if ("XIAOMI".equals(str) || "BLACKSHARK".equals(str) || "REDMI".equals(str) || "MEITU".equals(brand)) {
            return true;
        }
        return false;
    }

    private static boolean hasSkyui() {
        // Returns true when the property is set or the manufacturer matches.
        if (TextUtils.isEmpty(SystemPropertyReader.get("ro.build.skyui_version", "")) && !"NIO".equals(manufacturer)) {
            return false;
        }
        return true;
    }

    /**
     * Must run off the main thread, otherwise it throws IllegalArgumentException. Returns null
     * when no check matches. Most branches need API 29 or higher, two accept API 28, one has no
     * level check and the last needs API 32.
     */
    public static String getDeviceId(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalArgumentException("can not run in main thread");
        }
        String str = manufacturer;
        if ("ASUS".equals(str) && isAndroid10Plus) {
            return AsusIdProvider.getId(context);
        }
        // Unlike the other branches, this one has no API level condition.
        if (isHuawei()) {
            return HuaweiIdProvider.getId(context);
        }
        if (isLenovo() && isAndroid10Plus) {
            return LenovoIdProvider.getId(context);
        }
        if ("MEIZU".equals(str) && isAndroid10Plus) {
            return MeizuIdProvider.getId(context);
        }
        if ("NUBIA".equals(str) && isAndroid10Plus) {
            return NubiaIdProvider.getId(context);
        }
        if (isOppo() && isAndroid10Plus) {
            return OppoIdProvider.getId(context);
        }
        if ("SAMSUNG".equals(str) && isAndroid10Plus) {
            return SamsungIdProvider.getId(context);
        }
        if (isVivo() && isAndroid9Plus) {
            return VivoIdProvider.getId(context);
        }
        if (isXiaomi() && isAndroid9Plus) {
            return XiaomiIdProvider.getId(context);
        }
        if ("ZTE".equals(str) && isAndroid10Plus) {
            str = ZteIdProvider.getId(context);
            // Fall back when the id is missing or shorter than 32 characters
            if (str == null || str.length() < 32) {
                return ZteFallbackIdProvider.getId(context);
            }
            return str;
        } else if (("FERRMEOS".equals(str) || isFreemeOs()) && isAndroid10Plus) {
            return FreemeIdProvider.getId(context);
        } else {
            if ((isSmartisan() || "DELTAINNO".equals(str)) && isAndroid10Plus) {
                return SmartisanIdProvider.getId(context);
            }
            if ((isEebbk() || "EEBBK".equals(str)) && isAndroid10Plus) {
                return EebbkIdProvider.getId(context);
            }
            if ("COOLPAD".equals(str) && isAndroid10Plus) {
                return CoolpadIdProvider.getId(context);
            }
            if ("PRIZE".equals(str) && isAndroid10Plus) {
                return PrizeIdProvider.getId(context);
            }
            if ((hasSkyui() || "NIO".equals(str)) && Build.VERSION.SDK_INT >= 32) {
                return SkyuiIdProvider.getId(context);
            }
            return null;
        }
    }
}
