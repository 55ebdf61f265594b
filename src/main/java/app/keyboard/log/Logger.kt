package app.keyboard.log

import android.util.Log

/**
 * A named logger writing to logcat under its name: formatted messages at debug level, throwables
 * as warnings.
 */
class Logger private constructor(private val name: String) {
    fun log(format: String, vararg args: Any?) {
        // String.format uses the default locale, so numbers in messages follow the device's
        // settings.
        Log.d(name, String.format(format, *args))
    }

    fun log(throwable: Throwable) {
        Log.w(name, throwable)
    }

    companion object {
        fun getLogger(name: String): Logger = Logger(name)
    }
}
