/*
 * Declares the calls that bind, inherit and unbind an account with Twitter credentials, each
 * sending a raw JSON body.
 */
package com.draviza.sdk.api

import com.draviza.sdk.model.ResponseData
import com.google.gson.JsonElement
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.HTTP
import retrofit2.http.POST

/**
 * 功能介绍:twitter binding等功能api
 */
interface TwitterApiInterface {
    @POST("users/accounts")
    fun bindTwitter(@Body body: JsonElement): Call<ResponseData>

    @POST("users/inheritances/twitter")
    fun inheritancesTwitter(@Body body: JsonElement): Call<ResponseData>

    @HTTP(path = "users/accounts", method = "DELETE", hasBody = true)
    fun unbindTwitter(@Body body: JsonElement): Call<ResponseData>
}
