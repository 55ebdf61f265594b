/*
 * Drives a phone screen whose mode comes from an intent action: binding a phone, changing the
 * bound phone, or verifying the current phone before a follow-up step. onCreate reads the action
 * and any validated token from the intent, wires the views and sets the title; onClick then
 * dispatches on the clicked view's id. Requesting a code first calls phoneStatusV2, then either
 * sends a code for the new number (bind or change) or checks that the typed number matches the
 * account's stored mobile before sending one. Submitting calls bindPhoneV2 with
 * phoneValidatedToken, or calls verifyPhoneV2 and forwards the returned token to the next screen.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Chronometer
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.ListPopupWindow
import com.draviza.sdk.api.BBGApiManager
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.bbg.BBGActionCode
import com.draviza.sdk.bbg.BindPhoneTypeBBG
import com.draviza.sdk.bbg.R
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.SharePrefUtil
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * Registers itself as the click listener for every interactive view, so onClick tells them apart
 * only by view id.
 */
class BBGVerifyPhoneActivity : BaseActivity(), View.OnClickListener {
    private lateinit var codeEditText: EditText
    lateinit var errorText: TextView
    lateinit var phoneEditText: EditText
    lateinit var region_code: TextView

    private lateinit var title_view: TextView
    /**
     * Starts from the intent's BBGValidatedToken extra (null when absent). In bind mode a
     * successful phoneStatusV2 call overwrites it, and bindPhoneV2 sends it as
     * oldPhoneValidatedToken.
     */
    var phoneValidatedToken: String? = ""

    /**
     * Chooses the title in onCreate and the branch taken in both request paths of onClick; a
     * missing extra leaves it null, which matches none of the bind or change checks.
     */
    var actionType: String? = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be read before the title `when` below, since the title branch depends on it.
        actionType = intent.getStringExtra(BBGActionCode.BBGAction)
        phoneValidatedToken = intent.getStringExtra(BBGActionCode.BBGValidatedToken)
        setContentView(R.layout.bbg_activity_bind_phone)

