/*
 * Declares the Retrofit endpoints extended by BBGApiInterface: login, token refresh, account
 * binding, registration, role and payment upload, order creation, client configuration and the QR
 * code login steps. Each method returns an unexecuted Call of ResponseData, which
 * CommonApiLaunch.retrofit runs on the IO dispatcher before checking the code inside ResponseData.
 */
package com.draviza.sdk.api

import com.draviza.sdk.model.CreateOrderInfo
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.model.SubmitRoleInfo
import com.draviza.sdk.model.UploadPayInfo
import com.google.gson.JsonElement
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Both login overloads post to the same path; the JsonElement one returns a nullable Call, the
 * RequestBody one does not. The {type} and {qrcodeId} placeholders take the matching argument, and
 * the qrcode calls send no body. Kotlin callers of initConfig that pass no argument send
 * type=suspendWindow.
 */
interface CommonApiInterface {

    /**
     * 登录
     */
    @POST("v1/users/login")
    fun login(@Body body: JsonElement?): Call<ResponseData>?

    /**
     * 登录
     */
    @POST("v1/users/login")
    fun login(@Body body: RequestBody): Call<ResponseData>

    /**
     * 刷新token
     */
    @GET("v1/users/refresh_token")
    fun refreshToken(): Call<ResponseData>


    /**
     * 活动状态
     */
    @GET("v1/system/client/activity/allByType/{type}/get")
    fun obtainStatus(@Path("type") type: String): Call<ResponseData>

    /**
     * 绑定UUID或其他平台等
     */
    @POST("v1/users/accounts")
    fun bindAccount(@Body body: JsonElement): Call<ResponseData>

    /**
     * 上传角色信息
     */
    @POST("v1/users/roles")
    fun submitRoleInfo(@Body body: SubmitRoleInfo): Call<ResponseData>

    /**
     * 上传支付信息
     */
    @POST("v3/orders/payments")
    fun uploadPayInfo(@Body body: UploadPayInfo): Call<ResponseData>

    /**
     * 创建订单
     */
    @POST("v3/orders")
    fun createOrder(@Body body: CreateOrderInfo): Call<ResponseData>

    /**
     * 注册账号
     */
    @POST("v1/users/register")
    fun registerAccount(@Body body: RequestBody): Call<ResponseData>

    /**
     * 获取配置
     */
    @GET("v1/system/client/configure")
    fun initConfig(@Query("type") type: String = "suspendWindow"): Call<ResponseData>

    /**
     * UUID登录
     */
    @POST("v1/users/signin")
    fun uuidLogin(@Body body: JsonElement): Call<ResponseData>

    /**
     * 扫码登录状态更新
     */
    @POST("v3/users/qrcode/{qrcodeId}/scanned")
    fun qrCodeScanned(@Path("qrcodeId") qrcodeId: String): Call<ResponseData>

    /**
     * 用户扫描二维码登录游戏
     */
    @POST("v3/users/qrcode/{qrcodeId}/login")
    fun qrCodeLogin(@Path("qrcodeId") qrcodeId: String): Call<ResponseData>

    /**
     * 扫码登录状态取消
     */
    @POST("v3/users/qrcode/{qrcodeId}/cancel")
    fun qrCodeCancel(@Path("qrcodeId") qrcodeId: String): Call<ResponseData>
}
