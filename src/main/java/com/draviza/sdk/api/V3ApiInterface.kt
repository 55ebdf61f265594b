/*
 * Extends CommonApiInterface with version-3 account endpoints: register, sign-in, password reset,
 * token refresh, role lookup, binding and inheritance, phone verification and real-name checks.
 * Because it inherits CommonApiInterface, a single V3ApiInterface proxy also exposes all the
 * common calls.
 */
package com.draviza.sdk.api

import com.draviza.sdk.model.ResponseData
import com.google.gson.JsonElement
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * 功能介绍:Api2
 */
interface V3ApiInterface:CommonApiInterface {
    @POST("v3/users/register")
    fun v3register(@Body body: JsonElement): Call<ResponseData>

    @POST("v3/users/signin")
    fun v3login(@Body body: JsonElement): Call<ResponseData>

    @POST("v3/users/forgetpwd")
    fun v3forgetPwd(@Body body: JsonElement): Call<ResponseData>

    /**
     * A GET that sends isForceRefresh as a query parameter, true unless the caller passes false.
     */
    @GET("v3/users/refresh_token")
    fun forceRefreshToken(@Query("isForceRefresh")isForceRefresh: Boolean = true):Call<ResponseData>

    @POST("v3/users/findUserRoles")
    fun v3findAccount(): Call<ResponseData>

    @GET("v3/users/getUserBindStatus")
    fun v3inheritancesStatus():Call<ResponseData>

    /**
     * The action fills the path segment; for example "twitter" gives
     * v3/users/inheritances/twitter.
     */
    @POST("v3/users/inheritances/{action}")
    fun v3inheritancesAccount(@Path("action") action:String, @Body body: JsonElement): Call<ResponseData>

    @POST("v3/users/accounts")
    fun v3bindAccount(@Body body: JsonElement): Call<ResponseData>

    @HTTP(path = "v3/users/accounts", method = "DELETE", hasBody = true)
    fun v3unbindAccount(@Body body: JsonElement): Call<ResponseData>

    @POST("v3/users/mobiles/{mobile}")
    fun v3VerifyCode(@Path("mobile") mobile:String,@Body body: RequestBody):Call<ResponseData>

    @POST("v3/users/authenticate/realName")
    fun V3nameCertify(@Body body: RequestBody):Call<ResponseData>
}
