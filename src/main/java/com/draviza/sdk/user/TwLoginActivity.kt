/*
 * Picks how a login starts when this screen is created. If a current login user is saved in
 * preferences, it logs in again at once with the matching operation and never sets a layout; if
 * not, it builds the login screen, adding provider buttons to one layout and wiring guest and
 * account login. Each path passes a LoginOperation to goToLogin with false, except the account
 * button, which opens BBGLoginActivity and finishes.
 */
package com.draviza.sdk.user

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.bbg.BBGLogin
import com.draviza.sdk.common.CurrentUserLogin
import com.draviza.sdk.facebook.FacebookButton
import com.draviza.sdk.facebook.FacebookLogin
import com.draviza.sdk.google.GoogleButton
import com.draviza.sdk.google.GoogleLogin
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.SharePrefUtil

class TwLoginActivity : BaseLoginActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    private fun init() {
        // Only a stored CurrentLoginUser counts as a saved login; any other object, null included,
        // shows the login screen.
        when (val savedUser = SharePrefUtil.readObject(this@TwLoginActivity, "sp_current_login_user")) {
            is CurrentLoginUser -> {//user in
                if (savedUser.openType.equals(OpenType.HUAWEI)) {
                    huaweiLogin()
                } else {
                    if (savedUser.openType.equals(OpenType.DRAVIZA)) {
                        // Account logins replay the saved account and password; both use !!, so a
                        // saved DRAVIZA user missing either one throws.
                        goToLogin(BBGLogin(this@TwLoginActivity, savedUser.account!!, savedUser.password!!), false)
                    } else {
                        // Any type other than HUAWEI and DRAVIZA resumes through CurrentUserLogin.
                        goToLogin(CurrentUserLogin(this@TwLoginActivity), false)
                    }
                }
            }
            else -> {//new user
                setContentView(R.layout.bbg_activity_tw_login)
                val facebook = FacebookButton(this)
                facebook.setOnClickListener {
                    goToLogin(FacebookLogin(this@TwLoginActivity), false)
                }
                val google = GoogleButton(this)
                google.setOnClickListener {
                    goToLogin(GoogleLogin(this@TwLoginActivity), false)
                }
                val layout = findViewById<LinearLayout>(R.id.login_mode_layout)
                getStringId(this, "bbg_game_area")?.let {
                    // The Huawei button appears only when the bbg_game_area string exists
                    // (non-zero id) and equals "htHuawei"; the class is loaded by name, so if it
                    // or its constructor is absent the exception is logged and the other buttons
                    // still show.
                    if (it != 0 && this.getString(it).equals("htHuawei")) {
                        try {
                            val clazz = Class.forName("com.draviza.sdk.huawei.HuaweiButton")
                            val constructor = clazz.getConstructor(
                                Context::class.java
                            )
                            val huawei = constructor.newInstance(this) as TextView
                            huawei.setOnClickListener {
                                huaweiLogin()
                            }
                            huawei.run {
                                // Added before Facebook and Google, so it comes first in the
                                // layout.
                                layout.addView(this)
                            }
                        } catch (e: Exception) {
                            LogUtil.e(e.message.toString())
                        }
                    }
                }
                layout.addView(facebook)
                layout.addView(google)
                val guestLogin = findViewById<TextView>(R.id.guest_login_btn)
                guestLogin.setOnClickListener { goToLogin(
                    GuestLogin(
                        this@TwLoginActivity
                    ), false) }
                val accountLoginBtn: TextView = findViewById(R.id.bbg_login_btn)
                accountLoginBtn.setOnClickListener {
                    // Finishing keeps this screen from staying under the account login screen.
                    startActivity(Intent(this, BBGLoginActivity::class.java))
                    finish()
                }
            }
        }
    }

    fun huaweiLogin() {
        // No try wraps this path, so a missing class or constructor throws to the caller, and an
        // instance that is not a LoginOperation fails the cast below.
        val clazz = Class.forName("com.draviza.sdk.huawei.HuaweiLogin")
        val constructor = clazz.getConstructor(
            Activity::class.java
        )
        val huaweiLogin = constructor.newInstance(this)
        goToLogin(huaweiLogin as LoginOperation, false)
    }
}
