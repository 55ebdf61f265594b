/*
 * Walks the account centre against the test game server: binding or changing a phone, binding an
 * e-mail, changing the password and upgrading a guest. Each of these flows is gated by an SMS
 * check on the phone. BBGRoutes holds the server side: accounts as JSON objects that the server
 * updates in place, plus sms and mail maps of the codes it sends. The screens chain by intents, so
 * each flow reads the next intent from the current screen and opens it by hand. The type, click,
 * next, open and login helpers come from BBGAccountLoginTest.
 */
package com.draviza.sdk.user;

import static com.draviza.sdk.user.BBGAccountLoginTest.click;
import static com.draviza.sdk.user.BBGAccountLoginTest.login;
import static com.draviza.sdk.user.BBGAccountLoginTest.loginIntent;
import static com.draviza.sdk.user.BBGAccountLoginTest.next;
import static com.draviza.sdk.user.BBGAccountLoginTest.open;
import static com.draviza.sdk.user.BBGAccountLoginTest.type;
import static com.draviza.sdk.user.TwLoginActivityTest.storedUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.draviza.mafia.base.UnityHostTestBase;
import com.draviza.sdk.bbg.BBGActionCode;
import com.draviza.sdk.bbg.R;
import com.draviza.sdk.util.Md5Util;
import com.google.gson.JsonObject;

