/*
 * Builds the V3ApiInterface service and fills the shared HttpHeader on first use if nothing has
 * set it yet, mirroring CommonApiManager. Whichever of the two initializes first fills HttpHeader.
 * The other then sees a non-empty baseUrl and reuses those values. The Retrofit base URL is read
 * after this step, and the client runs the header interceptor before the logging one.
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
object V3ApiManager : CommonApiLaunch() {
    var service: V3ApiInterface
    init {
        // Only baseUrl is tested, so a non-empty baseUrl is taken to mean all the other header
        // fields are already set.
        if (HttpHeader.baseUrl.isEmpty()) {
            //需要初始化header
            val context: Context = ContextUtil.getContext()
            HttpHeader.baseUrl = PackageUtil.serverUrl(context)
            // The game, package, channel and region values come from the string resources named
            // here.
            HttpHeader.gameId = context.getString(getStringId(context, "bbg_game_id"))
            HttpHeader.packageId = context.getString(getStringId(context, "bbg_package_id"))
            HttpHeader.channelId = context.getString(getStringId(context, "bbg_game_channel"))
            HttpHeader.areaId = context.getString(getStringId(context, "bbg_game_region"))
            HttpHeader.adId = DeviceUtil.adId(context)

            HttpHeader.model = Build.MODEL
            HttpHeader.osVersion = Build.VERSION.SDK_INT.toString()
            // Example: a bbg_version_name of 2.0 gives v = "2.0@android".
            HttpHeader.v = context.getString(getStringId(context, "bbg_version_name")) + "@android"
            // Computed last so that the MD5 of HttpHeader's string form covers the final values of
            // every field set above.
            HttpHeader.sign = Md5Util.getMD5(HttpHeader.toString())
        }

        val retrofitBuilder = Retrofit.Builder()
            .baseUrl(HttpHeader.baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
        val httpClient = OkHttpClient().newBuilder()
            .addInterceptor(HeaderInterceptor())
            .addInterceptor(LogCatInterceptor())
        retrofitBuilder.client(enableTls12OnPreLollipop(httpClient).build())

        // This proxy also serves every CommonApiInterface method, since V3ApiInterface extends
        // that interface.
        service = retrofitBuilder.build().create(V3ApiInterface::class.java)
    }
}
