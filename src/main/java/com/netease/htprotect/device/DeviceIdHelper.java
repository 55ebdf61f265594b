/*
 * Picks a vendor-specific provider for a device identifier and returns what that provider yields,
 * choosing it from the uppercased Build brand, manufacturer and product plus a few system
 * properties. The checks in getDeviceId run in a fixed order and the first match wins. Most of
 * them require Android 10, Vivo and Xiaomi require Android 9, and Huawei works on any level.
 * Manufacturer, brand and product are read and uppercased once at class load and shared by every
 * vendor test.
 */
package com.netease.htprotect.device;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

public final class DeviceIdHelper {
    private static final boolean isAndroid10Plus;
    private static final boolean isAndroid9Plus;
    private static final String brand = Build.BRAND.toUpperCase();
    private static final String manufacturer = Build.MANUFACTURER.toUpperCase();
    private static final String product = Build.PRODUCT.toUpperCase();

    static {
        // Computed once at class load; P is API 28 and Q is API 29.
        isAndroid9Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        isAndroid10Plus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    private static boolean isFreemeOs() {
        // A missing property yields "unknown", which fails the comparison, so only a label equal
        // to FREEMEOS (ignoring case) counts.
        String label = SystemPropertyReader.get("ro.build.freeme.label", "unknown");
        return !TextUtils.isEmpty(label) && "FREEMEOS".equalsIgnoreCase(label);
    }

    private static boolean isSmartisan() {
        return "SMARTISAN".equals(brand) || "DELTAINNO".equals(manufacturer);
    }

    private static boolean isEebbk() {
        return "EEBBK".equals(manufacturer) || "EEBBK".equals(brand);
    }

    private static boolean isLenovo() {
        if ("LENOVO".equals(manufacturer) || "MOTOLORA".equals(manufacturer) || "ZUK".equals(brand)) {
            return true;
        }
        return false;
    }

    private static boolean isHuawei() {
        if ("HUAWEI".equals(manufacturer) || "HONOR".equals(manufacturer) || "华为".equals(brand)) {
            return true;
        }
        return false;
    }

    private static boolean isOppo() {
        // Matches by manufacturer, by a product name starting with ONEPLUS, or by any non-empty
        // opporom property even when the manufacturer differs.
        if ("OPPO".equals(manufacturer) || "ONEPLUS".equals(manufacturer) || "REALME".equals(manufacturer) || product.startsWith("ONEPLUS") || !TextUtils.isEmpty(SystemPropertyReader.get("ro.build.version.opporom", ""))) {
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
        if ("XIAOMI".equals(manufacturer) || "BLACKSHARK".equals(manufacturer) || "REDMI".equals(manufacturer) || "MEITU".equals(brand)) {
            return true;
        }
        return false;
    }

    private static boolean hasSkyui() {
        // True when the skyui_version property has any value or the manufacturer is NIO.
        if (TextUtils.isEmpty(SystemPropertyReader.get("ro.build.skyui_version", "")) && !"NIO".equals(manufacturer)) {
            return false;
        }
        return true;
    }

    public static String getDeviceId(Context context) {
        // Callers must run this off the main thread; a thread with no Looper has a null myLooper
        // and passes this check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalArgumentException("can not run in main thread");
        }
        if ("ASUS".equals(manufacturer) && isAndroid10Plus) {
            return AsusIdProvider.getId(context);
        }
        // Huawei and Honor devices take this branch on every Android level, unlike most other
        // vendors.
        if (isHuawei()) {
            return HuaweiIdProvider.getId(context);
        }
        if (isLenovo() && isAndroid10Plus) {
            return LenovoIdProvider.getId(context);
        }
        if ("MEIZU".equals(manufacturer) && isAndroid10Plus) {
            return MeizuIdProvider.getId(context);
        }
        if ("NUBIA".equals(manufacturer) && isAndroid10Plus) {
            return NubiaIdProvider.getId(context);
        }
        if (isOppo() && isAndroid10Plus) {
            return OppoIdProvider.getId(context);
        }
        if ("SAMSUNG".equals(manufacturer) && isAndroid10Plus) {
            return SamsungIdProvider.getId(context);
        }
        // Example: manufacturer VIVO on API 28 fails the earlier vendor tests and gets the Vivo id
        // here. The same device on API 27 falls through the later checks and, matching none of
        // them, gets null.
        if (isVivo() && isAndroid9Plus) {
            return VivoIdProvider.getId(context);
        }
        if (isXiaomi() && isAndroid9Plus) {
            return XiaomiIdProvider.getId(context);
        }
        if ("ZTE".equals(manufacturer) && isAndroid10Plus) {
            // Example: a 16-character id from the ZTE provider is replaced by the fallback's
            // result, while a 32-character one is returned unchanged.
            String zteId = ZteIdProvider.getId(context);
            // Fall back when the id is missing or shorter than 32 characters
            if (zteId == null || zteId.length() < 32) {
                return ZteFallbackIdProvider.getId(context);
            }
            return zteId;
        } else if (("FERRMEOS".equals(manufacturer) || isFreemeOs()) && isAndroid10Plus) {
            return FreemeIdProvider.getId(context);
        } else {
            if ((isSmartisan() || "DELTAINNO".equals(manufacturer)) && isAndroid10Plus) {
                return SmartisanIdProvider.getId(context);
            }
            if ((isEebbk() || "EEBBK".equals(manufacturer)) && isAndroid10Plus) {
                return EebbkIdProvider.getId(context);
            }
            if ("COOLPAD".equals(manufacturer) && isAndroid10Plus) {
                return CoolpadIdProvider.getId(context);
            }
            if ("PRIZE".equals(manufacturer) && isAndroid10Plus) {
                return PrizeIdProvider.getId(context);
            }
            // This branch needs API 32 (S_V2) rather than Android 10.
            if ((hasSkyui() || "NIO".equals(manufacturer)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2) {
                return SkyuiIdProvider.getId(context);
            }
            // Null means no branch matched this device and Android level.
            return null;
        }
    }
}
