/*
 * Shows an account center for the logged-in user stored in shared preferences and routes taps to
 * logout, FAQ, registration, and the phone, email and password flows. onCreate only finds the
 * views and makes this activity their click listener. refreshAccount runs on every onResume: it
 * reads the stored CurrentLoginUser, chooses which layout sections are visible, fills the text
 * views and sets isHavePhone and isHaveEmail. onClick reads those two flags to pick the action
 * code sent to BBGVerifyPhoneActivity, or the toast to show, so taps reflect the state from the
 * last resume.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.draviza.sdk.bbg.BBGActionCode
import com.draviza.sdk.bbg.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.util.SharePrefUtil

class BBGAccountActivity : BaseActivity(), View.OnClickListener {

    lateinit var phoneTextView: TextView
    lateinit var emailTextView: TextView
    lateinit var accountTextView: TextView
    lateinit var logoImageView: ImageView
    /**
     * Only refreshAccount sets this, and only to true, in the non-CN DRAVIZA branch when an email
     * is stored.
     */
    private var isHaveEmail: Boolean = false
    /**
     * Starts true, so CN-area and non-DRAVIZA accounts, which never reach the branch that sets it,
     * go straight to the verify flows.
     */
    private var isHavePhone: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_activity_account_center)

        findViewById<ImageView>(R.id.bbg_account_center_back).setOnClickListener(this)
        phoneTextView = findViewById(R.id.bbg_account_center_phone)
        phoneTextView.setOnClickListener(this)
        emailTextView = findViewById(R.id.bbg_account_center_email)
        emailTextView.setOnClickListener(this)
        accountTextView = findViewById(R.id.bbg_account_center_name)
        logoImageView = findViewById(R.id.bbg_account_center_logo)
        findViewById<TextView>(R.id.bbg_account_center_pwd).setOnClickListener(this)
        findViewById<TextView>(R.id.bbg_account_center_register_bbg).setOnClickListener(this)
        findViewById<TextView>(R.id.bbg_account_center_service1).setOnClickListener(this)
        findViewById<TextView>(R.id.bbg_account_center_service2).setOnClickListener(this)
        findViewById<TextView>(R.id.bbg_account_center_switch).setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.bbg_account_center_switch -> {
                // Both stored entries are removed before the logout event and the login screen, so
                // a later refreshAccount would find no user and close with the exception toast.
                SharePrefUtil.clearObject(this, "sp_current_login_user")
                SharePrefUtil.clearObject(this, "sp_role_info")
                EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_SUCCESS)
                // The target is resolved by class name at runtime, and startActivity throws
                // ActivityNotFoundException if no such activity is declared.
                startActivity(
                    Intent().setClassName(
                        this,
                        "com.draviza.sdk.user.TwLoginActivity"
                    )
                )
                // Closes the account center so Back from the login screen does not return to a
                // logged-out account view.
                finish()
            }
            R.id.bbg_account_center_service1, R.id.bbg_account_center_service2 -> {
                startActivity(Intent().setClassName(this, "com.draviza.sdk.faq.FaqActivity"))
            }
            R.id.bbg_account_center_back -> {
                finish()
            }
            R.id.bbg_account_center_register_bbg -> {
                startActivity(Intent(this, BBGRegisterActivity::class.java))
                finish()
            }
            R.id.bbg_account_center_phone -> {
                // With a stored phone the flow verifies it; without one the same activity is
                // opened to bind a phone instead.
                startActivity(
                    Intent(this, BBGVerifyPhoneActivity::class.java)
                        .putExtra(
                            BBGActionCode.BBGAction,
                            if (isHavePhone) BBGActionCode.BBGVerifyPhone else BBGActionCode.BBGBindPhone
                        )
                )
            }
            R.id.bbg_account_center_email -> {
                // An email can only be bound after a phone exists, because binding goes through
                // phone verification.
                if (isHaveEmail) {
                    showToast(getString(R.string.bbg_tips_bind_email_done))
                } else {
                    if (isHavePhone) {
                        startActivity(
                            Intent(this, BBGVerifyPhoneActivity::class.java)
                                .putExtra(BBGActionCode.BBGAction, BBGActionCode.BBGBindEmail)
                        )
                    } else {
                        showToast(getString(R.string.bbg_text_need_bind_phone))
                    }
                }
            }
            R.id.bbg_account_center_pwd -> {
                // Changing the password also goes through phone verification, so it needs a bound
                // phone.
                if (isHavePhone) {
                    startActivity(
                        Intent(this, BBGVerifyPhoneActivity::class.java)
                            .putExtra(BBGActionCode.BBGAction, BBGActionCode.BBGChangePwd)
                    )
                } else {
                    showToast(getString(R.string.bbg_text_need_bind_phone))
                }

            }
        }
    }

    private fun refreshAccount() {
        // A null or non-CurrentLoginUser result fails the `is` check and falls to the else branch,
        // which shows a toast and finishes.
        val user = SharePrefUtil.readObject(this, "sp_current_login_user")
        if (user is CurrentLoginUser) {
            if (OpenType.DRAVIZA == user.openType) {
                // In the CN area the three normal sections are hidden and only the CN section is
                // shown, with its own FAQ link. The listener is set on each resume, and each call
                // replaces the previous one.
                if (isCnArea) {
                    findViewById<LinearLayout>(R.id.bbg_account_center_bbg1).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.bbg_account_center_bbg2).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.bbg_account_center_common).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.bbg_account_center_cn).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.bbg_account_center_service3)
                        .setOnClickListener {
                            startActivity(
                                Intent().setClassName(
                                    this,
                                    "com.draviza.sdk.faq.FaqActivity"
                                )
                            )
                        }
                } else {
                    findViewById<LinearLayout>(R.id.bbg_account_center_bbg1).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.bbg_account_center_bbg2).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.bbg_account_center_common).visibility = View.GONE
                    val mobile = user.mobile
                    // Both null and "" count as no phone, and the label gets a red "unbind" suffix
                    // through Html.fromHtml.
                    if (mobile.isNullOrEmpty()) {
                        isHavePhone = false
                        phoneTextView.text =
                            Html.fromHtml(
                                getString(R.string.bbg_text_safe_phone) +
                                        "<font color='#ff0000'>(" +
                                        getString(R.string.bbg_text_unbind) +
                                        ")</font>"
                            )
                    } else {
                        isHavePhone = true
                        // Only the last four characters are kept, e.g. "13800001234" becomes
                        // "(***1234)"; a number shorter than four characters makes substring
                        // throw.
                        phoneTextView.text =
                            "${getString(R.string.bbg_text_change_bind_phone)}(***${
                                mobile.substring(
                                    mobile.length - 4,
                                    mobile.length
                                )
                            })"
                    }
                    val email = user.email
                    // An empty or null email leaves isHaveEmail unchanged and shows the red
                    // "unbind" suffix like the phone label.
                    if (email.isNullOrEmpty()) {
                        emailTextView.text =
                            Html.fromHtml(
                                getString(R.string.bbg_text_safe_email) +
                                        "<font color='#ff0000'>(" +
                                        getString(R.string.bbg_text_unbind) +
                                        ")</font>"
                            )
                    } else {
                        isHaveEmail = true
                        emailTextView.text =
                            "${getString(R.string.bbg_text_safe_email)}(${
                                email.substring(
                                    0, 1
                                )
                            }***@${email.split("@".toRegex()).toTypedArray()[1]})"
                    }
                }
            } else {
                // Accounts that are not DRAVIZA show only the common section, and neither flag is
                // changed.
                findViewById<LinearLayout>(R.id.bbg_account_center_bbg1).visibility = View.GONE
                findViewById<LinearLayout>(R.id.bbg_account_center_bbg2).visibility = View.GONE
                findViewById<LinearLayout>(R.id.bbg_account_center_common).visibility = View.VISIBLE
            }
            // Shows the openType's string form followed by the nickname in parentheses, e.g.
            // nickname "Sam" gives "<type> (Sam)"; a null nickname leaves just the type and a
            // trailing space.
            accountTextView.text =
                "${user.openType} ${if (user.nickName != null) "(${user.nickName})" else ""}"
            // Four known open types get their own icon, and any other type falls through to the
            // guest icon.
            logoImageView.setImageResource(
                if (user.openType == OpenType.DRAVIZA) R.drawable.mapi_draviza_logo_icon
                else if (user.openType == OpenType.GOOGLE) R.drawable.map_login_mode_g
                else if (user.openType == OpenType.FACEBOOK) R.drawable.map_login_mode_facebook
                else if (user.openType == OpenType.HUAWEI) R.drawable.map_login_mode_h
                else R.drawable.map_login_mode_guest
            )
        } else {
            // Reached when no valid user is stored, e.g. right after the switch action cleared the
            // preference.
            showToast(getString(R.string.bbg_tips_account_exception))
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not once in onCreate, so the screen rereads the stored user when
        // the user comes back from the screens this one opens.
        refreshAccount()
        // The float window is hidden on every resume and shown again on destroy.
        EventPublisher.instance().publish(SDKEventKey.ON_HIDDEN_FLOAT_WINDOW)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Publishes the show event when the activity is destroyed, whether it closed by Back,
        // switch, register or the exception path.
        EventPublisher.instance().publish(SDKEventKey.ON_SHOW_FLOAT_WINDOW)
    }
}
