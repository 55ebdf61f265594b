/*
 * Drives the floating window over the test activity. It starts hidden and becomes visible on
 * show(). Its float button opens the menu, the manual button opens the configured manual URL, and
 * the service button hides the window and opens the FAQ screen. After each state change the test
 * lets the main looper run its posted work before checking.
 */
package com.draviza.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.draviza.mafia.base.UnityHostTestBase;
import com.draviza.sdk.bbg.R;
import com.draviza.sdk.model.SDKConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest extends UnityHostTestBase {

    /**
     * Runs everything posted to the main looper within the next 400 ms, so work the window posts
     * with a delay has taken effect before the next assertion.
     */
    private static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void floatWindowOpensItsMenuAndTheFaq() {
        SDKConfig config = new SDKConfig();
        config.setGameManualUrl("http://127.0.0.1:18080/manual");
        FloatWindow window = new FloatWindow(activity, config);
        later();
        assertEquals(View.GONE, window.getVisibility());
        window.show();
        later();
        assertEquals(View.VISIBLE, window.getVisibility());

        window.findViewById(R.id.float_button).performClick();
        assertEquals(View.VISIBLE, window.findViewById(R.id.bbg_sdk_menu_layout).getVisibility());
        window.findViewById(R.id.game_strategy_btn).performClick();
        assertEquals("http://127.0.0.1:18080/manual", shadowOf(activity).getNextStartedActivity().getDataString());

        // The window is hidden right after the click, but the FAQ intent is read only after
        // later(). The intent must carry the host's requested orientation, and the -99 default
        // makes the comparison fail if that extra is missing.
        window.findViewById(R.id.custome_service_btn).performClick();
        assertEquals(View.GONE, window.getVisibility());
        later();
        Intent faq = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.draviza.sdk.faq.FaqActivity", faq.getComponent().getClassName());
        assertEquals(activity.getRequestedOrientation(), faq.getIntExtra("orientation", -99));
        window.remove();
    }
}
