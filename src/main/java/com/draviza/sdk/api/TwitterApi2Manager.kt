/*
 * Builds the TwitterApi2Interface service on a fixed Twitter host with an OAuth-signing client,
 * independent of HttpHeader. Each request passes through TwitterHeaderInterceptor, then
 * SigningInterceptor, then LogCatInterceptor, so the logger sees the signed request.
 */
package com.draviza.sdk.api

import android.net.Uri
import com.draviza.sdk.net.LogCatInterceptor
import com.draviza.sdk.net.TwitterHeaderInterceptor
import com.draviza.sdk.twitter.TwitterConfig
import oauth.signpost.http.HttpParameters
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import se.akerfeldt.okhttp.signpost.OkHttpOAuthConsumer
import se.akerfeldt.okhttp.signpost.SigningInterceptor

/**
 * 功能介绍:TwitterApi2Interface Manager
 */
object TwitterApi2Manager : CommonApiLaunch() {
    var service: TwitterApi2Interface
    init {
        // The consumer key and secret are read from TwitterConfig once, when this object
        // initializes; later changes to TwitterConfig are not picked up.
        val consumer = OkHttpOAuthConsumer(TwitterConfig.consumerKey, TwitterConfig.consumerSecret)
        val params = HttpParameters()
        // The callback is URI-encoded and handed to the consumer as an extra OAuth parameter to be
        // included when each request is signed.
        params.put("oauth_callback", Uri.encode(TwitterConfig.oauth_callback))
        consumer.setAdditionalParameters(params)

        val retrofitBuilder = Retrofit.Builder()
            .baseUrl("https://api.twitter.com/")
            .addConverterFactory(GsonConverterFactory.create())
        val httpClient = OkHttpClient().newBuilder()
            .addInterceptor(TwitterHeaderInterceptor())
            .addInterceptor(SigningInterceptor(consumer))
            .addInterceptor(LogCatInterceptor())
        retrofitBuilder.client(enableTls12OnPreLollipop(httpClient).build())

        service = retrofitBuilder.build().create(TwitterApi2Interface::class.java)
    }
}
