/*
 * Drives Naver login from the login chooser and the account centre against the Naver SDK double,
 * and checks the token sent to the game server, Unity's messages and the toasts. The @Before
 * removes every server account keyed "NAVER:", so the first Naver sign-in in a test creates a
 * fresh game account. The tests also cover logout followed by signing in again, a cancelled login,
 * a bind that another player already owns, and opening the Naver lounge.
 */
package com.draviza.sdk.naver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.draviza.nobunaga.gp.asia.R;
import com.draviza.sdk.google.SignInTestBase;
import com.draviza.sdk.user.Asia2BindActivity;
import com.draviza.sdk.user.Asia2LoginActivity;
import com.google.gson.JsonObject;
import com.navercorp.nid.NaverIdLoginSDK;
import com.navercorp.nng.android.sdk.NNGLink;
import com.unity3d.player.UnityPlayer;

import gameserver.AccountRoutes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Naver login through the Naver login stand-in (a token derived from the client id). */
@RunWith(RobolectricTestRunner.class)
public class NaverSignInTest extends SignInTestBase {

    @Before
    public void naverUserWithoutGameAccount() {
        // AccountRoutes.accounts is static server state shared by all tests, so a game account
        // left by an earlier test would otherwise be found instead of created.
        AccountRoutes.accounts.keySet().removeIf(key -> key.startsWith("NAVER:"));
    }

    @Test
    public void naverButtonSignsInWithTheNaverTokenAndLogoutSignsOutOfNaver() throws Exception {
        Asia2LoginActivity chooser = openChooser();
        tap(button(chooser, NaverButton.class));

        // Read after the tap, it is the same token the SDK double supplied to the sign-in.
        String token = NaverIdLoginSDK.INSTANCE.getAccessToken();
        assertNotNull(token);
        JsonObject body = lastBody("POST /v3/users/signin");
        assertEquals(token, body.get("naverToken").getAsString());
        assertEquals("NAVER", body.get("openType").getAsString());
        // Kept so the second sign-in below can be compared with this game account.
        String userUid = assertEvent4For("NAVER");

        unity("Logout", "");
        // Unity's Logout must send eventKey 13 and also clear the Naver SDK's access token.
        assertNotNull(awaitMessage("\"eventKey\":13"));
        assertNull(NaverIdLoginSDK.INSTANCE.getAccessToken());

        // the same Naver user signs in again: the same game account
        UnityPlayer.messages.clear();
        // Unity's messages were cleared just above, so assertEvent4For waits for this sign-in's
        // event; an equal userUid shows that the account created earlier is found again.
        tap(button(openChooser(), NaverButton.class));
        assertEquals(userUid, assertEvent4For("NAVER"));
    }

    @Test
    public void cancelledNaverLoginShowsTheNaverErrorAndSignsNobodyIn() throws Exception {
        Asia2LoginActivity chooser = openChooser();
        // press, not tap, leaves the posted login pending on the looper, so cancelLogin acts on a
        // login that has not yet run.
        press(button(chooser, NaverButton.class));
        NaverIdLoginSDK.cancelLogin();

        // The toast puts the SDK's error code first, then a space, a newline and a space, then the
        // account-exception tip.
        awaitToast("user_cancel \n " + chooser.getString(R.string.bbg_tips_account_exception));
        assertNobodySignedIn();
    }

    @Test
    public void bindingNaverInTheAccountCentrePostsTheNaverTokenForThePlayer() throws Exception {
        Asia2BindActivity centre = openAccountCentre();
        tap(button(centre, NaverButton.class));

        awaitToast(centre.getString(R.string.bbg_text_dialog_confirm_bind_success, "NAVER"));
        String token = lastBody("POST /v3/users/accounts").get("naverToken").getAsString();
        assertEquals(NaverIdLoginSDK.INSTANCE.getAccessToken(), token);
    }

    @Test
    public void aDeclinedGuestLoginIsNotRunFromALaterMessage() throws Exception {
        declineGuestLoginThenReadALaterMessage(() -> tap(ShadowDialog.getLatestDialog().findViewById(R.id.bbg_layout_dialog_btn_close)));
    }

    @Test
    public void aGuestLoginDismissedWithBackIsNotRunFromALaterMessage() throws Exception {
        declineGuestLoginThenReadALaterMessage(() -> {
            // onBackPressed only dismisses the dialog; the idle then runs whatever that dismissal
            // posted, as tap would.
            ShadowDialog.getLatestDialog().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    /**
     * Both decline tests share this body and differ only in how the guest prompt is dismissed. The
     * Naver login after that must still complete, and a later message must show only its Close
     * button.
     */
    private void declineGuestLoginThenReadALaterMessage(Runnable decline) throws Exception {
        Asia2LoginActivity chooser = openChooser();
        tap(chooser.findViewById(R.id.bbg_layout_account_btn_guest));
        decline.run();
        tap(button(chooser, NaverButton.class));
        assertEvent4For("NAVER");

        // another player binds that Naver account: refused (510018), its message has Close only
        Asia2BindActivity centre = openAccountCentre();
        // openAccountCentre issues a new DEVICE player's token, so this bind comes from a
        // different player than the one just signed in by Naver.
        tap(button(centre, NaverButton.class));
        String title = centre.getString(R.string.bbg_text_dialog_confirm_sign_in_info);
        // The refusal arrives after the server call, so the latest dialog is polled until its
        // title reads the sign-in info text.
        await(() -> {
            TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.bbg_layout_title_text);
            return shown != null && title.contentEquals(shown.getText());
        });
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(message.isShowing());
        // GONE, not merely invisible, is what the test requires of the confirm button.
        assertEquals(View.GONE, message.findViewById(R.id.bbg_layout_dialog_btn_confirm).getVisibility());
    }

    @Test
    public void naverHomeOpensTheLoungeOfTheConfiguredClient() {
        // NNGLink.homesStarted is static, so clearing it makes index 0 this call's launch.
        NNGLink.homesStarted.clear();
        NaverUtil.startHome(activity);
        // The double records the lounge id and the client id joined by one space.
        assertEquals("naver-lounge-id naver-client-id", NNGLink.homesStarted.get(0));
    }
}
