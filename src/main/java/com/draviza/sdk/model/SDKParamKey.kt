/*
 * Gathers compile-time string constants naming the keys for purchases, zones and roles, sharing,
 * device binding, web pages and reported events in one place. Each is a const val, so its value is
 * copied into every use site at compile time, and changing a value means recompiling all code that
 * reads it. Name prefixes such as BOOL_ or STRING_ belong to the identifier only; at runtime each
 * constant is just the string on its right.
 */
package com.draviza.sdk.model

object SDKParamKey {
    const val BOOL_AGREEMENT_ENABLE = "agreement_enable"
    const val PURCHASE_FIX = "purchase_fix"
    const val PACKAGE_ID = "packageId"
    const val GAME_ID = "gameId"
    const val NET_ANALYSE_IP = "net_analyse_ip"
    const val PAY_VERSION = "pay_version"
    const val SDK_Version = "sdk_version"
    const val STRING_ZONE_ID = "zone_id"
    const val STRING_ZONE_NAME = "zone_name"
    const val STRING_ROLE_ID = "role_id"
    const val STRING_ROLE_LEVEL = "role_level"
    const val STRING_ROLE_NAME = "role_name"
    /**
     * Values can differ from their names: PURCHASE_EVENT_NOT_VERIFIED holds "purchase_notverified"
     * with no underscore, and PURCHASE_EVENT_UNKNOWN holds "purchase_unknown", so anything
     * matching these keys must match the exact value.
     */
    const val PURCHASE_EVENT = "purchase_event"
    const val PURCHASE_EVENT_UNKNOWN = "purchase_unknown"
    const val PURCHASE_EVENT_CANCEL = "purchase_cancel"
    const val PURCHASE_EVENT_NOT_VERIFIED = "purchase_notverified"
    const val ONESTORE_PUBLIC_KEY = "onestore_public_key"
    const val BOOL_PURCHASE_DEBUG_ENABLE = "bool_purchase_debug_enable"
    const val BOOL_SERVER_ADDRESS = "server_address"
    const val BOOL_TEST_SERVER_ENABLE = "test_server_enable"
    const val GAME_REGION = "game_region"
    const val GAME_VERSION = "game_version"
    const val SDK_PARAMS = "sdk_params"
    const val FACEBOOK_INVITE_CONTENT = "facebook_invite_content"
    const val FACEBOOK_SHARE_CONTENT_URL = "facebook_share_content_url"
    const val FACEBOOK_SHARE_IMAGE_URI = "facebook_share_image_uri"
    const val FACEBOOK_SHARE_TAG = "facebook_share_tag"
    const val FACEBOOK_SHARE_QUOTE = "facebook_share_quote"
    const val PAY_WAY = "pay_way"
    const val HEADER_AD_ID = "header_ad_id"
    const val PRODUCT_ID = "product_id"
    const val PRODUCT_NAME = "product_name"
    const val CP_ORDER_ID = "cp_order_id"
    const val CALLBACK_INFO = "callback_info"
    const val NOTIFY_URL = "notify_url"
    const val STRING_WEB_JSON = "web_json"
    const val STRING_WEB_URL = "web_url"
    const val PRIVACY_AGREEMENT_URL = "privacy_agreement_url"
    const val SERVER_AGREEMENT_URL = "server_agreement_url"
    const val BOOL_GUEST_LOGIN_ENABLE = "guest_login_enable"
    const val FAQ_EXPAND = "faq_expand"
    const val ACCOUNT_MANAGER = "account_manager"
    const val DEVICE_BIND_TO_GOOGLE = "device_bind_to_google"
    const val DEVICE_BIND_ACTION = "device_bind_action"
    const val DEVICE_BIND_TO_FACEBOOK = "device_bind_to_facebook"
    const val PROMOTION_TYPE = "promotion_type"
    const val POPUP_WINDOW = "popup_window"
    const val POPUP_WINDOW_DATA = "popup_window_data"
    const val INHERIT_ACTION = "inheritance_action"
    /**
     * Event values reorder or reword their names: EVENT_ACHIEVED_LEVEL holds
     * "event_level_achieved" and EVENT_COMPLETED_TUTORIAL holds "event_tutorial_completion".
     */
    const val EVENT_COMPLETED_REGISTRATION = "event_complete_registration"
    const val EVENT_AD_CLICK = "event_ad_click"
    const val EVENT_AD_VIEW = "event_ad_view"
    const val EVENT_RATED = "event_rated"
    const val EVENT_SHARE = "event_share"
    const val EVENT_ACHIEVED_LEVEL = "event_level_achieved"
    const val EVENT_UNLOCKED_ACHIEVEMENT = "event_achievement_unlocked"
    const val EVENT_COMPLETED_TUTORIAL = "event_tutorial_completion"
    const val SOCIAL_ACTION = "social_action"
    /**
     * These four purchase keys and APPSFLYER_KEY use an af_ prefix, unlike the other values in
     * this object.
     */
    const val PURCHASE_EVENT_REVENUE = "af_revenue"
    const val PURCHASE_EVENT_CURRENCY = "af_currency"
    const val PURCHASE_EVENT_CONTENT_ID = "af_content_id"
    const val PURCHASE_EVENT_CONTENT_TYPE = "af_content_type"
    const val APPSFLYER_KEY = "af_key"
    const val GAME_CHANNEL = "game_channel"
    const val FIREBASE_SENDER_ID = "firebase_sender_id"
    const val GOOGLE_AD_ID = "google_ad_id"
}
