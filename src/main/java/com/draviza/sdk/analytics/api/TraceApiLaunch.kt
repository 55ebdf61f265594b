/*
 * Runs network calls described by a RetrofitCoroutineDsl block inside a coroutine scope bound to
 * the main dispatcher and one SupervisorJob. Each call runs its api on the IO dispatcher and turns
 * exceptions into negative failure codes. Back on Main, it invokes onComplete and then onSuccess
 * or onFailed, depending on the HTTP status and the TraceResponse code. Cancelling the shared job
 * also cancels the pending api and cleans the DSL. A separate helper sets up TLS 1.2 on OkHttp
 * builders for SDK levels below 22.
 */
package com.draviza.sdk.analytics.api

import android.os.Build
import com.draviza.sdk.analytics.model.TraceResponse
import com.draviza.sdk.net.RetrofitCoroutineDsl
import com.draviza.sdk.net.Tls12SocketFactory
import com.draviza.sdk.ui.LoadingDialog
import com.google.gson.JsonSyntaxException
import java.io.IOException
import java.net.ConnectException
import java.security.KeyStore
import java.util.ArrayList
import java.util.Arrays
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

open class TraceApiLaunch : CoroutineScope {
    /**
     * A SupervisorJob is used so that one failed call does not cancel its sibling calls or the
     * scope; in this code only cancel() ends it.
     */
    private val job: CompletableJob = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun <ResultType> CoroutineScope.retrofit(dsl: RetrofitCoroutineDsl<ResultType>.() -> Unit) {
        launch(Dispatchers.Main) {
            val retrofitCoroutine = RetrofitCoroutineDsl<ResultType>().apply(dsl)

            // Without an api the DSL block is dropped: no callbacks run and no loading dialog is
            // dismissed.
            val api = retrofitCoroutine.api ?: return@launch

            val work = async(Dispatchers.IO) {
                try {
                    api.execute()
                } catch (e: ConnectException) {
                    withContext(Dispatchers.Main) { retrofitCoroutine.onFailed?.invoke(-1, "NetWork Error") }
                    null
                } catch (e: IOException) {
                    withContext(Dispatchers.Main) { retrofitCoroutine.onFailed?.invoke(-2, "IO Error") }
                    null
                } catch (e: JsonSyntaxException) {
                    withContext(Dispatchers.Main) { retrofitCoroutine.onFailed?.invoke(-3, "Json Error") }
                    null
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) { retrofitCoroutine.onFailed?.invoke(-4, "Unknown Error") }
                    null
                }
            }

            // Runs whenever the IO work ends, whether normally, by exception or by cancellation;
            // only cancellation, for example through cancel(), cancels the api and cleans the DSL,
            // while the loading dialog is dismissed in every case.
            work.invokeOnCompletion {
                if (work.isCancelled) {
                    api.cancel()
                    retrofitCoroutine.clean()
                }
                LoadingDialog.dismiss()
            }


            // Suspends on Main until the IO work ends; a null result means an exception was
            // already reported through onFailed, so only onComplete runs below.
            val response = work.await()

            // onComplete fires before onSuccess/onFailed, and also after a caught exception, where
            // onFailed has already run on Main.
            retrofitCoroutine.onComplete?.invoke()

            if (null != response) {
                if (response.isSuccessful) {
                    val data = response.body()
                    if (data is TraceResponse) {
                        // A successful HTTP response can still fail at the application level: any
                        // non-zero code, such as 1, goes to onFailed together with the body's
                        // desc.
                        if (data.code != 0) {
                            retrofitCoroutine.onFailed?.invoke(data.code, data.desc)
                        } else {
                            retrofitCoroutine.onSuccess?.invoke(data)
                        }
                    } else {
                        // A successful status with a body that is not a TraceResponse, including a
                        // null body, is reported with the HTTP status code.
                        retrofitCoroutine.onFailed?.invoke(response.code(),
                                response.errorBody()?.source()?.toString() ?: "response error")
                    }

                } else {
                    retrofitCoroutine.onFailed?.invoke(response.code(),
                            response.errorBody()?.string() ?: "response error")
                }
            }
        }
    }

    /** The same call for code outside this scope: `TraceApiManager.retrofit<T> { }`. */
    fun <ResultType> retrofit(dsl: RetrofitCoroutineDsl<ResultType>.() -> Unit) = (this as CoroutineScope).retrofit(dsl)

    /**
     * Cancels the shared job, and with it every call launched through this scope; calls launched
     * on this scope afterwards start already cancelled.
     */
    fun cancel() {
        job.cancel()
    }

    /**
     * Only on SDK levels below 22 does this rebuild the builder's SSL setup around the platform's
     * default X509 trust manager and a TLS 1.2 connection spec; on newer levels the builder is
     * returned unchanged. Any exception is printed and swallowed, so the caller always gets the
     * builder back.
     */
    fun enableTls12OnPreLollipop(client: OkHttpClient.Builder): OkHttpClient.Builder {
        if (Build.VERSION.SDK_INT < 22) {
            try {
                val trustManagerFactory: TrustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                trustManagerFactory.init(null as KeyStore?)
                val trustManagers: Array<TrustManager> = trustManagerFactory.trustManagers
                // Requires exactly one default trust manager, and it must be an X509TrustManager;
                // otherwise the thrown exception is caught below before the builder is changed.
                if (trustManagers.size != 1 || trustManagers[0] !is X509TrustManager) {
                    throw IllegalStateException("Unexpected default trust managers:" + Arrays.toString(
                        trustManagers))
                } else {
                    val trustManager: X509TrustManager = trustManagers[0] as X509TrustManager
                    val sslContext: SSLContext = SSLContext.getInstance("TLS")
                    sslContext.init(null, null, null)
                    client.sslSocketFactory(Tls12SocketFactory(
                        sslContext.socketFactory), trustManager)
                    val cs: ConnectionSpec = ConnectionSpec.Builder(
                        ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).build()
                    // The specs are tried in this order: the TLS 1.2-only variant of MODERN_TLS,
                    // then COMPATIBLE_TLS, then CLEARTEXT, which keeps plain http URLs allowed.
                    val specs: MutableList<ConnectionSpec> = ArrayList<ConnectionSpec>()
                    specs.add(cs)
                    specs.add(ConnectionSpec.COMPATIBLE_TLS)
                    specs.add(ConnectionSpec.CLEARTEXT)
                    client.connectionSpecs(specs)
                }
            } catch (exc: Exception) {
                exc.printStackTrace()
            }
        }
        return client
    }
}
