/*
 * Builds a self-styled Naver login button. Init sets its logo, padding, font, colours, background
 * and text. The first layout that finds margin-capable layout params gives it 8dp side margins and
 * a 16dp bottom margin, then asks for a new layout.
 */
package com.draviza.sdk.naver

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

class NaverButton(context: Context) : AppCompatTextView(context) {

    /**
     * True from init until the margins are applied, so the margins and requestLayout run once
     * rather than on every layout pass.
     */
    private var isSetMargins = false

    init {
        minEms = 15
        gravity = Gravity.CENTER
        setCompoundDrawablesWithIntrinsicBounds(
            context.resources.getDrawable(R.mipmap.bbg_naver_btn_logo),
            null,
            null,
            null
        )
        setPadding(dp2px(16), dp2px(10), dp2px(16), dp2px(10))
        setTextColor(resources.getColor(R.color.white))
        typeface = ResourcesCompat.getFont(context, R.raw.roboto_medium)
        setBackgroundResource(R.drawable.bbg_naver_btn_bg)
        setText(R.string.bbg_text_naver_login)
        isSetMargins = true
    }

    override fun layout(l: Int, t: Int, r: Int, b: Int) {
        super.layout(l, t, r, b)
        if (isSetMargins && layoutParams is ViewGroup.MarginLayoutParams) {
            val layoutParams = layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(dp2px(8), 0, dp2px(8), dp2px(16)) //设置外边距
            requestLayout()
            isSetMargins = false
        }
    }

    /**
     * Converts dp to pixels with the screen density and truncates the result; e.g. 10dp at density
     * 2.625 gives 26.25, so 26.
     */
    private fun dp2px(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }
}
