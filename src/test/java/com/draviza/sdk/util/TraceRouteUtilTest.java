package com.draviza.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draviza.sdk.model.TraceRouteBean;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class TraceRouteUtilTest {

    @Test
    public void loopbackIsReachedInOneHop() throws Exception {
        List<TraceRouteBean.TraceRouteDataBean> hops = new CopyOnWriteArrayList<>();
        AtomicReference<Boolean> status = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        TraceRouteUtil.getInstance().startTraceRoute("127.0.0.1", new TraceRouteUtil.TraceRouteListener() {
            @Override
            public void onNetTraceUpdated(TraceRouteBean.TraceRouteDataBean hop) {
                hops.add(hop);
            }

            @Override
            public void onNetTraceFinished(boolean reached) {
                status.set(reached);
                done.countDown();
            }
        });
        assertTrue("trace finished", done.await(60, TimeUnit.SECONDS));
        assertEquals(Boolean.TRUE, status.get());
        assertEquals(1, hops.size());
        TraceRouteBean.TraceRouteDataBean hop = hops.get(0);
        assertEquals(1, hop.getHop());
        assertEquals("127.0.0.1", hop.getIp());
        assertTrue(hop.isDestination());
        assertTrue(hop.getTime() != null && hop.getTime() >= 0f);
        assertTrue(hop.toString().startsWith("1  127.0.0.1  "));
    }

    @Test
    public void unknownHostFinishesUnreached() throws Exception {
        AtomicReference<Boolean> status = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        TraceRouteUtil.getInstance().startTraceRoute("", new TraceRouteUtil.TraceRouteListener() {
            @Override
            public void onNetTraceUpdated(TraceRouteBean.TraceRouteDataBean hop) {
            }

            @Override
            public void onNetTraceFinished(boolean reached) {
                status.set(reached);
                done.countDown();
            }
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertFalse(status.get());
    }
}
