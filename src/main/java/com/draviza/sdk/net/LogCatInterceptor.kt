/*
 * Logs each request and its response through LogUtil when logging is open, then passes the
 * response on untouched. The logged time covers everything from this interceptor to the returned
 * response.
 */
package com.draviza.sdk.net

import com.draviza.sdk.util.LogUtil

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

import okio.Buffer

/**
 *
 * 用于打印网络请求和响应 log
 */
class LogCatInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        if (LogUtil.isOpen) {
            // The body is copied into a fresh Buffer only when it has a content type; without a
            // connection, the protocol shown falls back to HTTP/1.1.
            LogUtil.i(
                "\n↓↓Request↓↓\n--> ${request.method()} ${request.url()} ${(if (chain.connection() != null) chain.connection()!!.protocol() else Protocol.HTTP_1_1)}\n${request.headers()}" + (if (request.body()?.contentType() != null) "Content-Type:${request.body()?.contentType()} \nContent-Length:${request.body()?.contentLength()} \n\nbody:${
                    Buffer().also {
                        request.body()?.writeTo(it)
                    }.readUtf8()
                }" else "\t\t\n--> END ${request.method()}")
            )
        }

        // Taken before proceed, so the elapsed time includes downstream interceptors and the
        // network.
        val startNs = System.nanoTime()
        val response: Response = chain.proceed(request)

        //打印响应结果
        if (LogUtil.isOpen) {
            val logResponse = response.newBuilder().build()
            // peekBody reads at most content-length bytes, or 2048 without that header, leaving
            // the caller's body unread.
            LogUtil.i(
                "\n↓↓Response↓↓\n--> ${logResponse.code()} ${logResponse.message()} ${logResponse.request().url()} ${
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs)
                } ms\n${logResponse.headers()}" +
                        "\nbody:${
                            logResponse.peekBody(
                                logResponse.header("content-length")?.toLong() ?: 2048
                            ).string()
                        }"
            )

        }

        return response
    }
}
