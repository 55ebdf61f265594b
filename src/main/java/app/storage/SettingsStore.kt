package app.storage

import android.content.Context
import android.content.SharedPreferences
import app.core.SdkContext

/**
 * Small persistent settings of the SDK, kept in the shared preferences of SdkContext.context,
 * which must be set.
 */
class SettingsStore {
    val landscapeKey: String = "keyboard_height_landscape"
    val portraitKey: String = "keyboard_height_portrait"

    /**
     * Looked up on each access, so a context set after construction is still picked up.
     */
    private val preferences: SharedPreferences
        get() = checkNotNull(SdkContext.context) { "SdkContext.context is not set" }
            .getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    /** The value stored under the key, or the default when there is none. */
    fun get(key: String, default: Int): Any = preferences.getInt(key, default)

    fun put(key: String, value: Int) {
        // apply writes to disk in the background; the new value is readable at once.
        preferences.edit().putInt(key, value).apply()
    }
}
