/*
 * Holds one progress dialog for the whole process in a shared field. show replaces the held dialog
 * with a new one on the given activity, and dismiss closes it and clears the field.
 */
package com.draviza.sdk.ui

import android.app.Activity
import android.app.ProgressDialog

import com.draviza.sdk.common.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object LoadingDialog {
    private var mLoadingDialog: ProgressDialog? = null
     fun show(context: Activity) {
        show(context, "")
    }
    fun show(context: Activity, msg:String) {
        show(context, msg, false)
    }
    fun show(context: Activity, msg:String, cancelable:Boolean) {
        // Main.immediate runs the block at once when already on the main thread and posts it there
        // otherwise. A finishing or destroyed activity gets no dialog.
        GlobalScope.launch(Dispatchers.Main.immediate) {
            if (context.isFinishing || context.isDestroyed) {
            } else {
                try {
                    if (mLoadingDialog != null) {
                        dismiss()
                    }
                } catch (e: Exception) {
                }
                mLoadingDialog = ProgressDialog(context)
                if(msg.isEmpty()) {
                    mLoadingDialog?.setMessage(context.getString(R.string.bbg_tips_loading))
                } else {
                    mLoadingDialog?.setMessage(msg)
                }
                mLoadingDialog?.setCancelable(cancelable)
                mLoadingDialog?.show()
            }
        }
    }

    fun dismiss() {
        if (mLoadingDialog == null) {
            return
        }
        try {
            // The field is cleared only when the dialog was showing. A held dialog that is not
            // showing stays referenced until the next show overwrites it.
            if (mLoadingDialog!!.isShowing) {
                mLoadingDialog?.dismiss()
                mLoadingDialog = null
            }
        } catch (e: Exception) {
        }
    }
}
