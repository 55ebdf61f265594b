// Stand-in for the Naver game SDK's (NNG) JackpotLogCollectJobService, which no registry serves: the job
// app.jackpot.log.JackpotLogSendManager schedules. It hands every jackpot log still waiting
// (app.jackpot.log.SendLogTask.pending) back to JackpotLogSendManager.sendLog and finishes.
package com.navercorp.nng.android.sdk.statics.jackpot;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.jackpot.log.JackpotLogSendManager;
import app.jackpot.log.SendLogTask;

import java.util.Map;

public class JackpotLogCollectJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        for (Map<String, Object> log; (log = SendLogTask.pending.poll()) != null; ) {
            JackpotLogSendManager.sendLog(log);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
