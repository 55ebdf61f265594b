/*
 * Drives a sign-up form that either creates a new account or binds one, chosen by a boolean Intent
 * extra read in onCreate. onCreate picks the account/password views by region and wires every
 * clickable view to onClick, which dispatches on view id. The sign-up path runs checkInput, then
 * sends the form to the register or bind endpoint and, on success, opens the login screen with the
 * entered credentials. The verification-code path runs checkPhoneParam, requests a code for the
 * chosen region and starts a countdown on the button. The region selector writes the chosen code
 * into region_code, which both validators and the code request read.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.Chronometer
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.ListPopupWindow

import com.draviza.sdk.api.BBGApiManager
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.bbg.BBGActionCode
import com.draviza.sdk.bbg.R
import com.draviza.sdk.bbg.RegisterTypeBBG
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.ui.WebDialog
import com.draviza.sdk.util.Md5Util
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.Gson

import java.util.regex.Pattern

import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * 用户注册界面
 */
class BBGRegisterActivity : BaseActivity(), View.OnClickListener{

    /**
     * True when the Intent extra asks for a new account. It selects the theme, the API endpoint,
     * the back-button target and whether stored login data is cleared after success.
     */
    var isNewAccount = false

    /**
     * Mirrors the agreement checkbox through its listener. checkInput refuses to submit while it
     * is false.
     */
    var agreementAgree = false

    /**
     * The clickable verification-code button, which also shows the countdown after a code request
     * succeeds.
     */
    lateinit var verifyCode: Chronometer
    lateinit var region_code: TextView

    lateinit var accountEditText: EditText
    lateinit var passwordEditText: EditText
    lateinit var phoneNumEditText: EditText
    lateinit var verificationCodeEditText: EditText
    lateinit var errorText: TextView

