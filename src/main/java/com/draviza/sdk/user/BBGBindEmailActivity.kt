/*
 * Binds an email to the signed-in account, or checks the already-bound email when the launch
 * intent's action extra equals BBGVerifyEmail. onCreate reads that mode and a phone-validated
 * token from the intent and wires the views. onClick then branches on the mode twice: the code
 * button asks the server for a verification code and starts a 60-second countdown, and the bind
 * button runs checkInput before sending the code. Verify mode ends by opening
 * BBGVerifyPhoneActivity in change-phone mode, while bind mode updates the cached login user's
 * email. Every request failure is shown both as a toast and in errorText.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.Chronometer
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.draviza.sdk.api.BBGApiManager
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.bbg.BBGActionCode
import com.draviza.sdk.bbg.BindEmailTypeBBG
import com.draviza.sdk.bbg.R
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.util.SharePrefUtil
import java.util.regex.Pattern
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

class BBGBindEmailActivity : BaseActivity(), View.OnClickListener {

    private lateinit var emailEditText: EditText
    private lateinit var codeEditText: EditText
    /**
     * The same Chronometer acts as the get-code button and as the countdown label.
     */
    lateinit var verifyCode: Chronometer
    lateinit var errorText: TextView
    /**
     * Chooses the mode; null or any value other than BBGVerifyEmail means bind mode.
     */
    private var actionType: String? = null
    /**
     * Taken from the launching screen and sent only in bind mode, as oldPhoneValidatedToken.
     */
    private var phoneValidatedToken: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        actionType = intent.getStringExtra(BBGActionCode.BBGAction)
        phoneValidatedToken = intent.getStringExtra(BBGActionCode.BBGValidatedToken)
        setContentView(R.layout.bbg_activity_bind_email)

        val backLayout = findViewById<LinearLayout>(R.id.back_layout)
        backLayout.setOnClickListener(this)

        verifyCode = findViewById(R.id.get_email_verify_code_btn)
        verifyCode.setOnClickListener(this)

        errorText = findViewById(R.id.message_error)
        emailEditText = findViewById(R.id.email_edit_text)
        codeEditText = findViewById(R.id.verify_code_edit_text)
        val bindEmailButton = findViewById<Button>(R.id.bind_email_button)
        bindEmailButton.setOnClickListener(this)

        // Verify mode reuses the bind layout, changing only the title and hiding the tips text.
        if (actionType == BBGActionCode.BBGVerifyEmail) {
            val titleText = findViewById<TextView>(R.id.title_view)
            titleText.text = getString(R.string.bbg_text_verify_email)
            val tipsText = findViewById<TextView>(R.id.bind_email_tips)
            tipsText.visibility = View.GONE
        }

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back_layout -> {
                finish()
            }
            R.id.get_email_verify_code_btn -> {

                // Verify mode first fetches the bound email and asks for a code only when the
                // typed text matches it exactly.
                if (actionType == BBGActionCode.BBGVerifyEmail) {
                    CommonApiManager.retrofit(BBGApiManager) {
                        api = (
                                BBGApiManager.service.emailStatusV2()
                        )
                        onSuccess {
                            val jsonObject = it.data
                            val email = jsonObject["email"]?.asString
                            val emailText = emailEditText.text.toString()
                            if (email.equals(emailText)) {
                                CommonApiManager.retrofit(BBGApiManager) {
                                    api = (
                                            BBGApiManager.service.emailVerifyCodeV2()
                                    )
                                    onSuccess {
                                        var timeSecond = 60
                                        // The tick formats set below contain no %s placeholder, so
                                        // the label shows only the format text. The elapsed time
                                        // from this base is never displayed.
                                        verifyCode.base = SystemClock.elapsedRealtime()
                                        // The tick decrements before displaying, so the first tick
                                        // shows "59s" and the sixtieth shows "0s". After that, the
                                        // label goes back to the get-code text and the next tick
                                        // stops the count.
                                        verifyCode.setOnChronometerTickListener { chronometer ->
                                            if (timeSecond < 0) {
                                                chronometer.stop()
                                            } else if (timeSecond == 0) {
                                                chronometer.format = getString(R.string.bbg_text_get_verify_code)
                                                timeSecond--
                                            } else {
                                                timeSecond--
                                                chronometer.format = "${timeSecond}s"
                                            }
                                        }
                                        // start drives the tick listener, and the countdown
                                        // advances once per tick.
                                        verifyCode.start()
                                    }
                                    onFailed { code, message ->
                                        showToast("$message($code)")
                                        errorText.text = "$message(code:$code)"
                                    }
                                }
                            } else {
                                // Null or empty means the account has no email yet. Any other
                                // mismatch means the user typed a different address.
                                if (email.isNullOrEmpty()) {
                                    showToast(getString(R.string.bbg_tips_no_bind_email))
                                    errorText.text = getString(R.string.bbg_tips_no_bind_email)
                                } else {
                                    showToast(getString(R.string.bbg_tips_bind_email_input))
                                    errorText.text = getString(R.string.bbg_tips_bind_email_input)
                                }
                            }

                        }
                        onFailed { code, message ->
                            showToast("$message($code)")
                            errorText.text = "$message(code:$code)"
                        }
                    }
                } else {
                    // Bind mode sends the typed email straight to the code endpoint. checkInput
                    // runs only for the bind button, so no format check happens here.
                    CommonApiManager.retrofit(BBGApiManager) {
                        api = (
                                BBGApiManager.service.emailVerifyCode(emailEditText.text.toString())
                        )
                        onSuccess {
                            // The countdown is the same as in verify mode: 59s down to 0s, then
                            // the get-code text, then stop.
                            var timeSecond = 60
                            verifyCode.base = SystemClock.elapsedRealtime()
                            verifyCode.setOnChronometerTickListener { chronometer ->
                                if (timeSecond < 0) {
                                    chronometer.stop()
                                } else if (timeSecond == 0) {
                                    chronometer.format = getString(R.string.bbg_text_get_verify_code)
                                    timeSecond--
                                } else {
                                    timeSecond--
                                    chronometer.format = "${timeSecond}s"
                                }
                            }
                            verifyCode.start()
                        }
                        onFailed { code, message ->
                            showToast("$message($code)")
                            errorText.text = "$message(code:$code)"
                        }
                    }

                }

                // Runs right after the request is set up, whichever branch was taken.
                hideKeyboard(v)
            }
            R.id.bind_email_button -> {
                // On a failed check, checkInput has already shown the message, so nothing is sent.
                if (checkInput()) {
                    if (actionType == BBGActionCode.BBGVerifyEmail) {
                        CommonApiManager.retrofit(BBGApiManager) {
                            api = (
                                    BBGApiManager.service.validateBindEmailV2(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), JSONObject().put("verifyCode", codeEditText.text.toString()).toString()))
                            )
                            onSuccess {
                                // The server's oldPhoneValidatedToken is passed on to the
                                // change-phone screen. finish removes this screen so Back does not
                                // return to it.
                                startActivity(Intent(this@BBGBindEmailActivity, BBGVerifyPhoneActivity::class.java).putExtra(BBGActionCode.BBGAction, BBGActionCode.BBGChangePhone).putExtra(BBGActionCode.BBGValidatedToken, it.data["oldPhoneValidatedToken"]?.asString))
                                finish()
                            }
                            onFailed { code, message ->
                                showToast("$message($code)")
                                errorText.text = "$message(code:$code)"
                            }
                        }
                    } else {
                        CommonApiManager.retrofit(BBGApiManager) {
                            api = (
                                    BBGApiManager.service.bindEmailV2(BindEmailTypeBBG().apply {
                                        openType = OpenType.DRAVIZA
                                        email = emailEditText.text.toString()
                                        code = codeEditText.text.toString()
                                        // phoneValidatedToken is nullable, so toString turns a
                                        // missing extra into the text "null".
                                        oldPhoneValidatedToken = phoneValidatedToken.toString()
                                    })
                            )
                            onSuccess {
                                showToast(it.desc)
                                // The cached user is changed only when the stored object is a
                                // CurrentLoginUser. Otherwise the bind still succeeds and the
                                // screen closes without touching the cache.
                                val userInfo = SharePrefUtil.readObject(this@BBGBindEmailActivity, "sp_current_login_user")
                                if (userInfo is CurrentLoginUser) {
                                    userInfo.email = emailEditText.text.toString()
                                    SharePrefUtil.saveObject(this@BBGBindEmailActivity, "sp_current_login_user", userInfo)
                                }
                                finish()
                            }
                            onFailed { code, message ->
                                showToast("$message($code)")
                                errorText.text = "$message(code:$code)"
                            }
                        }
                    }
                }
                hideKeyboard(v)
            }
        }
    }

    /**
     * Checks run in this order and stop at the first failure, each showing its message as a toast
     * and in errorText. Verify mode also needs a well-formed email here, although only the code is
     * sent.
     */
    private fun checkInput(): Boolean {
        val emailText = emailEditText.text.toString()
        val codeText = codeEditText.text.toString()
        // Only the space character is checked here. Tabs and other whitespace go on to the regex.
        if (emailText.contains(" ") || codeText.contains(" ")) {
            showToast(getString(R.string.bbg_tips_text_contains_space))
            errorText.text = getString(R.string.bbg_tips_text_contains_space)
            return false
        }
        val regex =
                Pattern.compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$")
        val matcher = regex.matcher(emailText)

        if (!matcher.matches()) {
            showToast(getString(R.string.bbg_tips_email_format_error))
            errorText.text = getString(R.string.bbg_tips_email_format_error)
            return false
        }
        // An empty string already fails the regex above, which needs at least one word character.
        if (emailText.isEmpty()) {
            showToast(getString(R.string.bbg_tips_email_format_error))
            errorText.text = getString(R.string.bbg_tips_email_format_error)
            return false
        }

        // The code's length and content are not checked here; only an empty code is rejected.
        if (codeText.isEmpty()) {
            showToast(getString(R.string.bbg_tips_verify_code_can_not_empty))
            errorText.text = getString(R.string.bbg_tips_verify_code_can_not_empty)
            return false
        }

        return true
    }
}
