package com.draviza.sdk.analytics.api

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Hook for the JP area's trace URLs; this build's area keeps the URLs it is given.
 */
class JpUrlInterceptor : Interceptor {
    /**
     * Proceeds with the original request, so URLs and headers pass through untouched.
     */
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
