/*
 * Builds a text view styled as a Google sign-in button, with logo, padding, font, background and
 * label set in code. On the first layout where its parent has given it margin layout params, it
 * also applies fixed margins, once.
 */
package com.draviza.sdk.google

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

class GoogleButton(context: Context) : AppCompatTextView(context) {
    /**
     * True from construction until margins have been applied; layout clears it, so the margins and
     * requestLayout run only once.
     */
    private var isSetMargins = false

    init {
        minEms = 15
        gravity = Gravity.CENTER
        setCompoundDrawablesWithIntrinsicBounds(
            context.resources.getDrawable(R.mipmap.bbg_google_btn_logo),
            null, null, null
        )
        setPadding(dp2px(16), dp2px(10), dp2px(16), dp2px(10))
        setTextColor(resources.getColor(R.color.black))
        typeface = ResourcesCompat.getFont(context, R.raw.roboto_medium)
        setBackgroundResource(R.drawable.bbg_google_btn_bg)
        setText(R.string.bbg_text_google_login)
        isSetMargins = true
    }

    override fun layout(l: Int, t: Int, r: Int, b: Int) {
        super.layout(l, t, r, b)
        if (isSetMargins) {
            if (layoutParams is ViewGroup.MarginLayoutParams) {
                (layoutParams as ViewGroup.MarginLayoutParams).setMargins(
                    dp2px(8), 0, dp2px(8), dp2px(16)
                )
                // The margins change after this layout pass, so another pass is requested. The
                // flag cleared next keeps that pass from repeating this block.
                requestLayout()
                isSetMargins = false
            }
        }
    }

    /**
     * Converts dp to pixels for the display density, truncated by toInt; for example, 16 dp at
     * density 2.0 gives 32 px.
     */
    private fun dp2px(dp: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics
    ).toInt()
}
