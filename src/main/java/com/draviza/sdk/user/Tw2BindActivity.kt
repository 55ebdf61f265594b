/*
 * Shows the current user's linked sign-in providers and lets them link, unlink, switch account or
 * open the FAQ. onCreate reads the saved CurrentLoginUser and builds one button per name in the
 * dot-separated bbg_game_login list. It then registers sdkEventReceiver and asks ConnectAccount
 * for the binding status. updateStatus turns the static BindingStatus fields into the isBound
 * flags and button labels, and the click handlers branch on those flags. onDestroy detaches the
 * receiver, and onActivityResult hands results to ConnectAccount.
 */
package com.draviza.sdk.user

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import com.draviza.sdk.DraviZaKotlin
import com.draviza.sdk.DraviZaSdk
import com.draviza.sdk.TwitterButton
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.area.Tw2EventReceiver
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.facebook.FacebookButton
import com.draviza.sdk.google.GoogleButton
import com.draviza.sdk.model.BindingStatus
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.model.PhoneScenes
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.PhoneButton
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.SharePrefUtil

/**
 * @Description 绑定
 **/
open class Tw2BindActivity : BaseActivity() {

    /**
     * Built with this activity when the instance is created; registered in checkBindStatus, then
     * detached and set to null in onDestroy.
     */
    open var sdkEventReceiver: SDKEventReceiver? = Tw2EventReceiver(this)

    var facebookBtn: TextView? = null

    var googleBtn: TextView? = null

    /**
     * No method in this class assigns it, so updateStatus's ?. writes to it do nothing while it is
     * null.
     */
    var huaweiBtn: TextView? = null

    var phoneBtn: TextView? = null

    var twitterBtn: TextView? = null

    /**
     * The isBound flags are set only in updateStatus; until then they are false, so a click starts
     * a bind, not an unbind.
     */
    var isBoundFacebook = false

    var isBoundGoogle = false

    var isBoundHuawei = false

    var isBoundPhone = false

    var isBoundTwitter = false

    var currentLoginUser: CurrentLoginUser? = null

