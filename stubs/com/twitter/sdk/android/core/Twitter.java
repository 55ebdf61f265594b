// Stand-in for Twitter Kit (com.twitter.sdk.android.core), not served by any registry: the kit's entry point.
// initialize keeps the application context; TwitterCore needs it.
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {
    private static final Logger logger = new Logger();
    private static volatile Context context;

    public static void initialize(Context ctx) {
        if (ctx == null) throw new IllegalArgumentException("context is null");
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Logger getLogger() {
        return logger;
    }

    static Context context() {
        return context;
    }
}
