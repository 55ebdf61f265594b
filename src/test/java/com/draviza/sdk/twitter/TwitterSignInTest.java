/*
 * Drives each X sign-in path the SDK has and checks what reaches the game server and Unity. For
 * OAuth 2.0, xPageRedirects builds the TwitterWebActivity that a screen started and checks the
 * authorize URL it loaded. It then feeds a chosen redirect to the WebViewClient as the X site
 * would, and hands the web screen's result back to the starting screen; query pulls parameters out
 * of URLs. The other tests call TwitterLogin and TwitterLogin1 directly and collect what their
 * callbacks return. SignInTestBase supplies the chooser and account-centre screens, taps, server
 * request bodies, toasts and the event-4 check.
 */
package com.draviza.sdk.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.draviza.nobunaga.gp.asia.R;
import com.draviza.sdk.TwitterButton;
import com.draviza.sdk.google.SignInTestBase;
import com.draviza.sdk.user.Asia2BindActivity;
import com.draviza.sdk.user.Asia2LoginActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * X sign-in: OAuth 2.0 in TwitterWebActivity (the X page is played by redirecting its WebView to the redirect URI
 * as the X site does), the legacy Twitter Kit login (its stand-in) and the OAuth 1.0a login (api.twitter.com, not
 * reachable here).
 */
@RunWith(RobolectricTestRunner.class)
public class TwitterSignInTest extends SignInTestBase {

    /**
     * Uses the running API level, so the WebResourceRequest overload is taken unless a test asks
     * for another level.
     */
    static Intent xPageRedirects(Activity screen, String redirect) {
        return xPageRedirects(screen, redirect, Build.VERSION.SDK_INT);
    }

    /** TwitterWebActivity shows the X authorize page; the X site then sends its WebView, of that API level, to the url. */
    static Intent xPageRedirects(Activity screen, String redirect, int api) {
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // 140 is the request code TwitterWebActivity is started under; the kit and OAuth 1.0a
        // tests answer with it too.
        assertEquals(140, started.requestCode);
        TwitterWebActivity web = Robolectric.buildActivity(TwitterWebActivity.class, started.intent).setup().get();
        // The authorize page is checked by prefix only; state and code_challenge follow it.
        String page = shadowOf(web.getWebView()).getLastLoadedUrl();
        assertTrue(page, page.startsWith("https://twitter.com/i/oauth2/authorize?response_type=code&client_id=placeholder-x-client-id&redirect_uri=dravizax://callback&"));
        // {state} becomes the state the page was given, so the redirect passes the state check
        // unless a test writes its own, e.g. state=not-ours.
        String url = redirect.replace("{state}", query(page, "state"));
        WebViewClient client = shadowOf(web.getWebView()).getWebViewClient();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is changed so the client takes the branch for that level, and it is set back
        // right after the call.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", api);
        // a WebView before API 24 hands its navigations to the String overload only
        assertTrue(api < 24 ? client.shouldOverrideUrlLoading(web.getWebView(), url)
                : client.shouldOverrideUrlLoading(web.getWebView(), new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }));
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        // The client returning true means it took the redirect itself; the web screen must then
        // have finished with a result.
        assertTrue(web.isFinishing());
        // Delivering the web screen's result to the starting screen plays the return Android makes
        // when that screen finishes.
        shadowOf(screen).receiveResult(started.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // The intent is returned so callers can read its extras, such as web_url.
        return started.intent;
    }

    static String query(String url, String name) {
        // Captures up to the next &, with no percent-decoding; requiring [?&] before and = after
        // keeps code_challenge from matching code_challenge_method, e.g.
        // "...&code_challenge=abc&..." gives abc.
        Matcher m = Pattern.compile("[?&]" + name + "=([^&]*)").matcher(url);
        assertTrue(url, m.find());
        return m.group(1);
    }

    @Test
    public void xButtonInTheChooserSignsInWithTheCodeAndVerifierAndSendsEvent4() throws Exception {
        Asia2LoginActivity chooser = openChooser();
        chooser.addTwitterLogin(buttons(chooser));
        tap(button(chooser, TwitterButton.class));
        Intent started = xPageRedirects(chooser, "dravizax://callback?state={state}&code=x-code-1");

        // lastBody is the last JSON body the SDK sent on that route.
        JsonObject body = lastBody("POST /v3/users/signin");
        assertEquals("x-code-1", body.get("twitterXAuthCode").getAsString());
        // code_challenge_method=plain: the verifier is the challenge the authorize page was given
        assertEquals(query(started.getStringExtra("web_url"), "code_challenge"), body.get("twitterXCodeVerifier").getAsString());
        assertEquals("TWITTER", body.get("openType").getAsString());
        assertEvent4For("TWITTER");
    }

    @Test
    public void onApi23TheXRedirectReachesTheStringOverloadAndSignsIn() throws Exception {
        Asia2LoginActivity chooser = openChooser();
        chooser.addTwitterLogin(buttons(chooser));
        tap(button(chooser, TwitterButton.class));
        xPageRedirects(chooser, "dravizax://callback?state={state}&code=x-code-23", 23);
        assertEquals("x-code-23", lastBody("POST /v3/users/signin").get("twitterXAuthCode").getAsString());
        assertEvent4For("TWITTER");
    }

