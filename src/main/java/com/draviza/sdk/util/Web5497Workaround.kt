package com.draviza.sdk.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

/**
 * Works around Android bug 5497: in a full-screen activity, adjustResize does nothing, so the soft
 * keyboard covers the lower part of the page (the FAQ web form). Once installed, the activity's
 * content view is shrunk to the part of the screen the keyboard leaves visible, and given its
 * own height back when the keyboard goes away.
 */
object Web5497Workaround {

    /**
     * Call after setContentView.
     */
    @JvmStatic
    fun assistActivity(activity: Activity) {
        // Before setContentView there is no child, and nothing is installed.
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val child = content.getChildAt(0) ?: return
        // Registers itself on the view tree in init, which keeps it alive; no reference is kept
        // here.
        Resizer(child)
    }

    private class Resizer(private val child: View) : ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * The height given back when the keyboard hides; MATCH_PARENT when the child has no params
         * yet.
         */
        private val originalHeight = child.layoutParams?.height ?: ViewGroup.LayoutParams.MATCH_PARENT
        /**
         * Starts at 0, so the first layout pass always gets through.
         */
        private var usableHeightPrevious = 0
        private val frame = Rect()
        private val location = IntArray(2)

        init {
            child.viewTreeObserver.addOnGlobalLayoutListener(this)
        }

        override fun onGlobalLayout() {
            val params = child.layoutParams ?: return
            // The visible display frame is the window area the keyboard does not cover.
            child.getWindowVisibleDisplayFrame(frame)
            val usableHeightNow = frame.bottom - frame.top
            // Only a change in visible height counts. This also keeps requestLayout from
            // retriggering the work on every pass.
            if (usableHeightNow == usableHeightPrevious) return
            usableHeightPrevious = usableHeightNow

            val fullHeight = child.rootView.height
            // More than a quarter of the root hidden counts as a keyboard; smaller changes such as
            // a status bar keep the original height.
            val keyboardHeight = fullHeight - usableHeightNow
            // E.g. root 2000, visible 1100: 900 > 500, keyboard shown. Frame bottom 1100 with the
            // child's top at 80 gives 1020.
            val newHeight = if (keyboardHeight > fullHeight / 4) {
                // Keyboard shown: the content ends where the visible frame ends.
                child.getLocationOnScreen(location)
                (frame.bottom - location[1]).coerceAtLeast(0)
            } else {
                originalHeight
            }
            // Compared first, since requestLayout starts another layout pass and another call
            // here.
            if (params.height != newHeight) {
                params.height = newHeight
                child.requestLayout()
            }
        }
    }
}
