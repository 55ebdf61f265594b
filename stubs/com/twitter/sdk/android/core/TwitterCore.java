// Stand-in for Twitter Kit (com.twitter.sdk.android.core): the core, available once Twitter.initialize ran. Its
// consumer key is the app's package name (there is no Twitter app registration here).
package com.twitter.sdk.android.core;

import android.content.Context;

public class TwitterCore {
    private static TwitterCore instance;
    private final Context context;

    private TwitterCore(Context context) {
        this.context = context;
    }

    public static synchronized TwitterCore getInstance() {
        Context ctx = Twitter.context();
        if (ctx == null) throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        if (instance == null || instance.context != ctx) instance = new TwitterCore(ctx);
        return instance;
    }

    public String getConsumerKey() {
        return context.getPackageName();
    }
}
