package com.draviza.mafia.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.BillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The start: does Unity's part under Robolectric. It starts MainActivity (UnityHostTestBase), then calls by name
 * the methods listed in -Dcalls, separated by "|", each "Name" or "Name argument" (a String method called without
 * one is given ""); a name is looked up on
 * MainActivity first, then on MainActivity.getSDKObj(). It prints each return value and every UnitySendMessage, and
 * launches every screen the SDK opens as Android would (a screen's answer goes back to the screen that asked for it)
 * and prints its visible texts and those of the dialogs shown. -Dproducts fills the Play Store stand-in's product list
 * ("id:price:currency", separated by ","; the id is the title too); its purchases answer unpaid. -Dplayer=account
 * starts as a returning player: the device keeps the sign-in of a player the game server registered (DEVICE account).
 * mvn -q test -Dtest=UnityStart -Dcalls='GetSafeArea|RegisterPush|InitBBGAnalytics {"clientVersion":"1.0"}|BBGGetEnv'
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStart extends UnityHostTestBase {
    private Activity asking;
    private final Set<Dialog> dialogsShown = new HashSet<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // This call list is used when -Dcalls is not given.
        String calls = System.getProperty("calls", "GetAndroidVersion|GetSafeArea|RegisterPush|HTProtectGetToken|BBGGetEnv");
        for (String product : System.getProperty("products", "").split(",")) {
            String[] fields = product.trim().split(":");
            // Entries without exactly three fields are skipped, including the single empty entry
            // an absent -Dproducts gives. For example, "a:1.99:USD" registers id a, title a, price
            // 1.99, currency USD.
            if (fields.length == 3) BillingService.registerProduct(fields[0], fields[0], fields[1], fields[2]);
        }
        // Signing in before any call means the first call already sees a returning player.
        if (System.getProperty("player") != null) signIn("DEVICE", System.getProperty("player"));
        for (String call : calls.split("\\|")) {
            call = call.trim();
            if (call.isEmpty()) continue;
            int space = call.indexOf(' ');
            String name = space < 0 ? call : call.substring(0, space);
            // Only the first space splits the call, so "InitBBGAnalytics {"a":"b c"}" keeps the
            // whole JSON as its argument.
            String arg = space < 0 ? null : call.substring(space + 1);
            Object target = activity;
            Method method = find(activity.getClass(), name, arg);
            // The SDK object is searched only when MainActivity has no fitting method.
            if (method == null) {
                target = MainActivity.getSDKObj();
                method = find(target.getClass(), name, arg);
            }
            if (method == null) {
                System.out.println("> " + name + ": no such method on MainActivity or " + MainActivity.getSDKObj().getClass().getName());
                continue;
            }
            // A String method found for a call without an argument is given "".
            if (arg == null && method.getParameterCount() == 1) arg = "";
            System.out.println("> " + method.getDeclaringClass().getSimpleName() + "." + name + (arg == null ? "()" : "(" + arg + ")"));
            Object result = arg == null ? method.invoke(target) : method.invoke(target, arg);
            if (method.getReturnType() != void.class) System.out.println("  returned " + result);
            // The count is taken after the call returns, so messages sent during the call do not
            // end the wait. It ends early only on a later message, otherwise after 3 seconds.
            int before = UnityPlayer.messages.size();
            await(() -> {
                launchScreens();
                return UnityPlayer.messages.size() > before;
            }, 3000);
            // One more pass picks up screens started in the final round of the wait.
            launchScreens();
        }
    }

    /** The method taking the argument; without one, a method taking none, else one taking a String (given ""). */
    private static Method find(Class<?> cls, String name, String arg) {
        Method withString = null;
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name)) continue;
            // The last matching String method is kept. A method with no parameters returns at
            // once, but only when no argument was given; with an argument and no String method,
            // the result is null.
            if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class) withString = m;
            else if (arg == null && m.getParameterCount() == 0) return m;
        }
        return withString;
    }

    /** Launches the screens the SDK opened; a screen started for its result hands it to the screen that asked. */
    private void launchScreens() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = app.getNextStartedActivity(); intent != null; intent = app.getNextStartedActivity()) {
            System.out.println("  screen opened: " + intent);
            // Without a component the intent is implicit, so it can only be printed, not built
            // here.
            if (intent.getComponent() == null) continue; // another app's screen (a browser, a mail app)
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity((Class<? extends Activity>) shadowOf(intent).getIntentClass(), intent).setup();
            screens.add(controller);
            Activity screen = controller.get();
            printTexts(screen.getWindow().getDecorView());
            // A screen that finished during setup hands its result to the waiting screen, under
            // the request code of that screen's last intent-sender request.
            if (asking != null && screen.isFinishing()) {
                shadowOf(asking).callOnActivityResult(shadowOf(asking).getLastIntentSenderRequest().requestCode,
                        shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                asking = null;
            }
            // A screen that launched an intent sender becomes the one waiting for the next
            // screen's result.
            if (shadowOf(screen).getLastIntentSenderRequest() != null) asking = screen;
        }
        // Android destroys a finished screen (once its result is handed back), and its receivers with it
        for (Iterator<ActivityController<? extends Activity>> it = screens.iterator(); it.hasNext(); ) {
            ActivityController<? extends Activity> screen = it.next();
            // A finished screen still waiting for a result is kept until that result is handed
            // back.
            if (screen.get().isFinishing() && screen.get() != asking) {
                screen.pause().stop().destroy();
                it.remove();
            }
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The set makes each dialog print only once across all passes.
            if (dialog.isShowing() && dialogsShown.add(dialog)) {
                System.out.println("  dialog shown:");
                printTexts(dialog.getWindow().getDecorView());
            }
        }
    }

    private static void printTexts(View view) {
        // Views that are not visible are skipped along with their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Lines of multi-line text are indented to match.
            System.out.println("    " + ((TextView) view).getText().toString().replace("\n", "\n    "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
