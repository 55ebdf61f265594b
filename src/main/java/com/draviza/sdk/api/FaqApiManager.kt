/*
 * Creates the FaqApiInterface service against HttpHeader.baseUrl, with the same header and logging
 * interceptors as the other managers.
 */
package com.draviza.sdk.api

import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.net.HeaderInterceptor
import com.draviza.sdk.net.LogCatInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 功能介绍:Faq Api 管理器
 */
object FaqApiManager : CommonApiLaunch() {

    var service: FaqApiInterface
    init {
        // Nothing fills HttpHeader here, so CommonApiManager or V3ApiManager must have set baseUrl
        // first; Retrofit.Builder.baseUrl throws on an empty string.
        val retrofitBuilder = Retrofit.Builder()
            .baseUrl(HttpHeader.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
        val httpClient = OkHttpClient().newBuilder()
            .addInterceptor(HeaderInterceptor())
            .addInterceptor(LogCatInterceptor())

        retrofitBuilder.client(enableTls12OnPreLollipop(httpClient).build())

        service = retrofitBuilder.build().create(FaqApiInterface::class.java)
    }
}
