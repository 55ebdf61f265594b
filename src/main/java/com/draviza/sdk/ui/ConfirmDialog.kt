/*
 * Singleton that builds and shows a confirm dialog with a transparent background. It keeps the
 * latest dialog, an optional callback and two flags as object state. showDialogWithCallBack stores
 * the callback and sets isCallback before calling showDialog, which reads that flag to choose the
 * visible buttons. Confirm dismisses the dialog, records agreement when shown from
 * ProtocolActivity, and fires the callback at most once.
 */
package com.draviza.sdk.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.draviza.sdk.area.base.R
import com.draviza.sdk.util.SharePrefUtil

object ConfirmDialog {

    /**
     * Holds only the most recently created dialog, which is the one the button handlers dismiss.
     */
    private var alertDialog: AlertDialog? = null


    /**
     * Assigned only in showDialogWithCallBack. It is invoked only while isCallback is true, and
     * that flag is set alongside it.
     */
    private lateinit var returnBack: (Any) -> Unit
    private var isCallback = false
    private var isProtocol = false

    fun showDialogWithCallBack(
        activity: Activity,
        title: String,
        text: CharSequence,
        callback: (Any) -> Unit
    ) {
        returnBack = callback
        isCallback = true
        // Dialogs opened with a callback are always cancelable.
        showDialog(activity, title, text, true)
    }


    fun showDialog(activity: Activity, title: String, text: CharSequence, isCancel: Boolean) {
        isProtocol = activity is ProtocolActivity
        val dialog = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert)
        dialog.setCancelable(isCancel)
        // Cancelling clears isCallback, so the stored callback cannot run later.
        dialog.setOnCancelListener { isCallback = false }
        val contentView: View =
            LayoutInflater.from(activity).inflate(R.layout.bbg_layout_dialog_confirm, null)
        val icon = contentView.findViewById<ImageView>(R.id.bbg_layout_title_img_close)
        icon.visibility = View.GONE
        val titleText = contentView.findViewById<TextView>(R.id.bbg_layout_title_text)
        titleText.text = title
        // When a string resource bbg_game_area exists and equals "cn", the title image is swapped.
        // A missing resource (id 0) skips this.
        activity.resources.getIdentifier("bbg_game_area","string",activity.packageName).takeIf {
            it != 0
        }?.takeIf {
            activity.getString(it) == "cn"
        }?.let {
            val image = contentView.findViewById<ImageView>(R.id.bbg_layout_title_img)
            image.setImageResource(R.drawable.bbg_layout_title_cn)
        }
        //内容
        val contentText = contentView.findViewById<TextView>(R.id.bbg_layout_dialog_text)
        contentText.text = text
        // LinkMovementMethod makes link spans in the text clickable. The transparent highlight
        // hides the tap highlight.
        contentText.movementMethod = LinkMovementMethod.getInstance()
        contentText.setHighlightColor(Color.TRANSPARENT)

        val btnConfirm = contentView.findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_confirm)
        btnConfirm.setOnClickListener {
            try {
                alertDialog?.dismiss()

                // Saves true under sp_agreement_key once and clears the flag.
                if (isProtocol) {
                    isProtocol = false
                    SharePrefUtil.saveObject(activity, "sp_agreement_key", true)
                }

                if (isCallback) {
                    // Clearing the flag before invoking the callback means a second tap cannot
                    // fire it again. The callback receives 1.
                    isCallback = false
                    returnBack(1)
                }
            } catch (e: Exception) {

            } finally {
                // The finally block runs even if dismissing or the callback throws. A title
                // matching the bind-account string closes the activity.
                if (title == activity.getString(R.string.bbg_text_bind_account)) {
                    activity.finish()
                }
                if (activity is ProtocolActivity) {
                    activity.closeDialog()
                }
            }
        }
        val btnClose = contentView.findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_close)
        btnClose.setOnClickListener {
            try {
                isCallback = false
                alertDialog?.dismiss()
            } catch (e: Exception) {
            }
        }
        // With a callback, both buttons stay visible. Without one, protocol dialogs keep only
        // confirm and use start-aligned text, while other dialogs keep only close.
        if (!isCallback) {
            if (isProtocol) {
                contentText.gravity = Gravity.START
                btnClose.visibility = View.GONE
            } else {
                btnConfirm.visibility = View.GONE
            }
        }

        dialog.setView(contentView)
        alertDialog = dialog.create()
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Once shown, the width is set to 8/7 of the decor view height, so a height of 700 px
        // gives 800 px. Any exception is swallowed, leaving the default layout.
        alertDialog?.setOnShowListener {
            try {
                val params = alertDialog?.window?.attributes!!
                // 设置 gravity（位置）
                params.gravity = Gravity.CENTER
                val height = alertDialog?.window?.decorView?.height!!
                val width = height * 8 / 7
                // 设置 width（宽度）
                params.width = width
                params.height = WindowManager.LayoutParams.WRAP_CONTENT
                val decorView = alertDialog?.window?.decorView
                decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                // 应用属性
                alertDialog?.window?.attributes = params
            } catch (e: Exception) {
            }
        }
        alertDialog?.show()
    }
}
