package com.draviza.sdk.util

import android.content.Context

/**
 * Holds the application context for code that has no Context of its own; set by the SDK's init.
 */
object ContextUtil {
    private lateinit var context: Context

    fun init(context: Context) {
        // The application context, so no Activity is kept alive for the life of the process.
        this.context = context.applicationContext
    }

    /**
     * Throws UninitializedPropertyAccessException when called before init.
     */
    fun getContext(): Context = context
}
