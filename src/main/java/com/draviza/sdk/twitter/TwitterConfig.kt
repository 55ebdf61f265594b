/*
 * Shared Twitter keys and X settings; all except the callback start empty.
 */
package com.draviza.sdk.twitter

object TwitterConfig {

    val oauth_callback = "twittersdk://callback"

    var consumerKey = ""
    var consumerSecret = ""

    var x_redirect_uri = ""
    var x_client_id = ""
}
