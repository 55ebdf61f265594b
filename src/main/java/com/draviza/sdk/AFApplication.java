/*
 * Starts AppsFlyer attribution when the app process is created, with init before start.
 */
package com.draviza.sdk;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;

public class AFApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", null, this);
        AppsFlyerLib.getInstance().start(this);
    }
}
