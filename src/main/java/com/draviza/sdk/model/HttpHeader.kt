/*
 * Holds process-wide request header values and renders them in two formats: a comma-separated
 * string from toString and a URL query string from toUrlProperty. Both read the same mutable
 * fields at call time, so values must be assigned before rendering. Neither output includes
 * baseUrl.
 */
package com.draviza.sdk.model

import java.net.URLEncoder

object HttpHeader {
    var baseUrl = ""
    var model: String? = null  //设备型号
    var gameId: String? = null
    var packageId: String? = null
    var channelId: String? = null
    var adId: String? = null
    var devUniqueId: String? = null
    var osVersion: String? = null
    var accessToken: String? = null  //用户token
    var refreshToken: String? = null  //刷新用户token
    var areaId: String? = null
    var sign: String? = null
    var os: String = "android"
    var versionId: String = "1"
    var v: String? = null
    /**
     * Any null field is written as the text "null", except the two tokens, which are left out
     * entirely when null; sign always comes last.
     */
    override fun toString(): String {
        val stringBuffer = StringBuffer().append("gameId=").append(gameId)
            .append(",packageId=").append(packageId)
            .append(",channelId=").append(channelId)
            .append(",adId=").append(adId)
            .append(",versionId=").append(versionId)
            .append(",devUniqueId=").append(devUniqueId)
            .append(",areaId=").append(areaId)
            .append(",model=").append(model)
            .append(",v=").append(v)
            .append(",os=").append(os)
            .append(",osVersion=").append(osVersion)
        val stringBufferPrivacy = StringBuffer()
        if (null != accessToken) {
            stringBufferPrivacy.append(",accessToken=")
            stringBufferPrivacy.append(accessToken)
        }
        if (null != refreshToken) {
            stringBufferPrivacy.append(",refreshToken=")
            stringBufferPrivacy.append(refreshToken)
        }
        stringBuffer.append(stringBufferPrivacy)
            .append(",sign=").append(sign)

        return stringBuffer.toString()
    }

    fun toUrlProperty(): String {
        // Several keys differ from the field names (packageId as appId, devUniqueId as deviceId,
        // model as deviceModel), and sign is left out. Only the model value is URL-encoded, with
        // URLEncoder's plus for a space turned into %20, so "Pixel 7" becomes "Pixel%207". A null
        // model yields "null", and the other values are appended raw.
        val stringBuffer = StringBuffer().append("gameId=").append(gameId)
            .append("&appId=").append(packageId)
            .append("&channelId=").append(channelId)
            .append("&adId=").append(adId)
            .append("&versionId=").append(versionId)
            .append("&deviceId=").append(devUniqueId)
            .append("&areaId=").append(areaId)
            .append("&deviceModel=").append(URLEncoder.encode(model.toString(), "UTF-8").replace("+", "%20"))
            .append("&v=").append(v)
            .append("&os=").append(os)
            .append("&osVersion=").append(osVersion)
        val stringBufferPrivacy = StringBuffer()
        // Tokens are appended only when non-null, so with no tokens set the query contains no
        // token keys at all.
        if (null != accessToken) {
            stringBufferPrivacy.append("&accessToken=")
            stringBufferPrivacy.append(accessToken)
        }
        if (null != refreshToken) {
            stringBufferPrivacy.append("&refreshToken=")
            stringBufferPrivacy.append(refreshToken)
        }
        stringBuffer.append(stringBufferPrivacy)

        return stringBuffer.toString()
    }
}
