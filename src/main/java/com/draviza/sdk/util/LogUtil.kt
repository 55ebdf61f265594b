/*
 * Sends SDK log messages to two optional outputs: Logcat under one tag when isOpen is set, and the
 * event publisher as ON_SDK_SHOW_LOG when isPrint is set. Both flags start off and work
 * independently, so a message can go to either output, both or neither. The logToFile overloads
 * fill in the default context and file name and pass them to the three-argument form, which only
 * checks whether the file exists in the app's external "bb_log" directory and writes nothing.
 */
package com.draviza.sdk.util

import android.content.Context
import android.util.Log

import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey

import java.io.File

object LogUtil {
    val TAG = "BBGSDK"

    var isOpen = false
    var isPrint = false

    fun v(msg: String) {
        if (isOpen) {
            Log.v(TAG, msg)
        }
        if (isPrint) {
            EventPublisher.instance().publish(SDKEventKey.ON_SDK_SHOW_LOG, msg)
        }
    }

    fun d(msg: String) {
        if (isOpen) {
            Log.d(TAG, msg)
        }
        if (isPrint) {
            EventPublisher.instance().publish(SDKEventKey.ON_SDK_SHOW_LOG, msg)
        }
    }

    fun i(msg: String) {
        if (isOpen) {
            Log.i(TAG, msg)
        }
        if (isPrint) {
            EventPublisher.instance().publish(SDKEventKey.ON_SDK_SHOW_LOG, msg)
        }
    }

    fun w(msg: String) {
        if (isOpen) {
            Log.w(TAG, msg)
        }
        if (isPrint) {
            EventPublisher.instance().publish(SDKEventKey.ON_SDK_SHOW_LOG, msg)
        }
    }

    fun e(msg: String) {
        if (isOpen) {
            Log.e(TAG, msg)
        }
        if (isPrint) {
            EventPublisher.instance().publish(SDKEventKey.ON_SDK_SHOW_LOG, msg)
        }
    }

    fun logToFile(): Boolean {
        return logToFile(ContextUtil.getContext())
    }

    fun logToFile(context: Context): Boolean {
        return logToFile(context, "bbg.log")
    }

    /**
     * getExternalFilesDir can return null when external storage is unavailable, and File(null,
     * name) then resolves fileName relative to the working directory.
     */
    fun logToFile(context: Context, fileName: String): Boolean {
        val dir = context.getExternalFilesDir("bb_log")
        val logFile = File(dir, fileName)
        return logFile.exists()
    }
}
