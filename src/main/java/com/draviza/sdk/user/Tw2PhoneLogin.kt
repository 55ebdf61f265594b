/*
 * Shows a modal phone-login dialog and reports the entered login data to the caller through
 * `returnBack`. `loginDetail` inflates the layout and wires the confirm, register, forgot-password
 * and region-selector controls. It pre-fills the fields from a `MobileCache` stored in shared
 * preferences, then from `MobileViewModel` once the dialog is shown. `saveCache` writes the
 * current fields back under the same preference key. `loginDetail` must run before `saveCache` or
 * the validators, because it assigns the `lateinit` view fields they read.
 */
package com.draviza.sdk.user

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ListPopupWindow
import androidx.lifecycle.ViewModelProvider
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.MobileCache
import com.draviza.sdk.model.MobileViewModel
import com.draviza.sdk.model.PhoneScenes
import com.draviza.sdk.model.PhoneType
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.ShowToast
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.Md5Util
import com.draviza.sdk.util.SharePrefUtil

/**
 * The fields hold only the views of the most recently built dialog; calling `saveCache` before
 * `loginDetail` throws `UninitializedPropertyAccessException`.
 */
open class Tw2PhoneLogin(var activity: BaseActivity) : LoginOperation() {
   
    private lateinit var phoneEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var region_code : TextView
    /**
     * Stays null until `loginDetail` builds the dialog, so `dismissDialog` does nothing before
     * then.
     */
    private var alertDialog: AlertDialog? = null


