/*
 * Creates the TwitterApiInterface service on the server at HttpHeader.baseUrl rather than the
 * Twitter host, using the same interceptor chain as FaqApiManager.
 */
package com.draviza.sdk.api

import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.net.HeaderInterceptor
import com.draviza.sdk.net.LogCatInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 功能介绍:TwitterApiInterface manager
 */
object TwitterApiManager : CommonApiLaunch() {
    var service: TwitterApiInterface

    init {
        // HttpHeader is read but never filled here, so CommonApiManager or V3ApiManager must be
        // initialized first; otherwise baseUrl is empty and Retrofit rejects it.
        val retrofitBuilder = Retrofit.Builder()
            .baseUrl(HttpHeader.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
        val httpClient = OkHttpClient().newBuilder()
            .addInterceptor(HeaderInterceptor())
            .addInterceptor(LogCatInterceptor())
        retrofitBuilder.client(enableTls12OnPreLollipop(httpClient).build())
        service = retrofitBuilder.build().create(TwitterApiInterface::class.java)
    }
}
