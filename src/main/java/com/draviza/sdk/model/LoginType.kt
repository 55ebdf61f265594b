/*
 * Base type for login requests, holding only a mutable open type tag.
 */
package com.draviza.sdk.model

open class LoginType(var openType: String)
