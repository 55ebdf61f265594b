package com.draviza.sdk.util

import android.util.Base64

/**
 * Base64 without line breaks, for values kept in preferences and files.
 */
object Base64Util {
    /**
     * NO_WRAP: no newline every 76 characters, so the result stays one line.
     */
    fun encodeToString(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    fun decode(text: String): ByteArray = Base64.decode(text, Base64.NO_WRAP)
}
