// Stand-in for the NetEase HTProtect anti-cheat SDK (not served by any registry). It keeps what it is given and
// answers from the device: init reports through the callback, a token is issued only after init, ioctl answers
// the emulator, root and version commands.
package com.netease.htprotect;

import android.content.Context;
import android.os.Build;

import com.netease.htprotect.callback.HTPCallback;
import com.netease.htprotect.result.AntiCheatResult;

import java.io.File;
import java.util.UUID;

public class HTProtect {
    static final String VERSION = "stand-in-1.0";
    static String productId;
    static int serverType;
    /** The last role given to setRoleInfo: business id, role id, name, account, server, server id, game json. */
    public static Object[] roleInfo;

    public static void init(Context context, String productId, HTPCallback callback, HTProtectConfig config) {
        boolean ok = context != null && productId != null && !productId.isEmpty();
        if (ok) {
            HTProtect.productId = productId;
            serverType = config == null ? 0 : config.serverType;
        }
        callback.onReceive(ok ? 200 : 100, ok ? "init success" : "invalid context or product id");
    }

    public static AntiCheatResult getToken(int timeoutMs, String businessId) {
        if (productId == null) return new AntiCheatResult(201, "");
        return new AntiCheatResult(200, businessId + ":" + UUID.randomUUID());
    }

    public static String ioctl(int cmd, String arg) {
        switch (cmd) {
            case 1: // emulator name, empty on a real device
                return Build.FINGERPRINT != null && Build.FINGERPRINT.startsWith("generic") ? Build.MODEL : "";
            case 2: // root
                return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists() ? "1" : "0";
            case 7:
            case 9:
                return VERSION;
            default:
                return "";
        }
    }

    public static int setRoleInfo(String businessId, String roleId, String roleName, String roleAccount,
                                  String roleServer, int serverId, String gameJson) {
        roleInfo = new Object[]{businessId, roleId, roleName, roleAccount, roleServer, serverId, gameJson};
        return 0;
    }
}
