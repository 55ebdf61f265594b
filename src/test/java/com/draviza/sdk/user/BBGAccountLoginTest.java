/*
 * Covers the account login screens against the test game server. It also provides the helpers the
 * account-centre tests import: typing, clicks, reading the next started intent, opening it, and
 * logging in. The flows register with an SMS code, log in with a typed or remembered password,
 * reset the password by phone or by e-mail, and refuse bad input. BBGRoutes keeps the sms and mail
 * maps of codes sent. GameServer.requests lists the request strings, so a test can prove nothing
 * was sent.
 */
package com.draviza.sdk.user;

import static com.draviza.sdk.user.TwLoginActivityTest.storedUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.draviza.mafia.base.UnityHostTestBase;
import com.draviza.sdk.bbg.R;
import com.draviza.sdk.ui.CheckInput;
import com.draviza.sdk.util.Md5Util;
import com.draviza.sdk.util.SharePrefUtil;
import com.unity3d.player.UnityPlayer;

import gameserver.BBGRoutes;
import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BBGAccountLoginTest extends UnityHostTestBase {

    /** Types the text into the view with that id. */
    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Clicks as a player does, a second after the previous click (UIUtils.isOneClick). */
    static void click(Activity screen, int id) {
        // Zeroing the static last click time means no recent click is on record, so back-to-back
        // clicks in a test are not dropped.
        ReflectionHelpers.setStaticField(com.draviza.sdk.ui.UIUtils.class, "lastClickTime", 0L);
        screen.findViewById(id).performClick();
    }

    /** Waits for the screen to start the next one, and returns its intent. */
    static Intent next(Activity screen) {
        // A one-slot array lets the lambda keep the intent it found. The await result is ignored,
        // and the assertNotNull below reports the failure instead.
        Intent[] intent = new Intent[1];
        await(() -> (intent[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertNotNull("no screen started", intent[0]);
        return intent[0];
    }

    /**
     * Fails unless the intent names the expected class, then builds that activity from it. setup()
     * takes it through creation to resumed.
     */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Logs in on the account screen and returns what Unity got. */
    static String login(Intent intent) {
        // Earlier messages are cleared first, so none from a previous login is left in the list.
        UnityPlayer.messages.clear();
        BBGLoginActivity screen = open(BBGLoginActivity.class, intent);
        click(screen, R.id.login_button);
        return awaitMessage("\"eventKey\":4");
    }

    static Intent loginIntent(String account, String password) {
        // The login screen uses these extras, which is why login() can press the button without
        // typing anything.
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), BBGLoginActivity.class)
                .putExtra("account", account).putExtra("password", password);
    }

    static long userRequests() {
        // The count runs while holding the list's own lock, and only requests containing /users/
        // are counted.
        synchronized (GameServer.requests) {
            return GameServer.requests.stream().filter(r -> r.contains("/users/")).count();
        }
    }

    /**
     * The sent code with an "x" in front fails with code 560111, and the right code then registers
     * and hands the account to the login screen. The remembered list keeps the password's MD5
     * under the account name. Registering the same name again fails with 200073.
     */
    @Test
    public void registerWithAnSmsCodeThenLoginWithAccountAndPassword() {
        BBGLoginActivity login = Robolectric.buildActivity(BBGLoginActivity.class).setup().get();
        click(login, R.id.register_button);
        BBGRegisterActivity register = open(BBGRegisterActivity.class, next(login));
        type(register, R.id.account_edit_text, "nobunaga01");
        type(register, R.id.password_edit_text, "Oda1534x");
        type(register, R.id.region_code_selector, "+81");
        type(register, R.id.phone_edit_text, "9012345678");
        click(register, R.id.get_verification_code);
        assertTrue(await(() -> BBGRoutes.sms.containsKey("9012345678")));
        ((CheckBox) register.findViewById(R.id.agreement_check_box)).setChecked(true);
        type(register, R.id.captcha_edit_text, "x" + BBGRoutes.sms.get("9012345678"));
        click(register, R.id.sign_up_button);
        TextView error = register.findViewById(R.id.message_error);
        assertTrue(await(() -> error.getText().toString().contains("(code:560111)")));

        type(register, R.id.captcha_edit_text, BBGRoutes.sms.get("9012345678"));
        click(register, R.id.sign_up_button);
        Intent toLogin = next(register);
        assertEquals("nobunaga01", toLogin.getStringExtra("account"));
        String m = login(toLogin);
        assertNotNull(m);
        assertEquals("nobunaga01", storedUser().getAccount());
        assertEquals("9012345678", storedUser().getMobile());
        Map<?, ?> remembered = (Map<?, ?>) SharePrefUtil.INSTANCE.readObject(register, "sp_remember_user_list");
        assertEquals(Md5Util.INSTANCE.getMD5("Oda1534x"), remembered.get("nobunaga01"));
        // the same name can't be registered twice
        BBGRegisterActivity again = open(BBGRegisterActivity.class, new Intent(register, BBGRegisterActivity.class).putExtra("register", true));
        type(again, R.id.account_edit_text, "nobunaga01");
        type(again, R.id.password_edit_text, "Oda1534x");
        type(again, R.id.region_code_selector, "+81");
        type(again, R.id.phone_edit_text, "9012345678");
        type(again, R.id.captcha_edit_text, "123456");
        ((CheckBox) again.findViewById(R.id.agreement_check_box)).setChecked(true);
        click(again, R.id.sign_up_button);
        TextView error2 = again.findViewById(R.id.message_error);
        assertTrue(await(() -> error2.getText().toString().contains("(code:200073)")));
    }

    /**
     * The refusal code 200074 appears in a toast, and no eventKey 4 message is found afterwards.
     */
    @Test
    public void aWrongPasswordIsRefusedOnTheAccountScreen() {
        BBGRoutes.addAccount("ieyasu001", "Tokugawa1", "", "");
        BBGLoginActivity screen = open(BBGLoginActivity.class, loginIntent("ieyasu001", "Tokugawa2"));
        click(screen, R.id.login_button);
        assertTrue(await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("(200074)")));
        assertEquals(null, find("\"eventKey\":4"));
    }

    @Test
    public void rememberedAccountsFillTheScreenAndCanBeCleared() {
        // Two entries are saved as MD5 hashes in insertion order before the screen opens, so the
        // screen prefills the first account.
        BBGRoutes.addAccount("nohime0001", "Kicho1535", "", "");
        java.util.LinkedHashMap<String, String> list = new java.util.LinkedHashMap<>();
        list.put("nohime0001", Md5Util.INSTANCE.getMD5("Kicho1535"));
        list.put("oichi00001", Md5Util.INSTANCE.getMD5("Azai15470"));
        SharePrefUtil.INSTANCE.saveObject(org.robolectric.RuntimeEnvironment.getApplication(), "sp_remember_user_list", list);
        BBGLoginActivity screen = Robolectric.buildActivity(BBGLoginActivity.class).setup().get();
        assertEquals("nohime0001", ((TextView) screen.findViewById(R.id.account_edit_text)).getText().toString());
        // A fresh adapter over the same names puts the second account at row 1. Its clear button
        // removes that entry from the saved list.
        android.view.View row = new com.draviza.sdk.ui.BBGLoginAdapter(screen, new java.util.ArrayList<>(list.keySet()))
                .getView(1, null, new android.widget.FrameLayout(screen));
        assertEquals("oichi00001", ((TextView) row.findViewById(R.id.account_text_view)).getText().toString());
        row.findViewById(R.id.clear_account_btn).performClick();
        assertTrue(await(() -> !((Map<?, ?>) SharePrefUtil.INSTANCE.readObject(screen, "sp_remember_user_list")).containsKey("oichi00001")));
        // the remembered (hashed) password logs in as it is
        click(screen, R.id.login_button);
        assertNotNull(awaitMessage("\"eventKey\":4"));
        // The remembered hash is sent as the password and stored as it is, not hashed a second
        // time.
        assertEquals(list.get("nohime0001"), storedUser().getPassword());
    }

    /**
     * After the SMS code and a matching new password, the screen hands the plain new password to
     * the login screen in its extras.
     */
    @Test
    public void resetPasswordByPhone() {
        BBGRoutes.addAccount("nagamasa01", "Azai1234x", "9033334444", "");
        BBGRetSetPwdActivity reset = Robolectric.buildActivity(BBGRetSetPwdActivity.class).setup().get();
        type(reset, R.id.account_edit_text, "nagamasa01");
        type(reset, R.id.region_code_selector, "+81");
        type(reset, R.id.phone_edit_text, "9033334444");
        click(reset, R.id.get_verification_code);
        assertTrue(await(() -> BBGRoutes.sms.containsKey("9033334444")));
        type(reset, R.id.captcha_edit_text, BBGRoutes.sms.get("9033334444"));
        type(reset, R.id.new_pwd_edit_text, "Ichi5678y");
        type(reset, R.id.confirm_password_edit_text, "Ichi5678y");
        click(reset, R.id.button);
        Intent toLogin = next(reset);
        assertEquals("Ichi5678y", toLogin.getStringExtra("password"));
        assertNotNull(login(toLogin));
        assertEquals("nagamasa01", storedUser().getAccount());
    }

    /**
     * The password the server mails is read from the mail map and used to log in, and the stored
     * password becomes its MD5.
     */
    @Test
    public void resetPasswordByEmail() {
        BBGRoutes.addAccount("mitsuhide1", "Akechi111z", "", "mitsu@honnoji.jp");
        BBGRetSetPwdActivity reset = Robolectric.buildActivity(BBGRetSetPwdActivity.class).setup().get();
        click(reset, R.id.reset_pwd_by_email_button);
        type(reset, R.id.email_edit_text, "mitsu@honnoji.jp");
        type(reset, R.id.account_edit_text, "mitsuhide1");
        click(reset, R.id.email_reset_button);
        Intent toLogin = next(reset);
        String mailed = BBGRoutes.mail.get("mitsu@honnoji.jp");
        assertNotNull(login(loginIntent("mitsuhide1", mailed)));
        assertEquals(Md5Util.INSTANCE.getMD5(mailed), storedUser().getPassword());
        assertEquals(BBGLoginActivity.class.getName(), toLogin.getComponent().getClassName());
    }

    /**
     * Every case is refused on the device: a short password on register, a mismatched confirmation
     * on reset, then a mismatch and a short password on change. The phone checks are then called
     * directly. The /users/ request count must be unchanged at the end.
     */
    @Test
    public void invalidInputIsRefusedBeforeAnythingIsSent() {
        long sent = userRequests();
        BBGRegisterActivity register = Robolectric.buildActivity(BBGRegisterActivity.class,
                new Intent().putExtra("register", true)).setup().get();
        type(register, R.id.account_edit_text, "yoshimoto1");
        type(register, R.id.password_edit_text, "Ima1");
        click(register, R.id.sign_up_button);
        assertEquals(register.getString(R.string.bbg_tips_password_format_error),
                ((TextView) register.findViewById(R.id.message_error)).getText().toString());

        BBGRetSetPwdActivity reset = Robolectric.buildActivity(BBGRetSetPwdActivity.class).setup().get();
        type(reset, R.id.account_edit_text, "yoshimoto1");
        type(reset, R.id.region_code_selector, "+81");
        type(reset, R.id.phone_edit_text, "9000000000");
        type(reset, R.id.captcha_edit_text, "123456");
        type(reset, R.id.new_pwd_edit_text, "Imagawa15");
        type(reset, R.id.confirm_password_edit_text, "Imagawa16");
        click(reset, R.id.button);
        assertEquals(reset.getString(R.string.bbg_tips_confirm_password_different),
                ((TextView) reset.findViewById(R.id.reset_pwd_error_tips)).getText().toString());

        BBGChangePwdActivity change = Robolectric.buildActivity(BBGChangePwdActivity.class).setup().get();
        type(change, R.id.old_password_edit_text, "Imagawa15");
        type(change, R.id.new_password_edit_text, "Imagawa16");
        type(change, R.id.confirm_password_edit_text, "Imagawa17");
        click(change, R.id.change_password_button);
        assertTrue(await(() -> change.getString(R.string.bbg_tips_confirm_password_different).equals(ShadowToast.getTextOfLatestToast())));
        type(change, R.id.new_password_edit_text, "Ima1");
        click(change, R.id.change_password_button);
        assertTrue(await(() -> change.getString(R.string.bbg_tips_password_format_error).equals(ShadowToast.getTextOfLatestToast())));

        // The shared error text is reset before checkPhoneParam is called directly.
        CheckInput.INSTANCE.setErrorText("");
        assertEquals(register.getString(R.string.bbg_tips_phone_num_can_not_empty), CheckInput.INSTANCE.checkPhoneParam(register, "", "+81"));
        assertEquals(register.getString(R.string.bbg_tips_phone_area_code_select),
                CheckInput.INSTANCE.checkPhoneParam(register, "9000000000", register.getString(R.string.bbg_tips_phone_area_code)));
        assertFalse(change.isFinishing());
        assertEquals(sent, userRequests());
    }
}
