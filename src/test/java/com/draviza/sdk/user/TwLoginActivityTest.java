/*
 * Tests TwLoginActivity's automatic and chooser-based logins against the in-process BBGRoutes and
 * Accounts. storeAccount writes a CurrentLoginUser to the "sp_current_login_user" preference
 * before the screen starts. Once set up, the screen either logs that user in and sends event 4 to
 * Unity, or drops the user and shows the login choices. storedUser reads the same preference back
 * to check what the login kept. The guest tests cover the DEVICE and GUEST account types and a
 * second login of the same stored guest.
 */
package com.draviza.sdk.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.draviza.mafia.base.UnityHostTestBase;
import com.draviza.sdk.bbg.R;
import com.draviza.sdk.model.CurrentLoginUser;
import com.draviza.sdk.model.HttpHeader;
import com.draviza.sdk.util.Md5Util;
import com.draviza.sdk.util.SharePrefUtil;
import com.google.gson.JsonObject;

import gameserver.Accounts;
import gameserver.BBGRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TwLoginActivityTest extends UnityHostTestBase {

    static CurrentLoginUser storedUser() {
        Object user = SharePrefUtil.INSTANCE.readObject(org.robolectric.RuntimeEnvironment.getApplication(), "sp_current_login_user");
        // Returns null when nothing is stored or when the stored object is not a CurrentLoginUser.
        return user instanceof CurrentLoginUser ? (CurrentLoginUser) user : null;
    }

    static void storeAccount(String account, String password) {
        CurrentLoginUser user = new CurrentLoginUser();
        user.setOpenType("DRAVIZA");
        user.setAccount(account);
        // The stored password is the MD5 hash of the plain text, the form the successful login
        // keeps too.
        user.setPassword(Md5Util.INSTANCE.getMD5(password));
        SharePrefUtil.INSTANCE.saveObject(org.robolectric.RuntimeEnvironment.getApplication(), "sp_current_login_user", user);
    }

    @Test
    public void aStoredAccountIsLoggedInAndUnityGetsEventFour() {
        // Creates a server account with mobile "9011112222" for the screen to log in to.
        JsonObject player = BBGRoutes.addAccount("hideyoshi1", "Saru2024", "9011112222", "");
        storeAccount("hideyoshi1", "Saru2024");
        TwLoginActivity screen = Robolectric.buildActivity(TwLoginActivity.class).setup().get();
        String m = awaitMessage("\"eventKey\":4");
        assertNotNull(m);
        CurrentLoginUser user = storedUser();
        // The event carries the server's userUid and the access token the login stored.
        assertTrue(m, m.contains("\"userUid\":\"" + player.get("userUid").getAsString() + "\"") && m.contains(user.getAccessToken()));
        assertEquals(player.get("userId").getAsString(), Accounts.accessTokens.get(user.getAccessToken()));
        // The login copies the server's mobile number into the stored user.
        assertEquals("9011112222", user.getMobile());
        assertEquals(Md5Util.INSTANCE.getMD5("Saru2024"), user.getPassword());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aStoredAccountWithAWrongPasswordIsDroppedAndTheChoicesShow() {
        BBGRoutes.addAccount("katsuie01", "Shibata77", "", "");
        // The stored password differs from the server's, so the automatic login is refused with
        // 200074.
        storeAccount("katsuie01", "Shibata66");
        // the failed login recreates the screen: the new instance shows the choices
        org.robolectric.android.controller.ActivityController<TwLoginActivity> screen = Robolectric.buildActivity(TwLoginActivity.class).setup();
        assertTrue(await(() -> screen.get().findViewById(R.id.bbg_login_btn) != null));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("(200074)"));
        assertNull(storedUser());
        // No login event reaches Unity.
        assertNull(find("\"eventKey\":4"));
    }

    @Test
    public void withoutAStoredUserTheChoicesShowAndLeadToTheAccountLogin() {
        TwLoginActivity screen = Robolectric.buildActivity(TwLoginActivity.class).setup().get();
        LinearLayout modes = screen.findViewById(R.id.login_mode_layout);
        assertEquals(2, modes.getChildCount()); // Facebook and Google
        assertEquals(View.VISIBLE, screen.findViewById(R.id.guest_login_btn).getVisibility());
        // Account login opens BBGLoginActivity and finishes the choices screen.
        screen.findViewById(R.id.bbg_login_btn).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(BBGLoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void guestLoginCreatesTheDevicePlayerThenLogsItIn() {
        gameserver.AccountRoutes.accounts.keySet().removeIf(k -> k.startsWith("DEVICE:")); // a device new to the server
        TwLoginActivity screen = Robolectric.buildActivity(TwLoginActivity.class).setup().get();
        screen.findViewById(R.id.guest_login_btn).performClick();
        String m = awaitMessage("\"eventKey\":4");
        assertNotNull(m);
        CurrentLoginUser user = storedUser();
        assertEquals("DEVICE", user.getOpenType());
        // A device guest's account is the SDK's device unique id.
        assertEquals(String.valueOf(HttpHeader.INSTANCE.getDevUniqueId()), user.getAccount());
        assertEquals(1, user.isCreate()); // 510004 -> v1/users/register -> login again
        assertTrue(m.contains(user.getAccessToken()));
        // next time the stored guest is logged in again (CurrentUserLogin) as the same player
        com.unity3d.player.UnityPlayer.messages.clear();
        // A new screen with the guest stored logs it in without a tap.
        Robolectric.buildActivity(TwLoginActivity.class).setup();
        assertTrue(awaitMessage("\"eventKey\":4").contains(user.getUserUid()));
        // The second login is not a creation, so isCreate is back to 0.
        assertEquals(0, storedUser().isCreate());
    }

    @Test
    public void guestUuidLoginSignsInWithTheDeviceUuidAndFinishes() {
        TwLoginActivity screen = Robolectric.buildActivity(TwLoginActivity.class).setup().get();
        // Runs the UUID guest login directly against the screen, with a callback that ignores its
        // result.
        new GuestUuidLogin(screen, true).doLogin(x -> kotlin.Unit.INSTANCE);
        String m = awaitMessage("\"eventKey\":4");
        assertNotNull(m);
        CurrentLoginUser user = storedUser();
        // This login is stored with the GUEST open type.
        assertEquals("GUEST", user.getOpenType());
        assertTrue(m.contains(user.getAccessToken()) && m.contains(user.getUserUid()));
        assertTrue(screen.isFinishing());
        // the stored guest signs in again as the same player
        com.unity3d.player.UnityPlayer.messages.clear();
        // Second sign-in with the flag false; the event names the same userUid.
        new GuestUuidLogin(screen, false).doLogin(x -> kotlin.Unit.INSTANCE);
        assertTrue(awaitMessage("\"eventKey\":4").contains(user.getUserUid()));
    }
}
