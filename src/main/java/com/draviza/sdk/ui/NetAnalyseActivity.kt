/*
 * Shows a full-screen network check for one server. The launching intent supplies role and zone
 * values plus the addresses to probe, and the start button hands these to NetAnalysisUtil. The SDK
 * listener puts the activity into its running state when registration succeeds. On the first ping
 * report it posts the average delay into a LiveData, whose observer turns it into a colored
 * quality label and delay text. isStarting blocks both buttons while a run is active, and the SDK
 * is unregistered when the activity is destroyed.
 */
package com.draviza.sdk.ui

import android.os.Bundle
import android.text.Html
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.ListPopupWindow
import androidx.lifecycle.MutableLiveData

import com.draviza.sdk.area.base.R
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.util.NetAnalysisUtil
import com.ucloud.library.netanalysis.callback.OnSdkListener
import com.ucloud.library.netanalysis.command.net.ping.PingResult
import com.ucloud.library.netanalysis.command.net.traceroute.TracerouteResult
import com.ucloud.library.netanalysis.module.UCNetworkInfo
import com.ucloud.library.netanalysis.module.UCSdkStatus

import java.io.Serializable

import org.json.JSONArray

class NetAnalyseActivity : BaseActivity() {
    lateinit var connect: TextView
    lateinit var delay: TextView
    lateinit var server: TextView
    /**
     * Average ping delay in ms. SDK callbacks write it with postValue, and the observer set up in
     * onCreate reads it.
     */
    var pingData = MutableLiveData<Int>()
    /**
     * True from successful registration until the first ping report. While it is set, the start
     * and close buttons only show a toast.
     */
    var isStarting = false
    var selectedUser: CurrentLoginUser? = null
    lateinit var popupWindow: ListPopupWindow
    var mRoleName = ""
    var mRoleId = ""
    var mServerId = ""
    var mServerName = ""
    var map: HashMap<String, String> = HashMap()
    var ips = ArrayList<String>()
    lateinit var startBtn: LinearLayout
    lateinit var closeBtn: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra must be a HashMap, and its values are read with an empty-string default.
        // Anything else ends in close(). finish() does not leave onCreate, so the layout below is
        // still set up.
        var params: Serializable? = intent.getSerializableExtra("sdk_params")
        if (params == null) {
            close()
        } else {
            if (params is HashMap<*, *>) {
                val values = params as HashMap<String, String>
                mRoleId = values["role_id"] ?: ""
                mRoleName = values["role_name"] ?: ""
                mServerId = values["zone_id"] ?: ""
                mServerName = values["zone_name"] ?: ""
                var ipValue = values["net_analyse_ip"] ?: ""
                try {
                    // Each array element is added in order. A missing key leaves an empty string,
                    // which the parser rejects, so ips then holds one empty entry.
                    val jsonArray = JSONArray(ipValue)
                    for (i in 0 until jsonArray.length()) {
                        val ip = jsonArray.optString(i)
                        ips.add(ip)
                    }
                } catch (e: Exception) {
                    // Not a JSON array: treat the value as a single address
                    ips.add(ipValue)
                }

            } else {
                close()
            }
        }


