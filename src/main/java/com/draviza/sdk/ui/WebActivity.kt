/*
 * Opens a web page built from launch parameters and then, when the intent also carries a deep
 * link, acts on that link's query. onCreate builds the URL and shows it through setWebView. It
 * then parses intent.dataString to load another page, open an external viewer, publish an in-app
 * message event or finish. With neither an sdk_params map nor intent data, the activity finishes
 * at once.
 */
package com.draviza.sdk.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.draviza.sdk.base.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.HttpHeader

import org.json.JSONObject

class WebActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intentParams = intent.getSerializableExtra("sdk_params")
        var url = ""
        // A deep link (draviza://...) carries only its data, no sdk_params.
        if (intentParams is HashMap<*, *> || intent.data != null) {
            val map = intentParams as? HashMap<String, String> ?: HashMap()
            val buffer = StringBuffer()
            // The URL starts from web_url; everything after it is added only when web_json is
            // present, with the JSON's btnLink appended directly after web_url.
            buffer.append(map["web_url"]?:"")
            map["web_json"]?.let {
                val jsonObject = JSONObject(it)
                buffer.append(jsonObject.optJSONObject("activityContent")?.optString("btnLink"))
                // Without a token only "?" is appended, so the query then begins "?&areaId=".
                buffer.append(
                    when (map["sp_current_access_token"]) {
                        null -> {
                            "?"
                        }
                        else -> {
                            "?token=${map["sp_current_access_token"]}"
                        }
                    }
                )
                buffer.append("&areaId=${HttpHeader.areaId}")
                buffer.append("&gameId=${HttpHeader.gameId}")
                buffer.append("&appId=${HttpHeader.packageId}")
                buffer.append("&channelId=${HttpHeader.channelId}")
                buffer.append("&devUniqueId=${HttpHeader.devUniqueId}")
                buffer.append("&osVersion=${HttpHeader.osVersion}")
                buffer.append("&os=${HttpHeader.os}")
                buffer.append("&adId=${HttpHeader.adId}")
                buffer.append(
                    when (map["role_id"]) {
                        null -> {
                            ""
                        }
                        else -> {
                            "&roleId=${map["role_id"]}"
                        }
                    }
                )
                map["zone_id"]?.let {
                    buffer.append("&serverId=$it")
                }

                buffer.append("&activityKey=${jsonObject.optString("activityKey")}")
                buffer.append("&activityCode=${jsonObject.optString("activityCode")}")
                buffer.append("&activityType=${jsonObject.optString("activityType")}")
                // An explicit notify_url takes precedence over the JSON's deliveryUrl.
                buffer.append("&deliveryUrl=${map["notify_url"] ?: jsonObject.optJSONObject("activityContent")?.optString("deliveryUrl")}")
                buffer.append("&protocolVersion=${jsonObject.optJSONObject("activityContent")?.optString("protocolVersion")}")
            }
            url = buffer.toString()
            // The page is shown even when the URL is empty, before the deep link is checked; a
            // missing or empty dataString ends onCreate here and leaves that page displayed.
            setWebView(url)

            val urlString: String = intent.dataString?: return
            if (urlString.isEmpty()) return
            // Only the text after the first "?" is parsed. A link without "?" gives an empty
            // string, whose single empty part has no name and is skipped, so the map stays empty
            // and the final else branch finishes.
            val parameterString = urlString.substringAfter("?", "")

            val linkParameters: HashMap<String, String> = HashMap()
            val parameters = "&".toRegex().split(parameterString).toTypedArray()

            for (parameter in parameters) {
                // Limit 2 keeps any further "=" inside the value, so "jumpLink=a=b" maps jumpLink
                // to "a=b"; a part with no "=" maps to an empty value.
                val nameAndValue = "=".toRegex().split(parameter, 2).toTypedArray()
                if (nameAndValue[0].isNotEmpty()) linkParameters[nameAndValue[0]] = nameAndValue.getOrElse(1) { "" }
            }

            // With "inner", the layout is set up again with jumpLink in the web view. With
            // "outer", jumpLink goes to whatever app handles ACTION_VIEW, and the activity
            // finishes even if that fails, after showing the exception message.
            if (linkParameters.containsKey("linkAction") && linkParameters["linkAction"] == "inner" && linkParameters.containsKey("jumpLink")) {
                linkParameters["jumpLink"]?.let { setWebView(it) }
            } else if (linkParameters.containsKey("linkAction") && linkParameters["linkAction"] == "outer" && linkParameters.containsKey("jumpLink")) {
                try {
                    val action = Intent()
                    action.action = Intent.ACTION_VIEW
                    action.data = Uri.parse(linkParameters["jumpLink"])
                    startActivity(action)
                } catch (e: Exception) {
                    e.message?.let { showToast(it) }
                    e.printStackTrace()
                }
                finish()
            } else if (!linkParameters.containsKey("linkAction") && linkParameters.size > 0) {
                EventPublisher.instance().publish(SDKEventKey.ON_IN_APP_MESSAGE, linkParameters)
                finish()
            } else {
                finish()
            }

        } else {
            finish()
        }

    }

    /**
     * Calling this again replaces the whole content view, so the second call gets a fresh web view
     * and fresh button listeners.
     */
    private fun setWebView(url: String) {
        setContentView(R.layout.bbg_activity_web)
        val webView = findViewById<BaseWebView>(R.id.web_view)
        webView.loadUrl(url)

        findViewById<ImageView>(R.id.web_back).setOnClickListener {
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }

        findViewById<ImageView>(R.id.web_refresh).setOnClickListener {
            webView.reload()
        }

        findViewById<ImageView>(R.id.web_go).setOnClickListener {
            if (webView.canGoForward()) {
                webView.goForward()
            }
        }

        findViewById<TextView>(R.id.web_close).setOnClickListener {
            finish()
        }
    }

    /**
     * Empty override: the back key does nothing, leaving the close button as the way out of the
     * page.
     */
    override fun onBackPressed() {

    }

}
