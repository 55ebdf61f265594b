/*
 * Screen where a signed-in user changes their password. onCreate binds the three password fields
 * and the error label, and onClick either closes the screen or, once checkInput passes, sends MD5
 * hashes of the old and new passwords to the change-password API, along with a token taken from
 * the launching intent. On success, the stored current-user object and any remembered-account map
 * are rewritten with the new hash before the screen closes. On failure, the server message and
 * code appear in both a toast and the error label.
 */
package com.draviza.sdk.user

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.draviza.sdk.api.BBGApiManager
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.bbg.BBGActionCode
import com.draviza.sdk.bbg.ChangePwdBBG
import com.draviza.sdk.bbg.R
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.util.Md5Util
import com.draviza.sdk.util.SharePrefUtil

class BBGChangePwdActivity : BaseActivity() , View.OnClickListener {

    /**
     * These lateinit views are assigned only in onCreate, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var newPswEditText: EditText
    private lateinit var oldPswEditText: EditText
    private lateinit var confirmEditText: EditText
    lateinit var errorText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.bbg_activity_change_pwd)

        findViewById<LinearLayout>(R.id.back_layout).setOnClickListener(this)
        findViewById<Button>(R.id.change_password_button).setOnClickListener (this)
        oldPswEditText = findViewById(R.id.old_password_edit_text)

        newPswEditText = findViewById(R.id.new_password_edit_text)

        confirmEditText = findViewById(R.id.confirm_password_edit_text)

        errorText = findViewById(R.id.message_error)
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches neither branch, so the click is ignored.
        when(v?.id){
            R.id.back_layout -> {
                finish()
            }
            R.id.change_password_button ->{
                if (checkInput()) {
                    with(CommonApiManager) {
                        BBGApiManager.retrofit<ResponseData> {
                            api = BBGApiManager.service.changePwdV2(ChangePwdBBG().apply {
                                password = Md5Util.getMD5(oldPswEditText.text.toString())
                                newPassword = Md5Util.getMD5(newPswEditText.text.toString())
                                // When the intent carries no token extra, an empty string is sent
                                // instead of null.
                                oldPhoneValidatedToken = intent.getStringExtra(BBGActionCode.BBGValidatedToken) ?: ""
                            })

                            onSuccess {
                                showToast(it.desc)

                                // The stored value is untyped. If nothing is stored or it is not a
                                // CurrentLoginUser, every local update is skipped, but finish
                                // still runs.
                                val tempUser =
                                    SharePrefUtil.readObject(this@BBGChangePwdActivity, "sp_current_login_user")
                                if (tempUser is CurrentLoginUser) {
                                    val user = tempUser.apply {
                                        // apply changes the object that was just read back, and
                                        // that same object is then saved under the same key.
                                        password = Md5Util.getMD5(newPswEditText.text.toString())
                                    }

                                    SharePrefUtil.saveObject(
                                        this@BBGChangePwdActivity,
                                        "sp_current_login_user",
                                        user
                                    )

                                    // 更新记住密码的列表
                                    val userList =
                                        SharePrefUtil.readObject(
                                            this@BBGChangePwdActivity,
                                            "sp_remember_user_list"
                                        ) as? LinkedHashMap<String, String>
                                    // The as? cast returns null when the entry is missing or is
                                    // not a LinkedHashMap, and then the map is left untouched.
                                    // Only the map class is checked, not its key or value types.
                                    if (userList != null) {

                                        // When account is null, the map is saved back unchanged.
                                        // Otherwise the entry keyed by account is replaced or
                                        // added.
                                        user.account?.apply {
                                            userList.put(this, Md5Util.getMD5(newPswEditText.text.toString()))
                                        }

                                        SharePrefUtil.saveObject(
                                            this@BBGChangePwdActivity,
                                            "sp_remember_user_list",
                                            userList
                                        )
                                    }
                                }
                                finish()
                            }
                            onFailed { code, desc ->
                                showToast("$desc($code)")
                                // The label adds a "code:" prefix that the toast does not have.
                                errorText.text = "$desc(code:$code)"
                            }
                        }
                    }
                }
                // The keyboard is hidden whether or not validation passed, and before the
                // asynchronous request completes.
                hideKeyboard(v)
            }
        }
    }

    /**
     * The checks stop at the first failure and show its own toast. For example, with all fields
     * "abc123", the length and match checks pass but the pattern rejects the password because it
     * has only 6 characters.
     */
    private fun checkInput() : Boolean {
        val password = oldPswEditText.text.toString()
        val newPassword = newPswEditText.text.toString()
        val confirmPassword = confirmEditText.text.toString()

        if (password.length < 6 || newPassword.length < 6 || confirmPassword.length < 6) {
            val tips = getString(R.string.bbg_tips_password_format_error)
            showToast(tips)
            return false
        }

        if (newPassword != confirmPassword) {
            val tips = getString(R.string.bbg_tips_confirm_password_different)
            showToast(tips)
            return false
        }

        // 8-20 characters of digits, letters and allowed symbols, not all of a single kind
        val regex = Regex("^(?![0-9]+$)(?![a-z]+$)(?![A-Z]+$)(?![,\\.#%'\\+\\*\\-:;^_`]+$)[,\\.#%'\\+\\*\\-:;^_`0-9A-Za-z]{8,20}$")
        // Only the new password is matched. "abcdefgh" is rejected as all lowercase, while
        // "abcd1234" and "abcdEFGH" are accepted because each mixes kinds.
        if (!regex.matches(newPassword)) {
            val tips = getString(R.string.bbg_tips_password_format_wrong)
            showToast(tips)
            return false
        }

        return true
    }

}
