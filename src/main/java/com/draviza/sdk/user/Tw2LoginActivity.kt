/*
 * Builds a full-screen login-method picker whose buttons come from a dot-separated list,
 * "google.facebook.phone" by default, which a string resource named bbg_game_login can replace.
 * onCreate calls setLayout, which sets up the title bar and shows a back button only when a
 * remembered-user list is stored. setLayout then calls addLogin to add or reveal the buttons, and
 * finally creates a Tw2LoginReceiver, which onDestroy detaches. Each button calls
 * ConnectAccount.login with an OpenType, and activity results are passed on to
 * ConnectAccount.onActivityResult.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.draviza.sdk.TwitterButton
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.area.Tw2LoginReceiver
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.facebook.FacebookButton
import com.draviza.sdk.google.GoogleButton
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.ConfirmDialog
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.SharePrefUtil

open class Tw2LoginActivity : BaseLoginActivity() {
    open var sdkEventReceiver: SDKEventReceiver? = null
    var facebookBtn: FacebookButton? = null

    /**
     * Token order sets the order in which buttons are added, so the default adds Google, then
     * Facebook, then reveals the phone button.
     */
    open var bbg_game_login: String = "google.facebook.phone"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLayout()
    }

    open fun setLayout() {

        // This must run before setContentView, because Android rejects window features requested
        // after content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.bbg_activity_tw2_login)

        findViewById<ImageView>(R.id.bbg_layout_title_img_close).visibility = View.GONE
        findViewById<TextView>(R.id.bbg_layout_title_text).text =
            getString(R.string.bbg_title_login_mode_select)

        // Show the back button only when remembered users exist
        val list = SharePrefUtil.readObject(this, "sp_remember_user_list")
        // A missing entry or an empty list keeps the back button hidden; the stored object is cast
        // to a list.
        if (list != null) {
            val users = (list as MutableList<*>)
            if (users.size > 0) {

                findViewById<ImageView>(R.id.bbg_layout_title_img_back).apply {
                    visibility = View.VISIBLE
                    setOnClickListener {
                        goBack()
                    }
                }
            }
        }

        val layout = findViewById<ViewGroup>(R.id.bba_layout_dialog_account_layout)
        addLogin(layout)

        sdkEventReceiver = Tw2LoginReceiver(this)
    }

    open fun addLogin(layout: ViewGroup) {
        // Only a nonzero resource id replaces the default, so an app can set "guest.google" to
        // reveal the guest button and add a Google button.
        val id = getStringId(this, "bbg_game_login")
        if (id != 0) {
            bbg_game_login = getString(id)
        }

        // Each token is handled in turn; "google.x" adds a Google button, then calls
        // addOtherLogin("x"). A repeated token runs its handler again, and an empty segment such
        // as in "a..b" passes "" to addOtherLogin.
        bbg_game_login.split(".").forEach {
            when(it) {
                "google" -> addGoogleLogin(layout)
                "facebook" -> addFacebookLogin(layout)
                "twitter" -> addTwitterLogin(layout)
                "guest" -> addGuestLogin(layout)
                "phone" -> addPhoneLogin(layout)
                else -> addOtherLogin(it, layout)
            }
        }
    }

    // Hook for subclasses to add further login types
    open fun addOtherLogin(type: String, layout: ViewGroup) {

    }

    open fun addTwitterLogin(layout: ViewGroup) {
        val twitterBtn = TwitterButton(this)
        twitterBtn.setOnClickListener {
            // Login starts only when UIUtils.isOneClick() returns true.
            if (UIUtils.isOneClick()) {
                ConnectAccount.login(this, OpenType.TWITTER)
            }
        }
        layout.addView(twitterBtn)
    }

    open fun addGoogleLogin(layout: ViewGroup) {
        val googleBtn = GoogleButton(this)
        googleBtn.setOnClickListener {
            if (UIUtils.isOneClick()) {
                ConnectAccount.login(this, OpenType.GOOGLE)
            }
        }
        layout.addView(googleBtn)
    }

    open fun addFacebookLogin(layout: ViewGroup) {
        // Only the Facebook button is kept in a field, so a repeated "facebook" token leaves it
        // pointing at the last button added.
        facebookBtn = FacebookButton(this)
        facebookBtn?.setOnClickListener {
            if (UIUtils.isOneClick()) {
                ConnectAccount.login(this, OpenType.FACEBOOK)
            }
        }
        layout.addView(facebookBtn)
    }

    open fun addGuestLogin(layout: ViewGroup) {
        // Guest and phone reveal views already in the layout instead of adding to it, so their
        // position does not follow token order. Guest login starts only after the dialog's confirm
        // callback runs.
        findViewById<View>(R.id.bbg_layout_account_btn_guest).visibility = View.VISIBLE
        findViewById<View>(R.id.bbg_layout_account_btn_guest).setOnClickListener {
            val title = getString(R.string.bbg_text_login_device)
            val content = getString(R.string.bbg_text_guest_login_tips)
            ConfirmDialog.showDialogWithCallBack(this, title, content) {
                ConnectAccount.login(this, OpenType.DEVICE)
            }
        }
    }

    open fun addPhoneLogin(layout: ViewGroup) {
        findViewById<View>(R.id.bbg_layout_account_btn_phone).visibility = View.VISIBLE
        findViewById<View>(R.id.bbg_layout_account_btn_phone).setOnClickListener {
            if (UIUtils.isOneClick()) {
                ConnectAccount.login(this, OpenType.MOBILE)
            }
        }
    }

    open fun goBack() {
        // Replaces this screen with the recent-users screen rather than stacking on top of it.
        startActivity(Intent(this, Tw2RecentActivity::class.java))
        finish()
    }

    // Back key is ignored on this screen
    override fun onBackPressed() {
    }

    override fun onDestroy() {
        // Detached before super.onDestroy and then cleared, so the receiver is released once the
        // activity is destroyed.
        sdkEventReceiver?.detach()
        sdkEventReceiver = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes results from login screens opened through ConnectAccount.login back to
        // ConnectAccount, after the base class has handled them.
        ConnectAccount.onActivityResult(requestCode, resultCode, data)
    }

}
