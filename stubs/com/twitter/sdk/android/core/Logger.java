// Stand-in for Twitter Kit (com.twitter.sdk.android.core): the kit's logger, writing to logcat.
package com.twitter.sdk.android.core;

import android.util.Log;

public class Logger {
    public void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
