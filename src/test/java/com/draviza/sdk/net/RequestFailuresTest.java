/*
 * Runs failing and succeeding requests through the two launchers the SDK's managers use,
 * CommonApiManager.retrofitIn and TraceApiManager.retrofit. Each test builds a throwaway Retrofit
 * service with a given interceptor and sends each call through run. run records each callback in
 * seen, with whether it ran on the main thread. Because run waits for its entry before returning,
 * seen keeps the order of the calls. The tests use a closed local port, the game server's 404
 * answer with its retries, and a local HttpServer that sends a chunked body and a cut one.
 */
package com.draviza.sdk.net;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.draviza.mafia.base.UnityHostTestBase;
import com.draviza.sdk.analytics.api.TraceApiManager;
import com.draviza.sdk.analytics.model.TraceResponse;
import com.draviza.sdk.api.CommonApiManager;
import com.draviza.sdk.model.ResponseData;
import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;

/** How a request's failure reaches its callbacks, through the interceptors and the two launchers the managers use. */
@RunWith(RobolectricTestRunner.class)
public class RequestFailuresTest extends UnityHostTestBase {

    /**
     * Both missing methods share one path but declare different response types, so the trace
     * launcher gets a TraceResponse call.
     */
    interface Paths {
        @GET("v3/no/such/path")
        Call<ResponseData> missing();

        @GET("v3/no/such/path")
        Call<TraceResponse> missingTrace();

        @GET("long")
        Call<ResponseData> longBody();

        @GET("cut")
        Call<ResponseData> cutBody();
    }

    /**
     * Synchronized because callbacks may add from another thread, which the "other" label records.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<>());

    private static Paths paths(String url, Interceptor interceptor) {
        // A fresh OkHttpClient per service has only the interceptor under test, so the retries and
        // errors counted come from that interceptor and the launcher.
        return new Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create())
                .client(new OkHttpClient.Builder().addInterceptor(interceptor).build()).build().create(Paths.class);
    }

    /** Runs the call as the managers do; each callback records what it got and whether it ran on the main thread. */
    private <T> void run(Call<T> call, boolean trace) {
        kotlin.jvm.functions.Function1<RetrofitCoroutineDsl<T>, Unit> dsl = it -> {
            it.setApi(call);
            it.onSuccess(data -> {
                // The cast holds here because the only successful call in these tests returns
                // ResponseData.
                seen.add("success " + ((ResponseData) data).getData());
                return Unit.INSTANCE;
            });
            it.onFailed((code, msg) -> {
                // An entry reads, for example, "-1 main NetWork Error": the code, the thread
                // label, then the message.
                seen.add(code + (Looper.myLooper() == Looper.getMainLooper() ? " main " : " other ") + msg);
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        };
        // retrofitIn is passed CommonApiManager itself as its receiver.
        if (trace) TraceApiManager.INSTANCE.retrofit(dsl);
        else CommonApiManager.INSTANCE.retrofitIn(CommonApiManager.INSTANCE, dsl);
        int before = seen.size();
        // The wait ends as soon as any entry is added, so a call that never calls back leaves the
        // test waiting in await.
        await(() -> seen.size() > before);
    }

    @Test
    public void aNetworkErrorIsReportedOnTheMainThread() {
        // Nothing listens on loopback port 1, so the connection fails before any HTTP exchange,
        // and both launchers report -1 on the main thread.
        run(paths("http://127.0.0.1:1/", new HeaderInterceptor()).missing(), false);
        run(paths("http://127.0.0.1:1/", new HeaderInterceptor()).missingTrace(), true);
        assertEquals(List.of("-1 main NetWork Error", "-1 main NetWork Error"), seen);
    }

    @Test
    public void anUnansweredPathIsTriedThriceAndItsErrorBodyReported() throws Exception {
        String url = "http://127.0.0.1:" + GameServer.PORT + "/";
        GameServer.requests.clear();
        run(paths(url, new HeaderInterceptor()).missing(), false);
        // One call produced three requests to the unanswered path, so the same call is sent three
        // times before its failure is reported.
        assertEquals(3, GameServer.requests.stream().filter(r -> r.contains("no/such/path")).count());
        run(paths(url, new TwitterHeaderInterceptor()).missing(), false);
        // TwitterHeaderInterceptor adds three more requests, reaching six, so it retries the same
        // way.
        assertEquals(6, GameServer.requests.stream().filter(r -> r.contains("no/such/path")).count());
        assertEquals(2, seen.size());
        for (String failure : seen) {
            // "404 main " is nine characters, so substring(9) is exactly the server's error body,
            // parsed next as JSON.
            assertEquals(failure, "404 main ", failure.substring(0, 9));
            assertEquals("no such path", new JSONObject(failure.substring(9)).getString("desc"));
        }
    }

    @Test
    public void aLongChunkedBodyIsReadWholeAndACutOneIsAnIoError() throws Exception {
        // Port 0 lets the system choose a free port, read back below from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sent whole in one chunked response and expected back verbatim inside the success entry.
        String text = "x".repeat(3000);
        server.createContext("/long", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked, with no content-length
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(("{\"code\":0,\"desc\":\"success\",\"data\":{\"text\":\"" + text + "\"}}").getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/cut", exchange -> {
            exchange.sendResponseHeaders(200, 200); // the connection drops after 20 of its 200 bytes
            exchange.getResponseBody().write("{\"code\":0,\"desc\":\"s".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            // Closing before the declared length is reached makes the client see a premature end
            // of body, which the launcher reports as -2 IO Error.
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            run(paths(url, new HeaderInterceptor()).longBody(), false);
            run(paths(url, new HeaderInterceptor()).cutBody(), false);
            run(paths(url, new TwitterHeaderInterceptor()).cutBody(), false);
            // The success entry shows the data object re-serialized, and both interceptors report
            // the cut body the same way.
            assertEquals(List.of("success {\"text\":\"" + text + "\"}", "-2 main IO Error", "-2 main IO Error"), seen);
        } finally {
            // In finally, so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
