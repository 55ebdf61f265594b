/*
 * Hosts a full-screen web FAQ page in a BaseWebView and exposes a native bridge to it. onCreate
 * takes the page URL and the role and server fields from the "sdk_params" map, or falls back to
 * the stored SubmitRoleInfo. It appends header, bundle, language, role and expand query parameters
 * and loads the result. The page can call getPhoto through "bbgNativeJs" to open the image picker,
 * and a picked image URI goes to FaqImageUtil.dealImage. Values of this activity's FaqViewModel
 * url are sent back to the page as getPhotoSuccess or getPhotoFail calls.
 */
package com.draviza.sdk.faq

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import com.draviza.sdk.faq.model.FaqViewModel
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.SubmitRoleInfo
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.BaseWebView
import com.draviza.sdk.util.FaqImageUtil
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.PackageUtil
import com.draviza.sdk.util.SharePrefUtil
import com.draviza.sdk.util.Web5497Workaround
import java.net.URLEncoder

class WebFaqActivity : BaseActivity() {
    /**
     * Nullable, so every use goes through a safe call.
     */
    var webView: BaseWebView? = null

    /**
     * Compared with url to decide whether the beta label showing the full URL is displayed.
     */
    val TEST_URL = "https://test-support.example"

    var url: String = ""
    var roleId: String? = ""
    var roleName: String? = ""
    var serverId: String? = ""
    var serverName: String? = ""

    /**
     * Backslashes are removed when it is read, and it is added to the query only when it is not
     * empty.
     */
    var expand: String? = ""

    var editText: EditText? = null

    var btn: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,  //全屏
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.bbg_activity_faq_web)
        webView = findViewById(R.id.activity_faq_web)
        // Added before loadUrl, so the first page load already exposes the bridge; building
        // JavaScriptInterface here also registers its activity-result launcher during onCreate, as
        // the result API needs.
        webView?.addJavascriptInterface(JavaScriptInterface(this), "bbgNativeJs")

        val sdkParams =  intent.getSerializableExtra("sdk_params")
        sdkParams?.also { params ->
            (params as? HashMap<*, *>)?.let {
                // A "web_url" entry overrides the packaged default FAQ URL.
                url = it["web_url"] as String? ?: PackageUtil.faqUrl(this)
                expand = (it["faq_expand"] as String? ?: "").replace("\\", "")
                // The presence of the role_id key decides the source: the map's values, or else
                // the stored SubmitRoleInfo; if neither exists, the four fields keep "".
                if(it.containsKey("role_id")) {
                    roleId = it["role_id"] as String? ?: ""
                    roleName = it["role_name"] as String? ?: ""
                    serverId = it["zone_id"] as String? ?: ""
                    serverName = it["zone_name"] as String? ?: ""
                }else{
                    (SharePrefUtil.readObject(this, "sp_role_info") as? SubmitRoleInfo)?.let { info ->
                        roleId = info.roleId
                        roleName = info.roleName
                        serverId = info.serverId
                        serverName = info.serverName
                    }
                }
            }
        }?:run{
            url = PackageUtil.faqUrl(this)
        }

        // "?" is always appended, so url must not carry a query of its own; the result looks like
        // url?<header
        // props>&bundleId=<package>&language=<locale>&roleId=...&serverName=...[&expand=...].
        val sb = StringBuffer(url)
        sb.append("?")
        sb.append(HttpHeader.toUrlProperty())
        sb.append("&").append("bundleId=").append(packageName)
        sb.append("&").append("language=").append(getCurrentLocale(this))
        sb.append(getRoleProperty())
        sb.append(getExpandProperty())

        editText?.setText(sb)
        webView?.loadUrl(sb.toString())
        LogUtil.i(sb.toString())

        // Observed with this activity's lifecycle; a non-null value is passed quoted to
        // getPhotoSuccess, anything else goes to getPhotoFail.
        ViewModelProvider(this).get(FaqViewModel::class.java).url.observe(this) {
            if (it != null) {
                webView?.loadUrl("javascript:getPhotoSuccess(\"$it\")")
                showToast("javascript:getPhotoSuccess(\"$it\")")
            }else{
                webView?.loadUrl("javascript:getPhotoFail(\"$it\")")
                showToast("javascript:getPhotoFail(\"$it\")")
            }
        }

        // Show the full URL when running against the test server
        if (url == TEST_URL) {
            findViewById<TextView>(R.id.activity_faq_web_js).apply {
                visibility = View.VISIBLE
                text = "Beta:$sb"
            }
        }

        // Header controls start
        findViewById<ImageView>(R.id.activity_faq_web_close).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.activity_faq_web_back).setOnClickListener {
            // Does nothing when there is no history; the close button is the way out.
            if (webView?.canGoBack() == true) {
                webView?.goBack()
            }
        }
        findViewById<ImageView>(R.id.activity_faq_web_go).setOnClickListener {
            if (webView?.canGoForward() == true) {
                webView?.goForward()
            }
        }
        findViewById<ImageView>(R.id.activity_faq_web_refresh).setOnClickListener {
            webView?.reload()
        }
        // Header controls end

        // Android bug 5497 workaround
        Web5497Workaround.assistActivity(this)
    }

    /**
     * roleId and serverId go in raw, while the names are URL-encoded as UTF-8, for example
     * roleName "A B" becomes "A+B".
     */
    private fun getRoleProperty(): String {
        val sb = StringBuffer()
        sb.append("&").append("roleId=").append(roleId)
        sb.append("&").append("roleName=").append(URLEncoder.encode(roleName, "UTF-8"))
        sb.append("&").append("serverId=").append(serverId)
        sb.append("&").append("serverName=").append(URLEncoder.encode(serverName, "UTF-8"))
        return sb.toString()
    }

    /**
     * Returns "" when expand is empty, so no expand parameter is sent; for example "a&b" becomes
     * "&expand=a%26b".
     */
    private fun getExpandProperty(): String {
        val sb = StringBuffer()
        if (expand != "") {
            sb.append("&").append("expand=").append(URLEncoder.encode(expand, "UTF-8"))
        }
        return sb.toString()
    }

    inner class JavaScriptInterface(var activity: BaseActivity) {
        private val startForResult =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if(result.resultCode == Activity.RESULT_OK) {
                    result.data?.data?.let {
                        FaqImageUtil.dealImage(activity, it)
                    }
                }else{
                    showToast("javascript:getPhotoFail(\"startForResultFail\")")
                    webView?.loadUrl("javascript:getPhotoFail(\"startForResultFail\")")
                }
            }

        @JavascriptInterface
        fun getPhoto() {
            try {
                // Opens an app that can pick one image from external media storage.
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startForResult.launch(intent)
            } catch (e: Exception) {
                e.printStackTrace()
                showToast("javascript:getPhotoFail(\"Photo App not found\")")
                // This runs on the JavaBridge thread; the WebView takes calls on the UI thread only.
                runOnUiThread { webView?.loadUrl("javascript:getPhotoFail(\"Photo App not found\")") }
            }
        }
    }

    // Toasts are intentionally suppressed on this screen
    override fun showToast(string: String) {
    }
}
