/*
 * Builds and runs a non-cancelable phone dialog whose title and purpose follow `scenes`: register,
 * reset password, bind or unbind. `loginDetail` inflates the layout, assigns the view fields and
 * wires the close button, the confirm button, the verify-code countdown, the region picker and the
 * agreement link, then shows the dialog. Confirm runs four input checks and passes a `PhoneType`
 * to `returnBack`. The `PhoneType` holds the country code without its "+", the phone number, the
 * MD5 of the password, the scene and the typed code. The view fields are `lateinit` and set only
 * inside `loginDetail`, so `saveCache` and the checks must run after it. `saveCache` stores region
 * and phone, which the reset-password scene reads back to prefill the form.
 */
package com.draviza.sdk.user

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.Chronometer
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ListPopupWindow
import androidx.lifecycle.ViewModelProvider

import com.draviza.sdk.api.BBGApiManager
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.V3ApiManager
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.MobileCache
import com.draviza.sdk.model.MobileViewModel
import com.draviza.sdk.model.PhoneScenes
import com.draviza.sdk.model.PhoneType
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.ShowToast
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.ui.WebDialog
import com.draviza.sdk.util.Md5Util
import com.draviza.sdk.util.SharePrefUtil

import okhttp3.MediaType
import okhttp3.RequestBody

/**
 *  手机注册，绑定；台湾使用
 */
open class Tw2PhoneRegister(var activity: BaseActivity, var scenes: String) : LoginOperation() {

    /**
     * Stays null until `loginDetail` creates the dialog, so `dismissDialog` does nothing before
     * that.
     */
    private var alertDialog: AlertDialog? = null

    /**
     * This chronometer acts as the get-code button, and its format text shows the countdown.
     */
    private lateinit var verifyCode: Chronometer
    private lateinit var phoneEditText: EditText
    private lateinit var codeEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var confirmEditText: EditText
    /**
     * Holds the region text, whose part after "+" is sent as the country code. While it still
     * equals the placeholder string, `checkPhoneParam` treats the region as unchosen.
     */
    private lateinit var region_code: TextView
    private lateinit var checkBox: CheckBox

    fun dismissDialog() {
        // Any exception from `dismiss` is swallowed, so this can be called at any time.
        try {
            this.alertDialog?.dismiss()
        } catch (e: Exception) {
        }
    }


    override fun loginDetail() {
        val rootDialogBuilder =
            AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert)
        rootDialogBuilder.setCancelable(false)

        val inflater = LayoutInflater.from(activity)
        val mainLayout = inflater.inflate(R.layout.bbg_activity_tw2_phone_register, null)

        //根据场景设置标题
        val title = mainLayout.findViewById<TextView>(R.id.bbg_layout_title_text)
        // These padding values are raw pixels, not dp.
        title.setPadding(0, 6, 0, 6)
        // A scene matching none of the four branches keeps whatever title the layout defines.
        when (scenes) {
            PhoneScenes.REGISTER -> title.text = activity.getString(R.string.bbg_title_register)
            PhoneScenes.PWD -> title.text = activity.getString(R.string.bbg_title_reset_password)
            PhoneScenes.BIND -> {
                title.text = activity.getString(
                    R.string.bbg_text_dialog_confirm_btn_connect_to,
                    activity.getString(R.string.bbg_text_activity_bind_mobile)
                )
            }
            PhoneScenes.UNBIND -> {
                title.text = "Unbind Mobile"
            }
        }
        //关闭按钮
        mainLayout.findViewById<ImageView>(R.id.bbg_layout_title_img_close).setOnClickListener {
            this.alertDialog?.dismiss()
        }

