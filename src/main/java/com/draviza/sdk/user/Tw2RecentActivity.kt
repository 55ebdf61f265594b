/*
 * Shows the most recently used remembered account and lets the player log in with it again, pick
 * another remembered account, or go to the full login screen. onStart loads the remembered list
 * from shared preferences and selects its first entry, falling back to switch() when nothing is
 * stored; refreshAccount then draws the selected entry. The confirm button saves the selected user
 * and its refresh token as the current login before calling ConnectAccount.login, and onStop
 * writes the list back with the selected user first. The click handlers and onStop share
 * selectedUser, list and isClean, so changes to one must keep the others consistent.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.ListPopupWindow
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.area.Tw2LoginReceiver
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.event.SDKEventReceiver
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.ui.RecentLoginAdapter
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.SharePrefUtil

open class Tw2RecentActivity : BaseLoginActivity() {
    @JvmField
    var selectedUser: CurrentLoginUser? = null
    var list: MutableList<CurrentLoginUser>? = null
    /**
     * Set only when removing the selected user empties the list; onStop then saves the list
     * without adding that user back.
     */
    var isClean = false
    /**
     * When false, onStop does not write the remembered list back to preferences.
     */
    @JvmField
    var isNeedSave = true
    lateinit var img: ImageView
    lateinit var tv_account: TextView
    lateinit var btnMore: ImageView
    lateinit var popupWindow: ListPopupWindow

    var sdkEventReceiver: SDKEventReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.bbg_activity_tw2_recent_login)
        val close = findViewById<ImageView>(R.id.bbg_layout_title_img_close)
        close.visibility = View.GONE
        findViewById<TextView>(R.id.bbg_layout_title_text).text =
            getString(R.string.bbg_text_activity_recent_text)

        img = findViewById(R.id.bbg_layout_recent_img)
        tv_account = findViewById(R.id.bbg_layout_recent_tv_account)
        btnMore = findViewById(R.id.bbg_layout_recent_img_more)
        findViewById<LinearLayout>(R.id.bbg_layout_recent_btn_confirm).setOnClickListener {
            if (UIUtils.isOneClick()) {
                // selectedUser is non-null here because onStart either sets it or calls switch();
                // a selected user with no refreshToken makes the second !! throw before login
                // starts.
                SharePrefUtil.saveObject(this, "sp_current_login_user", selectedUser!!)
                SharePrefUtil.saveObject(this, "sp_current_refresh_token", selectedUser?.refreshToken!!)
                LoadingDialog.show(this)
                ConnectAccount.login(this)
            }
        }
        val other = findViewById<TextView>(R.id.bbg_layout_recent_other)
        other.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        other.setOnClickListener { if (UIUtils.isOneClick()) switch() }
        sdkEventReceiver = Tw2LoginReceiver(this)
    }

    override fun onStart() {
        super.onStart()
        SharePrefUtil.readObject(this, "sp_remember_user_list")?.let {
            // The stored object is cast without a check, so anything that is not a mutable list
            // throws ClassCastException here.
            list = it as MutableList<CurrentLoginUser>
            if (list.isNullOrEmpty()) {
                switch()
            } else {
                selectedUser = list?.get(0)
            }
        } ?: switch()
        refreshAccount()
        btnMore.setOnClickListener {
            // The selected user is taken out so the popup lists only the other accounts; onStop
            // puts it back at the front.
            list?.remove(selectedUser)
            list?.let {
                if (it.size < 1) {
                    isClean = true
                    SharePrefUtil.saveObject(this, "sp_remember_user_list", null)
                    switch()
                } else {
                    popupWindow = ListPopupWindow(this)
                    with(popupWindow) {
                        setBackgroundDrawable(null)
                        setAdapter(RecentLoginAdapter(this@Tw2RecentActivity, it))
                        anchorView = this@Tw2RecentActivity.findViewById(R.id.bbg_layout_recent_layout)
                        width = ViewGroup.LayoutParams.WRAP_CONTENT
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                        isModal = true
                        setOnItemClickListener { _, _, position, _ ->
                            // the current user goes back to the front, shifting the shown items by one
                            list?.add(0, selectedUser!!)
                            // Example: with A selected the popup shows [B, C]; tapping C (position
                            // 1) makes the list [A, B, C], and get(2) returns C. C stays in the
                            // list, and onStop's uid search removes it before adding it again at
                            // the front.
                            selectedUser = list?.get(position + 1)
                            refreshAccount()
                            popupWindow.dismiss()
                        }
                        show()
                    }
                }
            }
        }
    }

    open fun switch() {
        // Finishing keeps this screen from staying under the login screen.
        startActivity(Intent(this, Tw2LoginActivity::class.java))
        finish()
    }

    fun refreshAccount() {
        // With one entry or none there is nothing to choose from, so the more button shows a close
        // icon; pressing it empties the list, sets isClean and leaves through switch().
        if (list?.let { it.size <= 1 } == true) {
            btnMore.setImageResource(R.mipmap.bbg_btn_close_gray)
        }
        img.setImageResource(setIcon())
        tv_account.text = spannableString()
    }

    // first line: account name (phone numbers masked), second line: last login time
    private fun spannableString() = SpannableString("${
        if (selectedUser?.openType == OpenType.MOBILE) {
            "${selectedUser?.nickName?.take(3)}****${selectedUser?.nickName?.takeLast(4)}"
        } else {
            selectedUser?.nickName
        }
    }\n${
        getString(R.string.bbg_text_dialog_find_account_login_time,
            selectedUser?.timestamp?.substring(0, 16))}"
    ).apply {
        // Only the first line, index 0 up to the newline, is bold. Mobile example: nickName
        // "abcdefghij" shows as "abc****ghij". The timestamp is cut to its first 16 characters, so
        // a non-null timestamp shorter than that throws.
        setSpan(
            StyleSpan(Typeface.BOLD),
            0, indexOf("\n"), SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * A null user or any type not listed gets the guest icon; open so subclasses can return other
     * icons.
     */
    open fun setIcon(): Int {
        return when (selectedUser?.openType) {
            OpenType.GOOGLE -> R.mipmap.bbg_google_btn_logo2
            OpenType.FACEBOOK -> R.mipmap.bbg_facebook_btn_logo2
            OpenType.HUAWEI -> R.mipmap.bbg_huawei_btn_logo2
            OpenType.MOBILE -> R.mipmap.bbg_activity_login_type_phone
            OpenType.DRAVIZA -> R.drawable.mapi_draviza_logo_icon
            OpenType.TWITTER -> R.mipmap.bbg_twitter_btn_logo
            else -> R.mipmap.bbg_activity_login_type_guest
        }
    }

    override fun onStop() {
        if (isNeedSave) {
            list?.let {
                // move the selected user to the front of the remembered list
                var index = -1
                // index ends at the last entry with a matching userUid, and only that one entry is
                // removed.
                it.forEachIndexed { i, user ->
                    if (selectedUser?.userUid == user.userUid) {
                        index = i
                    }
                }
                if (index > -1) {
                    it.removeAt(index)
                }
                // After the last account was removed nothing is added back, so an empty list is
                // saved.
                if (!isClean) {
                    selectedUser?.let { user -> it.add(0, user) }
                }
                SharePrefUtil.saveObject(this, "sp_remember_user_list", it)
            }
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Detaches the receiver created in onCreate before the activity goes away.
        sdkEventReceiver?.detach()
        sdkEventReceiver = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes results on to ConnectAccount, which the confirm button logs in through.
        ConnectAccount.onActivityResult(requestCode, resultCode, data)
    }
}
