/*
 * Base for one login flow: doLogin stores the result callback, then runs the subclass's
 * loginDetail.
 */
package com.draviza.sdk.model

import android.app.Activity
import android.content.Intent

abstract class LoginOperation {
    abstract fun loginDetail()
    abstract fun activityResult(requestCode: Int, resultCode: Int, data: Intent?)

    lateinit var returnBack: (Any) -> Unit

    /**
     * returnBack is set before loginDetail runs; reading it before any doLogin call throws
     * UninitializedPropertyAccessException.
     */
    fun doLogin(callback: (Any) -> Unit): LoginOperation {
        returnBack = callback
        loginDetail()
        return this
    }

    /**
     * Returns false when no bbg_game_area string resource exists, since getIdentifier then returns
     * 0, or when its text differs from areaText.
     */
    fun checkArea(activity: Activity, areaText: String): Boolean {
        val id = activity.resources.getIdentifier("bbg_game_area", "string", activity.packageName)
        if (id != 0)
            if (activity.getString(id) == areaText)
                return true

        return false
    }
}
