/*
 * Carries one FAQ submission with optional role and server details, plus the device OS, SDK level
 * and model read from Build.
 */
package com.draviza.sdk.faq.model

import android.os.Build

class FaqSubmit(var type: String, var content: String, var picUrl: String) {

    var roleId: String? = null

    var roleName: String? = null

    var serverId: String? = null

    var serverName: String? = null

    val os = "android"

    val osVersion = Build.VERSION.SDK_INT.toString()

    val model: String = Build.MODEL
}
