/*
 * Activity that forwards onCreate to BaseActivity and adds nothing else.
 */
package com.draviza.sdk.permission

import android.os.Bundle
import com.draviza.sdk.ui.BaseActivity

class PermissionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
