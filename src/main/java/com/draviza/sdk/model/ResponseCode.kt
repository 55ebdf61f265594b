/*
 * Constants for response key names, status codes and login error codes. The codes mix String and
 * Int types, so a check must compare against a value of the same type. Several numbers appear
 * under more than one name, such as 510004 as both USER_IS_NOT_EXIST and LOGIN_ERROR_510004.
 */
package com.draviza.sdk.model

object ResponseCode {
    val STATUS_CODE_KEY = "code"
    val RESULT_KEY = "data"
    val MSG_KEY = "desc"
    /**
     * The success and failure codes are strings, while ResponseData.code is an Int.
     */
    val SUCCESS_CODE = "0"
    val FAIL_CODE = "1"
    val ACCOUNT_OR_PWD_ERROR_CODE = "2"
    val TOKEN_VALID = 110003
    val REFRESH_TOKEN = 110013
    val USER_TOKEN_NULL = 110112
    val GOOGLE_BILLING_UNAVAILABLE = "10001"
    val PARAM_ERROR = 50001
    val USER_IS_NOT_EXIST = 510004
    val ORDER_IS_NOT_EXIST = 510024
    val ORDER_EXIST = "510008"
    val ACCOUNT_BIND_EXIST = 510018
    /**
     * This has the same value, "2", as ACCOUNT_OR_PWD_ERROR_CODE, so the two cannot be told apart
     * by code alone.
     */
    val ACCOUNT_EXIST = "2"
    /**
     * Same number as LOGIN_ERROR_200115.
     */
    val NOT_ADULT = 200115
    val ORDER_CHIRLD = 510105
    val ORDER_CHIRLD_TWELVE = 510106
    var SERVER_ERROR = 1
    var LOGIN_ERROR_510004 = 510004 //账号不存在	初始一次游客登录
    var LOGIN_ERROR_510016 = 510016 //游客账号升级成正式账号，但是重复操作
    var LOGIN_ERROR_510018 = 510018 //该设备已经绑定游戏账号，不能重复升级
    var LOGIN_ERROR_560109 = 560109 //(数据库操作报错)	手机号注册时重复注册
    var LOGIN_ERROR_560110 = 560110 //(验证码已过期或者错误)	验证码有效期 15 分钟，发送时间超过15分钟
    var LOGIN_ERROR_560111 = 560111 //验证码错误
    var LOGIN_ERROR_560112 = 560112 //手机号格式错误	请输入正确格式的手机号
    var LOGIN_ERROR_200006 = 200006 //语言代码不合法	打包手误，语言代码不合法
    var LOGIN_ERROR_200019 = 200019 //验证码错误	验证码错误，暂不支持登录
    var LOGIN_ERROR_200026 = 200026 //渠道平台账号登陆：账号不合法
    var LOGIN_ERROR_200105 = 200105 //"周登录退出时间小时不合法"
    var LOGIN_ERROR_200071 = 200071 //注册普通账号，账号不合法
    var LOGIN_ERROR_200072 = 200072 //注册普通账号，密码不合法
    var LOGIN_ERROR_200073 = 200073 //账号已注册
    var LOGIN_ERROR_200074 = 200074 // 账号或密码错误
    var LOGIN_ERROR_200115 = 200115 // 未成年账号
    var LOGIN_ERROR_200029 = 200029 // 等待服务器返回
    var LOGIN_ERROR_120005 = 120005 // 等待服务器暂停返回
    val LOGIN_ERROR_110004 = 110004 // 用户不存在
    val LOGIN_ERROR_110017 = 110017 // 帐号被冻结
}
