/*
 * Builds one shared Retrofit service for CommonApiInterface. The first time the object is
 * accessed, it fills the shared HttpHeader from app string resources and device data, unless
 * another manager has already done so. The fill step has to come before the Retrofit builder,
 * because the builder reads HttpHeader.baseUrl.
 */
package com.draviza.sdk.api

import android.content.Context
import android.os.Build
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.net.HeaderInterceptor
import com.draviza.sdk.net.LogCatInterceptor
import com.draviza.sdk.util.ContextUtil
import com.draviza.sdk.util.DeviceUtil
import com.draviza.sdk.util.Md5Util
import com.draviza.sdk.util.PackageUtil
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 功能介绍:api管理器
 */
object CommonApiManager : CommonApiLaunch() {
    /**
     * Set at the end of init, so it is ready as soon as the object is first accessed.
     */
    var service: CommonApiInterface
    init {
        // An empty baseUrl marks HttpHeader as not yet filled; if V3ApiManager ran its identical
        // block first, this is skipped and its values are reused.
        if (HttpHeader.baseUrl.isEmpty()) {
            //需要初始化header
            val context: Context = ContextUtil.getContext()
            HttpHeader.baseUrl = PackageUtil.serverUrl(context)
            HttpHeader.gameId = context.getString(getStringId(context, "bbg_game_id"))
            HttpHeader.packageId = context.getString(getStringId(context, "bbg_package_id"))
            HttpHeader.channelId = context.getString(getStringId(context, "bbg_game_channel"))
            HttpHeader.areaId = context.getString(getStringId(context, "bbg_game_region"))
            HttpHeader.adId = DeviceUtil.adId(context)

            HttpHeader.model = Build.MODEL
            HttpHeader.osVersion = Build.VERSION.SDK_INT.toString()
            // Example: a bbg_version_name of 1.2.0 gives v = "1.2.0@android".
            HttpHeader.v = context.getString(getStringId(context, "bbg_version_name")) + "@android"
            // The sign is an MD5 of HttpHeader's string form, so it must be computed after every
            // other field above is set.
            HttpHeader.sign = Md5Util.getMD5(HttpHeader.toString())
        }

        val retrofitBuilder = Retrofit.Builder()
            .baseUrl(HttpHeader.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
        val httpClient = OkHttpClient().newBuilder()
            .addInterceptor(HeaderInterceptor())
            .addInterceptor(LogCatInterceptor())
        // OkHttp runs application interceptors in the order added, so HeaderInterceptor acts
        // before LogCatInterceptor sees the request.
        retrofitBuilder.client(enableTls12OnPreLollipop(httpClient).build())

        service = retrofitBuilder.build().create(CommonApiInterface::class.java)
    }
}
