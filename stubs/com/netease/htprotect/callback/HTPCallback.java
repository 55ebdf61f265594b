// Stand-in for NetEase HTProtect's init callback (the anti-cheat SDK is not served by any registry).
package com.netease.htprotect.callback;

public interface HTPCallback {
    void onReceive(int errorCode, String message);
}