        mainLayout.findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_confirm)
            .setOnClickListener {
                // Nothing happens unless `UIUtils.isOneClick()` returns true.
                if (UIUtils.isOneClick()) {
                    // Because `&&` short-circuits, only the first failing check shows its toast.
                    // The order is phone and region, then code, then password, then agreement.
                    if (checkPhoneParam() && checkCode() && checkPassword() && checkAgreement()) {
                        val phoneType = PhoneType(
                            region_code.text.toString().substringAfter("+"),
                            phoneEditText.text.toString(),
                            Md5Util.getMD5(passwordEditText.text.toString()),
                            scenes
                        )
                        phoneType.verifyCode = codeEditText.text.toString()
                        returnBack(phoneType)
                    }
                    // The keyboard is hidden after every accepted tap, whether or not the checks
                    // passed.
                    hideKeyboard(it)
                }
            }
        // These lookups run after the confirm listener is set but before the dialog is shown, so
        // the listener cannot fire with unassigned fields.
        phoneEditText = mainLayout.findViewById(R.id.phone_edit_text)
        codeEditText = mainLayout.findViewById(R.id.verify_code_edit_text)
        passwordEditText = mainLayout.findViewById(R.id.password_edit_text)
        confirmEditText = mainLayout.findViewById(R.id.password_confirm_edit_text)
        verifyCode = mainLayout.findViewById(R.id.get_phone_verify_code_btn)
        verifyCode.setOnClickListener {
            if (UIUtils.isOneClick() && checkPhoneParam()) {
                // The button is disabled before the request. Only the end of the countdown or a
                // failed request enables it again, which blocks a second request in between.
                verifyCode.isClickable = false
                CommonApiManager.retrofit<ResponseData>(BBGApiManager) {
                    // The phone number is passed as its own argument, while the country code and
                    // scene go into a JSON body built by string interpolation.
                    api =
                        V3ApiManager.service.v3VerifyCode(
                            phoneEditText.text.toString(),
                            RequestBody.create(
                                MediaType.parse("application/json; charset=utf-8"),
                                "{\"countryCode\":\"${
                                    region_code.text.toString().substringAfter("+")
                                }\",\"scenes\":\"${scenes}\"}"
                            )
                        )
                    onSuccess {
                        // `time` starts at 60 and each tick lowers it before display. The first
                        // tick shows "59s" and the sixtieth shows "0s". A fresh click creates a
                        // new listener with its own counter starting again at 60.
                        var time = 60
                        verifyCode.base = SystemClock.elapsedRealtime()
                        verifyCode.onChronometerTickListener =
                            Chronometer.OnChronometerTickListener {
                                // Once time hits 0 the next tick restores the label and
                                // clickability and drops time below 0, so the tick after that
                                // stops the chronometer.
                                if (time < 0) {
                                    it.stop()
                                } else if (time == 0) {
                                    // The format strings here contain no "%s", so the chronometer
                                    // shows them as given instead of the elapsed time.
                                    it.format =
                                        activity.getString(R.string.bbg_text_get_verify_code)
                                    verifyCode.isClickable = true
                                    time--
                                } else {
                                    time--
                                    it.format = "${time}s"
                                }
                            }
                        // Ticking starts only after the listener and base are set.
                        verifyCode.start()
                    }
                    onFailed { code, _ ->
                        activity.runOnUiThread {
                            // Failure runs on the UI thread and enables the button again so the
                            // user can retry.
                            verifyCode.isClickable = true
                            ShowToast.showNetError(activity, code)
                        }
                    }
                }
            }
            hideKeyboard(it)
        }
        region_code = mainLayout.findViewById(R.id.region_code_selector)
        region_code.setOnClickListener {
            hideKeyboard(it)
            // The resource list is the default. A list cached under "sp_region_code" replaces it,
            // but the cast checks only that the object is a List, not the type of its elements.
            var regionList: List<String> = activity.resources!!.getStringArray(R.array.region_list).asList()
            // 地区列表可被缓存覆盖
            SharePrefUtil.readObject(activity, "sp_region_code")?.let { list ->
                (list as? List<String>)?.let {
                    regionList = it
                }
            }
            val listPopupWindow =
                ListPopupWindow(activity)
            listPopupWindow.setAdapter(
                ArrayAdapter(
                    activity,
                    android.R.layout.simple_list_item_1, regionList
                )
            )
            //设置popupWindow的显示位置，下面这行代码实现的效果是popupWindow显示到textView控件的下方，方便用户点击
            listPopupWindow.anchorView = region_code
            // 80 dp is converted with the current screen density. At density 2.0 this gives 160
            // px.
            listPopupWindow.width = dp2px(80)
            listPopupWindow.height = ListPopupWindow.WRAP_CONTENT
            // As a modal popup it takes focus, so touches outside close it instead of reaching the
            // dialog.
            listPopupWindow.isModal = true
            listPopupWindow.promptPosition = ListPopupWindow.POSITION_PROMPT_BELOW
            //当我们点击列表中的条目时，应该把popupWindow隐藏
            listPopupWindow.setOnItemClickListener { _, _, position, _ ->
                val selectedItem = regionList[position]
                // The chosen entry becomes the region text, and its part after "+" is what both
                // the confirm and verify-code requests send.
                region_code.text = selectedItem
                //隐藏popupWindow
                listPopupWindow.dismiss()
            }
            listPopupWindow.show()
        }
        checkBox = mainLayout.findViewById(R.id.agreement_check_box)
        mainLayout.findViewById<TextView>(R.id.agreement_text).setOnClickListener {
            // The agreement page URL comes from a string resource formatted with the activity's
            // current locale.
            WebDialog.showWebDialog(
                activity,
                activity.getString(R.string.bbg_text_privacy_and_service_agreement),
                activity.getString(
                    R.string.bbg_text_dialog_confirm_protocol_text_protocol_url,
                    activity.getCurrentLocale(activity)
                )
            )
        }
        // 忘记密码，直接填充
        if (scenes == PhoneScenes.PWD) {
            // This reads the object that `saveCache` stores, which contains only region and phone.
            // Anything not of type `MobileCache` is ignored.
            SharePrefUtil.readObject(activity, "sp_current_mobile_cache")?.let {
                if (it is MobileCache) {
                    region_code.text = it.region
                    phoneEditText.setText(it.phone)
                }
            }
        }
        // This hook lets subclasses change the inflated layout before it is attached to the
        // dialog.
        checkArea(mainLayout)
        rootDialogBuilder.setView(mainLayout)
        alertDialog = rootDialogBuilder.create()
        // 设置背景透明
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog?.setOnShowListener {
            try {
                // This runs on show, when the window and decor view exist. The width is set to the
                // decor view's height at that moment. Any exception is ignored, and the dialog
                // keeps its default size.
                val attributes = alertDialog!!.window!!.attributes
                attributes.gravity = Gravity.CENTER
                attributes.width = alertDialog!!.window!!.decorView.height
                attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
                alertDialog!!.window!!.attributes = attributes
            } catch (ignore: Exception) {
            }
        }
        alertDialog?.show()
    }

    /**
     * This is called once from `loginDetail` with the inflated layout, before `setView`. The base
     * version does nothing.
     */
    open fun checkArea(view: View) {

    }

    // 保存缓存
    fun saveCache() {
        // This requires `loginDetail` to have run, because it reads the `lateinit` fields.
        val mobileCache = MobileCache()
        mobileCache.region = region_code.text.toString()
        mobileCache.phone = phoneEditText.text.toString()
        // The view-model entry carries the password as typed, not its MD5.
        mobileCache.password = passwordEditText.text.toString()

        // `postValue` lets this be called from any thread. Observers get the value later on the
        // main thread.
        ViewModelProvider(activity).get(MobileViewModel::class.java).cache.postValue(mobileCache)

        // 缓存（仅保存地区和手机号）
        val storedCache = MobileCache()
        storedCache.region = mobileCache.region
        storedCache.phone = mobileCache.phone
        SharePrefUtil.saveObject(activity, "sp_current_mobile_cache", storedCache)
    }

    /**
     *  输入检查
     */
    private fun checkPhoneParam(): Boolean {
        // 手机号为空时
        if (phoneEditText.text.toString().isEmpty()) {
            val tips = activity.getString(R.string.bbg_tips_phone_num_can_not_empty)
            ShowToast.showToast(activity, tips, false)
            return false
        }

        // 地区码
        val region = activity.getString(R.string.bbg_tips_phone_area_code)
        // A region text still equal to the placeholder string means no region was chosen.
        if (region == region_code.text) {
            val tips = activity.getString(R.string.bbg_tips_phone_area_code_select)
            ShowToast.showToast(activity, tips, false)
            return false
        }
        return true
    }

    /**
     *  验证码输入检查
     */
    private fun checkCode(): Boolean {
        // Only emptiness is checked here. The server judges the code itself.
        if (codeEditText.text.toString().isEmpty()) {
            val tips = activity.getString(R.string.bbg_tips_verify_code_can_not_empty)
            ShowToast.showToast(activity, tips, false)
            return false
        }
        return true
    }

    /**
     * 协议检查
     */
    private fun checkAgreement(): Boolean {
        val checked = checkBox.isChecked
        return if (!checked) {
            val tips = activity.getString(R.string.bbg_tips_read_protocol)
            ShowToast.showToast(activity, tips, false)
            false
        } else {
            true
        }
    }

    /**
     * 密码检查
     */
    private fun checkPassword(): Boolean {
        val password = passwordEditText.text.toString()
        val confirmPassword = confirmEditText.text.toString()
        //1.密码为空或过短时
        if (password.isEmpty() || password.length < 8) {
            val tips = activity.getString(R.string.bbg_tips_password_format_error)
            ShowToast.showToast(activity, tips, false)
            return false
        }
        //2.判断两次输入的新密码是否一致
        if (password != confirmPassword) {
            val tips = activity.getString(R.string.bbg_tips_confirm_password_different)
            ShowToast.showToast(activity, tips, false)
            return false
        }

        // The password must be 8 to 20 characters from digits, letters and the listed punctuation.
        // The lookaheads reject passwords made only of digits, only lowercase, only uppercase or
        // only punctuation. So "abcdefgh" fails, while "abcd1234" passes. A password longer than
        // 20 characters passes the earlier check but fails here with a different message.
        val reg = Regex("^(?![0-9]+\$)(?![a-z]+\$)(?![A-Z]+\$)(?![,\\.#%'\\+\\*\\-:;^_`]+\$)[,\\.#%'\\+\\*\\-:;^_`0-9A-Za-z]{8,20}\$")
        if (!reg.matches(password)) {
            val tips = activity.getString(R.string.bbg_tips_password_format_wrong)
            ShowToast.showToast(activity, tips, false)
            return false
        }
        return true
    }

    private fun dp2px(dp: Int): Int {
        // `toInt` truncates the result, so 80 dp at density 2.625 gives 210 px.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            activity.resources?.displayMetrics
        ).toInt()
    }

    /**
     * Activity results are not used by this flow.
     */
    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }


    /**
     * The keyboard is hidden through the token of the window that holds the given view, with no
     * flags.
     */
    open fun hideKeyboard(view: View) {
        val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
