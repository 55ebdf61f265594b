/*
 * Holds compile-time string constants naming sharing and invite actions; each value is the
 * lowercase form of its constant's name.
 */
package com.draviza.sdk.model

object SocialAction {
    const val ACTION_LINE_SHARE = "action_line_share"
    const val ACTION_KAKAO_SHARE = "action_kakao_share"
    const val ACTION_TWITTER_SHARE = "action_twitter_share"
    const val ACTION_FACEBOOK_INVITE = "action_facebook_invite"
    const val ACTION_FACEBOOK_SHARE = "action_facebook_share"

    const val ACTION_FACEBOOK_REMOTE_SHARE = "action_facebook_remote_share"
}
