/*
 * Process-wide mutable device and advertising identifiers, each starting as an empty string.
 */
package com.draviza.sdk.model

object Device {
    var googleAdId = ""
    var imei = ""
    var androidId = ""
    var serial = ""
    var uuid = ""
    var adid = ""
}
