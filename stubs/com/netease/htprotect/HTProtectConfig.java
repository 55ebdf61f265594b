// Stand-in for NetEase HTProtect's configuration.
package com.netease.htprotect;

public class HTProtectConfig {
    int serverType;

    public void setServerType(int serverType) {
        this.serverType = serverType;
    }
}
