/*
 * Device-based LoginType whose model, declared in the body, is ignored by data-class equals and
 * copy.
 */
package com.draviza.sdk.model

data class Tw2GuestType(var credential: String = HttpHeader.model.toString(), var account: String = HttpHeader.devUniqueId.toString())
    : LoginType(OpenType.DEVICE){
    var model: String = HttpHeader.model.toString()
}
