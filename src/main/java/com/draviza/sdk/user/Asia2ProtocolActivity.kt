/*
 * Opens Asia2LoginActivity when the protocol dialog closes, before the inherited close steps run.
 */
package com.draviza.sdk.user

import android.content.Intent
import com.draviza.sdk.ui.ProtocolActivity

class Asia2ProtocolActivity : ProtocolActivity() {
    override fun closeDialog() {
        startActivity(Intent(this, Asia2LoginActivity::class.java))
        super.closeDialog()
    }
}
