/*
 * Exercises the network diagnostics. The SDK's netAnalyse entry starts the analysis screen with
 * the given params, and that screen's confirm button fills in the server, delay and connection
 * grade. The trace-route dialog lists hops for a typed host, followed by a closing Finish row.
 * Results arrive asynchronously, so each outcome is awaited before it is compared.
 */
package com.draviza.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.draviza.mafia.base.UnityHostTestBase;
import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.area.base.R;
import com.draviza.sdk.model.SDKParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetworkToolsTest extends UnityHostTestBase {

    /**
     * Calls the public entry and checks that it asked for NetAnalyseActivity. It then builds that
     * activity from the very intent, so the params travel as they would on a device, and presses
     * confirm to start the analysis.
     */
    private NetAnalyseActivity analyse(SDKParams params) {
        DraviZaSdk.defaultSdk().netAnalyse(activity, params);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(NetAnalyseActivity.class.getName(), started.getComponent().getClassName());
        NetAnalyseActivity screen = Robolectric.buildActivity(NetAnalyseActivity.class, started).setup().get();
        screen.findViewById(R.id.bbg_layout_dialog_btn_confirm).performClick();
        return screen;
    }

    private static String text(NetAnalyseActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void netAnalyseOfThisMachineShowsGradeAndDelay() {
        SDKParams params = new SDKParams();
        params.put("zone_name", "S1");
        // The host list is a JSON array string. A single local host gives a delay low enough for
        // the top grade asserted below.
        params.put("net_analyse_ip", "[\"127.0.0.1\"]");
        NetAnalyseActivity screen = analyse(params);
        assertEquals("Server: S1", text(screen, R.id.bbg_layout_dialog_text_server));
        // The delay text is first awaited until it ends in "ms", then matched in full, e.g.
        // "Delay: 3ms". The test also waits for the button label to read Start again.
        assertTrue(await(() -> text(screen, R.id.bbg_layout_dialog_text_delay).endsWith("ms")));
        assertTrue(text(screen, R.id.bbg_layout_dialog_text_delay).matches("Delay: \\d+ms"));
        assertEquals("Connection: Excellent", text(screen, R.id.bbg_layout_dialog_text_connect));
        assertTrue(await(() -> text(screen, R.id.bbg_layout_dialog_btn_text).equals("Start")));
    }

    @Test
    public void noHostToPingIsGradedAsTimeout() {
        // Empty params leave no host to ping, which is shown as a timeout delay and graded Bad.
        NetAnalyseActivity screen = analyse(new SDKParams());
        assertTrue(await(() -> text(screen, R.id.bbg_layout_dialog_text_delay).equals("Delay: Timeout")));
        assertEquals("Connection: Bad", text(screen, R.id.bbg_layout_dialog_text_connect));
    }

    @Test
    public void traceRouteDialogListsTheHopOfThisMachine() {
        TraceRouteDialog.INSTANCE.showDialog(activity);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(com.draviza.sdk.base.R.id.url_edit_text)).setText("127.0.0.1");
        ((Button) dialog.findViewById(com.draviza.sdk.base.R.id.start)).performClick();
        ListView list = dialog.findViewById(com.draviza.sdk.base.R.id.trace_list);
        // Tracing one local host yields two rows: the hop, whose t1 text begins with the hop
        // number and the host, each followed by two spaces, and then Finish. The 30-second bound
        // allows for a slow trace.
        assertTrue(await(() -> list.getAdapter().getCount() == 2, 30000));
        assertTrue(((Map<?, ?>) list.getAdapter().getItem(0)).get("t1").toString().startsWith("1  127.0.0.1  "));
        assertEquals("Finish", ((Map<?, ?>) list.getAdapter().getItem(1)).get("t1"));

        // no host: the trace ends with no hop
        ((EditText) dialog.findViewById(com.draviza.sdk.base.R.id.url_edit_text)).setText("");
        ((Button) dialog.findViewById(com.draviza.sdk.base.R.id.start)).performClick();
        // Starting again empties the list at once, before the new trace adds anything, so an empty
        // host ends with only the Finish row.
        assertEquals(0, list.getCount());
        assertTrue(await(() -> list.getAdapter().getCount() == 1, 30000));
        assertEquals("Finish", ((Map<?, ?>) list.getAdapter().getItem(0)).get("t1"));
        // The back area dismisses the dialog.
        dialog.findViewById(com.draviza.sdk.base.R.id.back_layout).performClick();
        assertTrue(!dialog.isShowing());
    }
}
