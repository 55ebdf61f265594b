/*
 * Gets the current time from the first server in NTP_SERVER that answers, working in a GlobalScope
 * coroutine and passing the milliseconds to a callback. If every server fails, it passes the
 * device clock read at the start of the lookup instead.
 */
package com.draviza.sdk.util

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

object NtpUtil {

    val NTP_SERVER: MutableList<String> = mutableListOf(
        "time.google.com",
        "time.windows.com",
        "ntp.aliyun.com",
        "cn.pool.ntp.org",
        "asia.pool.ntp.org",
        "cn.ntp.org.cn",
        "time.nist.gov",
        "time.apple.com",
        "time.asia.apple.com",
        "time.cloudflare.com",
        "time.hko.hk",
        "ntp.nict.jp",
        "time.nist.gov",
        "ntp.tuna.tsinghua.edu.cn",
        "ntp.neu.edu.cn",
        "ntp.nc.u-tokyo.ac.jp",
        "ntp.ix.ru"
    )

    /**
     * Returns at once. The callback is invoked on the coroutine's thread, not the caller's.
     */
    fun getNtp(ntp: (Long) -> Unit) {
        val sntpClient = SntpClient()
        GlobalScope.async {
            var result = System.currentTimeMillis()
            // Use the first server that answers; fall back to the local clock
            for (i in 0 until NTP_SERVER.size) {
                if (sntpClient.requestTime(NTP_SERVER[i], 1000)) {
                    result = sntpClient.ntpTime
                    LogUtil.d("ntp:" + NTP_SERVER[i] + "--->" + result)
                    break
                }
            }
            ntp.invoke(result)
        }
    }
}
