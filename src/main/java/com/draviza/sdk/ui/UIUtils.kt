/*
 * Debounces clicks by comparing the time of each call with the time of the previous one.
 */
package com.draviza.sdk.ui

internal object UIUtils {

    private const val MIN_CLICK_DELAY_TIME = 1024
    private var lastClickTime: Long = 0

    @Synchronized
    fun isOneClick(): Boolean {
        var flag = false
        val currentClickTime = System.currentTimeMillis()
        if ((currentClickTime - lastClickTime) >= MIN_CLICK_DELAY_TIME) {
            flag = true
        }
        // Updated even on rejected calls, so taps 500 ms apart keep returning false.
        lastClickTime = currentClickTime
        return flag
    }

}