        // The title feature and fullscreen flag come before setContentView, since window features
        // cannot be requested once content is added.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.bbg_layout_dialog_net_analyse)
        closeBtn = findViewById<ImageView>(R.id.bbg_layout_title_img_close)
        closeBtn.setOnClickListener {
            if (isStarting) {
                showToast(getString(R.string.bbg_text_dialog_net_analyse_loading))
            } else {
                finish()
            }
        }
        findViewById<TextView>(R.id.bbg_layout_title_text).text =
            getString(R.string.bbg_text_dialog_net_analyse_title)
        connect = findViewById<TextView>(R.id.bbg_layout_dialog_text_connect)
        delay = findViewById<TextView>(R.id.bbg_layout_dialog_text_delay)
        server = findViewById<TextView>(R.id.bbg_layout_dialog_text_server)
        server.text = getString(R.string.bbg_text_dialog_net_analyse_server, mServerName)
        startBtn = findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_confirm)
        startBtn.setOnClickListener {
            if (isStarting) {
                showToast(getString(R.string.bbg_text_dialog_net_analyse_loading))
            } else {
                // ips carries the addresses parsed in onCreate. The listener below drives the
                // running state through starting() and end().
                NetAnalysisUtil.registerAndStart(this, map, ips, object : OnSdkListener {
                    // A successful registration marks the run as started; the result of the first
                    // ping report ends it.
                    override fun onRegister(status: UCSdkStatus) {
                        if (status == UCSdkStatus.REGISTER_SUCCESS) starting()
                    }

                    override fun onReportPing(pingResult: PingResult?) {
                        // postValue hands the value to the main thread for the observer. A null
                        // result is reported as 10000, which lands in the last bucket below.
                        pingData.postValue(if (pingResult != null) pingResult.averageDelay() else 10000)
                        end()
                    }

                    override fun onReportTrace(tracerouteResult: TracerouteResult?) {

                    }

                    override fun onNetworkStatusChanged(networkInfo: UCNetworkInfo) {

                    }
                })
            }
        }
        // Indices 0 to 4 label the connection by bucket, and index 5 replaces the delay number in
        // the last bucket, so the array needs at least six entries.
        var resultList = resources.getStringArray(R.array.net_analyse_result)
        pingData.observe(this){
            // Buckets in ms are 0..20, 21..50, 51..100 and 101..500, each with its own font color.
            // Anything else, above 500 or negative, gets the last color. For example, 35 shows
            // resultList[1], while 10000 shows resultList[4].
            if(it in 0..20) {
                connect.text = Html.fromHtml(getString(R.string.bbg_text_dialog_net_analyse_connect) + "<font color='#3BCB84'>" + resultList[0] + "</font>")
            } else if(it in 21..50) {
                connect.text = Html.fromHtml(getString(R.string.bbg_text_dialog_net_analyse_connect) + "<font color='#FFDD38'>" + resultList[1] + "</font>")
            } else if(it in 51..100) {
                connect.text = Html.fromHtml(getString(R.string.bbg_text_dialog_net_analyse_connect) + "<font color='#FC7900'>" + resultList[2] + "</font>")
            } else if(it in 101..500) {
                connect.text = Html.fromHtml(getString(R.string.bbg_text_dialog_net_analyse_connect) + "<font color='#FF0000'>" + resultList[3] + "</font>")
            } else {
                connect.text = Html.fromHtml(getString(R.string.bbg_text_dialog_net_analyse_connect) + "<font color='#6A6A6A'>" + resultList[4] + "</font>")
            }
            // The delay line uses the same buckets and colors, showing the number with "ms". Only
            // the last bucket shows resultList[5] instead, so a null ping report displays no
            // number.
            if(it in 0..20) {
                delay.text = Html.fromHtml(getString(R.string.bbg_text_dialog_net_analyse_delay) + "<font color='#3BCB84'>" + it + "ms</font>")
            } else if(it in 21..50) {
                delay.text = Html.fromHtml(getString(R.string.bbg_text_dialog_net_analyse_delay) + "<font color='#FFDD38'>" + it + "ms</font>")
            } else if(it in 51..100) {
                delay.text = Html.fromHtml(getString(R.string.bbg_text_dialog_net_analyse_delay) + "<font color='#FC7900'>" + it + "ms</font>")
            } else if(it in 101..500) {
                delay.text = Html.fromHtml(getString(R.string.bbg_text_dialog_net_analyse_delay) + "<font color='#FF0000'>" + it + "ms</font>")
            } else {
                delay.text = Html.fromHtml(getString(R.string.bbg_text_dialog_net_analyse_delay) + "<font color='#6A6A6A'>" + resultList[5] + "</font>")
            }

        }
    }

    fun starting() {
        // runOnUiThread keeps the flag and the views on the UI thread whatever thread the SDK
        // callback runs on. The button gets the loading text and the gray background drawable.
        runOnUiThread {
            isStarting = true
            findViewById<TextView>(R.id.bbg_layout_dialog_btn_text).text =
                getString(R.string.bbg_text_dialog_net_analyse_loading)
            startBtn.setBackgroundResource(R.drawable.bbg_layout_dialog_btn_bg_gray)
        }
    }

    fun end() {
        // Restores the start text and normal background and clears isStarting, so a new run can
        // begin or the close button can finish the activity.
        runOnUiThread {
            isStarting = false
            findViewById<TextView>(R.id.bbg_layout_dialog_btn_text).text =
                getString(R.string.bbg_text_dialog_net_analyse_start)
            startBtn.setBackgroundResource(R.drawable.bbg_layout_dialog_btn_bg)
        }
    }

    /**
     * Used when the intent extra is missing or not a map.
     */
    private fun close() {
        showToast("server param error")
        finish()
    }

    // Back is disabled; the dialog is closed with its close button
    override fun onBackPressed() {

    }

    override fun onDestroy() {
        // Pairs with the registerAndStart call made by the start button.
        NetAnalysisUtil.unregister()
        super.onDestroy()
    }
}
