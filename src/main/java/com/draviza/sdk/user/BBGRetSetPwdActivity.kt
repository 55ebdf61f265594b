/*
 * Runs a password-reset screen that starts on a phone flow and can swap to an email flow in place.
 * In the phone flow, the region selector and the code button request an SMS code. checkInput then
 * validates the fields, and the new password is MD5-hashed and sent with the account, phone and
 * code. Success returns to BBGLoginActivity carrying the account and the plain password. The email
 * flow replaces the content view and wires its own button, and isUseEmail tells the back handler
 * to rebuild the phone layout instead of leaving.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Chronometer
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.ListPopupWindow

import com.draviza.sdk.api.BBGApiManager
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.bbg.EmailTypeBBG
import com.draviza.sdk.bbg.R
import com.draviza.sdk.bbg.RegisterTypeBBG
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.Md5Util
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.Gson

import okhttp3.MediaType
import okhttp3.RequestBody

import java.util.regex.Pattern

class BBGRetSetPwdActivity : BaseLoginActivity(), View.OnClickListener {

    /**
     * Set to true only while the email layout is showing; the back handler reads it to choose
     * between restoring the phone layout and leaving the screen.
     */
    var isUseEmail = false
    /**
     * Bound even when its row is hidden; checkInput reads it only outside the CN area.
     */
    lateinit var accountEditText: EditText
    lateinit var phoneNumEditText: EditText
    lateinit var newPwdEditText: EditText
    lateinit var confirmPwdEditText: EditText
    lateinit var verificationCodeEditText: EditText
    lateinit var errorText: TextView
    lateinit var verifyCode: Chronometer
    lateinit var region_code: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setLayout()
    }

    /**
     * Inflates the phone layout and rebinds every lateinit view field. The back handler calls it
     * again so the fields point at fresh views after the email layout replaced them, which means
     * earlier input and any running countdown are lost.
     */
    private fun setLayout() {
        setContentView(R.layout.bbg_activity_phone_reset)
        findViewById<LinearLayout>(R.id.back_layout).setOnClickListener(this)
        findViewById<Button>(R.id.button).setOnClickListener(this)

        val emailButton = findViewById<TextView>(R.id.reset_pwd_by_email_button)
        accountEditText = findViewById(R.id.account_edit_text)
        // In the CN area the account row and the email option are hidden, and the phone number
        // serves as the account.
        if (isCnArea) {
            findViewById<RelativeLayout>(R.id.account_layout).visibility = View.GONE
            emailButton.visibility = View.GONE
        } else {
            emailButton.setOnClickListener(this)
        }
        phoneNumEditText = findViewById(R.id.phone_edit_text)
        newPwdEditText = findViewById(R.id.new_pwd_edit_text)
        confirmPwdEditText = findViewById(R.id.confirm_password_edit_text)
        verificationCodeEditText = findViewById(R.id.captcha_edit_text)
        errorText = findViewById(R.id.reset_pwd_error_tips)

        verifyCode = findViewById(R.id.get_verification_code)
        verifyCode.setOnClickListener(this)
        region_code = findViewById(R.id.region_code_selector)
        region_code.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back_layout -> {
                // Back from the email layout returns to the phone form instead of closing the
                // activity.
                if (isUseEmail) {
                    setLayout()
                    isUseEmail = false
                } else {
                    startActivity(Intent(this, BBGLoginActivity::class.java))
                    finish()
                }
            }
            R.id.button -> {
                val errorTips = checkInput()
                if(errorTips.isEmpty()) {
                    // In the CN area the phone number is sent in the account slot.
                    val account = if(isCnArea) phoneNumEditText.text.toString() else accountEditText.text.toString()
                    var passwordOrigin = newPwdEditText.text.toString()
                    // Only the MD5 hash goes into the request; the plain passwordOrigin is passed
                    // to the login screen as an extra.
                    val password = Md5Util.getMD5(passwordOrigin)
                    val phone = phoneNumEditText.text.toString()
                    val verifyCode = verificationCodeEditText.text.toString()
                    val phoneTypeBBG = RegisterTypeBBG(account, password, phone, verifyCode)
                    CommonApiManager.retrofit(BBGApiManager) {
                        api = BBGApiManager.service.phoneRetSetPwd(Gson().toJsonTree(phoneTypeBBG))
                        onSuccess {
                            showToast(it.desc)
                            startActivity(Intent(this@BBGRetSetPwdActivity, BBGLoginActivity::class.java).putExtra("account",account).putExtra("password",passwordOrigin))
                            finish()
                        }
                        // On failure the user stays on the form, and the message is shown both as
                        // a toast and in errorText.
                        onFailed { code, error ->
                            showToast("$error(code:$code)")
                            errorText.text = "$error(code:$code)"
                        }
                    }
                }else {
                    errorText.text = errorTips
                }
                // Runs on both branches, whether validation passed or not.
                hideKeyboard(v)
            }
            R.id.reset_pwd_by_email_button -> {
                isUseEmail = true
                setContentView(R.layout.bbg_activity_email_reset)
                val emailEditText = findViewById<EditText>(R.id.email_edit_text)
                // This local shadows the accountEditText field, which keeps pointing at the view
                // from the phone layout.
                val accountEditText = findViewById<EditText>(R.id.account_edit_text)
                findViewById<Button>(R.id.email_reset_button).setOnClickListener {
                    val email = emailEditText.text.toString()
                    val account = accountEditText.text.toString()
                    // checkEmail shows its own toast when it rejects input, so there is no else
                    // branch here.
                    if(checkEmail(email,account)) {
                        CommonApiManager.retrofit(BBGApiManager) {
                            val emailTypeBBG = EmailTypeBBG(email, account)
                            api = BBGApiManager.service.emailRetSetPwd(Gson().toJsonTree(emailTypeBBG))
                            onSuccess {
                                showToast(it.desc)
                                // Unlike the phone path, no account or password extras are passed
                                // to the login screen.
                                startActivity(Intent(this@BBGRetSetPwdActivity, BBGLoginActivity::class.java))
                                finish()
                            }
                            onFailed { code, error ->
                                showToast("$error(code:$code)")
                            }
                        }
                    }
                    hideKeyboard(it)
                }
            }
            R.id.get_verification_code -> {
                // Short-circuits, so checkPhoneParam, which toasts on failure, only runs when
                // UIUtils.isOneClick() returns true.
                if (UIUtils.isOneClick() && checkPhoneParam()) {
                    CommonApiManager.retrofit(BBGApiManager) {
                        api = BBGApiManager.service.verifyPhoneCode(phoneNumEditText.text.toString(),
                            RequestBody.create(MediaType.parse("application/json; charset=utf-8"),"{\"countryCode\":"+"\""+region_code.text.toString().substringAfter("+")+"\"}"))
                        onSuccess {
                            // 60-second countdown shown on the verification code button
                            var second = 60
                            // second is local to this success callback, so each successful request
                            // installs a new listener with a fresh counter. Trace: 60 becomes 59
                            // and shows "59s" on the first tick, down to "0s". On the next tick
                            // second is 0, so the label returns to the get-code text and second
                            // becomes -1. The tick after that stops the chronometer.
                            verifyCode.base = SystemClock.elapsedRealtime()
                            verifyCode.setOnChronometerTickListener {
                                when {
                                    second < 0 -> it.stop()
                                    second == 0 -> {
                                        it.format = getString(R.string.bbg_text_get_verify_code)
                                        second -= 1
                                    }
                                    else -> {
                                        second -= 1
                                        it.format = second.toString() + "s"
                                    }
                                }
                            }
                            verifyCode.start()
                        }
                        onFailed { code, error ->
                            showToast("$error(code:$code)")
                            errorText.text = "$error(code:$code)"
                        }
                    }
                }
                hideKeyboard(v)
            }
            R.id.region_code_selector -> {
                // Defaults to the bundled R.array.region_list. That list is replaced by whatever
                // readObject returns for "sp_region_code" when it is a List, with the elements
                // cast unchecked to String.
                val array = resources.getStringArray(R.array.region_list)
                var list = array.toList()
                val savedList = SharePrefUtil.readObject(this, "sp_region_code")
                if (savedList is List<*>) {
                    list = savedList as List<String>
                }
                val listPopupWindow = ListPopupWindow(this)
                listPopupWindow.setAdapter(ArrayAdapter(this,android.R.layout.simple_list_item_1,list))
                listPopupWindow.anchorView = region_code
                listPopupWindow.setWidth(ListPopupWindow.WRAP_CONTENT)
                listPopupWindow.setHeight(ListPopupWindow.MATCH_PARENT)
                listPopupWindow.isModal = true
                // The chosen entry becomes region_code's text. That text must differ from the
                // placeholder for the checks to pass, and its part after '+' becomes countryCode.
                listPopupWindow.setOnItemClickListener{
                    parent, view, position, id ->
                    val value = list[position]
                    region_code.text = value
                    listPopupWindow.dismiss()
                }
                listPopupWindow.show()
            }
        }
    }

    /**
     * Returns the first failing message, or an empty string when everything is valid. The order
     * is: spaces, account format (outside the CN area), region chosen, phone, code, empty new
     * password, password pattern, empty confirmation, then mismatch.
     */
    private fun checkInput(): String {
        val phone = phoneNumEditText.text.toString()
        val pwdNew = newPwdEditText.text.toString()
        val pwdConfirm = confirmPwdEditText.text.toString()
        val verifyCode = verificationCodeEditText.text.toString()
        if (phone.contains(" ") || verifyCode.contains(" "))
            return getString(R.string.bbg_tips_text_contains_space)
        if (!isCnArea) {
            val account = accountEditText.text.toString()
            if (account.contains(" ")) {
                return getString(R.string.bbg_tips_text_contains_space)
            }
            // Needs a letter followed by 5 to 17 word characters, so 6 to 18 in total: "a12345"
            // passes and "1abcde" fails.
            if(!Pattern.compile("^[a-zA-Z]\\w{5,17}\$").matcher(account).matches()){
                return getString(R.string.bbg_tips_account_format_error)
            }
        }
        // If region_code still shows the placeholder text, no region has been picked.
        if (getString(R.string.bbg_tips_phone_area_code).equals(region_code.text))
            return getString(R.string.bbg_tips_phone_area_code_select)
        if (phone.isEmpty()) {
            return getString(R.string.bbg_tips_phone_num_can_not_empty)
        }
        if (verifyCode.isEmpty()) {
            return getString(R.string.bbg_tips_verify_code_can_not_empty)
        }
        if (pwdNew.isEmpty()) {
            return getString(R.string.bbg_tips_password_can_not_empty)
        }
        // Allows 8 to 20 characters from digits, letters and the listed punctuation. The
        // lookaheads reject strings made only of digits, only lowercase, only uppercase or only
        // punctuation: "abcdefgh" fails, while "abcd1234" and "ABCDEFGh" pass.
        val passwordPattern = "^(?![0-9]+\$)(?![a-z]+\$)(?![A-Z]+\$)(?![,\\.#%'\\+\\*\\-:;^_`]+\$)[,\\.#%'\\+\\*\\-:;^_`0-9A-Za-z]{8,20}\$".toRegex()
        if (!pwdNew.matches(passwordPattern)) {
            return getString(R.string.bbg_tips_password_format_wrong)
        }
        if (pwdConfirm.isEmpty()) {
            return getString(R.string.bbg_tips_password_can_not_empty)
        }
        if (pwdConfirm != pwdNew) {
            return getString(R.string.bbg_tips_confirm_password_different)
        }
        return ""
    }

    /**
     * Checks only that the phone is non-empty and a region is chosen, reporting by toast rather
     * than errorText; spaces are not checked here.
     */
    private fun checkPhoneParam() : Boolean {
        if (phoneNumEditText.text.toString().isEmpty()) {
            showToast(getString(R.string.bbg_tips_phone_num_can_not_empty))
            return false
        }
        if (getString(R.string.bbg_tips_phone_area_code).equals(region_code.text)) {
            showToast(getString(R.string.bbg_tips_phone_area_code_select))
            return false
        }
        return true
    }

    /**
     * Stops at the first failure with a toast. Spaces are rejected first, so the whitespace the
     * email pattern allows at either end can never actually occur.
     */
    private fun checkEmail(email: String, account: String): Boolean {
        if (email.contains(" ") || account.contains(" ")) {
            showToast(getString(R.string.bbg_tips_text_contains_space))
            return false
        }
        // Requires a word-character start, optional dot- or dash-joined parts, '@', and domain
        // labels joined by '-' or '.', ending in an alphabetic label.
        if(!Pattern.compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*\$").matcher(email).matches()){
            showToast(getString(R.string.bbg_tips_email_format_error))
            return false
        }
        // Uses the same account rule as checkInput: a letter followed by 5 to 17 word characters.
        if(!Pattern.compile("^[a-zA-Z]\\w{5,17}\$").matcher(account).matches()){
            showToast(getString(R.string.bbg_tips_account_format_error))
            return false
        }
        return true
    }

}