    /**
     * Any exception thrown by `dismiss` is swallowed, so callers can call this at any time.
     */
    fun dismissDialog() {
        try{
            if(alertDialog != null) {
                alertDialog?.dismiss()
            }
        }catch (e: Exception) {
            // ignore
        }
    }
    override fun loginDetail() {
        // A finishing activity gets no dialog, and none of the setup below runs.
        if(activity.isFinishing) return
        val builder = AlertDialog.Builder(activity, R.style.Theme_AppCompat_Dialog_Alert)
        // Back presses and outside taps do not close the dialog; the close icon does, through
        // `dismissDialog`.
        builder.setCancelable(false)
        val view = LayoutInflater.from(activity).inflate(R.layout.bbg_activity_tw2_phone, null)
        view.findViewById<TextView>(R.id.bbg_layout_title_text).text =
            activity.getString(R.string.bbg_text_login_with_phone)
        view.findViewById<ImageView>(R.id.bbg_layout_title_img_close).setOnClickListener {

            dismissDialog()
        }

        view.findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_confirm).setOnClickListener {
            if(UIUtils.isOneClick()) {
                // Because `&&` short-circuits, the password is checked only after the phone and
                // region pass, so one click shows at most one toast. Example: a region of "+12" is
                // sent as "12", and text without "+" is passed unchanged. The password leaves the
                // dialog only as its MD5.
                if (checkPhoneParam() && checkPassword()) {
                    returnBack.invoke(
                        PhoneType(
                            region_code.text.toString().substringAfter("+"),
                            phoneEditText.text.toString(),
                            Md5Util.getMD5(passwordEditText.text.toString()),
                            PhoneScenes.LOGIN
                        )
                    )
                }
                // The keyboard is hidden whether or not validation passed.
                hideKeyboard(it)
            }
        }
        // Register and forgot-password hand off to `ConnectAccount` with their scene and leave
        // this dialog open.
        view.findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_register).setOnClickListener{
            if(UIUtils.isOneClick()) {
                ConnectAccount.phoneOperate(activity, PhoneScenes.REGISTER)
            }
        }
        view.findViewById<TextView>(R.id.bbg_layout_dialog_forget_pwd).setOnClickListener {
            if(UIUtils.isOneClick()) {
                ConnectAccount.phoneOperate(activity, PhoneScenes.PWD)
            }
        }

        // These lookups come after the listeners above are set, which works because those
        // listeners read the fields only when clicked.
        phoneEditText = view.findViewById(R.id.phone_edit_text)
        passwordEditText = view.findViewById(R.id.password_edit_text)
        region_code = view.findViewById(R.id.region_code_selector)

        region_code.setOnClickListener {
            hideKeyboard(it)
            // The default list comes from resources and is replaced by any list stored under
            // "sp_region_code"; its elements are cast to `String` unchecked.
            var regionList =
                activity.resources!!.getStringArray(R.array.region_list).asList()
            val savedRegionList = SharePrefUtil.readObject(activity, "sp_region_code")
            if (savedRegionList is List<*>) {
                regionList = savedRegionList as List<String>
            }
            val popupWindow = ListPopupWindow(activity)
            val adapter = ArrayAdapter(
                activity,
                android.R.layout.simple_list_item_1,
                regionList
            )
            popupWindow.setAdapter(adapter)


            // 设置 ListPopupWindow 的锚点视图
            popupWindow.anchorView = region_code

            // 设置弹出窗口的宽度和高度
            popupWindow.width = dp2px(80)
            popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT

            popupWindow.isModal = true

            popupWindow.promptPosition = ListPopupWindow.POSITION_PROMPT_BELOW

            // 设置弹窗中 item 点击事件监听器
            popupWindow.setOnItemClickListener { parent, view, position, id ->
                // 获取点击 item 的数据
                val selectedItem = regionList[position]
                region_code.text = selectedItem

                // 关闭弹出窗口
                popupWindow.dismiss()
            }
            // 显示弹出窗口
            popupWindow.show()

        }
        // 如果有缓存 手机号/密码
        val mobileCache = SharePrefUtil.readObject(
            activity,
            "sp_current_mobile_cache"
        )
        // The fields are filled only when the stored object is a `MobileCache`; a missing or other
        // value leaves them empty.
        if(mobileCache is MobileCache) {
            region_code.text = mobileCache.region
            phoneEditText.setText(mobileCache.phone)
            passwordEditText.setText(mobileCache.password)
        }

        // Subclass hook that runs on the inflated view before it is attached to the dialog.
        checkArea(view)
        builder.setView(view)
        alertDialog = builder.create()
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog?.setOnShowListener {
            // Any failure here is swallowed, leaving the dialog shown with its default window
            // layout and possibly no cache observer.
            try {
                val layoutParams = alertDialog?.window?.attributes!!
                layoutParams.gravity = Gravity.CENTER
                layoutParams.width = alertDialog?.window?.decorView?.height!!
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                alertDialog?.window?.attributes = layoutParams
                // The `ViewModel` is scoped to the activity, so cache values set anywhere in that
                // activity reach this dialog. `LiveData` also delivers its latest value to a new
                // observer, which then overrides the preference pre-fill.
                val viewModel = ViewModelProvider(activity)[MobileViewModel::class.java]
                viewModel.cache.observe(activity) {
                    // Posting to the view's queue defers the field updates until after the current
                    // UI pass.
                    phoneEditText.post {
                        region_code.text = it.region
                        phoneEditText.setText(it.phone)
                        passwordEditText.setText(it.password)
                    }

                }
                // The observer goes with this dialog, so another show does not add a second one.
                alertDialog?.setOnDismissListener { viewModel.cache.removeObservers(activity) }
            } catch (e: Exception) {
                // ignore
            }
        }
        alertDialog?.show()
    }

    open fun checkArea(view: View) {

    }

    /**
     * Saves the three fields as currently entered, under the key that `loginDetail` reads for
     * pre-fill.
     */
    fun saveCache() {
        val cache = MobileCache()
        cache.region = region_code.text.toString()
        cache.phone = phoneEditText.text.toString()
        cache.password = passwordEditText.text.toString()
        SharePrefUtil.saveObject(activity, "sp_current_mobile_cache", cache)
    }


    private fun checkPhoneParam(): Boolean {
        if (phoneEditText.text.toString().isEmpty()) {
            ShowToast.showToast(
                activity,
                activity.getString(R.string.bbg_tips_phone_num_can_not_empty),
                false
            )
            return false
        }
        // If the region text still equals the placeholder string, no region has been picked.
        if (activity.getString(R.string.bbg_tips_phone_area_code) == region_code.text) {
            ShowToast.showToast(
                activity,
                activity.getString(R.string.bbg_tips_phone_area_code_select),
                false
            )
            return false
        }
        return true
    }

    private fun checkPassword(): Boolean {
        if (passwordEditText.text.toString().isEmpty()) {
            ShowToast.showToast(
                activity,
                activity.getString(R.string.bbg_tips_password_can_not_empty),
                false
            )
            return false
        }
        return true
    }

    /**
     * Uses the given view's window token, so the view must be attached to a window for the call to
     * act.
     */
    open fun hideKeyboard(view: View) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * This login has no activity result to handle.
     */
    override fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    /**
     * `toInt` truncates rather than rounds; for example, 80 dp at density 1.33 gives 106.4 and
     * returns 106.
     */
    private fun dp2px(dp: Int): Int {
        val displayMetrics = activity.resources?.displayMetrics
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            displayMetrics
        ).toInt()
    }


}
