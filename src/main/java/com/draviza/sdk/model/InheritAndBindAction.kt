/*
 * Action keys for account binding and inheritance operations; as const vals they are inlined into
 * callers at compile time.
 */
package com.draviza.sdk.model

object InheritAndBindAction {
    const val ACTION_TWITTER_BIND = "action_twitter_bind"
    const val ACTION_TWITTER_UNBIND = "action_twitter_unbind"
    const val ACTION_INHERITANCES_TWITTER = "action_inheritance_twitter"
    const val ACTION_INHERITANCES_ACCOUNT = "action_inheritance_create"
    const val ACTION_CREATE_INHERITANCES_CODE = "action_create_inheritance_code"

    const val ACTION_BINDING_STATUS = "action_binding_status"
    const val ACTION_OBTAIN_INHERITANCES_STATUS = "action_obtain_inheritance_status"
}