    /**
     * Reads the mode before anything else, because the theme must be set before super.onCreate and
     * setContentView for it to take effect.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        isNewAccount = intent.getBooleanExtra(BBGActionCode.BBGRegister, false)
        if (!isNewAccount) setTheme(R.style.BbgSdkTheme_Translucent) //创建新帐号为全屏界面  新用户注册跳出原界面做绑定账号时要半透明
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_activity_register_bbg)
        findViewById<LinearLayout>(R.id.back_layout).setOnClickListener(this)
        findViewById<Button>(R.id.sign_up_button).setOnClickListener(this)
        findViewById<TextView>(R.id.agreement_text).setOnClickListener(this)
        accountEditText = findViewById(R.id.account_edit_text)
        //判断国家地区 如果是简体中文设为中文账号模式
        if (isCnArea) {
            // In this branch the separate account field is hidden and the phone number becomes the
            // account. passwordEditText is bound to the region-specific field, so later reads get
            // whichever field is visible.
            findViewById<RelativeLayout>(R.id.account_layout).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.password_layout).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.password_layout_cn).visibility = View.VISIBLE
            passwordEditText = findViewById(R.id.password_edit_text_cn)
        } else {
            passwordEditText = findViewById(R.id.password_edit_text)
        }
        phoneNumEditText = findViewById(R.id.phone_edit_text)
        verificationCodeEditText = findViewById(R.id.captcha_edit_text)
        errorText = findViewById(R.id.message_error)
        verifyCode = findViewById(R.id.get_verification_code)
        verifyCode.setOnClickListener(this)
        region_code = findViewById(R.id.region_code_selector)
        region_code.setOnClickListener(this)
        // Only this listener changes agreementAgree.
        findViewById<CheckBox>(R.id.agreement_check_box).setOnCheckedChangeListener { buttonView, isChecked -> agreementAgree = isChecked }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // 返回按钮
            R.id.back_layout -> {
                //跳转不同的登录界面
                if (isNewAccount) startActivity(Intent(this@BBGRegisterActivity, BBGLoginActivity::class.java))
                else startActivity(Intent(this@BBGRegisterActivity, BBGAccountActivity::class.java))
                // The previous screen is started explicitly and this one is finished, so back
                // leads to a fixed screen rather than the back stack.
                finish()
            }

            //注册按钮 向服务器发送请求
            R.id.sign_up_button -> {
                //数据合法性验证
                val errorTips = checkInput()
                // checkInput returns the first failing rule's message, or an empty string when
                // every rule passes.
                if (errorTips.isNotEmpty()) {
                    errorText.text = errorTips
                } else {
                    // In the region branch the phone number is sent as both account and phone.
                    val account = if (isCnArea) phoneNumEditText.text.toString() else accountEditText.text.toString()
                    val password = passwordEditText.text.toString()
                    // The server receives only the MD5 digest. The plain password is kept for the
                    // login screen's extras.
                    val pwd = Md5Util.getMD5(password)
                    val phone = phoneNumEditText.text.toString()
                    val captcha = verificationCodeEditText.text.toString()
                    val bbgType = RegisterTypeBBG(account, pwd, phone, captcha)
                    CommonApiManager.retrofit<ResponseData>(BBGApiManager) {
                        //新帐号走注册接口, 否则走绑定接口
                        if (isNewAccount) {
                            // The same RegisterTypeBBG payload serves both endpoints. Only the
                            // service method differs.
                            api = (BBGApiManager.service.registerAccount(Gson().toJsonTree(bbgType)))
                        } else {
                            api = (BBGApiManager.service.bindAccount(Gson().toJsonTree(bbgType)))
                        }
                        onSuccess {
                            // After a bind, the cached login user and role are cleared and a
                            // logout event is published, so the session must be re-established
                            // through the login screen.
                            if (!isNewAccount) {
                                showToast(getString(R.string.bbg_text_bind_account_success))
                                //删除登录用户数据
                                SharePrefUtil.clearObject(this@BBGRegisterActivity, "sp_current_login_user")
                                SharePrefUtil.clearObject(this@BBGRegisterActivity, "sp_role_info")
                                //发送事件通知
                                EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_SUCCESS)
                            }
                            //上传注册成功log
                            if (it.data.get("isCreate")?.asInt == 1) {
                                // The registration log fires only when the response has isCreate
                                // equal to 1. A missing field or any other value skips it.
                                EventPublisher.instance().publish(SDKEventKey.ON_SDK_EVENT_LOG, this@BBGRegisterActivity, "event_complete_registration", Bundle().apply { putString("from", OpenType.DRAVIZA) })
                            }
                            // Login is started before the certification screen, so certification
                            // sits on top and login shows once it closes.
                            startActivity(Intent(this@BBGRegisterActivity, BBGLoginActivity::class.java).putExtra("account", account).putExtra("password", password))
                            //未实名认证
                            if(it.data.get("isRealNameAuth")?.asBoolean == false){
                                // Launched only when isRealNameAuth is present and false. A
                                // missing field skips it.
                                startActivity(Intent().setClassName(this@BBGRegisterActivity, "com.draviza.sdk.user.NameCertificationActivity"))
                            }
                            finish()
                        }
                        onFailed { code, error ->
                            showToast("$error(code:$code)")
                            // The failure text is shown both as a toast and in the inline error
                            // view.
                            errorText.text = "$error(code:$code)"
                        }
                    }
                }
                // Runs on both the invalid and the submitted path. On submit it runs before the
                // request completes.
                hideKeyboard(v)
            }

            //协议按钮
            R.id.agreement_text -> WebDialog.showWebDialog(this@BBGRegisterActivity, getString(R.string.bbg_title_protocol), "https://terms.example/service.html")

            //验证码按钮
            R.id.get_verification_code -> {
                // 双击防抖动
                if (UIUtils.isOneClick() && checkPhoneParam()){
                        // UIUtils.isOneClick is evaluated first. checkPhoneParam and its toasts
                        // run only when that passes.
                        CommonApiManager.retrofit<ResponseData>(BBGApiManager) {
                            // The country code is the selector text after "+". For "+86" the body
                            // is {"countryCode":"86"}, and text without "+" is sent whole.
                            api = (BBGApiManager.service.verifyPhoneCode(phoneNumEditText.text.toString(),
                                RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                                    "{\"countryCode\":\"${region_code.text.toString().substringAfter("+")}\"}")))

                            onSuccess {
                                // 启动计时器
                                var timeSecond = 60
                                // Resetting base on every success restarts the chronometer. Each
                                // success also installs a fresh listener with its own counter.
                                verifyCode.base = SystemClock.elapsedRealtime()
                                verifyCode.setOnChronometerTickListener {
                                    // Tick sequence: 60 shows "59s", then down to "0s". At 0 the
                                    // button text returns to the get-code label and the counter
                                    // goes to -1, so the next tick stops the chronometer.
                                    if (timeSecond < 0) {
                                        it.stop()
                                    } else if (timeSecond == 0) {
                                        it.format = getString(R.string.bbg_text_get_verify_code)
                                        timeSecond--
                                    } else {
                                        it.format = "${--timeSecond}s"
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

            //区号选择器
            R.id.region_code_selector -> {
                // The bundled region array is the default list.
                var list = resources.getStringArray(R.array.region_list).asList()
                val savedList = SharePrefUtil.readObject(this, "sp_region_code")
                // A list saved under sp_region_code replaces it. A saved value that is not a List
                // leaves the array in use.
                if (savedList != null) {
                    (savedList as? List<String>)?.let { list = it }
                }
                val listPopupWindow = ListPopupWindow(this)
                listPopupWindow.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, list))
                listPopupWindow.anchorView = region_code
                listPopupWindow.width = ViewGroup.LayoutParams.WRAP_CONTENT
                listPopupWindow.height = ViewGroup.LayoutParams.MATCH_PARENT
                listPopupWindow.isModal = true
                // The position indexes the same list given to the adapter, so the clicked row and
                // the chosen code match.
                listPopupWindow.setOnItemClickListener { _, _, position, _ ->
                    val countryCode = list[position]
                    region_code.text = countryCode
                    listPopupWindow.dismiss()
                }
                listPopupWindow.show()
            }

        }
    }

    /**
     * 检查用户输入的数据合法性
     */
    private fun checkInput(): String {
        val password = passwordEditText.text.toString()
        val phoneNum = phoneNumEditText.text.toString()
        val verifyCode = verificationCodeEditText.text.toString()

        // Order matters: only the first failing check's message is returned, so earlier rules hide
        // later ones.
        if (phoneNum.contains(" ") || verifyCode.contains(" "))
            return getString(R.string.bbg_tips_text_contains_space)
        // The account-name rules apply only outside the region mode, where the account field is
        // visible.
        if (!isCnArea) {
            val account = accountEditText.text.toString()

            if (account.contains(" "))
                return getString(R.string.bbg_tips_text_contains_space)
            else {
                // The account must start with a letter followed by 5 to 17 word characters, 6 to
                // 18 in total. "a12345" passes and "1abcde" fails.
                val pattern = Pattern.compile("^[a-zA-Z]\\w{5,17}$")
                val matcher = pattern.matcher(account)
                if (!matcher.matches())
                    return getString(R.string.bbg_tips_account_format_error)
            }
        }
        // Passwords shorter than 6 get the format message. Anything longer still has to pass the
        // pattern below, which needs 8 to 20 characters.
        if (password.length < 6)
            return getString(R.string.bbg_tips_password_format_error)
        else {
            // The lookaheads reject passwords made only of digits, only lowercase, only uppercase
            // or only the listed symbols. "abcdefgh" fails and "abcd1234" passes.
            val pattern = Pattern.compile("^(?![0-9]+$)(?![a-z]+$)(?![A-Z]+$)(?![,\\.#%'\\+\\*\\-:;^_`]+$)[,\\.#%'\\+\\*\\-:;^_`0-9A-Za-z]{8,20}$")
            val matcher = pattern.matcher(password)
            if (!matcher.matches())
                return getString(R.string.bbg_tips_password_format_wrong)
        }
        // The selector still showing its placeholder text means no region was chosen.
        if (getString(R.string.bbg_tips_phone_area_code).equals(region_code.text)) return getString(R.string.bbg_tips_phone_area_code_select)
        if ("" == phoneNum) return getString(R.string.bbg_tips_phone_num_can_not_empty)
        if ("" == verifyCode) return getString(R.string.bbg_tips_verify_code_can_not_empty)
        // The agreement is checked last, so field errors are reported first.
        if (!agreementAgree) return getString(R.string.bbg_tips_read_protocol)
        return ""
    }

    /**
     * 验证码获取的参数检查
     */
    private fun checkPhoneParam(): Boolean {
        // Returns false after showing a toast, so no code request is made without a number.
        if (phoneNumEditText.text.toString().isEmpty()) {
            showToast(getString(R.string.bbg_tips_phone_num_can_not_empty)); return false
        }
        // Uses the same placeholder comparison as checkInput, so an unchosen region blocks the
        // code request too.
        if (getString(R.string.bbg_tips_phone_area_code).equals(region_code.text)) {
            showToast(getString(R.string.bbg_tips_phone_area_code_select)); return false
        }
        return true
    }

}
