package app.core

import android.content.Context

/**
 * The context the SDK works in (the game's activity or its application). The host sets it before
 * using the keyboard detector or the jackpot log sender; it stays null until then.
 */
object SdkContext {
    @JvmField
    var context: Context? = null
}
