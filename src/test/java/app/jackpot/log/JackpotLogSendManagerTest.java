/*
 * Tests the jackpot log sender against the local game server: when the collect job gets scheduled,
 * that a good log is delivered, and what happens to a refused one. Each test starts the server and
 * resets the shared static state (received logs, pending tasks, retry counter, SDK context) first,
 * so no result leaks into the next test.
 */
package app.jackpot.log;

import static com.draviza.mafia.base.UnityHostTestBase.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import app.core.SdkContext;

import com.google.gson.JsonObject;
import com.navercorp.nng.android.sdk.statics.jackpot.JackpotLogCollectJobService;

import gameserver.GameServer;
import gameserver.JackpotRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JackpotLogSendManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        GameServer.start();
        JackpotRoutes.logs.clear();
        // The pending list and retry counter are static and outlive a test; a leftover count would
        // shift the call on which the job gets scheduled.
        SendLogTask.pending.clear();
        JackpotLogSendManager.retryCount = 0;
        SdkContext.context = app;
    }

    @After
    public void clearContext() {
        SdkContext.context = null;
    }

    @Test
    public void schedulesTheJobOnTheSeventhCall() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        for (int i = 0; i < 6; i++) {
            JackpotLogSendManager.scheduleSendJob();
        }
        // After six calls the scheduler must still be empty. The seventh call is expected to add
        // job 2001 and set the counter back to zero.
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        JackpotLogSendManager.scheduleSendJob();
        JobInfo job = scheduler.getPendingJob(2001);
        assertEquals(JackpotLogCollectJobService.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        assertEquals(0, JackpotLogSendManager.retryCount);
    }

    @Test
    public void sendsALogMapToTheServer() {
        Map<String, Object> log = new HashMap<>();
        log.put("event", "jackpot_open");
        log.put("count", 3);
        JackpotLogSendManager.sendLog(log);
        assertTrue(await(() -> !JackpotRoutes.logs.isEmpty()));
        JsonObject received = JackpotRoutes.logs.get(0);
        assertEquals("jackpot_open", received.get("event").getAsString());
        assertEquals(3, received.get("count").getAsInt());
    }

    @Test
    public void aLogTheServerRefusesIsKeptAndCountsTowardsTheJob() {
        // An empty map is the payload the server refuses. The test expects the counter to reach
        // one, the task to stay pending, and the server to record nothing.
        JackpotLogSendManager.sendLog(new HashMap<>());
        assertTrue(await(() -> JackpotLogSendManager.retryCount == 1));
        assertEquals(1, SendLogTask.pending.size());
        assertTrue(JackpotRoutes.logs.isEmpty());
    }
}
