package com.draviza.sdk.analytics.api

import com.draviza.sdk.analytics.model.TraceResponse
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * Paths are relative, so they resolve against the Retrofit base URL's path, which must end with a
 * slash.
 */
interface TraceApiInterface {
    /** The caller's ip, with its location in the same object. */
    @GET("v1/api/ip")
    fun ip(): Call<TraceResponse>

    /** A JSON array of trace records. */
    @POST("v1/api/logs")
    fun singleTransmit(@Body body: RequestBody): Call<TraceResponse>
}
