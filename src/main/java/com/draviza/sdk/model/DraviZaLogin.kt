package com.draviza.sdk.model

/**
 * Login type keyed by the literal "DRAVIZA" rather than an OpenType value.
 */
data class DraviZaLogin(var account: String): LoginType("DRAVIZA")
