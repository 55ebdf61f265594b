package app.jackpot.log;

import android.content.Context;

import app.core.SdkContext;

import com.draviza.sdk.util.PackageUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Sends one jackpot log map as a JSON object to the log path of the analytics server (string
 * resource bbg_analytic_ip of SdkContext.context). A log the server does not take is kept in
 * pending for the collect/send job, and the job is asked for through scheduleSendJob.
 */
public class SendLogTask implements Runnable {
    public static final String PATH = "v1/jackpot/logs";
    /** Logs that could not be sent, oldest first, waiting for the collect/send job. */
    public static final Queue<Map<String, Object>> pending = new ConcurrentLinkedQueue<>();

    private final Map<String, Object> logMap;

    public SendLogTask(Map<String, Object> logMap) {
        this.logMap = logMap;
    }

    @Override
    public void run() {
        // Any failure, whether a refused answer or a thrown error, ends with the log queued for
        // retry and the job scheduled.
        try {
            if (send()) {
                return;
            }
        } catch (Exception e) {
            JackpotLogSendManager.logger.log(e);
        }
        pending.add(logMap);
        JackpotLogSendManager.scheduleSendJob();
    }

    // True when the server answers 2xx with code 0.
    private boolean send() throws Exception {
        Context context = SdkContext.context;
        HttpURLConnection connection = (HttpURLConnection) new URL(PackageUtil.INSTANCE.analyticsUrl(context) + PATH).openConnection();
        try {
            connection.setRequestMethod("POST");
            // Ten seconds each for connecting and for reading, so a stalled server fails this run
            // instead of holding the thread.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject(logMap).toString().getBytes(StandardCharsets.UTF_8));
            }
            // Integer division keeps the hundreds digit: 204 / 100 = 2 passes, while 302 or 500
            // fail without reading the body.
            if (connection.getResponseCode() / 100 != 2) {
                return false;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // A body that is not a JSON object throws, which run treats as a failed send; a
            // missing code reads as -1.
            return new JSONObject(body.toString("UTF-8")).optInt("code", -1) == 0;
        } finally {
            connection.disconnect();
        }
    }
}
