/*
 * Adds a Naver option to the inherited binding screen. addOtherLogin builds the button and stores
 * it in naverBtn. updateStatus sets isBoundNaver and the button label from BindingStatus.NAVER.
 * Each click then binds or unbinds according to the most recent refresh.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.model.BindingStatus
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.naver.NaverButton
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.util.LogUtil

open class Asia2BindActivity : Tw2BindActivity() {
    /**
     * Types are matched by substring in addOtherLogin, so this value includes "naver" and the
     * Naver button is built.
     */
    override var bbg_game_login: String = "google.naver.guest"

    var naverBtn: TextView? = null
    /**
     * This flag stays false until updateStatus runs, so a click before then always starts a bind.
     */
    var isBoundNaver = false

    override fun addOtherLogin(type: String, layout: ViewGroup) {
        if (type.contains("naver")) {
            val naverBtn = NaverButton(this)
            naverBtn.setOnClickListener {
                if(UIUtils.isOneClick()) {
                    if (isBoundNaver) {
                        // An unbind is attempted only when LogUtil.isOpen is true. Otherwise the
                        // click only shows the button's current label as a toast.
                        if (LogUtil.isOpen) {
                            ConnectAccount.unbindAccount(this, OpenType.NAVER)
                        } else {
                            showToastInfo(naverBtn.text.toString())
                        }
                    } else {
                        ConnectAccount.bindAccount(this, OpenType.NAVER)
                    }
                }
            }
            this.naverBtn = naverBtn
            layout.addView(naverBtn)
        }
    }

    override fun goToRecent() {
        startActivity(Intent(this, Asia2RecentActivity::class.java))
    }

    override fun updateStatus() {
        super.updateStatus()
        // A non-null BindingStatus.NAVER counts as bound, and that value is shown in parentheses
        // after the connected text.
        isBoundNaver = BindingStatus.NAVER != null
        if (isBoundNaver) {
            // naverBtn is null if no Naver button was built, and then the label updates are
            // skipped.
            naverBtn?.text = "${getString(R.string.bbg_text_dialog_confirm_btn_connected)}(${BindingStatus.NAVER})"
        } else {
            naverBtn?.text = getString(R.string.bbg_text_dialog_confirm_btn_connect_to, "Naver")
        }
    }
}
