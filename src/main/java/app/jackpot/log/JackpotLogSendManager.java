/*
 * Sends log maps on a background thread and, every so many calls, asks Android to run a
 * collect-and-send component. sendLog hands each map to a SendLogTask on a lazily created
 * single-thread executor, so tasks run one at a time in submission order. scheduleSendJob counts
 * calls in the shared static retryCount and schedules through JobScheduler on API 26 and up, or
 * starts a service directly on older versions.
 */
package app.jackpot.log;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.core.SdkContext;
import app.keyboard.DeviceInfo;
import app.keyboard.log.Logger;

import com.navercorp.nng.android.sdk.statics.jackpot.JackpotLogCollectJobService;
import com.navercorp.nng.android.sdk.statics.jackpot.JackpotLogCollectSendService;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class JackpotLogSendManager {
    public static final Logger logger = Logger.Companion.getLogger("JackpotLogSendManager");
    /**
     * Fixed id, so scheduling again replaces any pending job with this id instead of adding
     * another.
     */
    public static int jobId = 2001;

    public static ExecutorService executor = null;
    public static long retryCount = 0;

    // Schedules the collect/send job only once every few calls; otherwise just counts the call.
    public static void scheduleSendJob() {
        // From 0, calls one to six raise the count to 6 and the seventh passes this test, so one
        // schedule happens per seven calls.
        if (retryCount > 5) {
            // The reset comes before the context check, so a null context or a failed schedule
            // still starts a fresh count.
            retryCount = 0;
            Context context = SdkContext.context;

            if (context != null) {
                try {
                    DeviceInfo deviceInfo = DeviceInfo.INSTANCE;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
                        jobScheduler.schedule(new JobInfo.Builder(jobId, new ComponentName(context, JackpotLogCollectJobService.class))
                                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
                    } else {
                        Intent intent = new Intent(context, JackpotLogCollectSendService.class);
                        context.startService(intent);
                    }
                } catch (Throwable throwable) {
                    logger.log(throwable);
                }
            }
        } else {
            retryCount++;
        }
    }

    public static void sendLog(Map<String, Object> logMap) {
        // A shut-down executor cannot accept tasks, so a new one replaces it.
        if(executor == null || executor.isShutdown() || executor.isTerminated()) {
            executor = Executors.newSingleThreadExecutor();
        }
        SendLogTask sendLogTask = new SendLogTask(logMap);
        executor.submit(sendLogTask);
    }

}
