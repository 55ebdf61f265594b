/*
 * When the dialog closes, this opens `Tw2LoginActivity` and then runs the base close handling.
 */
package com.draviza.sdk.user

import android.content.Intent
import com.draviza.sdk.ui.ProtocolActivity

class Tw2ProtocolActivity : ProtocolActivity() {
    override fun closeDialog() {
        startActivity(Intent(this, Tw2LoginActivity::class.java))
        super.closeDialog()
    }
}
