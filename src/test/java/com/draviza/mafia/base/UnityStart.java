package com.draviza.mafia.base;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;

/**
 * The start: does Unity's part under Robolectric. It starts MainActivity (UnityHostTestBase), then calls by name
 * the methods listed in -Dcalls, separated by "|", each "Name" or "Name argument" (a String method called without
 * one is given ""); a name is looked up on
 * MainActivity first, then on MainActivity.getSDKObj(). It prints each return value, every UnitySendMessage and
 * every activity the SDK starts.
 * mvn -q test -Dtest=UnityStart -Dcalls='GetSafeArea|RegisterPush|InitBBGAnalytics {"clientVersion":"1.0"}|BBGGetEnv'
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStart extends UnityHostTestBase {
    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "GetAndroidVersion|GetSafeArea|RegisterPush|HTProtectGetToken|BBGGetEnv");
        for (String call : calls.split("\\|")) {
            call = call.trim();
            if (call.isEmpty()) continue;
            int space = call.indexOf(' ');
            String name = space < 0 ? call : call.substring(0, space);
            String arg = space < 0 ? null : call.substring(space + 1);
            Object target = activity;
            Method method = find(activity.getClass(), name, arg);
            if (method == null) {
                target = MainActivity.getSDKObj();
                method = find(target.getClass(), name, arg);
            }
            if (method == null) {
                System.out.println("> " + name + ": no such method on MainActivity or " + MainActivity.getSDKObj().getClass().getName());
                continue;
            }
            if (arg == null && method.getParameterCount() == 1) arg = "";
            System.out.println("> " + method.getDeclaringClass().getSimpleName() + "." + name + (arg == null ? "()" : "(" + arg + ")"));
            Object result = arg == null ? method.invoke(target) : method.invoke(target, arg);
            if (method.getReturnType() != void.class) System.out.println("  returned " + result);
            int before = UnityPlayer.messages.size();
            await(() -> UnityPlayer.messages.size() > before, 3000);
            printStartedActivities();
        }
    }

    /** The method taking the argument; without one, a method taking none, else one taking a String (given ""). */
    private static Method find(Class<?> cls, String name, String arg) {
        Method withString = null;
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name)) continue;
            if (m.getParameterCount() == 1 && m.getParameterTypes()[0] == String.class) withString = m;
            else if (arg == null && m.getParameterCount() == 0) return m;
        }
        return withString;
    }

    private static void printStartedActivities() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = app.getNextStartedActivity(); intent != null; intent = app.getNextStartedActivity()) {
            System.out.println("  screen opened: " + intent);
        }
    }
}