    @Test
    public void deniedOrForeignXRedirectShowsTheFailureAndClosesTheScreen() throws Exception {
        // The failure toast is this string formatted with 540102, both for the X page and the kit
        // login.
        String fail = activity.getString(R.string.draviza_twitter_login_fail, 540102);
        Asia2LoginActivity chooser = openChooser();
        chooser.addTwitterLogin(buttons(chooser));
        tap(button(chooser, TwitterButton.class));
        xPageRedirects(chooser, "dravizax://callback?error=access_denied&state={state}");
        awaitToast(fail);
        // A denied authorization shows that toast and ends the chooser.
        assertTrue(chooser.isFinishing());

        Asia2LoginActivity again = openChooser();
        again.addTwitterLogin(buttons(again));
        tap(button(again, TwitterButton.class));
        // A state the SDK didn't issue is refused too: the chooser ends and nobody is signed in.
        xPageRedirects(again, "dravizax://callback?state=not-ours&code=x-code-2");
        assertTrue(again.isFinishing());
        assertNobodySignedIn();
    }

    @Test
    public void bindingXInTheAccountCentrePostsTheCodeForThePlayer() throws Exception {
        Asia2BindActivity centre = openAccountCentre();
        centre.addTwitterLogin(buttons(centre));
        tap(button(centre, TwitterButton.class));
        xPageRedirects(centre, "dravizax://callback?state={state}&code=x-bind");

        // Binding sends the code for the already signed-in player to the accounts route and
        // confirms with a toast naming TWITTER.
        awaitToast(centre.getString(R.string.bbg_text_dialog_confirm_bind_success, "TWITTER"));
        assertEquals("x-bind", lastBody("POST /v3/users/accounts").get("twitterXAuthCode").getAsString());
    }

    @Test
    public void twitterKitLoginHandsBackTheSessionOrTheDeviceForInheritance() {
        List<Object> results = new ArrayList<>();
        // false signs in and true asks for the device's inheritance data; results[0] and
        // results[1] follow the call order.
        new TwitterLogin(activity, false).doLogin(into(results));
        shadowOf(Looper.getMainLooper()).idle();
        new TwitterLogin(activity, true).doLogin(into(results));
        shadowOf(Looper.getMainLooper()).idle();

        LoginTypeTwitter login = (LoginTypeTwitter) results.get(0);
        assertEquals("TWITTER", login.getOpenType());
        assertTrue(login.getAccount().startsWith("user"));
        assertTrue(!login.getOuthAccessToken().isEmpty() && !login.getOuthAccessSecret().isEmpty());
        InheritTypeTwitter inherit = (InheritTypeTwitter) results.get(1);
        assertEquals("GUEST", inherit.getOpenType());
        // The inheritance account is a UUID-shaped string of 8-4-4-4-12 hex digits.
        assertTrue(inherit.getAccount(), inherit.getAccount().matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}"));
    }

    @Test
    public void cancelledTwitterKitLoginShowsTheFailureAndClosesTheScreen() {
        // A plain Activity hosts the login, so the test can see it finishing.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> results = new ArrayList<>();
        TwitterLogin login = new TwitterLogin(host, false);
        login.doLogin(into(results));
        // A cancelled result under request code 140 ends the login without calling back.
        login.activityResult(140, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        awaitToast(host.getString(R.string.draviza_twitter_login_fail, 540102));
        assertTrue(host.isFinishing());
        assertTrue(results.isEmpty());
    }

    /** OAuth 1.0a: its request token can't be had, the web result is a denial, or its token exchange fails. */
    @Test
    public void oauth1LoginEndsInTheFailureToastWhenNoRequestTokenOrDeniedOrWhenTheTokenExchangeFails() {
        Activity asking = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> results = new ArrayList<>();
        // doLogin can't get a request token, so it shows the network error and finishes the
        // screen; this happens asynchronously, hence await.
        new TwitterLogin1(asking, false).doLogin(into(results));
        awaitToast("NetWork Error");
        assertTrue(await(asking::isFinishing));

        Activity denied = Robolectric.buildActivity(Activity.class).setup().get();
        // A result carrying "denied" counts as a refusal and shows the X failure toast.
        new TwitterLogin1(denied, false).activityResult(140, Activity.RESULT_OK, new Intent().putExtra("denied", "t1"));
        awaitToast(denied.getString(R.string.draviza_twitter_login_fail, 540102));
        assertTrue(denied.isFinishing());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TwitterLogin1 login = new TwitterLogin1(host, false);
        // doLogin isn't called here, so setReturnBack installs the callback the token exchange
        // would answer.
        login.setReturnBack(into(results));
        login.activityResult(140, Activity.RESULT_OK, new Intent().putExtra("oauth_token", "t2").putExtra("oauth_verifier", "v2"));
        awaitToast("NetWork Error");
        assertTrue(host.isFinishing());
        // No failure case called back with a result.
        assertTrue(results.isEmpty());
    }
}
