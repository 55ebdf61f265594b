/*
 * Builds the Retrofit service for analytics calls when this singleton is first accessed; the
 * singleton also inherits the coroutine launcher from TraceApiLaunch.
 */
package com.draviza.sdk.analytics.api

import com.draviza.sdk.analytics.model.Environment
import com.draviza.sdk.net.LogCatInterceptor
import com.draviza.sdk.util.ContextUtil
import com.draviza.sdk.util.PackageUtil
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object TraceApiManager : TraceApiLaunch() {

    lateinit var service: TraceApiInterface

    init {

        // An empty Environment.url is filled from PackageUtil, so a URL set earlier takes
        // precedence.
        if (Environment.url.isEmpty()) {
            Environment.url = PackageUtil.analyticsUrl(ContextUtil.getContext())
        }

        // Interceptors run in the order they are added, so JpUrlInterceptor sees each request
        // before LogCatInterceptor does.
        service = Retrofit.Builder()
            .baseUrl(Environment.url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                enableTls12OnPreLollipop(OkHttpClient().newBuilder()
                    .addInterceptor(JpUrlInterceptor())
                    .addInterceptor(LogCatInterceptor())
            ).build()
        ).build()
            .create(TraceApiInterface::class.java)

    }

}
