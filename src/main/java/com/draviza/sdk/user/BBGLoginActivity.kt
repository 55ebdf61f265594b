/*
 * Login screen that fills the account and password fields from intent extras or from a
 * remembered-account map saved in shared preferences, then starts a login with an MD5 password.
 * The map is loaded once in onCreate and shared by the prefill, the dropdown popup and two
 * LiveData observers. One observer drops an account from both the map and the dropdown list and
 * saves the map. The other, when the emitted account equals the typed one, rewrites the stored
 * current user's password and, if remembering is on, adds the account to the map.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.ListPopupWindow
import androidx.lifecycle.ViewModelProvider

import com.draviza.sdk.bbg.BBGActionCode
import com.draviza.sdk.bbg.BBGLogin
import com.draviza.sdk.bbg.R
import com.draviza.sdk.model.BBGLoginViewModel
import com.draviza.sdk.model.BaseViewModel
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.ui.BBGLoginAdapter
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.Md5Util
import com.draviza.sdk.util.SharePrefUtil

/**
 * Region flags from the base class switch between a guest-login entry and a back button that leads
 * to another login screen.
 */
class BBGLoginActivity : BaseLoginActivity() {

    private lateinit var accountEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var rememberUserCheckBox: CheckBox
    /**
     * Starts true, so accounts are remembered unless the user unchecks the box.
     */
    private var isRemember = true
    private var listPopupWindow: ListPopupWindow? = null
    /**
     * Keys are accounts and values are MD5-form passwords; insertion order decides which account
     * is prefilled first.
     */
    private var userList = linkedMapOf<String, String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_activity_login_bbg)
        // The stored object is cast without a type check on its entries; a missing or
        // non-LinkedHashMap value falls back to an empty map.
        userList = (SharePrefUtil.readObject(this, "sp_remember_user_list") as? LinkedHashMap<String, String>) ?: linkedMapOf()
        accountEditText = findViewById(R.id.account_edit_text)

        // The same flag is checked again further down to hide the back layout, so the guest button
        // and the back button are never both active.
        if (isCnArea) {
            accountEditText.hint = getString(R.string.bbg_hint_phone_number)
            findViewById<TextView>(R.id.guest_button).apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    startActivity(Intent().setClassName(this@BBGLoginActivity, "com.draviza.sdk.user.GuestLoginActivity"))
                    finish()
                }
            }
        }

        // An explicit account extra takes priority; otherwise the first remembered key is used.
        val account = intent.getStringExtra("account")
        if (account != null) {
            accountEditText.setText(account)
        } else {
            if (userList.size > 0) {
                accountEditText.setText(userList.keys.elementAtOrNull(0))
            }
        }
        passwordEditText = findViewById(R.id.password_edit_text)
        // The password is chosen on its own: a password extra wins even when no account extra is
        // present, and otherwise the first remembered value is used.
        val password = intent.getStringExtra("password")
        if (password != null) {
            passwordEditText.setText(password)
        } else {
            if (userList.size > 0) {
                passwordEditText.setText(userList.values.elementAtOrNull(0))
            }
        }

        rememberUserCheckBox = findViewById(R.id.remember_user_check_box)
        rememberUserCheckBox.setOnCheckedChangeListener { _, isChecked -> isRemember = isChecked }

        findViewById<TextView>(R.id.register_button).setOnClickListener {
            startActivity(Intent(this, BBGRegisterActivity::class.java).putExtra(BBGActionCode.BBGRegister, true))
            finish()
        }

        findViewById<Button>(R.id.login_button).setOnClickListener {
            // Input is validated first; because of short-circuiting, isOneClick is not called for
            // invalid input.
            if (checkInput() && UIUtils.isOneClick()) {
                val username = accountEditText.text.toString()
                // A 32-character password is treated as an already hashed MD5 value
                val password = if (passwordEditText.text.toString().length == 32) passwordEditText.text.toString() else Md5Util.getMD5(passwordEditText.text.toString())
                goToLogin(BBGLogin(this@BBGLoginActivity, username, password), false)
            }
        }
        findViewById<TextView>(R.id.find_password_text_view).setOnClickListener {
            startActivityForResult(Intent(this, BBGRetSetPwdActivity::class.java), BBGActionCode.BBGPwdReset)
            finish()
        }
        val backLayout = findViewById<LinearLayout>(R.id.back_layout)
        if (isCnArea) {
            backLayout.visibility = View.GONE
        } else {
            backLayout.setOnClickListener {
                startActivity(Intent().setClassName(this@BBGLoginActivity, "com.draviza.sdk.user.TwLoginActivity"))
                finish()
            }
        }
        // Copy of the map's keys that backs the popup adapter; the removal observer updates this
        // copy and the map separately.
        val userListAdapter = userList.keys.toMutableList()
        val adapter = BBGLoginAdapter(this, userListAdapter)
        findViewById<ImageView>(R.id.show_user_list_image_view).setOnClickListener {
            if (userListAdapter.size > 0) {
                listPopupWindow = ListPopupWindow(this)
                listPopupWindow?.apply {
                    setAdapter(adapter)
                    anchorView = accountEditText
                    // The popup width is read when it is shown, after layout, so it matches the
                    // account field.
                    width = accountEditText.measuredWidth
                    height = ViewGroup.LayoutParams.WRAP_CONTENT
                    isModal = true
                    setOnItemClickListener { _, _, _, id ->
                        val selectedAccount = userListAdapter[id.toInt()]
                        accountEditText.setText(selectedAccount)
                        passwordEditText.setText(userList[selectedAccount])
                        dismiss()
                    }
                    show()
                }
            }
        }
        // Each emitted account is removed from the list and the map; the popup is closed once the
        // list is empty, and the map is saved again.
        ViewModelProvider(this).get(BBGLoginViewModel::class.java).account.observe(this) {
            userListAdapter.remove(it)
            if (userListAdapter.size == 0) {
                listPopupWindow?.dismiss()
            }
            adapter.notifyDataSetChanged()
            userList.remove(it)
            SharePrefUtil.saveObject(this, "sp_remember_user_list", userList)
        }
        // Acts only when the emitted string equals the account currently in the field, so an
        // emission for another account changes nothing.
        ViewModelProvider(this).get(BaseViewModel::class.java).saveString.observe(this@BBGLoginActivity) {
            if (it == accountEditText.text.toString()) {
                (SharePrefUtil.readObject(this, "sp_current_login_user"))?.let { value ->
                    if (value is CurrentLoginUser) {
                        // The same length rule as on login applies here: a 32-character plain
                        // password is saved unchanged, and any other length is saved as its MD5.
                        value.password = if (passwordEditText.text.toString().length == 32) passwordEditText.text.toString() else Md5Util.getMD5(passwordEditText.text.toString())
                        SharePrefUtil.saveObject(this@BBGLoginActivity, "sp_current_login_user", value)
                    }
                }
                if (isRemember) {
                    // Adding an existing key replaces its value and keeps its place in the
                    // LinkedHashMap.
                    userList[it] = if (passwordEditText.text.toString().length == 32) passwordEditText.text.toString() else Md5Util.getMD5(passwordEditText.text.toString())
                    SharePrefUtil.saveObject(this, "sp_remember_user_list", userList)
                }
            }
        }
    }

    /**
     * The checks run in order and stop at the first failure; an account of "  " shows the space
     * message, not the format message.
     */
    private fun checkInput(): Boolean {
        val account = accountEditText.text.toString()
        val password = passwordEditText.text.toString()
        if (account.contains(" ")) {
            showToast(getString(R.string.bbg_tips_text_contains_space))
            return false
        }
        if (account.isEmpty()) {
            showToast(getString(R.string.bbg_tips_account_format_error))
            return false
        }
        if (password.isEmpty()) {
            showToast(getString(R.string.bbg_tips_password_can_not_empty))
            return false
        }
        return true
    }

}
