/*
 * Shows a modal dialog where the user enters a host, starts a trace through TraceRouteUtil and
 * sees each reported hop as a row in a list. showDialog inflates the layout and calls initLayout,
 * which fills the object's lateinit views and adapter. TraceRouteListenerImpl reads those fields
 * from the enclosing object, so they must be set before any callback arrives. The row list is
 * shared by the start button, the adapter and the listener, and each change to it is followed by
 * notifyDataSetChanged.
 */
package com.draviza.sdk.ui

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleAdapter

import androidx.appcompat.app.AlertDialog

import com.draviza.sdk.base.R
import com.draviza.sdk.model.TraceRouteBean
import com.draviza.sdk.util.TraceRouteUtil

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal object TraceRouteDialog {

    private var alertDialog: AlertDialog? = null
    private lateinit var editText: EditText
    private lateinit var listView: ListView

    private lateinit var adapter: SimpleAdapter

    fun showDialog(activity: Activity) {
        val resources = activity.resources
        // When the system font scale is not 1, a default Configuration and refreshed display
        // metrics are applied to the activity's resources before inflating, so the dialog's layout
        // is measured under that configuration.
        if (resources.configuration.fontScale != 1f) {
            val config: Configuration = Configuration()
            config.setToDefaults()
            val dm = resources.displayMetrics
            val wm =
                activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getMetrics(dm)
            dm.scaledDensity = dm.density * resources.configuration.fontScale
            resources.updateConfiguration(config, dm)
        }
        var builder = AlertDialog.Builder(activity, R.style.TraceRouteDialog)
        val contentView = LayoutInflater.from(activity).inflate(R.layout.bbg_dialog_traceroute, null)
        initLayout(contentView)
        builder.setView(contentView)
        // Not cancelable, so back presses and outside taps leave it open; the back image in the
        // layout is the way to close it.
        builder.setCancelable(false)
        alertDialog = builder.create()
        alertDialog?.show()
    }

    private fun initLayout(view: View) {
        val backLayout = view.findViewById<ImageView>(R.id.back_layout)
        backLayout.setOnClickListener {
            alertDialog?.dismiss()
        }
        val rows = arrayListOf<HashMap<String, String>>()
        editText = view.findViewById(R.id.url_edit_text)
        val start = view.findViewById<Button>(R.id.start)
        start.setOnClickListener {
            // Each run starts from an empty list; the listener appends its rows to this same list
            // the adapter displays.
            rows.clear()
            adapter.notifyDataSetChanged()
            TraceRouteUtil.getInstance().startTraceRoute(editText.text.toString(),
                TraceRouteListenerImpl(rows)
            )
        }


        listView = view.findViewById(R.id.trace_list)
        // Each row map's "t1" value goes to the first text line and its "t2" value to the second.
        adapter = SimpleAdapter(view.context, rows, android.R.layout.simple_list_item_2, arrayOf("t1", "t2"), intArrayOf(android.R.id.text1, android.R.id.text2))
        listView.adapter = adapter
    }

    /**
     * Posts through the list view so rows change on the UI thread, adding one row per hop update
     * and a final "Finish" row, each with the current time on its second line; the finish row is
     * added whether status is true or false.
     */
    class TraceRouteListenerImpl(private val list: MutableList<HashMap<String, String>>) : TraceRouteUtil.TraceRouteListener {

        override fun onNetTraceUpdated(traceRouteBean: TraceRouteBean.TraceRouteDataBean) {
            listView.post {
                val map = HashMap<String, String>()
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(
                    Date()
                )
                map["t2"] = format
                map["t1"] = traceRouteBean.toString()
                list.add(map)
                adapter.notifyDataSetChanged()
            }
        }

        override fun onNetTraceFinished(status: Boolean) {
            listView.post {
                val map = HashMap<String, String>()
                val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(
                    Date()
                )
                map["t2"] = format
                map["t1"] = "Finish"
                list.add(map)
                adapter.notifyDataSetChanged()
            }
        }

    }

}