    /**
     * Fallback list used when no bbg_game_login string resource is found; its order is the button
     * order, so the default gives Google, Facebook, then Phone.
     */
    open var bbg_game_login: String = "google.facebook.phone"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.bbg_activity_tw2_bind)

        findViewById<TextView>(R.id.bbg_layout_title_text).text =
            getString(R.string.bbg_text_account_center)
        // If nothing stored is a CurrentLoginUser (for example null), currentLoginUser stays null
        // and the account text keeps its layout value.
        val storedUser = SharePrefUtil.readObject(this, "sp_current_login_user")
        if (storedUser is CurrentLoginUser) {
            currentLoginUser = storedUser

            findViewById<TextView>(R.id.bbg_layout_dialog_account_text).text =
                getString(R.string.bbg_text_activity_bind_account_id, storedUser.userId)
        }
        findViewById<ImageView>(R.id.bbg_layout_title_img_close).apply {
            // When the close icon loses focus and no other view took it, it asks for focus back.
            setOnFocusChangeListener(View.OnFocusChangeListener { v, hasFocus ->
                if (!hasFocus && !v.rootView.hasFocus()) {
                    v.requestFocus()//显式请求焦点
                    v.isFocusableInTouchMode = true
                    v.isFocusable = true
                }
            })
            // Padding is 8dp left and top and 16dp right and bottom, converted to pixels and
            // truncated; at density 2.0 that is 16 and 32 px.
            setPadding(
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    8f,
                    this.resources.displayMetrics
                ).toInt(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    8f,
                    this.resources.displayMetrics
                ).toInt(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    16f,
                    this.resources.displayMetrics
                ).toInt(),
                TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    16f,
                    this.resources.displayMetrics
                ).toInt()
            )
            setOnClickListener { finish() }
        }
        findViewById<TextView>(R.id.bbg_layout_dialog_account_faq).setOnClickListener {
            // The FAQ screen opens only when UIUtils.isOneClick() returns true; the target class
            // comes from DraviZaKotlin.faqClass, and the sdk_params extra this activity got is
            // passed along.
            if (UIUtils.isOneClick()) {
                startActivity(
                    Intent().setClassName(this, DraviZaKotlin.faqClass)
                        .putExtra(
                            "sdk_params",
                            intent.getSerializableExtra("sdk_params")
                        )
                )
            }
        }
        findViewById<TextView>(R.id.bbg_layout_dialog_account_switch).setOnClickListener {
            if (UIUtils.isOneClick()) {
                // Switching account clears the saved login user and role before publishing the
                // logout event, so anything reacting to it already sees no current user.
                SharePrefUtil.clearObject(this, "sp_current_login_user")
                SharePrefUtil.clearObject(this, "sp_role_info")
                EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_SUCCESS)
                // The recent-login screen is started before this one finishes, so the user lands
                // there rather than on the screen below.
                goToRecent()
                finish()
            }
        }
        val container = findViewById<ViewGroup>(R.id.bba_layout_dialog_account_layout)
        addLoginType(container)
        checkBindStatus()
    }

    open fun addLoginType(container: ViewGroup) {
        //获取sdk配置，动态显示可用登录方式
        @SuppressLint("DiscouragedApi")
        val id = getStringId(this, "bbg_game_login")
        // An id of 0 means no such resource, so the default list is kept.
        if (id != 0) {
            bbg_game_login = getString(id)
        }
        // Names other than the four handled go to addOtherLogin, which does nothing here;
        // "google..phone" yields an empty name, which takes that path too.
        val types = bbg_game_login.split(".").toTypedArray()
        for (t in types) {
            when (t) {
                "facebook" -> addFacebookLogin(container)
                "phone" -> addPhoneLogin(container)
                "google" -> addGoogleLogin(container)
                "twitter" -> addTwitterLogin(container)
                else -> addOtherLogin(t, container)
            }
        }
    }

    /*添加其他登录方式*/
    open fun addOtherLogin(type: String, container: ViewGroup) {}

    /*添加twitter登录*/
    open fun addTwitterLogin(container: ViewGroup) {
        val button = TwitterButton(this)
        button.setOnClickListener(View.OnClickListener {
            if (UIUtils.isOneClick()) {
                // Unbinding is only offered while LogUtil.isOpen is true; otherwise clicking a
                // bound provider just shows its current label as a toast.
                if (isBoundTwitter) {
                    if (LogUtil.isOpen) {
                        ConnectAccount.unbindAccount(this, OpenType.TWITTER)
                    } else {
                        showToastInfo(button.text.toString())
                    }
                } else {
                    ConnectAccount.bindAccount(this, OpenType.TWITTER)
                }
            }
        })
        twitterBtn = button
        container.addView(button)
    }

    /*添加google登录*/
    open fun addGoogleLogin(container: ViewGroup) {
        val button = GoogleButton(this)
        button.setOnClickListener(View.OnClickListener {
            if (UIUtils.isOneClick()) {
                if (isBoundGoogle) {
                    if (LogUtil.isOpen) {
                        ConnectAccount.unbindAccount(this, OpenType.GOOGLE)
                    } else {
                        showToastInfo(button.text.toString())
                    }
                } else {
                    ConnectAccount.bindAccount(this, OpenType.GOOGLE)
                }
            }
        })
        googleBtn = button
        container.addView(button)
    }

    /*添加手机登录*/
    open fun addPhoneLogin(container: ViewGroup) {
        val button = PhoneButton(this)
        button.setOnClickListener(View.OnClickListener {
            if (UIUtils.isOneClick()) {
                if (isBoundPhone) {
                    if (LogUtil.isOpen) {
                        // Phone uses phoneOperate with UNBIND or BIND scenes instead of
                        // unbindAccount and bindAccount.
                        ConnectAccount.phoneOperate(this, PhoneScenes.UNBIND)
                    } else {
                        showToastInfo(button.text.toString())
                    }
                } else {
                    ConnectAccount.phoneOperate(this, PhoneScenes.BIND)
                }
            }
        })
        phoneBtn = button
        container.addView(button)
    }

    /*添加facebook登录*/
    open fun addFacebookLogin(container: ViewGroup) {
        val button = FacebookButton(this)
        button.setOnClickListener(View.OnClickListener {
            if (UIUtils.isOneClick()) {
                if (isBoundFacebook) {
                    if (LogUtil.isOpen) {
                        ConnectAccount.unbindAccount(this, OpenType.FACEBOOK)
                    } else {
                        showToastInfo(button.text.toString())
                    }
                } else {
                    ConnectAccount.bindAccount(this, OpenType.FACEBOOK)
                }
            }
        })

        facebookBtn = button
        container.addView(button)
    }

    /**
     * 最近登录
     */
    open fun goToRecent() {
        val intent = Intent(this, Tw2RecentActivity::class.java)
        startActivity(intent)
    }

    /**
     * 获取绑定状态
     */
    fun checkBindStatus() {
        // The receiver is registered first, so it is listening when the status request goes out.
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(sdkEventReceiver)
        ConnectAccount.obtainBindingStatus(this)
    }

    open fun updateStatus() {
        // A null BindingStatus field means not linked; a linked one shows as the connected label
        // followed by the value in parentheses.
        isBoundFacebook = BindingStatus.FACEBOOK != null
        if (isBoundFacebook) {
            facebookBtn?.text =
                getString(R.string.bbg_text_dialog_confirm_btn_connected) + "(" + BindingStatus.FACEBOOK + ")"
        } else {
            facebookBtn?.text =
                getString(R.string.bbg_text_dialog_confirm_btn_connect_to, "Facebook")
        }
        isBoundGoogle = BindingStatus.GOOGLE != null
        if (isBoundGoogle) {
            googleBtn?.text =
                getString(R.string.bbg_text_dialog_confirm_btn_connected) + "(" + BindingStatus.GOOGLE + ")"
        } else {
            googleBtn?.text = getString(R.string.bbg_text_dialog_confirm_btn_connect_to, "Google")
        }
        isBoundHuawei = BindingStatus.HUAWEI != null
        if (isBoundHuawei) {
            huaweiBtn?.text =
                getString(R.string.bbg_text_dialog_confirm_btn_connected) + "(" + BindingStatus.HUAWEI + ")"
        } else {
            huaweiBtn?.text = getString(R.string.bbg_text_dialog_confirm_btn_connect_to, "Huawei")
        }
        isBoundPhone = BindingStatus.MOBILE != null
        if (isBoundPhone) {
            // The number is masked to its first three and last four characters: "13812345678"
            // becomes "138****5678", with no parentheses. A number shorter than seven characters
            // repeats characters, e.g. "12345" gives "123****2345".
            phoneBtn?.text =
                getString(R.string.bbg_text_dialog_confirm_btn_connected) + BindingStatus.MOBILE?.take(
                    3
                ) + "****" + BindingStatus.MOBILE?.takeLast(4)
        } else {
            phoneBtn?.text = getString(
                R.string.bbg_text_dialog_confirm_btn_connect_to,
                getString(R.string.bbg_text_activity_bind_mobile)
            )
        }
        isBoundTwitter = BindingStatus.TWITTER != null
        if (isBoundTwitter) {
            twitterBtn?.text =
                getString(R.string.bbg_text_dialog_confirm_btn_connected) + "(" + BindingStatus.TWITTER + ")"
        } else {
            // Twitter is labelled "X" here.
            twitterBtn?.text = getString(R.string.bbg_text_dialog_confirm_btn_connect_to, "X")
        }
    }

    override fun onDestroy() {
        // The receiver is detached and cleared before super.onDestroy.
        sdkEventReceiver?.detach()
        sdkEventReceiver = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded after super so ConnectAccount's bind and unbind flows receive
        // them.
        ConnectAccount.onActivityResult(requestCode, resultCode, data)
    }
}
