/*
 * Runs Facebook login from the chooser, from the account centre and from the older FacebookLogin
 * helper, using the sign-in helpers of SignInTestBase. Each test taps a FacebookButton or calls
 * doLogin. facebookScreen then checks that FacebookActivity was started with request code LOGIN. A
 * login result built by loggedIn is handed back, and the test checks the body posted to the game
 * server, a toast, or the sign-in event. The library itself starts the login screen and reads the
 * result; the test only crafts the result intent.
 */
package com.draviza.sdk.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.draviza.nobunaga.gp.asia.R;
import com.draviza.sdk.google.SignInTestBase;
import com.draviza.sdk.user.Asia2BindActivity;
import com.draviza.sdk.user.Asia2LoginActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Facebook login with the real facebook-login 9.1.1. Facebook is absent: its login screen (FacebookActivity) is
 * started by the library, and its result is handed back to the screen that started it.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest extends SignInTestBase {
    /**
     * The request code facebookScreen requires of the started login screen; the legacy test also
     * passes it to activityResult itself.
     */
    static final int LOGIN = 0xface;

    /** What Android does at start for the provider the manifest declares. */
    @Before
    public void facebookInitProviderRuns() {
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    /** FacebookActivity's result for the request it was started with: a token granting "email". */
    static Intent loggedIn(Intent started, String token) throws Exception {
        // The request is read back from the started intent, so the result answers the exact
        // request the library made.
        Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // Only the token string changes between tests; the application id comes from the
        // initialised FacebookSdk, and the granted permission list is just "email".
        AccessToken accessToken = new AccessToken(token, FacebookSdk.getApplicationId(), "fb-user-1", List.of("email"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
        // createTokenResult is not public, so it is looked up by reflection, with the request's
        // runtime class as the parameter type, and made accessible before it is invoked
        // statically.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // The result goes under the extra key that the login fragment reads its result from.
        return new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, accessToken));
    }

    static IntentForResult facebookScreen(Activity screen) {
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(LOGIN, started.requestCode);
        return started;
    }

    @Test
    public void facebookButtonInTheChooserSignsInWithTheAccessTokenAndSendsEvent4() throws Exception {
        Asia2LoginActivity chooser = openChooser();
        chooser.addFacebookLogin(buttons(chooser));
        tap(button(chooser, FacebookButton.class));
        IntentForResult started = facebookScreen(chooser);
        // receiveResult routes the crafted result into the chooser's result handling, as if
        // FacebookActivity had finished.
        shadowOf(chooser).receiveResult(started.intent, Activity.RESULT_OK, loggedIn(started.intent, "fb-token-1"));

        // The sign-in request must carry the Facebook token and the FACEBOOK open type.
        JsonObject body = lastBody("POST /v3/users/signin");
        assertEquals("fb-token-1", body.get("facebookAccessToken").getAsString());
        assertEquals("FACEBOOK", body.get("openType").getAsString());
        assertEvent4For("FACEBOOK");
    }

    @Test
    public void cancelledFacebookLoginShowsTheFailureAndSignsNobodyIn() throws Exception {
        Asia2LoginActivity chooser = openChooser();
        chooser.addFacebookLogin(buttons(chooser));
        tap(button(chooser, FacebookButton.class));
        // A cancel with no data must not sign anyone in and must show the Facebook failure text.
        shadowOf(chooser).receiveResult(facebookScreen(chooser).intent, Activity.RESULT_CANCELED, null);

        awaitToast(chooser.getString(R.string.bbg_text_facebook_login_fail));
        assertNobodySignedIn();
    }

    @Test
    public void bindingFacebookInTheAccountCentrePostsTheAccessTokenForThePlayer() throws Exception {
        Asia2BindActivity centre = openAccountCentre();
        centre.addFacebookLogin(buttons(centre));
        tap(button(centre, FacebookButton.class));
        IntentForResult started = facebookScreen(centre);
        shadowOf(centre).receiveResult(started.intent, Activity.RESULT_OK, loggedIn(started.intent, "fb-bind"));

        // The bind success text is formatted with the account type "FACEBOOK".
        awaitToast(centre.getString(R.string.bbg_text_dialog_confirm_bind_success, "FACEBOOK"));
        assertEquals("fb-bind", lastBody("POST /v3/users/accounts").get("facebookAccessToken").getAsString());
    }

    /** The legacy login asks the Graph API (graph.facebook.com, not reachable here) for token_for_business. */
    @Test
    public void legacyFacebookLoginWithoutTheGraphAnswerShowsTheFailureAndHandsNothingBack() throws Exception {
        List<Object> results = new ArrayList<>();
        FacebookLogin login = new FacebookLogin(activity);
        // into(results) collects whatever the login hands back to the caller; the test expects
        // nothing.
        login.doLogin(into(results));
        IntentForResult started = facebookScreen(activity);
        // Called directly rather than through receiveResult, since FacebookLogin is not an
        // activity that receives results.
        login.activityResult(LOGIN, Activity.RESULT_OK, loggedIn(started.intent, "fb-legacy"));

        awaitToast(activity.getString(R.string.bbg_text_facebook_login_fail));
        assertTrue(results.isEmpty());
        // The library still stored the token as the current access token, even though the SDK's
        // login as a whole failed.
        assertEquals("fb-legacy", AccessToken.getCurrentAccessToken().getToken());
    }
}
