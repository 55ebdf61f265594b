/*
 * Checks DeviceIdHelper.getDeviceId under Robolectric in three cases. For the known brand, it
 * binds that brand's id service, reads the id through the binder and unbinds. When that service
 * cannot be bound, it answers an empty string. For an unknown brand, it refuses the main thread
 * and answers null on other threads. The last test passes calls through the DeviceIdManager stub
 * and its asInterface result to show that arguments and answers come through intact.
 */
package com.netease.htprotect.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.Executors;

/**
 * DeviceIdHelper keeps the brand it reads at class load, so the known-brand tests run in their own
 * sandbox: the instrumentation-test looper, where the main thread delivers the service binding
 * while the test thread waits for it, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdHelperTest {
    /**
     * The intent action the helper binds for the known brand; the unbindable test declares this
     * same action.
     */
    private static final String HUAWEI_ID_ACTION = "com.uodis.opendevice.OPENIDS_SERVICE";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    @LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
    public void knownBrandAnswersWithTheIdOfItsService() {
        ShadowBuild.setManufacturer("HUAWEI");
        // The fake id service is keyed by action and package, matching the intent the helper is
        // expected to send.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(HUAWEI_ID_ACTION).setPackage("com.huawei.hwid"),
                new ComponentName("com.huawei.hwid", "com.huawei.hwid.OaidService"), new OpenDeviceIdentifier.Stub() {
                    @Override
                    public String getOaid() {
                        return "0f3c9a1e-oaid";
                    }

                    @Override
                    public boolean isSupported() {
                        return true;
                    }

                    @Override
                    public IBinder asBinder() {
                        return this;
                    }
                });
        assertEquals("0f3c9a1e-oaid", DeviceIdHelper.getDeviceId(app));
        // One unbound connection shows the helper released its binding after reading the id.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    @LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
    public void knownBrandWithoutItsServiceAnswersEmpty() {
        ShadowBuild.setManufacturer("HUAWEI");
        shadowOf(app).declareActionUnbindable(HUAWEI_ID_ACTION);
        // Failing to bind gives an empty string, neither null nor an exception.
        assertEquals("", DeviceIdHelper.getDeviceId(app));
    }

    @Test
    public void unknownBrandAnswersNothingAndTheMainThreadIsRefused() throws Exception {
        ShadowBuild.setManufacturer("ACME");
        // On the test's main thread the call throws IllegalArgumentException, while the same call
        // on a single-thread executor returns null.
        assertThrows(IllegalArgumentException.class, () -> DeviceIdHelper.getDeviceId(app));
        assertNull(Executors.newSingleThreadExecutor().submit(() -> DeviceIdHelper.getDeviceId(app)).get());
    }

    @Test
    public void binderCallsAndAnswersTravelThroughTheProxy() throws Exception {
        DeviceIdManager manager = DeviceIdManager.Stub.asInterface(new DeviceIdManager.Stub() {
            @Override public boolean isSupported() { return true; }
            @Override public String getAaid(String s) { return null; }
            @Override public String getOaid() { return "oaid"; }
            @Override public String getOaidFor(String s) { return "oaid-for-" + s; }
            @Override public String getSupplierId(String s) { return null; }
            @Override public String getUdid(String s) { return null; }
            @Override public String getVaid(String s) { return null; }
            @Override public IBinder asBinder() { return this; }
        });
        // The answer echoes the argument, so this shows the string parameter reached the
        // implementation and its answer came back.
        assertEquals("oaid-for-com.example.game", manager.getOaidFor("com.example.game"));
        assertEquals("oaid", manager.getOaid());
        assertTrue(manager.isSupported());
        // A null answer comes back as null, not as an empty string.
        assertNull(manager.getVaid("x"));
    }
}
