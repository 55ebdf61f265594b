package app.keyboard

import android.content.Context
import android.graphics.Point
import android.view.Display
import android.view.WindowManager
import app.core.SdkContext

/**
 * The screen the SDK's context (SdkContext.context, which must be set) is shown on. Sizes are in
 * pixels and read anew on each access, so they follow rotations.
 */
class CurrentScreen private constructor() {
    /**
     * Throws IllegalStateException on every access while SdkContext.context is null.
     */
    val context: Context
        get() = checkNotNull(SdkContext.context) { "SdkContext.context is not set" }

    /** The size available to the app, without the system bars the display reserves. */
    val visibleSize: Point
        get() = Point().also { display.getSize(it) }

    /** The full size of the display. */
    val realSize: Point
        get() = Point().also { display.getRealSize(it) }

    /**
     * defaultDisplay is deprecated on newer API levels.
     */
    @Suppress("DEPRECATION")
    private val display: Display
        get() = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay

    companion object {
        /**
         * One shared instance; it holds no state, so every property reads the current context.
         */
        private val instance = CurrentScreen()

        fun getInstance(): CurrentScreen = instance
    }
}
