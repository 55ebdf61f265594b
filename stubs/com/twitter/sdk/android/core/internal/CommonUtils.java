// Stand-in for Twitter Kit (com.twitter.sdk.android.core.internal.CommonUtils): reports a misuse of the kit through
// the kit's logger (the stand-in logs and does not throw).
package com.twitter.sdk.android.core.internal;

import com.twitter.sdk.android.core.Twitter;

public class CommonUtils {
    public static void logOrThrowIllegalStateException(String logTag, String errorText) {
        // Twitter Kit throws IllegalStateException here in debug mode and otherwise logs a
        // warning; this stub always logs an error.
        Twitter.getLogger().e(logTag, errorText);
    }
}
