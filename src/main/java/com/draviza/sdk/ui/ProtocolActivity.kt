/*
 * An activity that shows a confirmation dialog as soon as it is created. The dialog's message is a
 * localized sentence that embeds the privacy and protocol link texts. Each link span opens a web
 * dialog for a URL built by filling the current locale into a string resource. Subclasses can
 * replace the dialog or the close behavior; the default closeDialog ends the activity.
 */
package com.draviza.sdk.ui

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import com.draviza.sdk.area.base.R

open class ProtocolActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showProtocolDialog(this)
    }

    open fun showProtocolDialog(activity: Activity) {
        val privacyText = activity.getString(R.string.bbg_text_dialog_confirm_protocol_text_privacy)
        val protocolText =
            activity.getString(R.string.bbg_text_dialog_confirm_protocol_text_protocol)
        val fullText =
            activity.getString(R.string.bbg_text_dialog_confirm_protocol_text, privacyText, protocolText)

        val spannableString = SpannableString(fullText)

        // The locale is passed as a format argument, so each URL string resource must contain a
        // placeholder for it.
        val currentLocale = getCurrentLocale(activity)
        var url = activity.getString(
            R.string.bbg_text_dialog_confirm_protocol_text_privacy_url,
            currentLocale
        )
        // The span covers the first occurrence of the privacy text, so the sentence resource must
        // contain that text exactly as the separate privacy string gives it.
        spannableString.setSpan(
            ClickText(activity, privacyText, url),
            fullText.indexOf(privacyText),
            fullText.indexOf(privacyText) + privacyText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        url = activity.getString(
            R.string.bbg_text_dialog_confirm_protocol_text_protocol_url,
            currentLocale
        )
        // The url variable is reused, but each ClickText has already captured its own URL, so the
        // privacy span keeps the privacy address.
        spannableString.setSpan(
            ClickText(activity, protocolText, url),
            fullText.indexOf(protocolText),
            fullText.indexOf(protocolText) + protocolText.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        val title = activity.getString(R.string.bbg_text_dialog_confirm_protocol_title)
        ConfirmDialog.showDialog(activity, title, spannableString, false)
    }

    open fun closeDialog() {
        finish()
    }

    /**
     * A clickable span that draws its text blue and underlined and opens a web dialog with its own
     * title and URL when tapped.
     */
    class ClickText(
        var activity: Activity,
        var title: String,
        var url: String
    ) : ClickableSpan() {

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.BLUE
            ds.isUnderlineText = true
        }

        override fun onClick(widget: View) {
            // Routing through the UI thread makes sure the dialog is created on the main thread;
            // if the click is already on that thread, the block runs at once.
            activity.runOnUiThread {
                WebDialog.showWebDialog(activity, title, url)
            }
        }
    }
}
