/*
 * A recent-account screen that installs an Asia2LoginReceiver, sends "switch" to
 * Asia2LoginActivity, and picks a Naver icon for Naver users.
 */
package com.draviza.sdk.user

import android.content.Intent
import android.os.Bundle
import com.draviza.sdk.area.Asia2LoginReceiver
import com.draviza.sdk.area.asia.R
import com.draviza.sdk.model.OpenType

class Asia2RecentActivity : Tw2RecentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sdkEventReceiver?.detach()
        sdkEventReceiver = null
        sdkEventReceiver = Asia2LoginReceiver(this)
    }

    override fun switch() {
        startActivity(Intent(this, Asia2LoginActivity::class.java))
        finish()
    }

    override fun setIcon(): Int {
        // When selectedUser is null, the comparison is false and super.setIcon() chooses the icon.
        return if (selectedUser?.openType == OpenType.NAVER) {
            R.mipmap.bbg_naver_btn_logo
        } else {
            super.setIcon()
        }
    }
}
