package com.draviza.sdk.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.SubmitRoleInfo
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.PackageUtil
import com.draviza.sdk.util.SharePrefUtil
import java.net.URLEncoder
import java.util.Locale

/**
 * The FAQ tab of FaqActivity: the FAQ web page in a BaseWebView, opened with the same query as
 * WebFaqActivity (request header, bundle id, language and the stored role).
 */
class WebFragment : Fragment() {

    var webView: BaseWebView? = null

    /**
     * Non-null only between onCreateView and onDestroyView, so callers must expect null outside
     * that span.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = BaseWebView(inflater.context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        webView = view
        // restoreState returns null when the bundle holds no usable state. The page is then loaded
        // fresh; otherwise the restored history stays and nothing is reloaded.
        if (savedInstanceState == null || view.restoreState(savedInstanceState) == null) {
            val url = faqUrl(inflater.context)
            LogUtil.i(url)
            view.loadUrl(url)
        }
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView?.saveState(outState)
    }

    override fun onDestroyView() {
        // Destroyed with the view, not the fragment: a fragment coming back from the back stack
        // gets a new BaseWebView from onCreateView.
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    private fun faqUrl(context: Context): String {
        val sb = StringBuffer(PackageUtil.faqUrl(context))
        sb.append("?")
        // The header query comes first, so every later pair starts with '&'.
        sb.append(HttpHeader.toUrlProperty())
        sb.append("&").append("bundleId=").append(context.packageName)
        sb.append("&").append("language=").append(language(context))
        sb.append(roleProperty(context))
        return sb.toString()
    }

    /**
     * The SDK language as BaseActivity gives it (FaqActivity is one); the system locale otherwise.
     */
    private fun language(context: Context): String {
        // Locale(language, country) drops script and variant, so zh_CN_#Hans gives "zh-CN".
        return (activity as? BaseActivity)?.getCurrentLocale(context)
            ?: Locale.getDefault().let { Locale(it.language, it.country).toLanguageTag() }
    }

    /**
     * The role the game last submitted (kept under sp_role_info); empty values when there is none.
     */
    private fun roleProperty(context: Context): String {
        val info = SharePrefUtil.readObject(context, "sp_role_info") as? SubmitRoleInfo
        val sb = StringBuffer()
        // Ids go in as stored. Only the names are URL-encoded, since they may hold spaces or
        // non-ASCII text; URLEncoder turns a space into '+'.
        sb.append("&").append("roleId=").append(info?.roleId ?: "")
        sb.append("&").append("roleName=").append(URLEncoder.encode(info?.roleName ?: "", "UTF-8"))
        sb.append("&").append("serverId=").append(info?.serverId ?: "")
        sb.append("&").append("serverName=").append(URLEncoder.encode(info?.serverName ?: "", "UTF-8"))
        return sb.toString()
    }
}
