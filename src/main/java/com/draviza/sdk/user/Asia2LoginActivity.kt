/*
 * Adds a Naver login button to the inherited login screen and replaces its event receiver with an
 * Asia2LoginReceiver. Going back opens Asia2RecentActivity, and the system back key is ignored.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.area.Asia2LoginReceiver
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.naver.NaverButton
import com.draviza.sdk.ui.UIUtils

open class Asia2LoginActivity : Tw2LoginActivity() {
    override var bbg_game_login: String = "google.naver.guest"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The receiver set by super.onCreate is detached before it is replaced, so two receivers
        // are never attached together.
        sdkEventReceiver?.detach()
        sdkEventReceiver = null
        sdkEventReceiver = Asia2LoginReceiver(this)
    }

    override fun goBack() {
        startActivity(Intent(this, Asia2RecentActivity::class.java))
        finish()
    }

    override fun addOtherLogin(type: String, layout: ViewGroup) {
        // For example, "google.naver.guest" contains "naver", so the button is added.
        if (type.contains("naver")) {
            val naverBtn = NaverButton(this)
            naverBtn.setOnClickListener {
                if(UIUtils.isOneClick()) {
                    ConnectAccount.login(this, OpenType.NAVER)
                }
            }
            layout.addView(naverBtn)
        }
    }

    override fun onBackPressed() {
        //do nothing
    }

    override fun onDestroy() {
        // The receiver is detached before super.onDestroy so it no longer refers to this finished
        // activity.
        sdkEventReceiver?.detach()
        sdkEventReceiver = null
        super.onDestroy()
    }
}
