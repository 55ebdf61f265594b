/*
 * Gives subclasses a main-thread coroutine scope and a retrofit helper that runs one configured
 * call on the IO dispatcher and reports back on Main. The caller fills a RetrofitCoroutineDsl with
 * the call and callbacks; the helper executes it, dismisses LoadingDialog, then calls onComplete
 * and onSuccess or onFailed as the result decides.
 */
package com.draviza.sdk.api

import android.content.Context
import android.os.Build
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.net.RetrofitCoroutineDsl
import com.draviza.sdk.net.Tls12SocketFactory
import com.draviza.sdk.ui.LoadingDialog
import com.google.gson.JsonSyntaxException
import java.io.IOException
import java.net.ConnectException
import java.security.KeyStore
import java.util.Arrays
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import retrofit2.Response

/**
 * 线程异步
 */
open class CommonApiLaunch : CoroutineScope {

    /**
     * A SupervisorJob, so one failing child coroutine does not cancel its siblings or the scope.
     */
    private var job = SupervisorJob()

    /**
     * Looks up a string resource id by name in the app's package; Android returns 0 when none
     * exists.
     */
    fun getStringId(context: Context, name: String?) =
        context.resources.getIdentifier(name, "string", context.packageName)

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * Launches in the receiver scope, which need not be this one, so cancel() here only stops
     * calls launched on this object.
     */
    open fun <ResultType> CoroutineScope.retrofit(dsl: RetrofitCoroutineDsl<ResultType>.() -> Unit) {
        launch(Dispatchers.Main) {
            val retrofitCoroutine = RetrofitCoroutineDsl<ResultType>()
            retrofitCoroutine.dsl()
            // With no api set by the dsl block the coroutine ends quietly: no callback fires and
            // LoadingDialog is not dismissed.
            val api = retrofitCoroutine.api ?: return@launch
            val deferred = async(Dispatchers.IO) {
                var response: Response<ResultType>? = null
                try {
                    // Network failures are reported here, on Main, with negative codes (-1 to -4)
                    // and response stays null, so nothing more fires after onComplete for these
                    // cases.
                    response = api.execute()
                } catch (e: ConnectException) {
                    // ConnectException must be caught before IOException, its superclass, or the
                    // -1 code could never be reported.
                    withContext(Dispatchers.Main) { retrofitCoroutine.onFailed?.invoke(-1, "NetWork Error") }
                } catch (e: IOException) {
                    withContext(Dispatchers.Main) { retrofitCoroutine.onFailed?.invoke(-2, "IO Error") }
                } catch (e: JsonSyntaxException) {
                    withContext(Dispatchers.Main) { retrofitCoroutine.onFailed?.invoke(-3, "Json Error") }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) { retrofitCoroutine.onFailed?.invoke(-4, "Unknown Error") }
                }
                response
            }
            // Runs on every completion of the IO work; on cancellation it also cancels the
            // Retrofit call and clears the dsl.
            deferred.invokeOnCompletion {
                if (deferred.isCancelled) {
                    api.cancel()
                    retrofitCoroutine.clean()
                }
                LoadingDialog.dismiss()
            }
            // If the scope is cancelled, await throws and none of the callbacks below run.
            val response: Response<ResultType>? = deferred.await()
            retrofitCoroutine.onComplete?.invoke()
            if (response != null) {
                if (response.isSuccessful) {
                    // A 2xx reply can still fail: body code 1001 gives onFailed(1001, desc), while
                    // code 0 passes the whole body to onSuccess.
                    if (response.body() is ResponseData) {
                        val bean = response.body() as ResponseData
                        if (bean.code != 0) {
                            retrofitCoroutine.onFailed?.invoke(bean.code, bean.desc)
                        } else {
                            retrofitCoroutine.onSuccess?.invoke(response.body()!!)
                        }
                    } else {
                        // A 2xx body that is not ResponseData, null included, is reported with the
                        // HTTP status, for example onFailed(200, ...).
                        retrofitCoroutine.onFailed?.invoke(
                            response.code(),
                            response.errorBody()?.source()?.toString() ?: "response error"
                        )
                    }
                } else {
                    // Non-2xx replies pass the HTTP status and error body text, for example
                    // onFailed(404, text).
                    retrofitCoroutine.onFailed?.invoke(
                        response.code(),
                        response.errorBody()?.string() ?: "response error"
                    )
                }
            }
        }
    }

    /** The same call with the scope as an argument: `CommonApiManager.retrofit(V3ApiManager) { }`. */
    @JvmName("retrofitIn")
    fun <ResultType> retrofit(scope: CoroutineScope, dsl: RetrofitCoroutineDsl<ResultType>.() -> Unit) = scope.retrofit(dsl)

    /**
     * Cancels every coroutine in this object's scope; since job is never replaced, later launches
     * here are cancelled at once.
     */
    open fun cancel() {
        job.cancel()
    }

    /**
     * API 22 以下的系统上启用 TLS 1.2，放到new OkHttpClient.Builder()之后调用即可。
     */
    fun enableTls12OnPreLollipop(client: OkHttpClient.Builder): OkHttpClient.Builder {
        if (Build.VERSION.SDK_INT < 22) {
            try {
                val trustManagerFactory: TrustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                // A null KeyStore makes the factory use the system's default trusted certificates.
                trustManagerFactory.init(null as KeyStore?)
                val trustManagers: Array<TrustManager> =
                    trustManagerFactory.trustManagers
                // Throws IllegalStateException unless exactly one X509TrustManager comes back; the
                // catch below then leaves the builder without these TLS settings.
                check(!(trustManagers.size != 1 || trustManagers[0] !is X509TrustManager)) { "Unexpected default trust managers:" + Arrays.toString(trustManagers) }
                val trustManager = trustManagers[0] as X509TrustManager
                val context = SSLContext.getInstance("TLS")
                context.init(null, null, null)
                client.sslSocketFactory(
                    Tls12SocketFactory(context.socketFactory),
                    trustManager
                ) // 设置证书链
                // MODERN_TLS limited to TLS 1.2 is preferred, COMPATIBLE_TLS follows as a
                // fallback, and CLEARTEXT keeps plain http URLs allowed.
                val cs: ConnectionSpec =
                    ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build()
                val specList: MutableList<ConnectionSpec> = ArrayList<ConnectionSpec>()
                specList.add(cs)
                specList.add(ConnectionSpec.COMPATIBLE_TLS)
                specList.add(ConnectionSpec.CLEARTEXT)
                client.connectionSpecs(specList)
            } catch (exc: Exception) {
                // Errors are only printed; the builder is returned with whatever settings were
                // applied before the failure.
                exc.printStackTrace()
            }
        }
        return client
    }
}
