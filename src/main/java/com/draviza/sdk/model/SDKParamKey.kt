/*
 * Declares compile-time string constants used as parameter keys, grouped by comments into game
 * setup, switches, events, binding, role data, purchase tracking, agreements and sharing. It has
 * no behaviour of its own; because const values are inlined where they are used, changing one only
 * takes effect in code compiled afterwards, and no two constants currently share a value.
 */
package com.draviza.sdk.model

/**
 * sdk参数键值
 */
object SDKParamKey {
    /**
     * These two values are camelCase, unlike the snake_case keys below, and match HttpHeader's
     * field names; toUrlProperty still sends packageId under the key appId.
     */
    const val GAME_ID = "gameId"
    const val PACKAGE_ID = "packageId"
    const val SDK_Version = "sdk_version"

    const val GAME_CHANNEL = "game_channel"

    const val GAME_VERSION = "game_version"

    const val HEADER_AD_ID = "header_ad_id"

    const val GOOGLE_AD_ID = "google_ad_id"

    const val PAY_VERSION = "pay_version"

    const val GAME_REGION = "game_region"

    const val ACCOUNT_MANAGER = "account_manager"

    //账号维护弹框
    const val POPUP_WINDOW = "popup_window"

    //账号维护弹框data
    const val POPUP_WINDOW_DATA = "popup_window_data"

    //bbg 账号游戏code
    const val BBG_GAME_CODE = "bbg_game_code"

    // sdk 内部游戏参数key
    const val SDK_PARAMS = "sdk_params"

    /**
     * 是否启动测试服，测试服 地址
     */
    const val BOOL_TEST_SERVER_ENABLE = "test_server_enable"
    /**
     * Despite the BOOL_ prefix, the doc comment above pairs this key with the test server address,
     * so the prefix does not fix the type of the value stored under it.
     */
    const val BOOL_SERVER_ADDRESS = "server_address"
    // SDK协议开关
    const val BOOL_AGREEMENT_ENABLE = "agreement_enable"
    const val BOOL_GUEST_LOGIN_ENABLE = "guest_login_enable"
    /**
     * Only this key repeats the bool prefix inside its value string; lookups match on the value,
     * not on the constant name.
     */
    const val BOOL_PURCHASE_DEBUG_ENABLE = "bool_purchase_debug_enable"

    /* Event相关 */
    const val EVENT_RATED = "event_rated"
    /**
     * Several event values reorder the words of their constant names, as here, so search by value
     * when matching keys that are stored or sent.
     */
    const val EVENT_COMPLETED_TUTORIAL = "event_tutorial_completion"
    const val EVENT_COMPLETED_REGISTRATION = "event_complete_registration"
    const val EVENT_ACHIEVED_LEVEL = "event_level_achieved"
    const val EVENT_UNLOCKED_ACHIEVEMENT = "event_achievement_unlocked"
    const val EVENT_SHARE = "event_share"
    const val EVENT_AD_VIEW = "event_ad_view"
    const val EVENT_AD_CLICK = "event_ad_click"

    /* 绑定平台 */
    const val DEVICE_BIND_ACTION = "device_bind_action"
    const val DEVICE_BIND_TO_FACEBOOK = "device_bind_to_facebook"
    const val DEVICE_BIND_TO_GOOGLE = "device_bind_to_google"

    // 渠道API参数
    const val STRING_ZONE_ID = "zone_id"
    /**
     * The STRING_ prefix marks these as text parameters; the constants themselves are plain key
     * strings like all the rest.
     */
    const val STRING_ROLE_ID = "role_id"
    const val STRING_ZONE_NAME = "zone_name"
    const val STRING_ROLE_NAME = "role_name"
    const val STRING_ROLE_LEVEL = "role_level"
    const val STRING_WEB_JSON = "web_json"
    const val STRING_WEB_URL = "web_url"

    /* 事件通知 */
    const val SOCIAL_ACTION = "social_action"
    const val INHERIT_ACTION = "inheritance_action"
    const val FAQ_EXPAND = "faq_expand"
    const val NOTIFY_URL = "notify_url"

    /* 支付埋点相关 */
    const val PURCHASE_EVENT = "purchase_event"
    /**
     * These four purchase keys and APPSFLYER_KEY share the af_ prefix, unlike the purchase_ keys
     * around them.
     */
    const val PURCHASE_EVENT_CONTENT_TYPE = "af_content_type"
    const val PURCHASE_EVENT_REVENUE = "af_revenue"
    const val PURCHASE_EVENT_CURRENCY = "af_currency"
    const val PURCHASE_EVENT_CONTENT_ID = "af_content_id"
    const val PURCHASE_EVENT_CANCEL = "purchase_cancel"
    /**
     * The value joins not and verified without an underscore.
     */
    const val PURCHASE_EVENT_NOT_VERIFIED = "purchase_notverified"
    const val PURCHASE_EVENT_UNKNOWN = "purchase_unknown"

    const val PURCHASE_FIX = "purchase_fix"
    const val NET_ANALYSE_IP = "net_analyse_ip"
    const val APPSFLYER_KEY = "af_key"

    const val PROMOTION_TYPE = "promotion_type"

    const val CP_ORDER_ID = "cp_order_id"

    // 支付的productId和名称，用于埋点
    const val PRODUCT_ID = "product_id"
    const val PRODUCT_NAME = "product_name"
    const val PAY_WAY = "pay_way"
    /**
     * 回调信息
     */
    const val CALLBACK_INFO = "callback_info"

    /* FireBase */
    const val FIREBASE_SENDER_ID = "firebase_sender_id"

    const val PRIVACY_AGREEMENT_URL = "privacy_agreement_url"
    const val SERVER_AGREEMENT_URL = "server_agreement_url"

    //ONE STORE
    const val ONESTORE_PUBLIC_KEY = "onestore_public_key"
    /*SDK协议协议key */
    const val PROTOCOL_TYPE = "protocol_type"
    const val PROTOCOL_SERVICE = "protocol_service"
    const val PROTOCOL_PRIVACY = "protocol_privacy"

    //facebook 分享与邀请
    const val FACEBOOK_SHARE_IMAGE_URI = "facebook_share_image_uri"
    const val FACEBOOK_SHARE_CONTENT_URL = "facebook_share_content_url"
    const val FACEBOOK_INVITE_CONTENT = "facebook_invite_content"
    const val FACEBOOK_SHARE_QUOTE = "facebook_share_quote"
    const val FACEBOOK_SHARE_TAG = "facebook_share_tag"
}
