/*
 * Rewrites each outgoing request and post-processes its response. The request gets the shared
 * HttpHeader entries and rewritten versioned paths, plus a stored refresh token on the refresh
 * call only, and it is sent up to three times. A 200 body is then parsed as JSON with a numeric
 * code: array data is wrapped, and a refresh-token code triggers a token refresh and a replay.
 * Login calls store the new access token, registering first if the user is unknown, and a
 * null-token code replays with the stored token. HttpHeader.accessToken and the saved token
 * preference are the shared state updated along the way.
 */
package com.draviza.sdk.net

import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.ResponseCode
import com.draviza.sdk.util.ContextUtil
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.JsonSyntaxException

import java.io.IOException
import java.net.ConnectException

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import org.json.JSONObject

/**
 *
 * 用于网络请求中添加通用 header 和网络请求 log
 */
class HeaderInterceptor : Interceptor {
    @Throws(ConnectException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest: Request = chain.request()
        val newBuilder = originalRequest.newBuilder()
        // Each comma-separated entry is split at its first "=", so "a=b,c=x=y" adds the headers a:
        // b and c: x=y.
        val headers = HttpHeader
            .toString()
            .split(",")
        //添加Header
        headers.map {
            newBuilder.addHeader(
                it.substringBefore("="),
                it.substringAfter("=")
            )
        }

        var url = originalRequest.url().toString()
        // For example /v2/dhh/v1/users/x becomes /v2/dhh/users/x, and /v2/dhh/v3/system/client/y
        // becomes /v3/users/client/y; the client rename happens only inside this branch.
        if (url.contains("/v2/dhh/")) {
            url = url.replace("/v2/dhh/v1/", "/v2/dhh/")
                .replace("/v2/dhh/v3/", "/v3/")

            if (url.contains("/system/client/")) {
                url = url.replace("/system/client/", "/users/client/")
            }
            newBuilder.url(url)
        }


        //对refreshToken 特殊处理
        val encodedPath = originalRequest.url().encodedPath()
        // The path checked is the original one, not the rewritten URL; every other request has any
        // refreshToken header removed.
        if (encodedPath.endsWith("users/refresh_token")) {
            val refreshToken = SharePrefUtil.readObject(
                ContextUtil.getContext(),
                "sp_current_refresh_token"
            )
            if (refreshToken is String) {
                newBuilder.addHeader(
                    "refreshToken",
                    refreshToken
                )
            }
        } else {
            newBuilder.removeHeader("refreshToken")
        }


        var response: Response? = null

        // Up to three attempts are made. A non-2xx response is closed before it is retried, and
        // only a thrown exception on the third attempt becomes a ConnectException.
        for (i in 0..2) {
            try {
                response?.close()
                response = chain.proceed(newBuilder.build())
                if (response.isSuccessful) {
                    break
                }
            } catch (e: Exception) {
                LogUtil.e("<-- HTTP FAILED -->: $e")
                // Exceptions on the first two attempts are only logged and the loop tries again;
                // if all three attempts return non-2xx, the last response is kept and returned.
                if (i >= 2) {
                    throw ConnectException("network error")
                }
            }
        }

        //请求成功
        if (response != null && response.code() == 200) {
            try {
                // The whole body is peeked, so downstream readers still get it, with or without a
                // content-length header.
                var contentLength =
                    response.header("content-length")?.toLong() ?: Long.MAX_VALUE

                var responseStringBody = response.peekBody(contentLength).string()

                val responseBaseData =
                    JSONObject(responseStringBody)

                // optInt yields 0 when code is missing or not numeric; this first code drives
                // every branch below, even after a replay.
                val responseCode: Int = responseBaseData.optInt("code")

                val responseData: JSONObject? = responseBaseData.optJSONObject("data")

                //data 为数组时包装成 {"array": [...]}，否则移除 data
                if (null == responseData) {
                    val array = responseBaseData.optJSONArray("data")
                    if (null == array || null == responseBaseData.put("data", JSONObject().put("array",array))) {
                        responseBaseData.remove("data")
                    }
                    val responseBody = ResponseBody
                        .create(
                            MediaType.parse("application/json; charset=utf-8"),
                            responseBaseData.toString()
                        )
                    response.close()
                    response = response.newBuilder()
                        .body(responseBody)
                        .build()
                }
                //token 过期时刷新 token 后重新请求
                if (responseCode == ResponseCode.REFRESH_TOKEN) {
                    // The refresh call runs synchronously on this thread. The request is replayed
                    // whether or not a token came back, and header() is used so that an existing
                    // accessToken is replaced.
                    val callRefresh =
                        CommonApiManager.service.refreshToken().execute()
                    val refreshRes = callRefresh.body()
                    val accessToken =
                        refreshRes?.data?.get("accessToken")?.asString
                    if (null != accessToken) {
                        HttpHeader.accessToken = accessToken
                        SharePrefUtil.saveObject(
                            ContextUtil.getContext(),
                            "sp_current_access_token",
                            accessToken
                        )
                        //直接添加header
                        newBuilder.header("accessToken", accessToken)
                    }
                    response.close()
                    response = chain.proceed(newBuilder.build())
                }

                //用于保存登陆后的token
                if (originalRequest.url()
                        .toString()
                        .endsWith("users/login")
                    || originalRequest.url()
                        .toString()
                        .endsWith("users/signin")
                ) {
                    // registerAccount is sent the login body itself; a login without a body fails
                    // here, and the catch below turns that into JsonSyntaxException.
                    if (responseCode == ResponseCode.USER_IS_NOT_EXIST) {

                        //账号不存在时先注册再重新请求
                        CommonApiManager.service.registerAccount(originalRequest.body()!!)
                            .execute()

                        response.close()
                        response = chain.proceed(newBuilder.build())

                        val body = response.body()!!

                        // string() consumes the body, so a new body is built from the edited JSON
                        // with isCreate set to 1 in data.
                        responseStringBody = body.string()

                        val responseBaseDataNew =
                            JSONObject(responseStringBody)

                        val jsonObject =
                            responseBaseDataNew.optJSONObject("data")
                        jsonObject?.put("isCreate", 1)

                        response = response
                            .newBuilder()
                            .body(
                                ResponseBody.create(
                                    response.body()?.contentType(),
                                    responseBaseDataNew.toString()
                                )
                            )
                            .build()
                        //获取新的Token
                        HttpHeader.accessToken =
                            responseBaseDataNew.optJSONObject("data")?.optString("accessToken")

                    } else {
                        // If data was not an object this stores null; if data lacks accessToken,
                        // optString stores an empty string.
                        HttpHeader.accessToken =
                            responseData?.optString("accessToken")
                    }

                }

                // token 每次获取时为空重新获取下
                if (responseCode == ResponseCode.USER_TOKEN_NULL) {
                    // Only a String saved under sp_current_access_token leads to a replay;
                    // otherwise the response is returned as it stands.
                    val accessToken = SharePrefUtil.readObject(
                        ContextUtil.getContext(), "sp_current_access_token"
                    )

                    if (accessToken is String) {
                        newBuilder.addHeader("accessToken", accessToken)
                        HttpHeader.accessToken = accessToken
                        response.close()
                        response = chain.proceed(newBuilder.build())
                    }
                }

            } catch (e: Exception) {
                LogUtil.e("<-- HTTP FAILED -->: $e")
                // IOExceptions pass through as they are; any other failure, such as unparsable
                // JSON, surfaces as JsonSyntaxException.
                throw if (e is IOException) e else JsonSyntaxException("json error")
            }
        }

        if (null == response) {
            throw Exception("unknown error")
        }

        return response
    }
}
