/*
 * Order fields sent as the v3/orders body. Every field, money and time included, is a nullable
 * string, so nothing is parsed here.
 */
package com.draviza.sdk.model

/**
 * The body of v3/orders.
 */
class CreateOrderInfo {
    var payType: String? = null
    var attach: String? = null
    var cpOrderNum: String? = null
    var notifyUrl: String? = null
    var productId: String? = null
    var payCurrency: String? = null
    var payMoney: String? = null
    var roleId: String? = null
    var roleName: String? = null
    var serverId: String? = null
    var serverName: String? = null
    var outCreateTime: String? = null
}
