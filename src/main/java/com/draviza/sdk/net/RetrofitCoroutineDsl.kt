/*
 * Holds a Retrofit call, a flag for showing failure messages and three callbacks. The callbacks
 * can be set only through the like-named functions, and clean() sets all three back to null.
 */
package com.draviza.sdk.net

import retrofit2.Call

class RetrofitCoroutineDsl<ResultType> {
    var api: Call<ResultType>? = null
    var showFailedMsg: Boolean = false
    var onSuccess: ((ResultType) -> Unit)? = null
        private set
    var onComplete: (() -> Unit)? = null
        private set
    var onFailed: ((Int, String) -> Unit)? = null
        private set

    fun clean() {
        onSuccess= null
        onComplete= null
        onFailed= null
    }


    fun onSuccess(block: (ResultType) -> Unit) {
        onSuccess = block
    }

    fun onComplete(block: () -> Unit) {
        onComplete = block
    }

    fun onFailed(block: (Int, String) -> Unit) {
        onFailed = block
    }
}
