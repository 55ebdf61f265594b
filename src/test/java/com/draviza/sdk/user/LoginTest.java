/*
 * Drives the SDK's login flows end to end under Robolectric by calling the SDK object's methods
 * the way Unity does, tapping the screens and dialogs that result, and checking two things: the
 * messages sent back to Unity and the state kept by the in-process game server (Accounts,
 * AccountRoutes, GameServer.requests). The helpers build on each other. chooser() passes the
 * protocol screen to reach the login chooser, guestLogin, phoneForm, register and signIn act on
 * that chooser, and twoPhoneUsersThenTheRecentScreen leaves two remembered phone users behind.
 * Recorded requests are cleared before each test, and the host activity and queued analytics
 * events are torn down after, so request and message checks see one test only.
 */
package com.draviza.sdk.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draviza.mafia.base.MainActivity;
import com.draviza.mafia.base.UnityHostTestBase;
import com.draviza.sdk.area.tw.R;
import com.draviza.sdk.model.CurrentLoginUser;
import com.draviza.sdk.ui.WebDialog;
import com.draviza.sdk.util.LogUtil;
import com.draviza.sdk.util.SharePrefUtil;
import com.unity3d.player.UnityPlayer;

import gameserver.AccountRoutes;
import gameserver.Accounts;
import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** The login jobs as Unity starts them: Login, Logout and OpenUserCenter on the SDK object. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends UnityHostTestBase {
    /**
     * Seeds the phone counter from the clock: millis mod 1,000,000 times 1000. For example, millis
     * ending in 123456 give 123456000, so the first newPhone() is "09123456001". Later calls in
     * the same run go on from there, so no two phone numbers in a run repeat.
     */
    private static final AtomicLong phones = new AtomicLong(System.currentTimeMillis() % 1000000 * 1000);

    /**
     * Runs before each test, so checks such as contains, noneMatch or a signin count of 2 only see
     * the requests this test made.
     */
    @Before
    public void forgetRequests() {
        GameServer.requests.clear();
    }

    @After
    public void closeUnity() {
        // The account-centre test switches logging on partway through; this switches it off again
        // before the next test.
        LogUtil.INSTANCE.setOpen(false);
        // Takes the host activity through pause, stop and destroy, so the SDK's screens and the
        // next test's host do not overlap.
        controller.pause().stop().destroy();
        // the show_login events the logins queued wait for an analytics init: not for the next test's
        ((List<?>) ReflectionHelpers.getStaticField(com.draviza.sdk.analytics.util.TransmitUtil.class, "transmitQueue")).clear();
    }

    /** Taps a view as a player would, a second after the last tap (the screens drop quicker taps). */
    static void click(View view) {
        // Resets the shared last-tap time first; otherwise back-to-back taps in a test would fall
        // inside the screens' drop window and be ignored.
        laterTap();
        // performClick returns true only when a click listener handled the tap, so tapping a view
        // with no listener fails the test here.
        assertTrue(view.performClick());
    }

    static void laterTap() {
        try {
            // Zeroes UIUtils.lastClickTime by reflection, so the next tap is judged as coming long
            // after the previous one.
            ReflectionHelpers.setStaticField(Class.forName("com.draviza.sdk.ui.UIUtils"), "lastClickTime", 0L);
        } catch (ClassNotFoundException e) {
            // Rethrown as an AssertionError so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    /** The screen the activity last started. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) {
        // Robolectric hands out started intents in order and removes each one it returns, so each
        // call sees the next screen the activity launched.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Builds the expected screen from the same intent and runs its full setup, so it reads the
        // extras it was started with.
        return Robolectric.buildActivity(expected, intent).setup();
    }

    static Dialog shownDialog() {
        // Takes the most recently created dialog; the isShowing check fails when that dialog has
        // already been dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // The SDK shows its toasts with a custom view, so the text is read from its
        // tx_inheritance_toast TextView. Returns null while no toast has been shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(com.draviza.sdk.base.R.id.tx_inheritance_toast)).getText().toString();
    }

    static void unity(String method) {
        laterTap();
        // Invokes the named method on the SDK object with a single String parameter, passed empty,
        // after resetting the tap time as a tap would.
        ReflectionHelpers.callInstanceMethod(MainActivity.getSDKObj(), method, ReflectionHelpers.ClassParameter.from(String.class, ""));
    }

    static JSONObject awaitEvent(int key) throws Exception {
        // Waits for a Unity message containing "eventKey":key, then parses it from its first '{'
        // on, dropping whatever precedes the JSON.
        String m = awaitMessage("\"eventKey\":" + key);
        assertNotNull("no eventKey " + key, m);
        return new JSONObject(m.substring(m.indexOf('{')));
    }

    static int count(String text) {
        // Holds the list's lock while streaming, so the count does not race with messages being
        // added to UnityPlayer.messages.
        synchronized (UnityPlayer.messages) {
            return (int) UnityPlayer.messages.stream().filter(m -> m.contains(text)).count();
        }
    }

    @SuppressWarnings("unchecked")
    static List<String> rememberedUids(Activity a) {
        List<String> uids = new ArrayList<>();
        Object list = SharePrefUtil.INSTANCE.readObject(a, "sp_remember_user_list");
        // readObject gives null when no user was remembered, which yields an empty list. The
        // stored order is kept, and the tests expect it most recent first.
        if (list != null) for (Object u : (List<Object>) list) uids.add(((CurrentLoginUser) u).getUserUid());
        return uids;
    }

    /** Login from Unity on a first start: the protocol, accepted, opens the login chooser. */
    Asia2LoginActivity chooser() {
        // On a first start, Login opens the protocol screen rather than the chooser.
        unity("Login");
        Asia2ProtocolActivity protocol = next(activity, Asia2ProtocolActivity.class).get();
        Dialog dialog = shownDialog();
        // the privacy link opens the page for the current language
        TextView text = dialog.findViewById(R.id.bbg_layout_dialog_text);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        WebView page = WebDialog.INSTANCE.getAlertDialog().findViewById(com.draviza.sdk.base.R.id.base_webview);
        // The expected URL is the privacy-URL string resource formatted with the protocol screen's
        // current locale.
        assertEquals(protocol.getString(R.string.bbg_text_dialog_confirm_protocol_text_privacy_url, protocol.getCurrentLocale(protocol)),
                shadowOf(page).getLastLoadedUrl());
        // Closes the web page before confirming the protocol dialog underneath it.
        click(WebDialog.INSTANCE.getAlertDialog().findViewById(com.draviza.sdk.base.R.id.back_layout));
        click(dialog.findViewById(R.id.bbg_layout_dialog_btn_confirm));
        // Accepting finishes the protocol screen, and the screen it then started must be the
        // chooser.
        assertTrue(protocol.isFinishing());
        return next(protocol, Asia2LoginActivity.class).get();
    }

    JSONObject guestLogin(Asia2LoginActivity chooser) throws Exception {
        // The guest button asks for confirmation first; event 4 is the login result carrying
        // userUid and token.
        click(chooser.findViewById(R.id.bbg_layout_account_btn_guest));
        click(shownDialog().findViewById(R.id.bbg_layout_dialog_btn_confirm));
        return awaitEvent(4);
    }

    static String newPhone() {
        // A leading "09" plus the shared counter gives, for example, "09123456001".
        return "09" + phones.incrementAndGet();
    }

    /** Fills the phone form (register, reset, bind, unbind) with the SMS code the server sent. */
    static void fillPhoneForm(Dialog form, String phone, String password) {
        ((TextView) form.findViewById(R.id.region_code_selector)).setText("+886");
        ((TextView) form.findViewById(R.id.phone_edit_text)).setText(phone);
        // Drops any earlier code for this number, so the wait below only ends on a code sent for
        // this form. The bind and unbind steps reuse one phone number, which makes this matter.
        AccountRoutes.codes.remove("886-" + phone);
        click(form.findViewById(R.id.get_phone_verify_code_btn));
        // Waits for the server to record the SMS code under "886-" plus the phone number, the key
        // the +886 region produces.
        assertTrue(await(() -> AccountRoutes.codes.containsKey("886-" + phone)));
        ((TextView) form.findViewById(R.id.verify_code_edit_text)).setText(AccountRoutes.codes.get("886-" + phone));
        ((TextView) form.findViewById(R.id.password_edit_text)).setText(password);
        ((TextView) form.findViewById(R.id.password_confirm_edit_text)).setText(password);
        ((CheckBox) form.findViewById(R.id.agreement_check_box)).setChecked(true);
        // Confirm submits the form; callers await its result.
        click(form.findViewById(R.id.bbg_layout_dialog_btn_confirm));
    }

    /** Registers the phone from the phone login form; the form is then filled with it. */
    static void register(Activity screen, Dialog phoneForm, String phone, String password) {
        click(phoneForm.findViewById(R.id.bbg_layout_dialog_btn_register));
        Dialog form = shownDialog();
        fillPhoneForm(form, phone, password);
        // The success toast is the register title directly followed by the success text.
        String done = screen.getString(R.string.bbg_title_register) + screen.getString(R.string.bbg_text_success);
        assertTrue(await(() -> done.equals(toast())));
        // A successful registration closes the register form, leaving the phone login form open
        // underneath.
        assertFalse(form.isShowing());
    }

    Dialog phoneForm(Asia2LoginActivity chooser) {
        click(chooser.findViewById(R.id.bbg_layout_account_btn_phone));
        return shownDialog();
    }

    static void signIn(Dialog phoneForm, String phone, String password) {
        ((TextView) phoneForm.findViewById(R.id.region_code_selector)).setText("+886");
        ((TextView) phoneForm.findViewById(R.id.phone_edit_text)).setText(phone);
        ((TextView) phoneForm.findViewById(R.id.password_edit_text)).setText(password);
        click(phoneForm.findViewById(R.id.bbg_layout_dialog_btn_confirm));
    }

    @Test
    public void firstLoginShowsTheProtocolThenTheChooserAndGuestLoginGivesEvent4() throws Exception {
        Asia2LoginActivity chooser = chooser();
        JSONObject event = guestLogin(chooser);
        // The event's token maps to the server's player id, which gives access to the stored
        // player record.
        String id = Accounts.accessTokens.get(event.getString("token"));
        assertEquals(Accounts.players.get(id).get("userUid").getAsString(), event.getString("userUid"));
        // A guest is stored with the DEVICE open type, and its account is the device id the SDK
        // reports.
        assertEquals("DEVICE", Accounts.players.get(id).get("openType").getAsString());
        assertEquals(com.draviza.sdk.util.DeviceUtil.INSTANCE.deviceId(chooser), Accounts.players.get(id).get("account").getAsString());
        assertTrue(await(chooser::isFinishing));
        // the Unity handler takes the (userUid, token) form only, and once; guests are not remembered
        assertEquals(1, count("\"eventKey\":4"));
        assertNull(SharePrefUtil.INSTANCE.readObject(chooser, "sp_remember_user_list"));

        // after a logout the accepted protocol is not shown again
        unity("Logout");
        // Event 13 is what Unity receives after Logout.
        awaitEvent(13);
        unity("Login");
        // With the protocol already accepted, Login goes straight to the chooser.
        next(activity, Asia2LoginActivity.class);
    }

    @Test
    public void aStoredUserLogsInAgainWithoutAScreenAndOneTheServerForgotGetsTheChooser() throws Exception {
        JSONObject first = guestLogin(chooser());
        // Cleared so the awaitEvent(4) below finds the second login rather than the first.
        UnityPlayer.messages.clear();
        unity("Login");
        JSONObject again = awaitEvent(4);
        assertEquals(first.getString("userUid"), again.getString("userUid"));
        // A new access token, yet the same server player behind both.
        assertFalse(first.getString("token").equals(again.getString("token")));
        assertEquals(Accounts.accessTokens.get(first.getString("token")), Accounts.accessTokens.get(again.getString("token")));
        // The silent re-login goes through a refresh_token request, and no screen is started for
        // it.
        assertTrue(GameServer.requests.contains("GET /v3/users/refresh_token"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Removes the player's refresh tokens from the server, so the next silent login's refresh
        // fails.
        Accounts.refreshTokens.values().removeIf(Accounts.accessTokens.get(again.getString("token"))::equals);
        UnityPlayer.messages.clear();
        unity("Login");
        // The failed refresh shows the 110004 error toast with its code in parentheses.
        assertTrue(await(() -> activity.getString(com.draviza.sdk.base.R.string.bbg_text_login_error_toast_110004).concat("(110004)").equals(toast())));
        next(activity, Asia2LoginActivity.class);
        // The stored current user is dropped and the chooser opens instead, with no login event
        // sent.
        assertNull(SharePrefUtil.INSTANCE.readObject(activity, "sp_current_login_user"));
        assertEquals(0, count("\"eventKey\":4"));
    }

    @Test
    public void aRegisteredPhoneLogsIn() throws Exception {
        Asia2LoginActivity chooser = chooser();
        Dialog phoneForm = phoneForm(chooser);
        String phone = newPhone();
        register(chooser, phoneForm, phone, "abcd1234");
        // the form now holds the registered phone and password
        assertEquals(phone, ((TextView) phoneForm.findViewById(R.id.phone_edit_text)).getText().toString());
        // The form already holds the phone and password from registration, so confirm signs in
        // directly.
        click(phoneForm.findViewById(R.id.bbg_layout_dialog_btn_confirm));
        JSONObject event = awaitEvent(4);
        // The server indexes phone accounts as "MOBILE:886-" plus the phone number.
        String id = AccountRoutes.accounts.get("MOBILE:886-" + phone);
        assertEquals(Accounts.players.get(id).get("userUid").getAsString(), event.getString("userUid"));
        assertEquals(id, Accounts.accessTokens.get(event.getString("token")));
        assertFalse(phoneForm.isShowing());
        // Phone users, unlike guests, go into the remembered list.
        assertEquals(List.of(event.getString("userUid")), rememberedUids(chooser));
    }

    @Test
    public void aWrongPasswordIsRefusedAndAResetPasswordLogsIn() throws Exception {
        Asia2LoginActivity chooser = chooser();
        Dialog phoneForm = phoneForm(chooser);
        String phone = newPhone();
        register(chooser, phoneForm, phone, "abcd1234");
        // One extra character compared with the registered password.
        signIn(phoneForm, phone, "abcd12345");
        String refused = chooser.getString(R.string.bbg_text_login_error_toast_200074) + "(200074)";
        assertTrue(await(() -> refused.equals(toast())));
        // After a refused sign-in the form stays open and no login event goes to Unity.
        assertTrue(phoneForm.isShowing());
        assertEquals(0, count("\"eventKey\":4"));

        // Forget-password opens the reset form with the phone number already filled in.
        click(phoneForm.findViewById(R.id.bbg_layout_dialog_forget_pwd));
        Dialog reset = shownDialog();
        assertEquals(phone, ((TextView) reset.findViewById(R.id.phone_edit_text)).getText().toString());
        fillPhoneForm(reset, phone, "efgh5678");
        // As with registration, the success toast is the reset title followed by the success text.
        String done = chooser.getString(R.string.bbg_title_reset_password) + chooser.getString(R.string.bbg_text_success);
        assertTrue(await(() -> done.equals(toast())));
        signIn(phoneForm, phone, "abcd1234");
        // Also waits for a second signin request, because the refused toast from the first attempt
        // is still the latest toast and would end the wait on its own.
        assertTrue(await(() -> refused.equals(toast()) && GameServer.requests.stream().filter(r -> r.contains("/v3/users/signin")).count() == 2));
        signIn(phoneForm, phone, "efgh5678");
        assertEquals(AccountRoutes.accounts.get("MOBILE:886-" + phone), Accounts.accessTokens.get(awaitEvent(4).getString("token")));
    }

    @Test
    public void thePhoneFormsCheckTheirInputBeforeAnyRequest() {
        Asia2LoginActivity chooser = chooser();
        Dialog phoneForm = phoneForm(chooser);
        // Each empty or missing field is reported in turn: phone, then area code, then password.
        click(phoneForm.findViewById(R.id.bbg_layout_dialog_btn_confirm));
        assertEquals(chooser.getString(R.string.bbg_tips_phone_num_can_not_empty), toast());
        ((TextView) phoneForm.findViewById(R.id.phone_edit_text)).setText("0912345678");
        click(phoneForm.findViewById(R.id.bbg_layout_dialog_btn_confirm));
        assertEquals(chooser.getString(R.string.bbg_tips_phone_area_code_select), toast());
        ((TextView) phoneForm.findViewById(R.id.region_code_selector)).setText("+886");
        click(phoneForm.findViewById(R.id.bbg_layout_dialog_btn_confirm));
        assertEquals(chooser.getString(R.string.bbg_tips_password_can_not_empty), toast());

        click(phoneForm.findViewById(R.id.bbg_layout_dialog_btn_register));
        Dialog form = shownDialog();
        ((TextView) form.findViewById(R.id.region_code_selector)).setText("+886");
        ((TextView) form.findViewById(R.id.phone_edit_text)).setText("0912345678");
        // Each row gives the code, password, confirmation and expected string name. Each row fixes
        // the check the previous row tripped and trips the next one.
        String[][] steps = {
                {"", "", "", "bbg_tips_verify_code_can_not_empty"},
                {"123456", "abc1", "abc1", "bbg_tips_password_format_error"},
                {"123456", "abcd1234", "abcd1235", "bbg_tips_confirm_password_different"},
                {"123456", "abcdefgh", "abcdefgh", "bbg_tips_password_format_wrong"},
                {"123456", "ABCD-1234", "ABCD-1234", "bbg_tips_read_protocol"},
        };
        for (String[] step : steps) {
            ((TextView) form.findViewById(R.id.verify_code_edit_text)).setText(step[0]);
            ((TextView) form.findViewById(R.id.password_edit_text)).setText(step[1]);
            ((TextView) form.findViewById(R.id.password_confirm_edit_text)).setText(step[2]);
            click(form.findViewById(R.id.bbg_layout_dialog_btn_confirm));
            // Looks up the string id by its name. The name is passed as the assert message, so a
            // failure shows which step broke.
            assertEquals(step[3], chooser.getString(chooser.getResources().getIdentifier(step[3], "string", chooser.getPackageName())), toast());
        }
        // None of the checks above made a register or signin request.
        assertTrue(GameServer.requests.stream().noneMatch(r -> r.contains("/v3/users/register") || r.contains("/v3/users/signin")));
        // a code the server never sent is refused by it
        ((CheckBox) form.findViewById(R.id.agreement_check_box)).setChecked(true);
        click(form.findViewById(R.id.bbg_layout_dialog_btn_confirm));
        // The server answers the never-sent code with its 560110 error toast.
        assertTrue(await(() -> (chooser.getString(R.string.bbg_text_login_error_toast_560110) + "(560110)").equals(toast())));
    }

    @Test
    public void setLanguageChangesTheTextsOfTheLoginScreen() {
        com.draviza.tw.DraviZaSDK sdk = (com.draviza.tw.DraviZaSDK) MainActivity.getSDKObj();
        // Set before the first Login, so the chooser reached through the protocol screen is
        // already in Japanese.
        sdk.SetLanguage("JP");
        assertEquals("ゲストログイン", ((TextView) chooser().findViewById(R.id.bbg_layout_account_btn_guest)).getText().toString());
        // Traditional Chinese: the screens keep only the language of zh_TW
        sdk.SetLanguage("TW");
        // The protocol was accepted above, so Login now opens the chooser directly.
        unity("Login");
        Asia2LoginActivity chooser = next(activity, Asia2LoginActivity.class).get();
        assertEquals("訪客登入", ((TextView) chooser.findViewById(R.id.bbg_layout_account_btn_guest)).getText().toString());
        // the texts the layouts carry too: the phone form's password hint
        assertEquals("密碼", ((TextView) phoneForm(chooser).findViewById(R.id.password_edit_text)).getHint().toString());
        sdk.SetLanguage("EN");
        unity("Login");
        chooser = next(activity, Asia2LoginActivity.class).get();
        assertEquals("Guest login", ((TextView) chooser.findViewById(R.id.bbg_layout_account_btn_guest)).getText().toString());
    }

    /** Two phone users, B logged in last; then logged out, so Login opens the recent-account screen. */
    List<String> twoPhoneUsersThenTheRecentScreen() throws Exception {
        Asia2LoginActivity chooser = chooser();
        List<String> uids = new ArrayList<>();
        // Each round registers and signs in a new phone user, then logs out and calls Login again.
        for (int i = 0; i < 2; i++) {
            Dialog phoneForm = phoneForm(chooser);
            register(chooser, phoneForm, newPhone(), "abcd1234");
            click(phoneForm.findViewById(R.id.bbg_layout_dialog_btn_confirm));
            // Inserted at the front, so the list is ordered most recent first.
            uids.add(0, awaitEvent(4).getString("userUid"));
            // Cleared so awaitEvent(13) and the next awaitEvent(4) only match this round's
            // messages.
            UnityPlayer.messages.clear();
            unity("Logout");
            awaitEvent(13);
            unity("Login");
            // After the first user, the recent screen opens; "other" leads to the chooser for the
            // second registration. After the second user, the recent screen is left started for
            // the caller to pick up with next().
            if (i == 0) {
                Asia2RecentActivity recent = next(activity, Asia2RecentActivity.class).get();
                click(recent.findViewById(R.id.bbg_layout_recent_other));
                chooser = next(recent, Asia2LoginActivity.class).get();
            }
        }
        // The remembered list matches the login order, most recent first.
        assertEquals(uids, rememberedUids(activity));
        return uids;
    }

    @Test
    public void theRecentScreenLogsInTheChosenAccount() throws Exception {
        List<String> uids = twoPhoneUsersThenTheRecentScreen();
        Asia2RecentActivity recent = next(activity, Asia2RecentActivity.class).get();
        // The recent screen preselects the user who logged in last.
        assertEquals(uids.get(0), recent.selectedUser.getUserUid());
        click(recent.btnMore);
        // Row 0 of the account popup holds the earlier user, so picking it selects A.
        recent.popupWindow.performItemClick(0);
        assertEquals(uids.get(1), recent.selectedUser.getUserUid());
        click(recent.findViewById(R.id.bbg_layout_recent_btn_confirm));
        assertEquals(uids.get(1), awaitEvent(4).getString("userUid"));
        assertTrue(await(recent::isFinishing));
        // Logging in A moves it to the front of the remembered list.
        assertEquals(List.of(uids.get(1), uids.get(0)), rememberedUids(recent));
    }

    @Test
    public void theRecentScreenDeletesAnAccount() throws Exception {
        List<String> uids = twoPhoneUsersThenTheRecentScreen();
        ActivityController<Asia2RecentActivity> screen = next(activity, Asia2RecentActivity.class);
        Asia2RecentActivity recent = screen.get();
        click(recent.btnMore);
        ListView rows = recent.popupWindow.getListView();
        // The close icon on row 0 removes the earlier user and closes the popup.
        click(rows.getAdapter().getView(0, null, rows).findViewById(R.id.bbg_layout_recent_item_close));
        assertFalse(recent.popupWindow.isShowing());
        // The screen is paused and stopped before the stored list is read.
        screen.pause().stop();
        assertEquals(List.of(uids.get(0)), rememberedUids(recent));
    }

    @Test
    public void theAccountCentreShowsBindsAndUnbindsAPhoneAndSwitchesAccount() throws Exception {
        guestLogin(chooser());
        // The server's player id behind the SDK's current access token.
        String id = Accounts.accessTokens.get(com.draviza.sdk.model.HttpHeader.INSTANCE.getAccessToken());
        unity("OpenUserCenter");
        Asia2BindActivity centre = next(activity, Asia2BindActivity.class).get();
        // The label the phone button shows while no phone is bound.
        String unbound = centre.getString(R.string.bbg_text_dialog_confirm_btn_connect_to, centre.getString(R.string.bbg_text_activity_bind_mobile));
        // The centre asks for the bind status on opening, and the button shows the unbound label
        // once that answer arrives.
        assertTrue(await(() -> GameServer.requests.contains("GET /v3/users/getUserBindStatus")
                && unbound.contentEquals(centre.getPhoneBtn().getText())));

        // the server let the access token expire: the client refreshes it on 110013 and binds
        Accounts.accessTokens.values().removeIf(id::equals);
        String phone = newPhone();
        click(centre.getPhoneBtn());
        fillPhoneForm(shownDialog(), phone, "abcd1234");
        // The bound label masks the middle of the number: "09123456001" becomes "091****6001".
        String bound = centre.getString(R.string.bbg_text_dialog_confirm_btn_connected) + phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
        assertTrue(await(() -> bound.contentEquals(centre.getPhoneBtn().getText())));
        assertEquals("886-" + phone, AccountRoutes.bindings.get(id).get("MOBILE"));
        // The refresh on 110013 goes through the v1 refresh_token route.
        assertTrue(GameServer.requests.contains("GET /v1/users/refresh_token"));

        // Logging is switched on for the rest of the test; closeUnity switches it off.
        LogUtil.INSTANCE.setOpen(true);
        click(centre.getPhoneBtn());
        // Tapping the button of a bound phone opens the same form and unbinds it with the same
        // number.
        fillPhoneForm(shownDialog(), phone, "abcd1234");
        assertTrue(await(() -> unbound.contentEquals(centre.getPhoneBtn().getText())));
        assertNull(AccountRoutes.bindings.get(id).get("MOBILE"));

        // Switching account logs out (event 13), finishes the centre, opens the recent screen and
        // clears the stored current user.
        click(centre.findViewById(R.id.bbg_layout_dialog_account_switch));
        awaitEvent(13);
        assertTrue(centre.isFinishing());
        next(centre, Asia2RecentActivity.class);
        assertNull(SharePrefUtil.INSTANCE.readObject(centre, "sp_current_login_user"));
    }
}
