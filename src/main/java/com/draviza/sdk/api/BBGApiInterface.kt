package com.draviza.sdk.api

import com.draviza.sdk.bbg.BindEmailTypeBBG
import com.draviza.sdk.bbg.BindPhoneTypeBBG
import com.draviza.sdk.bbg.ChangePwdBBG
import com.draviza.sdk.model.ResponseData
import com.google.gson.JsonElement
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * 获取数据接口
 */
interface BBGApiInterface : CommonApiInterface {

    /**
     * 注册
     */
    @POST("v1/users/register")
    fun registerAccount(@Body body: JsonElement): Call<ResponseData>

    /**
     * 手机号修改密码 获取验证码
     */
    @POST("v1/users/mobiles/retrieves")
    fun phoneRetSetPwd(@Body body: JsonElement): Call<ResponseData>

    /**
     * 手机号修改密码 修改密码
     */
    @POST("v1/users/ciphercodes/retrieves")
    fun emailRetSetPwd(@Body body: JsonElement): Call<ResponseData>

    /**
     * v2开始
     */
    @POST("v2/users/ciphercodes")
    fun changePwdV2(@Body body: ChangePwdBBG): Call<ResponseData>

    /**
     * 发送绑定手机号短信
     */
    @POST("v2/users/sendBindMobileValidateCode")
    fun phoneVerifyCodeV2(@Body body: RequestBody): Call<ResponseData>

    /**
     * 验证手机动态码
     */
    @PUT("v2/users/validateBindMobile")
    fun verifyPhoneV2(@Body body: RequestBody): Call<ResponseData>

    /**
     * 手机绑定（手机号+密码）
     */
    @PUT("v2/users/mobiles/{phone}/verifications")
    fun bindPhoneV2(@Path("phone") phone: String, @Body body: BindPhoneTypeBBG): Call<ResponseData>

    /**
     * 获取手机是否绑定
     */
    @GET("v2/users/getBindPhoneStatus")
    fun phoneStatusV2(): Call<ResponseData>

    /**
     * 发送验证邮箱
     */
    @POST("v2/users/sendBindEmailValidateCode")
    fun emailVerifyCodeV2(): Call<ResponseData>

    /**
     * 验证绑定邮箱
     */
    @PUT("v2/users/validateBindEmail")
    fun validateBindEmailV2(@Body body: RequestBody): Call<ResponseData>

    /**
     * 邮箱绑定（邮箱+密码）
     */
    @POST("v2/users/emails")
    fun bindEmailV2(@Body body: BindEmailTypeBBG): Call<ResponseData>

    /**
     * 获取邮箱是否绑定
     */
    @GET("v2/users/getBindEmailStatus")
    fun emailStatusV2(): Call<ResponseData>

    /**
     * 实名认证
     */
    @POST("v1/users/authenticate/realName")
    fun nameCertify(@Body body: RequestBody): Call<ResponseData>

    //==================================================================================================================

    /**
     * 邮箱发送验证码
     */
    @POST("v1/users/emails/{email}/verifications")
    fun emailVerifyCode(@Path("email") email: String): Call<ResponseData>

    /**
     * 手机绑定（手机号+动态码）
     */
    @POST("v1/users/mobiles/{phone}")
    fun verifyPhoneCode(
        @Path("phone") phone: String, @Body body: RequestBody
    ): Call<ResponseData>
}
