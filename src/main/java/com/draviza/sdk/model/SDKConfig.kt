/*
 * Serializable SDK settings, with the window toggle defaulting to false and every URL defaulting
 * to an empty string.
 */
package com.draviza.sdk.model

import java.io.Serializable

class SDKConfig : Serializable {
    var isWindowEnable: Boolean = false
    var bhmtUrl = ""
    var fbAppFansUrl = ""
    var fbWebFansUrl = ""
    var gameManualUrl = ""
    var protocolUrl = ""
    var privacyUrl = ""
    var faqUrl = ""
}
