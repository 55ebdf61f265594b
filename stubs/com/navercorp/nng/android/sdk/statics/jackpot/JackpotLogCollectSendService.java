// Stand-in for the Naver game SDK's (NNG) JackpotLogCollectSendService, which no registry serves: the started
// service app.jackpot.log.JackpotLogSendManager uses below API 26. It hands every jackpot log still waiting
// (app.jackpot.log.SendLogTask.pending) back to JackpotLogSendManager.sendLog and stops.
package com.navercorp.nng.android.sdk.statics.jackpot;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.jackpot.log.JackpotLogSendManager;
import app.jackpot.log.SendLogTask;

import java.util.Map;

public class JackpotLogCollectSendService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        for (Map<String, Object> log; (log = SendLogTask.pending.poll()) != null; ) {
            JackpotLogSendManager.sendLog(log);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
