/*
 * Constants shared between screens: the bbg_action intent key, string values for register, phone,
 * email and password steps, and three Int codes.
 */
package com.draviza.sdk.bbg

object BBGActionCode {
    val BBGAction = "bbg_action" // intent代码
    val BBGRegister = "register" // 注册
    val BBGMigrate = 502
    val BBGPwdReset = 503
    val BBGPhoneReset = 504

    val BBGBindPhone = "bbg_bind_phone" // 绑定手机号
    val BBGChangePhone = "bbg_change_phone" // 修改手机号
    val BBGVerifyPhone = "bbg_verify_phone" //验证手机号

    val BBGVerifyEmail = "bbg_verify_email" //验证邮箱
    val BBGValidatedToken = "bbg_Validated_Token" //验证的token
    val BBGBindEmail = "bbg_bind_email" // 绑定邮箱

    val BBGChangePwd = "bbg_change_pwd" //修改密码

}
