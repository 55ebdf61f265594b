/*
 * Shows a single web page in an alert dialog with a title and a close image, sized to fill the
 * screen. showWebDialog first dismisses and drops any dialog still held in alertDialog, so only
 * the most recent one is kept. It then builds and shows the new dialog and sets its window size
 * from the display metrics.
 */
package com.draviza.sdk.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import com.draviza.sdk.base.R

object WebDialog {

    var alertDialog: AlertDialog? = null

    fun showWebDialog(activity: Activity, title: String, url: String) {
        alertDialog?.let {
            it.hide()
            it.dismiss()
            alertDialog = null
        }

        // Applies a default Configuration and refreshed display metrics when the system font scale
        // is not 1, before inflating.
        if (activity.resources.configuration.fontScale != 1.0f) {
            val config = Configuration()
            config.setToDefaults()
            val dm: DisplayMetrics = activity.resources.displayMetrics
            val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getMetrics(dm)
            dm.scaledDensity = dm.density * activity.resources.configuration.fontScale
            activity.resources.updateConfiguration(config, dm)
        }

        val builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert)
        val view : View = LayoutInflater.from(activity).inflate(R.layout.bbg_dialog_web, null)
        view.findViewById<TextView>(R.id.title).text = title
        view.findViewById<WebView>(R.id.base_webview).loadUrl(url)
        view.findViewById<ImageView>(R.id.back_layout).setOnClickListener {
            // Any exception from dismiss is swallowed so the click never throws.
            try {
                alertDialog?.dismiss()
            } catch (e: Exception) {
            }
        }
        builder.setView(view)
        alertDialog = builder.create()
        alertDialog?.show()

        var horizontalInsets = 0
        var navigationBarHeight = 0

        val metrics = DisplayMetrics()
        // On API 30 and above, navigation bar and display cutout insets are subtracted whether or
        // not the bars are visible: a real width of 2400 with a 100-pixel cutout on the left gives
        // a 2300-pixel wide window. Older versions use the default display metrics with no insets
        // removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {  // 11
            activity.display?.getRealMetrics(metrics)
            val windowInsets = activity.windowManager.currentWindowMetrics.windowInsets
            val realInsets = windowInsets
                .getInsetsIgnoringVisibility(
                    WindowInsets.Type.navigationBars()
                            or WindowInsets.Type.displayCutout())
            horizontalInsets = realInsets.left + realInsets.right
            navigationBarHeight = realInsets.top + realInsets.bottom
        } else {
            activity.windowManager.defaultDisplay.getMetrics(metrics)
        }

        val screenWidth = metrics.widthPixels - horizontalInsets
        val screenHeight = metrics.heightPixels - navigationBarHeight

        alertDialog?.window?.setLayout(screenWidth, screenHeight)

    }

}
