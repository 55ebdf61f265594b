/*
 * Defines the int keys shared by @Subscribe annotations and publish calls, and a receiver handles
 * a publish only when the key matches exactly. All values are distinct, but they are grouped with
 * gaps and not listed in numeric order, so a new key must be checked against the whole list.
 */
package com.draviza.sdk.event;

public class SDKEventKey {

    /**
     * Keys 1 to 22 cover init, login, pay, logout, exit and UI execution results, plus bridge
     * messages.
     */
    public static final int ON_INIT_SUCCESS = 1;
    public static final int ON_INIT_FAILED = 2;


    public static final int ON_LOGIN_SUCCESS_USERID = 3;
    public static final int ON_LOGIN_SUCCESS = 4;
    public static final int ON_LOGIN_FAILED = 5;
    public static final int ON_ORDER_PAY_WECHAT = 6;

    public static final int ON_PAY_SUCCESS = 7;
    public static final int ON_PAY_CANCEL = 8;
    public static final int ON_PAY_FAIL = 9;

    public static final int ON_LOGIN_SUCCESS_BIRTHDAY = 11;

    public static final int ON_LOGOUT_SUCCESS = 13;
    public static final int ON_LOGOUT_FAILED = 14;

    public static final int ON_EXIT_SUCC = 15;
    public static final int ON_EXIT_CANCELED = 16;


    public static final int ON_ENTER_UI_FAILED = 19;
    public static final int ON_EXECUTE_SUCC = 20;
    public static final int ON_EXECUTE_FAILED = 21;
    public static final int ON_BRIDGE_MESSAGE = 22;

    //SDK配置初始化
    public static final int ON_SDK_CONFIG_INIT = 31;
    //显示浮窗
    public static final int ON_SHOW_FLOAT_WINDOW = 32;
    //关闭浮窗
    public static final int ON_HIDDEN_FLOAT_WINDOW = 33;
    //移除浮窗
    public static final int ON_REMOVE_FLOAT_WINDOW = 34;
    //应用内公告
    public static final int ON_IN_APP_MESSAGE = 35;

    //分享
    public static final int ON_FACEBOOK_SHARE_SUCCESS = 42;
    public static final int ON_FACEBOOK_SHARE_FAILED = 43;
    public static final int ON_TWITTER_SHARE_SUCCESS = 44;
    public static final int ON_TWITTER_SHARE_FAILED = 45;
    public static final int ON_LINE_SHARE_SUCCESS = 46;
    public static final int ON_LINE_SHARE_FAILED = 47;

    //账号中心
    public static final int BIND_ACCOUNT_SUCCESS = 61;
    /**
     * Tw2EventReceiver receives these with one String, which is the open name on success and an
     * error message on failure.
     */
    public static final int BIND_ACCOUNT_FAIL = 62;
    public static final int UNBIND_ACCOUNT_SUCCESS = 63;
    public static final int UNBIND_ACCOUNT_FAIL = 64;
    public static final int BIND_TWITTER_SUCCESS = 65;
    public static final int BIND_TWITTER_FAIL = 66;
    public static final int UNBIND_TWITTER_SUCCESS = 67;
    public static final int UNBIND_TWITTER_FAIL = 68;

    //创建账号 继承码
    public static final int CREATE_INHERITANCES_CODE_SUCCESS = 51;
    /**
     * The inheritance-code keys 51 to 56 are numerically below the account-center keys 61 to 68
     * listed above them.
     */
    public static final int CREATE_INHERITANCES_CODE_FAIL = 52;
    //账号继承码 绑定游戏
    public static final int INHERITANCES_ACCOUNT_SUCCESS = 53;
    public static final int INHERITANCES_ACCOUNT_FAIL = 54;

    //Twitter绑定 继承码
    public static final int INHERITANCES_TWITTER_SUCCESS = 55;
    public static final int INHERITANCES_TWITTER_FAIL = 56;
    /**
     * Key 71 is handled by a no-argument method, so its payload is ignored, while the handler for
     * 72 takes one String.
     */
    public static final int OBTAIN_ACCOUNT_BINDING_STATUS_SUCCESS = 71;
    public static final int OBTAIN_ACCOUNT_BINDING_STATUS_FAIL = 72;
    public static final int OBTAIN_INHERITANCES_CODE_STATUS_SUCCESS = 73;
    public static final int OBTAIN_INHERITANCES_CODE_STATUS_FAIL = 74;

    public static final int OBTAIN_TWITTER_BINDING_STATUS_SUCCESS = 75;
    public static final int OBTAIN_TWITTER_BINDING_STATUS_FAIL = 76;


    //问卷与推广
    public static final int ON_SDK_SHOW_QUESTIONNAIRE = 2001;
    /**
     * The four-digit ranges stay clear of the one- to three-digit keys: 1000s for events, 2000s
     * for questionnaire and promotion, and 3000s for SKU queries.
     */
    public static final int ON_SDK_HIDE_QUESTIONNAIRE = 2002;
    public static final int ON_SDK_SHOW_PROMOTION = 2003;
    public static final int ON_SDK_HIDE_PROMOTION = 2004;
    //sku api
    public static final int ON_QUERY_SKUS_SUCCESS = 3001;
    public static final int ON_QUERY_SKUS_FAIL = 3002;

    //认证回调
    public static final int ON_NAME_CERTFICATION = 101;

    public static final int ON_SDK_SHOW_LOG = 14741;
    /**
     * Published with a CurrentLoginUser, and the login receivers act on it only when their
     * activity is a recent-accounts screen.
     */
    public static final int ON_SDK_TOKEN_STILL_VALID = 102;
    public static final int ON_SDK_TOKEN_INVALID = 103;

    //事件
    public static final int ON_SDK_EVENT_LOG = 1001;
    /**
     * DraviZaSdk's internal receiver consumes keys 1001 and 1002. Key 1001 needs an Activity, a
     * String and a Bundle in that order, and key 1002 needs one String user id.
     */
    public static final int ON_SDK_FIREBASE_USER_ID = 1002;
    /**
     * Also carries a CurrentLoginUser, whose open type chooses the label in the bind-success
     * toast.
     */
    public static final int ON_SDK_CURRENT_USER = 104;

    //设备绑定
    public static final int ON_DEVICE_BIND_SUCCESS = 91;
    public static final int ON_DEVICE_BIND_FAIL = 92;

    //华为登录
    public static final int ON_LOGIN_BY_HUAWEI = 93;
}
