/*
 * Reads SDK settings from string resources that are looked up by name in the host app's package,
 * so each game can supply its own values in resources. When a resource is absent, getIdentifier
 * returns 0 and each getter returns its fixed default. The URL getters also normalize the
 * configured value into a base form.
 */
package com.draviza.sdk.util

import android.content.Context

object PackageUtil {

    private const val BBG_GAME_CHANNEL = "bbg_game_channel"
    private const val BBG_GAME_ID = "bbg_game_id"
    private const val BBG_PACKAGE_ID = "bbg_package_id"
    private const val BBG_DISTRIBUTOR = "bbg_distributor"
    private const val ANALYTIC_URL = "bbg_analytic_ip"
    private const val SERVICE_URL = "bbg_server_ip"
    private const val FAQ_URL = "bbg_faq_ip"

    fun packageName(context: Context): String {
        return context.packageName
    }

    /**
     * Maps the numeric channel code to a store name, for example "2" gives "ONESTORE". An unlisted
     * code such as "3" gives "UNKOWN" (spelled that way), and so does a missing resource.
     */
    fun channel(context: Context): String {
        val channelId = context.resources.getIdentifier(BBG_GAME_CHANNEL, "string", context.packageName)
        var result = "UNKOWN"
        if (channelId != 0) {
            val str = context.getString(channelId)
            result = when (str) {
                "1" -> "GOOGLE"
                "2" -> "ONESTORE"
                "5" -> "SAMSUNG"
                "9" -> "HUAWEI"
                else -> "UNKOWN"
            }
        }
        return result
    }

    fun gameId(context: Context): String {
        val gameId = context.resources.getIdentifier(BBG_GAME_ID, "string", context.packageName)
        var result = "0"
        if (gameId != 0) {
            result = context.getString(gameId)
        }
        return result
    }

    fun packageId(context: Context): String {
        val packageId = context.resources.getIdentifier(BBG_PACKAGE_ID, "string", context.packageName)
        var result = "0"
        if (packageId != 0) {
            result = context.getString(packageId)
        }
        return result
    }

    fun distributor(context: Context): String {
        val distributor = context.resources.getIdentifier(BBG_DISTRIBUTOR, "string", context.packageName)
        var result = "authority"
        if (distributor != 0) {
            result = context.getString(distributor)
        }
        return result
    }

    fun analyticsUrl(context: Context): String {
        val urlId = context.resources.getIdentifier(ANALYTIC_URL, "string", context.packageName)
        var result = "http://api-staging.example/"
        if (urlId != 0) {
            result = context.getString(urlId).trim().removeSuffix("/").removeSuffix("v1").removeSuffix("/")
                .removeSuffix("api/logs").removeSuffix("/").removeSuffix("v1").removeSuffix("/") + "/"
        }
        return result
    }

    fun serverUrl(context: Context): String {
        val urlId = context.resources.getIdentifier(SERVICE_URL, "string", context.packageName)
        var result = "http://api-staging.example/"
        if (urlId != 0) {
            result = context.getString(urlId).trim().removeSuffix("/").removeSuffix("v1").removeSuffix("/") + "/"
        }
        return result
    }

    fun faqUrl(context: Context): String {
        val urlId = context.resources.getIdentifier(FAQ_URL, "string", context.packageName)
        var result = "https://help-center.example"
        if (urlId != 0) {
            // Unlike the other URL getters, this one returns the value without a trailing slash.
            result = context.getString(urlId).trim().removeSuffix("/")
        }
        return result
    }

}
