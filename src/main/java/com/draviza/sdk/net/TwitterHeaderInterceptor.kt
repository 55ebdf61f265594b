/*
 * An OkHttp interceptor that retries a request up to three times. If the final response is HTTP
 * 200, its body is replaced with a JSON envelope holding code 0, desc "success", a timestamp and
 * the original body text under data.body. Other responses are returned unchanged.
 */
package com.draviza.sdk.net

import com.draviza.sdk.util.LogUtil
import com.google.gson.JsonSyntaxException

import java.io.IOException
import java.net.ConnectException
import java.util.Date

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody

import org.json.JSONObject

class TwitterHeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {

        // The builder is made once, so every attempt sends the same request.
        val builder = chain.request().newBuilder()
        var response: Response? = null
        val retryNum = 3 //请求次数
        // Up to three attempts. A non-2xx response does not throw, so the loop closes it, keeps
        // trying and holds the latest one; an exception is rethrown as ConnectException only on
        // the final attempt.
        for (i in 0 until retryNum) {
            try {
                // Closing the previous unsuccessful response releases it before the next attempt;
                // on the first pass response is still null.
                response?.close()
                response = chain.proceed(builder.build())
                if (response.isSuccessful) {
                    break
                }
            } catch (e: Exception) {
                LogUtil.e("<-- HTTP FAILED -->: $e")
                if (i >= retryNum - 1) {
                    throw ConnectException("network error")
                }
            }
        }
        // Only exactly 200 is wrapped; another 2xx such as 204 is returned as is.
        if (response != null && response.code() == 200) {
            try {
                val json = JSONObject()
                json.put("code", 0)
                json.put("desc", "success")
                json.put("timestamp", Date().toString())
                val dataJson = JSONObject()
                // JSONObject.put returns the same object, so body is dataJson itself; string()
                // consumes the original body.
                val body = dataJson.put("body", response.body()?.string())
                json.put("data", body)
                val responseBody = ResponseBody.create(
                    MediaType.parse("application/json; charset=utf-8"), json.toString()
                )
                response = response.newBuilder().headers(response.headers()).body(responseBody).build()
            } catch (e: Exception) {
                LogUtil.e("<-- HTTP FAILED -->: $e")
                // IO errors from reading the body keep their type; any other failure becomes
                // JsonSyntaxException.
                throw if (e is IOException) e else JsonSyntaxException("json error")
            }
        }
        // A failing final attempt has already thrown, so this is reached only if no attempt ran.
        if (response == null) {
            throw Exception("unknown error")
        }

        return response
    }
}
