/*
 * Mutable holder for payment result fields; every field is a nullable String that stays null until
 * assigned.
 */
package com.draviza.sdk.model

class UploadPayInfo {
    var orderNum: String? = null
    var channelOrderNum: String? = null
    var payResult: String? = null
    var payToken: String? = null
    var signature: String? = null
    var purchaseId: String? = null
    var oneStoreVersion: String? = null
    var purchaseDate: String? = null
    var protocolVersion: String? = null
    var payType: String? = null
}
