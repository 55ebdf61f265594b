// Stand-in for the Naver login SDK (com.navercorp.nid): the store of the login's tokens. It keeps them in the app's
// SharedPreferences ("nid_oauth", not encrypted: there is nothing secret here) once a context is given, and in
// memory before that.
package com.navercorp.nid.oauth

import android.content.Context
import android.content.SharedPreferences

object EncryptedPreferences {
    private var prefs: SharedPreferences? = null
    private val memory = HashMap<String, String>()

    @JvmStatic
    fun setContext(context: Context) {
        val p = context.applicationContext.getSharedPreferences("nid_oauth", Context.MODE_PRIVATE)
        synchronized(this) {
            if (prefs == null && memory.isNotEmpty()) {
                val editor = p.edit()
                memory.forEach { (k, v) -> editor.putString(k, v) }
                editor.apply()
                memory.clear()
            }
            prefs = p
        }
    }

    @Synchronized
    internal fun getString(key: String): String? = prefs?.getString(key, null) ?: memory[key]

    @Synchronized
    internal fun setString(key: String, value: String) {
        val p = prefs
        if (p != null) p.edit().putString(key, value).apply() else memory[key] = value
    }

    @Synchronized
    internal fun remove(key: String) {
        prefs?.edit()?.remove(key)?.apply()
        memory.remove(key)
    }
}
