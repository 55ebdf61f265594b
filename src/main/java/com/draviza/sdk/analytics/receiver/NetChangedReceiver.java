/*
 * On every broadcast it receives, reads the current network type through NetUtil and stores it in
 * the shared Environment singleton.
 */
package com.draviza.sdk.analytics.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.draviza.sdk.analytics.model.Environment;
import com.draviza.sdk.util.NetUtil;

public class NetChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Environment.INSTANCE.setNetwork(NetUtil.netType(context));

    }
}
