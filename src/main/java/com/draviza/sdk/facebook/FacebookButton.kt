/*
 * Styles a text view as a Facebook login button, setting its background, padding, left logo,
 * centred text, white colour and Roboto Medium font in init. Margins need layout params from the
 * parent, which init does not have yet, so the first layout pass sets them and asks for another
 * layout.
 */
package com.draviza.sdk.facebook

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

class FacebookButton(context: Context) : AppCompatTextView(context) {
    private var isSetMargins = false

    init {
        this.minEms = 15
        this.setBackgroundResource(R.drawable.bbg_facebook_btn_bg)
        this.setPadding(dp2px(16), dp2px(10), dp2px(16), dp2px(10))
        this.setCompoundDrawablesWithIntrinsicBounds(
                context.resources.getDrawable(R.mipmap.bbg_facebook_btn_logo),
                null, null, null)
        this.gravity = Gravity.CENTER
        this.setText(R.string.bbg_text_facebook_login)
        this.setTextColor(resources.getColor(R.color.white))
        this.typeface = ResourcesCompat.getFont(context, R.raw.roboto_medium)
        isSetMargins = true
    }

    override fun layout(l: Int, t: Int, r: Int, b: Int) {
        super.layout(l, t, r, b)
        // The flag is cleared only once margin params are found, so margins are applied a single
        // time. Without margin params the check runs again on every layout.
        if (isSetMargins && layoutParams is ViewGroup.MarginLayoutParams) {
            val params = layoutParams as ViewGroup.MarginLayoutParams
            val leftRight = dp2px(8)
            val bottom = dp2px(16)
            params.setMargins(leftRight, 0, leftRight, bottom)
            requestLayout()
            isSetMargins = false
        }
    }

    /**
     * Converts dp to whole pixels using the display density, dropping any fraction. For example,
     * 10 dp at density 2.0 gives 20 px.
     */
    private fun dp2px(dp: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()
    }
}
