/*
 * Tests a publisher that hands each published code and its extras to every attached receiver
 * method annotated with that code. Each Recorder registers itself in receivers when built and
 * writes "name:payload" into heard. The @After hook detaches every recorder, so none stays
 * attached to the shared EventPublisher instance and hears a later test's events.
 */
package com.draviza.sdk.event;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules of the reflective event bus (plain JVM: the bus uses no Android class). */
public class EventBusTest {
    /**
     * Every handler appends here, so one assertion checks both which handlers ran and in what
     * order.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private final List<BaseReceiver> receivers = new ArrayList<>();

    private class Recorder extends SDKEventReceiver {
        final String name;

        Recorder(String name) {
            this.name = name;
            // Adding itself here is what lets detachAll reach this recorder after the test.
            receivers.add(this);
        }

        @Subscribe(event = {7001, 7002})
        void onText(String text) {
            heard.add(name + ":" + text);
        }

        @Subscribe(event = 7003)
        void onPair(String a, String b) {
            heard.add(name + ":" + a + b);
        }

        @Subscribe(event = 7004)
        void onAnything() {
            heard.add(name + ":any");
        }
    }

    @After
    public void detachAll() {
        for (BaseReceiver r : receivers) r.detach();
    }

    private static void publish(int code, Object... extras) {
        EventPublisher.instance().publish(code, extras);
    }

    @Test
    public void eventsGoByCodeToEveryReceiverNewestFirst() {
        // "new" is created after "old" yet is heard first for each event.
        new Recorder("old");
        new Recorder("new");
        publish(7001, "a");
        publish(7002, "b");
        // No handler declares 7999, so this adds nothing to heard.
        publish(7999, "nobody");
        assertEquals(List.of("new:a", "old:a", "new:b", "old:b"), heard);
    }

    @Test
    public void aHandlerIsSkippedWhenTheArgumentsDoNotFit() {
        new Recorder("r");
        // One string does not fit onPair's two parameters, and an Integer does not fit onText's
        // String, so only the third publish adds an entry.
        publish(7003, "only-one");
        publish(7001, 42);
        publish(7003, "x", "y");
        // a handler without parameters takes the event whatever comes with it
        publish(7004, "ignored", 1);
        assertEquals(List.of("r:xy", "r:any"), heard);
    }

    @Test
    public void aDetachedReceiverHearsNothing() {
        Recorder gone = new Recorder("gone");
        new Recorder("kept");
        gone.detach();
        publish(7001, "a");
        assertEquals(List.of("kept:a"), heard);
    }
}
