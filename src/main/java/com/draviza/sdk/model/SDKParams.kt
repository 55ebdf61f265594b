/*
 * String-to-String map type adding no members beyond HashMap's own.
 */
package com.draviza.sdk.model

class SDKParams : HashMap<String, String>()
