/*
 * Declares the three OAuth 1.0a steps against Twitter: request a temporary token, authorize it,
 * then exchange the token and verifier for an access token.
 */
package com.draviza.sdk.api

import com.draviza.sdk.model.ResponseData
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 功能介绍:twitter login api2
 */
interface TwitterApi2Interface {
    @POST("oauth/request_token")
    fun requestToken(): Call<ResponseData>

    @POST("oauth/authorize")
    fun authorize(@Body body: JsonElement): Call<ResponseData>

    /**
     * The consumer key, token and verifier are sent as query parameters on the access-token
     * request.
     */
    @POST("oauth/access_token")
    fun accessToken(
        @Query("oauth_consumer_key") consumerKey: String,
        @Query("oauth_token") oauthToken: String,
        @Query("oauth_verifier") oauthVerifier: String
    ): Call<ResponseData>
}
