/*
 * A singleton that shows custom toasts at the top of the screen and turns server response codes
 * into localized error messages. showNetError maps a code through getCodeText and shows the result
 * as a failure toast. showToast moves onto the activity's UI thread, inflates the toast layout and
 * sets its text. It then shows either the confirm icon or the close icon, depending on isChecked,
 * and always uses the long duration.
 */
package com.draviza.sdk.ui

import android.app.Activity
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.draviza.sdk.base.R
import com.draviza.sdk.model.ResponseCode

object ShowToast {
    fun showNetError(activity: Activity, code: Int) {
        showToast(activity, getCodeText(activity, code), false)
    }

    fun showToast(activity: Activity, text: String, isChecked: Boolean) {
        // Toast creation and view inflation must run on the main thread; posting here lets callers
        // invoke this from network or other background callbacks.
        activity.runOnUiThread {
             val toast = Toast(activity)
            val toastView =
                LayoutInflater.from(activity)
                    .inflate(R.layout.bbg_activity_inheritances_bind_toast, null)
            val errorTxt = toastView.findViewById<TextView>(R.id.tx_inheritance_toast)

            errorTxt.text = text

            // Exactly one of the two icons is visible: true shows the confirm icon and hides the
            // close icon, false does the reverse.
            if (isChecked) {
                toastView.findViewById<ImageView>(R.id.bbg_img_dialog_logo_confirm).visibility = View.VISIBLE
                toastView.findViewById<ImageView>(R.id.bbg_img_dialog_logo_close).visibility = View.GONE
            } else {
                toastView.findViewById<ImageView>(R.id.bbg_img_dialog_logo_confirm).visibility = View.GONE
                toastView.findViewById<ImageView>(R.id.bbg_img_dialog_logo_close).visibility = View.VISIBLE
            }

            toast.view = toastView
            // Gravity TOP with zero offsets pins the toast to the top edge rather than the default
            // bottom position.
            toast.setGravity(Gravity.TOP, 0, 0)
            toast.duration = Toast.LENGTH_LONG
            toast.show()
        }
    }

    /**
     * The branches are checked in order and the first matching constant picks the message, so if
     * two constants share a value, the earlier branch wins. Any unmatched code falls back to the
     * generic message. The numeric code is always appended in parentheses; for example, an
     * unmatched code 999 gives the generic text followed by "(999)".
     */
    fun getCodeText(activity: Activity, code: Int): String {
        // The whole if-else chain is evaluated inside the string template, so exactly one message
        // string is looked up per call before the code suffix is added.
        return "${ if (code == ResponseCode.SERVER_ERROR) activity.getString(R.string.bbg_text_login_error_toast_1)
        else if (code == ResponseCode.LOGIN_ERROR_510004) activity.getString(R.string.bbg_text_login_error_toast_510004)
        else if (code == ResponseCode.LOGIN_ERROR_510016) activity.getString(R.string.bbg_text_login_error_toast_510016)
        else if (code == ResponseCode.LOGIN_ERROR_510018) activity.getString(R.string.bbg_text_login_error_toast_510018)
        else if (code == ResponseCode.LOGIN_ERROR_560109) activity.getString(R.string.bbg_text_login_error_toast_560109)
        else if (code == ResponseCode.LOGIN_ERROR_560110) activity.getString(R.string.bbg_text_login_error_toast_560110)
        else if (code == ResponseCode.LOGIN_ERROR_560111) activity.getString(R.string.bbg_text_login_error_toast_560111)
        else if (code == ResponseCode.LOGIN_ERROR_560112) activity.getString(R.string.bbg_text_login_error_toast_560112)
        else if (code == ResponseCode.LOGIN_ERROR_200006) activity.getString(R.string.bbg_text_login_error_toast_200006)
        else if (code == ResponseCode.LOGIN_ERROR_200019) activity.getString(R.string.bbg_text_login_error_toast_200019)
        else if (code == ResponseCode.LOGIN_ERROR_200026) activity.getString(R.string.bbg_text_login_error_toast_200026)
        else if (code == ResponseCode.LOGIN_ERROR_200105) activity.getString(R.string.bbg_text_login_error_toast_200105)
        else if (code == ResponseCode.LOGIN_ERROR_200071) activity.getString(R.string.bbg_text_login_error_toast_200071)
        else if (code == ResponseCode.LOGIN_ERROR_200072) activity.getString(R.string.bbg_text_login_error_toast_200072)
        else if (code == ResponseCode.LOGIN_ERROR_200073) activity.getString(R.string.bbg_text_login_error_toast_200073)
        else if (code == ResponseCode.LOGIN_ERROR_200074) activity.getString(R.string.bbg_text_login_error_toast_200074)
        else if (code == ResponseCode.LOGIN_ERROR_200115) activity.getString(R.string.bbg_text_login_error_toast_200115)
        else if (code == ResponseCode.LOGIN_ERROR_200029) activity.getString(R.string.bbg_text_login_error_toast_200029)
        else if (code == ResponseCode.LOGIN_ERROR_120005) activity.getString(R.string.bbg_text_login_error_toast_120005)
        else if (code == ResponseCode.LOGIN_ERROR_110004) activity.getString(R.string.bbg_text_login_error_toast_110004)
        else if (code == ResponseCode.LOGIN_ERROR_110017) activity.getString(R.string.bbg_text_login_error_toast_110017)
        else activity.getString(R.string.bbg_text_login_error_toast_normal)}(${code})"
    }
}
