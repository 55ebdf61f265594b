package com.draviza.sdk.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.draviza.mafia.base.MainActivity;
import com.draviza.mafia.base.UnityHostTestBase;
import com.draviza.nobunaga.gp.asia.R;
import com.draviza.sdk.model.HttpHeader;
import com.draviza.sdk.ui.UIUtils;
import com.draviza.sdk.user.Asia2BindActivity;
import com.draviza.sdk.user.Asia2LoginActivity;
import com.draviza.sdk.util.SharePrefUtil;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gameserver.Accounts;
import gameserver.GameServer;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Reaches the login chooser and the account centre as Unity does, and reads what the sign-in left behind. */
public abstract class SignInTestBase extends UnityHostTestBase {

    @Before
    public void forgetEarlierRequests() {
        // The request log is static and outlives each test, so lastBody and count would otherwise
        // see earlier tests' requests.
        GameServer.requests.clear();
    }

    /** Unity calls a method of the SDK object (the taps' one-second guard is let pass). */
    protected static void unity(String method, String argument) throws Exception {
        // Unity calls go through the same one-second guard as taps.
        releaseClickGuard();
        Object sdk = MainActivity.getSDKObj();
        sdk.getClass().getMethod(method, String.class).invoke(sdk, argument);
    }

    /** Unity's Login, the protocol already accepted: the login chooser. */
    protected Asia2LoginActivity openChooser() throws Exception {
        // Must be saved before the Login call, so that the call finds the protocol accepted.
        SharePrefUtil.INSTANCE.saveObject(activity, "sp_agreement_key", true);
        unity("Login", "");
        // Robolectric does not launch the screen itself; the intent the Unity call started is
        // built and taken to resumed.
        return Robolectric.buildActivity(Asia2LoginActivity.class, startedBy(activity)).setup().get();
    }

    /** Unity's OpenUserCenter for a player who signed in before: the account centre. */
    protected Asia2BindActivity openAccountCentre() throws Exception {
        // nanoTime keeps device ids distinct, so each call makes a fresh player.
        JsonObject player = Accounts.issueTokens(Accounts.create("DEVICE", "device-" + System.nanoTime()));
        HttpHeader.INSTANCE.setAccessToken(player.get("accessToken").getAsString());
        unity("OpenUserCenter", "");
        return Robolectric.buildActivity(Asia2BindActivity.class, startedBy(activity)).setup().get();
    }

    protected static ViewGroup buttons(Activity screen) {
        return screen.findViewById(R.id.bba_layout_dialog_account_layout);
    }

    /**
     * Returns the first child of that type; fails if the layout has none.
     */
    protected static <T extends View> T button(Activity screen, Class<T> type) {
        ViewGroup group = buttons(screen);
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) return type.cast(group.getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName() + " on " + screen);
    }

    /** A tap, and what it posted has run. */
    protected static void tap(View button) {
        press(button);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap, before anything it posted runs. */
    protected static void press(View button) {
        releaseClickGuard();
        assertTrue(button.performClick());
    }

    protected static Intent startedBy(Activity screen) {
        // Consumes the started intent; the next call returns the one after it.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** The text of the latest toast (the SDK's own toast view, or a plain one). */
    protected static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        // The SDK's own toast shows its text in this view; a plain toast has none, so the fallback
        // reads its text.
        TextView text = toast.getView() == null ? null : toast.getView().findViewById(R.id.tx_inheritance_toast);
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    protected static void awaitToast(String text) {
        await(() -> text.equals(lastToast()));
        // Asserting after the wait reports the last toast seen when the wait gives up.
        assertEquals(text, lastToast());
    }

    /** The JSON body of the latest request "METHOD /path" the game server received. */
    protected static JsonObject lastBody(String request) {
        // Requests arrive on the server's thread, so this waits for at least one first.
        await(() -> count(request) > 0);
        // Locked because the server thread appends while this iterates.
        synchronized (GameServer.requests) {
            for (int i = GameServer.requests.size() - 1; i >= 0; i--) {
                String r = GameServer.requests.get(i);
                // The trailing space keeps "POST /v3/users/signin" from matching a longer path;
                // for "POST /v3/users/signin {...}" the body starts right after that space.
                if (r.startsWith(request + " ")) return JsonParser.parseString(r.substring(request.length() + 1)).getAsJsonObject();
            }
        }
        throw new AssertionError("no " + request + " in " + GameServer.requests);
    }

    protected static long count(String request) {
        synchronized (GameServer.requests) {
            return GameServer.requests.stream().filter(r -> r.startsWith(request + " ")).count();
        }
    }

    /** Nothing reached the server's sign-in, and Unity got no login. */
    protected static void assertNobodySignedIn() {
        // These checks do not wait, so they mean something only after the failure has already
        // shown.
        assertEquals(0, count("POST /v3/users/signin"));
        assertNull(find("\"eventKey\":4"));
    }

    /** Waits for Unity's eventKey 4, checks it names a player of this open type, and returns its userUid. */
    protected static String assertEvent4For(String openType) {
        String message = awaitMessage("\"eventKey\":4");
        assertNotNull(message);
        // The message carries a prefix before its JSON, so parsing starts at the first brace.
        JsonObject event = JsonParser.parseString(message.substring(message.indexOf('{'))).getAsJsonObject();
        String token = event.get("token").getAsString();
        // Token to player id, then id to player; a null player fails with the token as its
        // message.
        JsonObject player = Accounts.players.get(Accounts.accessTokens.get(token));
        assertNotNull(token, player);
        assertEquals(openType, player.get("openType").getAsString());
        assertEquals(player.get("userUid").getAsString(), event.get("userUid").getAsString());
        return event.get("userUid").getAsString();
    }

    /** A LoginOperation's callback that keeps what it is handed. */
    protected static Function1<Object, Unit> into(List<Object> results) {
        return result -> {
            results.add(result);
            return Unit.INSTANCE;
        };
    }

    /** A tap or a Unity call right after another is dropped by UIUtils.isOneClick; tests don't wait a second. */
    private static void releaseClickGuard() {
        try {
            Field last = UIUtils.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            // Half of Long.MIN_VALUE: subtracting it from any current time in milliseconds stays
            // positive and far above a second, whereas Long.MIN_VALUE itself would overflow to a
            // negative difference.
            last.setLong(null, Long.MIN_VALUE / 2);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
