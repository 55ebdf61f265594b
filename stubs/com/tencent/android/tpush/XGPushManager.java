// Stand-in for Tencent push (TPNS): registration hands out a device token kept in the app's preferences until
// unregistration; accounts are kept per device and need a registered device.
package com.tencent.android.tpush;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class XGPushManager {
    static final List<AccountInfo> accounts = new ArrayList<>();

    public enum AccountType {
        UNKNOWN(0);

        private final int value;

        AccountType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static class AccountInfo {
        public int accountType;
        public String accountName;

        public AccountInfo(int accountType, String accountName) {
            this.accountType = accountType;
            this.accountName = accountName;
        }

        @Override
        public String toString() {
            return accountType + ":" + accountName;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("tpns", Context.MODE_PRIVATE);
    }

    /**
     * Here the token is a random UUID made on the device, and the callback runs before
     * registerPush returns. TPNS obtains the token from its servers.
     */
    public static void registerPush(Context context, XGIOperateCallback callback) {
        String token = prefs(context).getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString("token", token).apply();
        }
        callback.onSuccess(token, 0);
    }

    public static void unregisterPush(Context context, XGIOperateCallback callback) {
        if (prefs(context).getString("token", null) == null) {
            callback.onFail(null, 1001, "not registered");
            return;
        }
        prefs(context).edit().remove("token").apply();
        accounts.clear();
        callback.onSuccess(null, 0);
    }

    public static void upsertAccounts(Context context, List<AccountInfo> infos, XGIOperateCallback callback) {
        if (prefs(context).getString("token", null) == null) {
            callback.onFail(infos, 1001, "not registered");
            return;
        }
        for (AccountInfo info : infos) {
            accounts.removeIf(a -> a.accountType == info.accountType);
            accounts.add(info);
        }
        callback.onSuccess(new ArrayList<>(accounts), 0);
    }

    public static void clearAccounts(Context context) {
        accounts.clear();
    }
}