        findViewById<LinearLayout>(R.id.back_layout).setOnClickListener(this)
        findViewById<Button>(R.id.bind_phone_button).setOnClickListener(this)
        errorText = findViewById(R.id.message_error)
        phoneEditText = findViewById(R.id.phone_edit_text)
        codeEditText = findViewById(R.id.verify_code_edit_text)
        // The Chronometer serves as both the "get code" button and the countdown display; this is
        // where the lateinit field declared below is assigned.
        verifyCode = findViewById<Chronometer>(R.id.get_phone_verify_code_btn).apply {
            setOnClickListener(this@BBGVerifyPhoneActivity)
        }
        region_code = findViewById<TextView>(R.id.region_code_selector).apply {
            setOnClickListener(this@BBGVerifyPhoneActivity)
        }
        title_view = findViewById(R.id.title_view)
        // There is no else branch, so other actions such as BBGBindEmail or BBGChangePwd keep the
        // layout's default title.
        when (actionType) {
            BBGActionCode.BBGBindPhone -> title_view.setText(R.string.bbg_text_bind_phone)
            BBGActionCode.BBGChangePhone -> title_view.setText(R.string.bbg_text_change_bind_phone)
            BBGActionCode.BBGVerifyPhone -> {
                title_view.setText(R.string.bbg_text_verify_phone)
                //只有验证手机才会走这个界面
                findViewById<TextView>(R.id.bind_phone_by_email).apply {
                    visibility = View.VISIBLE
                    setOnClickListener(this@BBGVerifyPhoneActivity)
                }
            }
        }
    }
    /**
     * Lateinit: it is assigned only in onCreate, so reading it before then throws.
     */
    lateinit var verifyCode: Chronometer


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.get_phone_verify_code_btn -> {
                // Both UIUtils.isOneClick and checkPhoneParam must pass before any request is
                // made; hideKeyboard below runs either way.
                if (UIUtils.isOneClick() && checkPhoneParam()) {
                    CommonApiManager.retrofit(BBGApiManager) {
                        // The status response is read for two keys: "oldPhoneValidatedToken" in
                        // bind mode and "mobile" in every other mode.
                        api = BBGApiManager.service.phoneStatusV2()
                        onSuccess {
                            if (actionType.equals(BBGActionCode.BBGBindPhone) || actionType.equals(
                                    BBGActionCode.BBGChangePhone
                                )
                            ) {
                                // Only bind mode takes its token from this response; change mode
                                // keeps the token that arrived in the intent from the earlier
                                // verify step.
                                if (actionType.equals(BBGActionCode.BBGBindPhone)
                                ) {
                                    phoneValidatedToken =
                                        it.data.get("oldPhoneValidatedToken")?.asString
                                }
                                CommonApiManager.retrofit(BBGApiManager) {
                                    // The country code is the region text after the first "+",
                                    // e.g. "+44" gives "44"; with no "+", substringAfter returns
                                    // the whole text. Both values are inserted into the JSON body
                                    // without escaping.
                                    api = BBGApiManager.service.verifyPhoneCode(
                                        phoneEditText.text.toString(), RequestBody.create(
                                            MediaType.parse("application/json; charset=utf-8"),
                                            "{\"countryCode\":\"${
                                                region_code.text.toString().substringAfter("+")
                                            }\"}"
                                        )
                                    )
                                    onSuccess {
                                        // Countdown trace: each tick pre-decrements, so ticks one
                                        // to sixty show "59s" down to "0s". The next tick, with
                                        // timeSecond at 0, restores the get-code label and moves
                                        // to -1, and the tick after that stops the chronometer.
                                        // Since a format with no %s is shown as literal text, the
                                        // display shows only these strings, not elapsed time.
                                        val maxCount = 60
                                        var timeSecond = maxCount
                                        verifyCode.apply {
                                            // Resetting base and installing a new listener with
                                            // its own timeSecond means a repeat request restarts
                                            // the countdown from 60.
                                            base = SystemClock.elapsedRealtime()
                                            setOnChronometerTickListener { chronometer ->
                                                if (timeSecond < 0) {
                                                    chronometer.stop()
                                                } else if (timeSecond == 0) {
                                                    chronometer.format =
                                                        getString(R.string.bbg_text_get_verify_code)
                                                    timeSecond--
                                                } else {
                                                    chronometer.format = "${--timeSecond}s"
                                                }
                                            }
                                            start()
                                        }

                                    }
                                    // Failures are shown twice, as a toast and in errorText, using
                                    // the same "msg(code:code)" text as the other failure
                                    // handlers.
                                    onFailed {  code, msg ->
                                        showToast("$msg(code:$code)")
                                        errorText.text = "$msg(code:$code)"
                                    }
                                }
                            } else {
                                // The comparison is exact and case-sensitive. A missing or
                                // non-matching stored mobile yields false, so no code is sent and
                                // only the input hint toast appears.
                                if (it.data.get("mobile")?.asString?.equals(
                                        phoneEditText.text.toString(),
                                        false
                                    ) == true
                                ) {
                                    CommonApiManager.retrofit(BBGApiManager) {
                                        // This variant puts the mobile in the JSON body together
                                        // with the country code, whereas verifyPhoneCode takes the
                                        // number as a separate first argument.
                                        api = BBGApiManager.service.phoneVerifyCodeV2(
                                            RequestBody.create(
                                                MediaType.parse("application/json; charset=utf-8"),
                                                "{\"countryCode\":\"${
                                                    region_code.text.toString().substringAfter("+")
                                                }\",\"mobile\":\"${phoneEditText.text}\"}"
                                            )
                                        )
                                        onSuccess {
                                            val maxCount = 60
                                            var timeSecond = maxCount
                                            // Same countdown as in the bind or change branch:
                                            // about 62 ticks from start to stop.
                                            verifyCode.apply {
                                                base = SystemClock.elapsedRealtime()
                                                setOnChronometerTickListener {
                                                    if (timeSecond < 0) {
                                                        it.stop()
                                                    } else if (timeSecond == 0) {
                                                        it.format =
                                                            getString(R.string.bbg_text_get_verify_code)
                                                        timeSecond--
                                                    } else {
                                                        it.format = "${--timeSecond}s"
                                                    }
                                                }
                                                start()
                                            }
                                        }
                                        onFailed {  code, msg ->
                                            showToast("$msg(code:$code)")
                                            errorText.text = "$msg(code:$code)"
                                        }
                                    }
                                } else {
                                    showToast(getString(R.string.bbg_tips_bind_phone_input))
                                }
                            }
                        }
                        // This handler covers only a failure of phoneStatusV2; each nested request
                        // has its own.
                        onFailed {  code, msg ->
                            showToast("$msg(code:$code)")
                            errorText.text = "$msg(code:$code)"
                        }
                    }
                }
                // Runs even when the one-click or parameter checks failed.
                hideKeyboard(v)
            }

            R.id.bind_phone_button -> {
                // Submitting checks the phone and region fields but, unlike the code request, has
                // no isOneClick gate.
                if (!checkPhoneParam()) {
                    return
                }
                // Bind and change both call bindPhoneV2; the token carried in the body is what
                // tells the two apart.
                if (actionType.equals(BBGActionCode.BBGBindPhone) || actionType.equals(BBGActionCode.BBGChangePhone)) {
                    CommonApiManager.retrofit(BBGApiManager) {
                        api = BBGApiManager.service.bindPhoneV2(
                            phoneEditText.text.toString(),
                            BindPhoneTypeBBG().apply {
                                mobile = phoneEditText.text.toString()
                                countryCode = region_code.text.toString().substringAfter("+")
                                verifyCode = codeEditText.text.toString()
                                // phoneValidatedToken is nullable, so toString() turns a null into
                                // the text "null" rather than an empty value.
                                oldPhoneValidatedToken = phoneValidatedToken.toString()
                            }
                        )
                        onSuccess {
                            showToast(it.desc)
                            // Updates the cached login user's mobile only when the stored object
                            // is a CurrentLoginUser; anything else, including nothing stored, is
                            // left untouched before the screen closes.
                            SharePrefUtil.readObject(
                                this@BBGVerifyPhoneActivity,
                                "sp_current_login_user"
                            ).also { storedUser ->
                                if (storedUser is CurrentLoginUser) {
                                    storedUser.mobile = phoneEditText.text.toString()
                                    SharePrefUtil.saveObject(
                                        this@BBGVerifyPhoneActivity,
                                        "sp_current_login_user",
                                        storedUser
                                    )
                                }
                            }
                            finish()
                        }
                        onFailed {  code, msg ->

                            showToast("$msg(code:$code)")
                            errorText.text = "$msg(code:$code)"
                        }
                    }
                } else {
                    // Taken for every action other than bind and change, including a null action,
                    // and verifies the code against the typed mobile.
                    CommonApiManager.retrofit(BBGApiManager) {
                        api = BBGApiManager.service.verifyPhoneV2(
                            RequestBody.create(
                                MediaType.parse("application/json; charset=utf-8"),
                                "{\"verifyCode\":\"${codeEditText.text}\",\"mobile\":\"${phoneEditText.text}\"}"
                            )
                        )

                        onSuccess {
                            val intent = Intent()
                            // Verifying the current phone reopens this same activity in change
                            // mode, so the old number is verified first and the new one is bound
                            // next.
                            when (actionType) {
                                BBGActionCode.BBGVerifyPhone -> {
                                    intent.setClass(
                                        this@BBGVerifyPhoneActivity,
                                        BBGVerifyPhoneActivity::class.java
                                    )
                                    intent.putExtra(
                                        BBGActionCode.BBGAction,
                                        BBGActionCode.BBGChangePhone
                                    )
                                }

                                // The bind-email and change-password screens get no action extra
                                // here, only the validated token added below.
                                BBGActionCode.BBGBindEmail -> {
                                    intent.setClass(
                                        this@BBGVerifyPhoneActivity,
                                        BBGBindEmailActivity::class.java
                                    )
                                }

                                BBGActionCode.BBGChangePwd -> {
                                    intent.setClass(
                                        this@BBGVerifyPhoneActivity,
                                        BBGChangePwdActivity::class.java
                                    )
                                }

                                else -> {
                                    // Other actions have no next screen: this one just closes.
                                    finish()
                                    return@onSuccess
                                }
                            }
                            // The token comes from this verify response, not from
                            // phoneValidatedToken; the next instance reads it back through the
                            // same extra in onCreate.
                            intent.putExtra(
                                BBGActionCode.BBGValidatedToken,
                                it.data.get("oldPhoneValidatedToken")?.asString
                            )

                            startActivity(intent)
                            // Finishing after startActivity removes this screen from the back
                            // stack, so going back skips the completed step.
                            finish()
                        }
                        onFailed { code, msg ->
                            showToast("$msg(code:$code)")
                            errorText.text = "$msg(code:$code)"
                        }
                    }
                }
                hideKeyboard(v)
            }

            R.id.bind_phone_by_email -> {
                // The button is made visible only in verify mode, so this route starts the email
                // screen in BBGVerifyEmail mode and closes this one.
                startActivity(
                    Intent(this, BBGBindEmailActivity::class.java)
                        .putExtra(BBGActionCode.BBGAction, BBGActionCode.BBGVerifyEmail)
                )
                finish()
            }

            R.id.back_layout -> {
                finish()
            }
            R.id.region_code_selector -> {
                val listPopupWindow: ListPopupWindow =
                    ListPopupWindow(this@BBGVerifyPhoneActivity).apply {
                        // Defaults to the bundled region array but switches to a list saved under
                        // "sp_region_code" when one exists. The cast is unchecked, so its elements
                        // are used as they were stored.
                        var array =
                            resources.getStringArray(R.array.region_list).asList()
                        SharePrefUtil.readObject(
                            this@BBGVerifyPhoneActivity,
                            "sp_region_code"
                        )?.also {
                            if (it is List<*>) {
                                (it as? List<String>)?.also { savedList ->
                                    //区域码获取到了
                                    array = savedList
                                }

                            }
                        }


                        setAdapter(
                            ArrayAdapter<String>(
                                this@BBGVerifyPhoneActivity,
                                android.R.layout.simple_list_item_1,
                                array
                            )
                        )
                        setAnchorView(region_code)
                        width = ViewGroup.LayoutParams.WRAP_CONTENT
                        // With MATCH_PARENT height and modal set, the popup can take the available
                        // height and takes touches until it is dismissed.
                        height = ViewGroup.LayoutParams.MATCH_PARENT
                        isModal = true
                        // The chosen entry replaces the region text as a whole; requests later
                        // send only the part after its first "+".
                        setOnItemClickListener { parent, view, position, id ->
                            region_code.text = array[position]
                            dismiss()
                        }
                    }
                listPopupWindow.show()
            }
        }
    }

    /**
     * 手机号、区域码必须填写
     */
    private fun checkPhoneParam(): Boolean {
        // isEmpty rather than isBlank, so a number made only of spaces passes this check.
        if (phoneEditText.text.toString().isEmpty()) {
            showToast(getString(R.string.bbg_tips_phone_num_can_not_empty))
            errorText.text = getString(R.string.bbg_tips_phone_num_can_not_empty)
            return false
        }
        // The region field still holding its placeholder text counts as no region chosen.
        if (getString(R.string.bbg_tips_phone_area_code).equals(region_code.text)) {
            showToast(getString(R.string.bbg_tips_phone_area_code_select))
            errorText.text = getString(R.string.bbg_tips_phone_area_code_select)
            return false
        }

        return true
    }
}
