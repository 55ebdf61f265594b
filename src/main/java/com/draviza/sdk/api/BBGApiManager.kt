/*
 * Builds one Retrofit service for BBGApiInterface the first time this object is used, with
 * coroutine launching and the TLS setup inherited from CommonApiLaunch.
 */
package com.draviza.sdk.api

import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.net.HeaderInterceptor
import com.draviza.sdk.net.LogCatInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object BBGApiManager : CommonApiLaunch() {

    var service: BBGApiInterface

    init {
        // The base URL is read once here, so later changes to HttpHeader.baseUrl do not reach this
        // service.
        service = Retrofit.Builder().baseUrl(HttpHeader.baseUrl)
            .addConverterFactory(GsonConverterFactory.create()).client(
                enableTls12OnPreLollipop(OkHttpClient().newBuilder()
                    .addInterceptor(HeaderInterceptor())
                    .addInterceptor(LogCatInterceptor())).build()
            ).build().create(BBGApiInterface::class.java)
    }
}
