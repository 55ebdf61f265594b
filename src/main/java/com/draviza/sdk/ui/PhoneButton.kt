/*
 * A text view styled as a phone login button: the init block sets its width, background, padding,
 * leading icon, centered text, color and font, then arms a one-shot flag. On the first layout pass
 * where the parent gives margin-capable layout params, layout sets dp-based side and bottom
 * margins and then clears the flag.
 */
package com.draviza.sdk.ui

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat

import com.draviza.sdk.area.tw.R

class PhoneButton(context: Context) : AppCompatTextView(context) {
    private var isSetMargins = false

    init {
        minEms = 15
        setBackgroundResource(R.drawable.bbg_activity_tw2_bind_phone_bg)
        setPadding(dp2px(16), dp2px(10), dp2px(16), dp2px(10))
        setCompoundDrawablesWithIntrinsicBounds(context.resources.getDrawable(R.mipmap.bbg_activity_bind_phone), null, null, null)
        gravity = Gravity.CENTER
        setText(R.string.bbg_text_login_with_phone)
        setTextColor(resources.getColor(R.color.black))
        typeface = ResourcesCompat.getFont(context, R.raw.roboto_medium)
        isSetMargins = true
    }

    override fun layout(l: Int, t: Int, r: Int, b: Int) {
        super.layout(l, t, r, b)
        // The flag is armed in init, so the margins are set on the first qualifying layout pass
        // and not overwritten on later passes.
        if (isSetMargins && layoutParams is ViewGroup.MarginLayoutParams) {
            (layoutParams as ViewGroup.MarginLayoutParams).setMargins(
                dp2px(8), 0, dp2px(8), dp2px(16)
            )
            // The margins change after this view's bounds are already placed, so another layout
            // pass is needed for them to take effect.
            requestLayout()
            isSetMargins = false
        }
    }

    private fun dp2px(dp: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        dp.toFloat(),
        resources.displayMetrics
    ).toInt()
}
