/*
 * Builds a login button entirely in code: the init block sets width, centering, a leading logo,
 * padding, text color, font, background and label. Margins are not set there, because no layout
 * params are attached yet. Instead, the flag set at the end of init makes the first layout pass
 * with margin params apply them once.
 */
package com.draviza.sdk

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.draviza.sdk.twitter.R

/**
 * Twitter login button
 *
 */
class TwitterButton(context: Context) : AppCompatTextView(context) {
    private var isSetMargins = false


    init {
        this.minEms = 15
        this.gravity = Gravity.CENTER
        this.setCompoundDrawablesWithIntrinsicBounds(
            context.resources.getDrawable(R.mipmap.bbg_twitter_btn_logo),
            null,
            null,
            null
        )
        this.setPadding(dp2px(16), dp2px(10), dp2px(16), dp2px(10))
        this.setTextColor(resources.getColor(R.color.white))
        this.typeface = ResourcesCompat.getFont(context, R.raw.roboto_medium)
        this.setBackgroundResource(R.drawable.bbg_twitter_btn_bg)
        this.setText(R.string.bbg_text_x_login)
        this.isSetMargins = true
    }

    override fun layout(l: Int, t: Int, r: Int, b: Int) {
        super.layout(l, t, r, b)

        // Apply the margins once, on the first layout with margin params.
        if (isSetMargins && this.layoutParams is ViewGroup.MarginLayoutParams) {
            (this.layoutParams as ViewGroup.MarginLayoutParams).setMargins(
                dp2px(8),
                0,
                dp2px(8),
                dp2px(16)
            )
            // Requests another pass so the new margins take effect, and clearing the flag keeps
            // that pass from repeating the work. If the params are not margin params, the flag
            // stays set and every layout checks again.
            this.requestLayout()
            this.isSetMargins = false
        }
    }

    /**
     * Scales by display density and truncates. At density 2.75, 10dp is 27.5 and becomes 27, while
     * 16dp becomes 44.
     */
    private fun dp2px(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp*1.0f, this.resources.displayMetrics
        ).toInt()
    }
}
