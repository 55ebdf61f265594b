/*
 * Carries a trace reply: optional Gson payload, success flag (false), code (1), description and
 * timestamp.
 */
package com.draviza.sdk.analytics.model

import com.google.gson.JsonObject

class TraceResponse {
    var data: JsonObject? = null
    var successful = false
    var code = 1
    var desc = ""
    var timestamp = ""
}
