package com.draviza.sdk.pay

object PayWay {
    const val PAY_WAY_GOOGLE = "google"
    const val PAY_WAY_HUAWEI = "huawei"
    const val PAY_WAY_ONESTORE = "onestore"

    // Payment method for ONESTORE v5
    const val PAY_WAY_ONESTORE_V5 = "onestore_v5"

    // Payment method for ONESTORE v6
    const val PAY_WAY_ONESTORE_V6 = "onestore_v6"
    /**
     * Each constant is the identifier string used to pick a payment channel; the values themselves
     * must stay unchanged.
     */
    const val PAY_WAY_SAMSUNG = "samsung"                       // Samsung app store payment method
    const val PAY_WAY_WEB = "web"
    const val PAY_WAY_WX = "weixin"
    const val PAY_WAY_ALIPAY = "alipay"
}
