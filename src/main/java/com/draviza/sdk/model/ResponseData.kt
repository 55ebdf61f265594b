/*
 * Response envelope where code defaults to 1 and data to an empty JsonObject.
 */
package com.draviza.sdk.model

import com.google.gson.JsonObject

class ResponseData {
    var code: Int = 1
    var desc = ""
    var timestamp = ""
    var data = JsonObject()
}
