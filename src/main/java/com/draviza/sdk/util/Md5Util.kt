package com.draviza.sdk.util

import java.security.MessageDigest

object Md5Util {
    /**
     * The MD5 of the UTF-8 bytes as 32 lowercase hex characters.
     */
    fun getMD5(text: String): String {
        val digest = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        // Bytes format as unsigned with the leading zero kept: 0x0a gives "0a", -1 gives "ff".
        return digest.joinToString("") { "%02x".format(it) }
    }
}