import gameserver.BBGRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BBGAccountCentreTest extends UnityHostTestBase {

    /**
     * Returns a TextView's shown text as a String for comparing labels.
     */
    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Enters the phone and the SMS code the server sent to it, on a BBGVerifyPhoneActivity; returns it. */
    static BBGVerifyPhoneActivity phoneWithCode(Intent intent, String phone) {
        BBGVerifyPhoneActivity screen = open(BBGVerifyPhoneActivity.class, intent);
        // Drops any earlier code for the number, so the await below sees only the code this
        // request sends.
        BBGRoutes.sms.remove(phone);
        type(screen, R.id.region_code_selector, "+81");
        type(screen, R.id.phone_edit_text, phone);
        click(screen, R.id.get_phone_verify_code_btn);
        // The code is read back from the server's sms map and typed in, so the check runs through
        // the real request path.
        assertTrue(await(() -> BBGRoutes.sms.containsKey(phone)));
        type(screen, R.id.verify_code_edit_text, BBGRoutes.sms.get(phone));
        click(screen, R.id.bind_phone_button);
        return screen;
    }

    /**
     * A phoneless account: until a phone is bound, the password button only shows a toast asking
     * for one; afterwards it leads to the password change.
     */
    @Test
    public void anAccountWithoutAPhoneBindsOneFromTheAccountCentre() {
        JsonObject player = BBGRoutes.addAccount("toshiie01", "Maeda1234", "", "");
        assertNotNull(login(loginIntent("toshiie01", "Maeda1234")));
        ActivityController<BBGAccountActivity> centre = Robolectric.buildActivity(BBGAccountActivity.class).setup();
        BBGAccountActivity screen = centre.get();
        assertEquals("DRAVIZA (toshiie01)", text(screen, R.id.bbg_account_center_name));
        assertTrue(text(screen, R.id.bbg_account_center_phone).contains(screen.getString(R.string.bbg_text_unbind)));
        click(screen, R.id.bbg_account_center_pwd);
        assertTrue(await(() -> screen.getString(R.string.bbg_text_need_bind_phone).equals(ShadowToast.getTextOfLatestToast())));

        click(screen, R.id.bbg_account_center_phone);
        Intent bind = next(screen);
        assertEquals(BBGActionCode.INSTANCE.getBBGBindPhone(), bind.getStringExtra(BBGActionCode.INSTANCE.getBBGAction()));
        BBGVerifyPhoneActivity phone = phoneWithCode(bind, "9055556666");
        assertTrue(await(phone::isFinishing));
        assertEquals("9055556666", player.get("mobile").getAsString());
        // The labels are checked only after pause and resume, which brings them up to date. The
        // phone shows masked as three stars and its last four digits.
        centre.pause().resume();
        assertEquals(screen.getString(R.string.bbg_text_change_bind_phone) + "(***6666)", text(screen, R.id.bbg_account_center_phone));
        // the phone bound now opens the password change
        click(screen, R.id.bbg_account_center_pwd);
        assertEquals(BBGActionCode.INSTANCE.getBBGChangePwd(), next(screen).getStringExtra(BBGActionCode.INSTANCE.getBBGAction()));
    }

    /**
     * Every change passes through a phone check first. For the phone change, the check's next
     * intent carries the change-phone action. For e-mail and password, the check's next intent
     * opens their own screen.
     */
    @Test
    public void theAccountCentreChangesPhoneBindsAnEmailAndChangesThePassword() {
        JsonObject player = BBGRoutes.addAccount("hidehisa01", "Matsunaga9", "9077778888", "");
        assertNotNull(login(loginIntent("hidehisa01", "Matsunaga9")));
        ActivityController<BBGAccountActivity> centre = Robolectric.buildActivity(BBGAccountActivity.class).setup();
        BBGAccountActivity screen = centre.get();
        assertEquals(screen.getString(R.string.bbg_text_change_bind_phone) + "(***8888)", text(screen, R.id.bbg_account_center_phone));

        // phone: the bound one is verified, then the new one is bound
        click(screen, R.id.bbg_account_center_phone);
        BBGVerifyPhoneActivity verify = phoneWithCode(next(screen), "9077778888");
        Intent change = next(verify);
        assertEquals(BBGActionCode.INSTANCE.getBBGChangePhone(), change.getStringExtra(BBGActionCode.INSTANCE.getBBGAction()));
        assertTrue(await(phoneWithCode(change, "9011223344")::isFinishing));
        assertEquals("9011223344", player.get("mobile").getAsString());
        // The new number reaches both the server record and the user stored on the device.
        assertEquals("9011223344", storedUser().getMobile());

        // e-mail: the phone is verified, then the address gets its code
        centre.pause().resume();
        click(screen, R.id.bbg_account_center_email);
        // The inner next() takes the centre's intent to the phone check. The outer next() takes
        // the intent that the check starts, which open() requires to be the e-mail screen.
        BBGBindEmailActivity email = open(BBGBindEmailActivity.class, next(phoneWithCode(next(screen), "9011223344")));
        type(email, R.id.email_edit_text, "hisahide@shigisan.jp");
        click(email, R.id.get_email_verify_code_btn);
        assertTrue(await(() -> BBGRoutes.mail.containsKey("hisahide@shigisan.jp")));
        type(email, R.id.verify_code_edit_text, BBGRoutes.mail.get("hisahide@shigisan.jp"));
        click(email, R.id.bind_email_button);
        assertTrue(await(email::isFinishing));
        assertEquals("hisahide@shigisan.jp", player.get("email").getAsString());
        centre.pause().resume();
        // The e-mail label keeps only the first letter of the local part, followed by three stars.
        assertTrue(text(screen, R.id.bbg_account_center_email).endsWith("(h***@shigisan.jp)"));

        // password: the phone is verified, then the old password is changed
        click(screen, R.id.bbg_account_center_pwd);
        BBGChangePwdActivity pwd = open(BBGChangePwdActivity.class, next(phoneWithCode(next(screen), "9011223344")));
        type(pwd, R.id.old_password_edit_text, "Matsunaga9");
        type(pwd, R.id.new_password_edit_text, "Hiragumo10");
        type(pwd, R.id.confirm_password_edit_text, "Hiragumo10");
        click(pwd, R.id.change_password_button);
        assertTrue(await(pwd::isFinishing));
        // The stored password becomes the MD5 of the new one, and logging in with the new password
        // succeeds.
        assertEquals(Md5Util.INSTANCE.getMD5("Hiragumo10"), storedUser().getPassword());
        assertNotNull(login(loginIntent("hidehisa01", "Hiragumo10")));
    }

    /**
     * A guest logs in from the main login screen, then registers from the centre's common section.
     * The later login's message must hold the guest's uid, so the account replaces the guest under
     * the same uid.
     */
    @Test
    public void aGuestUpgradesToAnAccountFromTheAccountCentre() {
        TwLoginActivity tw = Robolectric.buildActivity(TwLoginActivity.class).setup().get();
        tw.findViewById(R.id.guest_login_btn).performClick();
        assertNotNull(awaitMessage("\"eventKey\":4"));
        String guest = storedUser().getUserUid();
        BBGAccountActivity screen = Robolectric.buildActivity(BBGAccountActivity.class).setup().get();
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.bbg_account_center_common).getVisibility());
        click(screen, R.id.bbg_account_center_register_bbg);
        BBGRegisterActivity register = open(BBGRegisterActivity.class, next(screen));
        type(register, R.id.account_edit_text, "hanbei0001");
        type(register, R.id.password_edit_text, "Takenaka15");
        type(register, R.id.region_code_selector, "+81");
        type(register, R.id.phone_edit_text, "9044445555");
        click(register, R.id.get_verification_code);
        assertTrue(await(() -> BBGRoutes.sms.containsKey("9044445555")));
        type(register, R.id.captcha_edit_text, BBGRoutes.sms.get("9044445555"));
        ((android.widget.CheckBox) register.findViewById(R.id.agreement_check_box)).setChecked(true);
        click(register, R.id.sign_up_button);
        Intent toLogin = next(register);
        // The eventKey 13 message is looked up once with find(), not awaited.
        assertNotNull(find("\"eventKey\":13"));
        assertTrue(login(toLogin).contains(guest));
        assertEquals("DRAVIZA", storedUser().getOpenType());
    }

    /**
     * With no action extra, a passed check only closes the screen and starts nothing.
     */
    @Test
    public void aPhoneCheckWithoutAnActionOnlyClosesTheScreen() {
        BBGRoutes.addAccount("nagahide01", "Niwa15350", "9088889999", "");
        assertNotNull(login(loginIntent("nagahide01", "Niwa15350")));
        BBGVerifyPhoneActivity verify = phoneWithCode(new Intent(RuntimeEnvironment.getApplication(), BBGVerifyPhoneActivity.class), "9088889999");
        assertTrue(await(verify::isFinishing));
        assertNull(shadowOf(verify).getNextStartedActivity());
    }

    /**
     * A forged validated token is refused by the server with code 560110. Checking a number that
     * is not the bound one is stopped on the device with a toast.
     */
    @Test
    public void aChangeWithoutAFreshPhoneCheckIsRefused() {
        BBGRoutes.addAccount("yoshiaki01", "Ashikaga15", "9066667777", "");
        assertNotNull(login(loginIntent("yoshiaki01", "Ashikaga15")));
        BBGChangePwdActivity pwd = Robolectric.buildActivity(BBGChangePwdActivity.class,
                new Intent().putExtra(BBGActionCode.INSTANCE.getBBGValidatedToken(), "forged")).setup().get();
        type(pwd, R.id.old_password_edit_text, "Ashikaga15");
        type(pwd, R.id.new_password_edit_text, "Ashikaga16");
        type(pwd, R.id.confirm_password_edit_text, "Ashikaga16");
        click(pwd, R.id.change_password_button);
        assertTrue(await(() -> text(pwd, R.id.message_error).contains("(code:560110)")));
        // a typed number that is not the bound one gets no code
        BBGVerifyPhoneActivity verify = Robolectric.buildActivity(BBGVerifyPhoneActivity.class,
                new Intent().putExtra(BBGActionCode.INSTANCE.getBBGAction(), BBGActionCode.INSTANCE.getBBGVerifyPhone())).setup().get();
        type(verify, R.id.region_code_selector, "+81");
        type(verify, R.id.phone_edit_text, "9000001111");
        click(verify, R.id.get_phone_verify_code_btn);
        assertTrue(await(() -> verify.getString(R.string.bbg_tips_bind_phone_input).equals(ShadowToast.getTextOfLatestToast())));
        // The sms map has no entry for that number, so no code was sent for it.
        assertTrue(!BBGRoutes.sms.containsKey("9000001111"));
    }
}
