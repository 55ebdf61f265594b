package com.draviza.sdk.model

import java.io.Serializable

/**
 * The phone login form last used, kept under sp_current_mobile_cache.
 */
class MobileCache : Serializable {
    /**
     * Serializable so the form can be saved whole; every field may be null.
     */
    var region: String? = null
    var phone: String? = null
    var password: String? = null
}
