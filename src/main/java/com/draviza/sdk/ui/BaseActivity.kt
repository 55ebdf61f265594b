/*
 * Base activity that applies the locale from BBGLanguage to the context before it is attached. It
 * also hides the system bars in sticky immersive mode and keeps the font scale at its default. A
 * region string resource, read in onCreate, sets isCnArea. Subclasses also get helpers for toasts,
 * the soft keyboard and dp conversion.
 */
package com.draviza.sdk.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.draviza.sdk.model.BBGLanguage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Locale

open class BaseActivity: AppCompatActivity() {

    /**
     * Becomes true only when a string resource named bbg_game_region exists and equals "000086".
     * Otherwise it keeps its false default.
     */
    var isCnArea = false

    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(wrap(newBase))
    }
    /**
     * A null context is wrapped as it is. For Hong Kong, Taiwan and Macau locales the country is
     * dropped, so zh_TW becomes plain zh. On API 17 and above the wrapper holds a new
     * configuration context; below that the existing resources are updated in place.
     */
    private fun wrap(context: Context?): ContextWrapper {
        var result = context
        if (result != null) {
            val config: Configuration = result.resources.configuration
            var sysLocale: Locale = BBGLanguage.getLanguage()
            // 港澳台地区只保留语言部分
            if (sysLocale.country == "HK" || sysLocale.country == "TW" || sysLocale.country == "MO") {
                sysLocale = Locale(sysLocale.language)
            }
            // This also changes the JVM default locale for the whole process, not just this
            // activity.
            Locale.setDefault(sysLocale)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocale(sysLocale)
            } else {
                config.locale = sysLocale
            }
            result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                result.createConfigurationContext(config)
            } else {
                result.resources.updateConfiguration(config, result.resources.displayMetrics)
                return ContextWrapper(result)
            }
            return ContextWrapper(result)
        }
        return ContextWrapper(result)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The same immersive flags are set on both the window attributes and the decor view. The
        // sticky flag lets bars that the user swipes into view hide again by themselves.
        val attributes = window.attributes
        attributes.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                ) or (
                View.SYSTEM_UI_FLAG_FULLSCREEN
                ) or (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                ) or (
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                ) or (
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                ) or (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
        // On API 28 and above, content may extend into display cutouts on the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        this.window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                ) or (
                View.SYSTEM_UI_FLAG_FULLSCREEN
                ) or (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                ) or (
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                ) or (
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                ) or (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                )
        // getStringId returns 0 for a missing resource, and takeIf filters that out so getString
        // is never called with 0.
        getStringId(this,"bbg_game_region").takeIf {
            it != 0
        }?.let {
            if (getString(it) == "000086") {
                isCnArea = true
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        val scale: Float = newConfig.fontScale
        if (1.0f != scale) {
            // Reading resources calls the overridden getResources, which resets a non-default font
            // scale before super handles the new configuration.
            resources
        }
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Any font scale other than 1.0 is replaced by a fresh default Configuration. For example, a
     * system scale of 1.3 still yields text sized as at 1.0.
     */
    override fun getResources(): Resources {
        val res: Resources = super.getResources()
        if (1.0f != res.configuration.fontScale) { //非默认值
            val config = Configuration()
            config.setToDefaults() //设置默认
            res.updateConfiguration(config, res.getDisplayMetrics())
        }
        return res
    }

    /**
     * Builds a tag such as en-US from BBGLanguage's language and country. Lollipop and above use
     * toLanguageTag, earlier versions join with a hyphen, and any exception yields en-US.
     */
    fun getCurrentLocale(context: Context): String{
        return try {
            val locale: Locale = BBGLanguage.getLanguage()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Locale(locale.language, locale.country).toLanguageTag()
            } else {
                "${locale.language}-${locale.country}"
            }
        } catch (e: Exception) {
            "en-US"
        }
    }
    fun getStringId(context: Context, name: String): Int {
        // Looks the name up among string resources in the context's own package and returns 0 when
        // there is none.
        return context.resources.getIdentifier(name,"string",context.packageName)
    }

    /**
     * 提示
     */
    @Deprecated("This function will be deprecated!")
    open fun showToast(string: String) {
        // Launching on the main dispatcher lets callers on any thread show the toast.
        GlobalScope.launch(Dispatchers.Main) {
            Toast.makeText(this@BaseActivity, string, Toast.LENGTH_LONG).show()
        }
    }

    fun showToastInfo(info: String) {
        // showToastInfo and showErrorToast both delegate to ShowToast and differ only in the flag:
        // true for info, false for errors.
        ShowToast.showToast(this, info, true)
    }

    fun showErrorToast(error: String) {
        ShowToast.showToast(this, error, false)
    }

    /**
     * 隐藏软键盘
     */
    open fun hideKeyboard(view: View) {
        val imm = this.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard attached to the window that holds the given view.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * For example, at density 2.0, 16 dp gives 32 px. toInt truncates, so 1 dp at density 1.5
     * gives 1.
     */
    fun dp2px(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }
}
