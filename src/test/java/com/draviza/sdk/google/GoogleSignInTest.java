/*
 * Drives Google sign-in through the login chooser, the account centre and the older GoogleLogin
 * class, and checks what reaches the game server, Unity and the toasts. The ProviderInstaller
 * shadow answers on the main looper, and each sign-in result is an Intent from signedIn, delivered
 * through onActivityResult with request code SIGN_IN. Each screen test taps the Google button
 * first and only then hands back the result. The helpers that open screens, tap, wait and read
 * server requests all come from SignInTestBase.
 */
package com.draviza.sdk.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.draviza.nobunaga.gp.asia.R;
import com.draviza.sdk.user.Asia2BindActivity;
import com.draviza.sdk.user.Asia2LoginActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Google sign-in with the real play-services-auth. Play services is absent: its part is played by the provider
 * check answering "up to date" and by the sign-in screen's result handed back to the screen that asked for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleSignInTest.PlayServicesProviderInstaller.class)
public class GoogleSignInTest extends SignInTestBase {
    /**
     * Request code carried by every simulated sign-in result below, whether it goes through
     * callOnActivityResult or GoogleLogin.activityResult.
     */
    static final int SIGN_IN = 0x4DA0;

    @Implements(ProviderInstaller.class)
    public static class PlayServicesProviderInstaller {
        @Implementation
        protected static void installIfNeededAsync(Context context, ProviderInstaller.ProviderInstallListener listener) {
            // Posting, rather than calling the listener at once, delays the installed callback
            // until the main looper is idled, as tap and doLogin's follow-up idle do.
            new Handler(Looper.getMainLooper()).post(listener::onProviderInstalled);
        }
    }

    /** The sign-in screen's result: the account, under the extra the library reads. */
    static Intent signedIn(String id, String idToken, String email, String name) {
        // Sets only the id, id token, email and display name, leaves the next three fields null
        // and passes an empty set, so a test can vary just the token, email and name.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(id, idToken, email, name, null, null, null,
                4102444800L, "obfuscated-" + id, new HashSet<>());
        return new Intent().putExtra("googleSignInAccount", account);
    }

    @Test
    public void googleButtonInTheChooserSignsInWithTheIdTokenAndSendsEvent4() throws Exception {
        Asia2LoginActivity chooser = openChooser();
        tap(button(chooser, GoogleButton.class));
        // The result is handed back only after tap has idled the looper, so the chooser has
        // already started its sign-in when it arrives.
        shadowOf(chooser).callOnActivityResult(SIGN_IN, Activity.RESULT_OK, signedIn("1087", "gid-token-1", "n@example.com", "Nobu"));

        JsonObject body = lastBody("POST /v3/users/signin");
        assertEquals("gid-token-1", body.get("googleIdToken").getAsString());
        assertEquals("GOOGLE", body.get("openType").getAsString());
        assertEvent4For("GOOGLE");
        // Finishing the chooser follows the server round trip, so it is awaited rather than
        // asserted at once.
        assertTrue(await(chooser::isFinishing));
    }

    @Test
    public void cancelledOrTokenlessSignInShowsTheFailureAndSignsNobodyIn() throws Exception {
        Asia2LoginActivity chooser = openChooser();
        tap(button(chooser, GoogleButton.class));
        String fail = chooser.getString(R.string.bbg_text_google_login_fail);
        // A cancelled result carries only a Status, and the expected toast is the failure text, a
        // colon, then that status code.
        shadowOf(chooser).callOnActivityResult(SIGN_IN, Activity.RESULT_CANCELED,
                new Intent().putExtra("googleSignInStatus", new Status(12501)));
        awaitToast(fail + ":12501");
        // an account without an id token: the web client id does not match the server's
        shadowOf(chooser).callOnActivityResult(SIGN_IN, Activity.RESULT_OK, signedIn("1087", null, "n@example.com", "Nobu"));
        // Unlike the status case, the text is appended with no separator.
        awaitToast(fail + "client_id is error");
        // Checked after both results, so neither the cancelled nor the tokenless one reached POST
        // /v3/users/signin or sent eventKey 4.
        assertNobodySignedIn();
    }

    @Test
    public void bindingGoogleInTheAccountCentrePostsTheIdTokenForThePlayer() throws Exception {
        Asia2BindActivity centre = openAccountCentre();
        tap(button(centre, GoogleButton.class));
        // Email and name are null, so binding needs nothing from the account but the id token.
        shadowOf(centre).callOnActivityResult(SIGN_IN, Activity.RESULT_OK, signedIn("2001", "gid-bind", null, null));

        awaitToast(centre.getString(R.string.bbg_text_dialog_confirm_bind_success, "GOOGLE"));
        assertEquals("gid-bind", lastBody("POST /v3/users/accounts").get("googleIdToken").getAsString());
    }

    @Test
    public void legacyGoogleLoginHandsBackTheAccountIdWithEmailAndNameOrEmpty() {
        List<Object> results = new ArrayList<>();
        GoogleLogin login = new GoogleLogin(activity);
        login.doLogin(into(results));
        // Runs whatever doLogin posted to the main looper before any result is delivered.
        shadowOf(Looper.getMainLooper()).idle();
        // Neither legacy result has an id token, yet each reaches the callback, because this path
        // hands back the account id.
        login.activityResult(SIGN_IN, Activity.RESULT_OK, signedIn("1087", null, "n@example.com", "Nobu"));
        login.activityResult(SIGN_IN, Activity.RESULT_OK, signedIn("1088", null, null, null));

        LoginTypeGoogle first = (LoginTypeGoogle) results.get(0);
        assertEquals(List.of("GOOGLE", "1087", "n@example.com", "Nobu"),
                List.of(first.getOpenType(), first.getAccount(), first.getEmail(), first.getNickname()));
        LoginTypeGoogle second = (LoginTypeGoogle) results.get(1);
        // A null email and a null name come back as empty strings, not null.
        assertEquals(List.of("1088", "", ""), List.of(second.getAccount(), second.getEmail(), second.getNickname()));
    }
}
