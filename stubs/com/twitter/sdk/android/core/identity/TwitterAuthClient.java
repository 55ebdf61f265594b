// Stand-in for Twitter Kit (com.twitter.sdk.android.core.identity.TwitterAuthClient), not served by any registry.
// There is no Twitter screen here: authorize hands back, posted to the main looper, a session of its one user,
// whose token is derived from the consumer key (TwitterCore). Until then the authorization is pending; an
// activity result with this client's request code and RESULT_CANCELED ends it as a failure (the user's back key).
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;
    private static final long USER_ID = 1;

    private final Handler main = new Handler(Looper.getMainLooper());
    private Callback<TwitterSession> pending;

    public TwitterAuthClient() {
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        if (callback == null) throw new IllegalArgumentException("Callback must not be null");
        if (activity == null || activity.isFinishing()) {
            main.post(() -> callback.failure(new TwitterException("Cannot authorize: the activity is finishing")));
            return;
        }
        TwitterCore core;
        try {
            core = TwitterCore.getInstance();
        } catch (IllegalStateException e) {
            main.post(() -> callback.failure(new TwitterException(e.getMessage(), e)));
            return;
        }
        synchronized (this) {
            if (pending != null) {
                main.post(() -> callback.failure(new TwitterException("Authorize already in progress")));
                return;
            }
            pending = callback;
        }
        // Twitter Kit opens the Twitter app or a web login for the user. Here the token is derived
        // from the consumer key, so every call for one package yields the same user and token.
        String key = core.getConsumerKey();
        TwitterAuthToken token = new TwitterAuthToken(USER_ID + "-" + sha256Hex(key + ":" + USER_ID).substring(0, 40),
                sha256Hex(key + ":" + USER_ID + ":secret").substring(0, 45));
        TwitterSession session = new TwitterSession(token, USER_ID, "user" + USER_ID);
        main.post(() -> {
            if (take(callback)) callback.success(new Result<>(session));
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_CANCELED) return;
        Callback<TwitterSession> callback;
        synchronized (this) {
            callback = pending;
            pending = null;
        }
        if (callback != null) callback.failure(new TwitterException("Authorize canceled"));
    }

    private synchronized boolean take(Callback<TwitterSession> callback) {
        if (pending != callback) return false;
        pending = null;
        return true;
    }

    private static String sha256Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
