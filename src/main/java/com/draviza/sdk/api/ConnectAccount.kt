/*
 * Chooses which consent, login or recent-account screen to start from values cached through
 * SharePrefUtil, and runs the login, phone-account, bind and unbind requests through
 * CommonApiManager.retrofit against V3ApiManager. Each provider flow hands a callback to
 * LoginOperation.doLogin; the provider calls it with request params, which Gson turns into a JSON
 * tree for the server call. A successful login saves the user and tokens to preferences, updates
 * the remembered-user list, and publishes results through EventPublisher. The loginOperation field
 * keeps whatever the latest doLogin returned, so onActivityResult can forward provider results to
 * it. checkIsCn decides whether the real-name check and anti-addiction branches apply.
 */
package com.draviza.sdk.api

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.draviza.sdk.area.tw.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.facebook.FacebookLogin2
import com.draviza.sdk.google.GoogleLogin2
import com.draviza.sdk.model.AuthStatus
import com.draviza.sdk.model.BindingStatus
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.LoginOperation
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.model.PhoneScenes
import com.draviza.sdk.model.ResponseCode
import com.draviza.sdk.twitter.TwitterLoginX
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.ui.ProtocolActivity
import com.draviza.sdk.ui.ShowToast
import com.draviza.sdk.user.BaseLoginActivity
import com.draviza.sdk.user.Tw2BindActivity
import com.draviza.sdk.user.Tw2GuestLogin
import com.draviza.sdk.user.Tw2LoginActivity
import com.draviza.sdk.user.Tw2PhoneLogin
import com.draviza.sdk.user.Tw2PhoneRegister
import com.draviza.sdk.user.Tw2ProtocolActivity
import com.draviza.sdk.user.Tw2RecentActivity
import com.draviza.sdk.util.SharePrefUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlin.reflect.KClass

/**
 * Stateless apart from loginOperation and the three swappable activity classes, so every caller in
 * the process shares them.
 */
object ConnectAccount {

    /**
     * Replaced by each call to login, phoneOperate, bindAccount or unbindAccount. A flow started
     * later takes over the receiver of onActivityResult from any earlier one still waiting on a
     * provider.
     */
    private var loginOperation: LoginOperation? = null

    /**
     * These three classes are read each time a screen is started. Assigning other subclasses
     * before showProtocol, loginUI or login changes which screens those methods open.
     */
    var protocolActivity: KClass<out ProtocolActivity> = Tw2ProtocolActivity::class
    var loginActivity: KClass<out BaseLoginActivity> = Tw2LoginActivity::class
    var recentActivity: KClass<out Tw2RecentActivity> = Tw2RecentActivity::class

    /**
     * 显示协议窗口
     */
    fun showProtocol(activity: Activity){
        //检测标记判断是否需要显示协议
        val markObj = SharePrefUtil.readObject(activity, "sp_agreement_key")
        // A missing flag or a stored false means consent is not yet recorded, so the protocol
        // screen opens. Any other stored value, including true or a non-Boolean object, goes
        // straight to the login screen.
        if(markObj == null
            || (markObj is Boolean && !markObj)){
            val intent = Intent(activity, protocolActivity.java)
            activity.startActivity(intent)
        }else{
            val intent = Intent(activity, loginActivity.java)
            activity.startActivity(intent)
        }
    }

    /**
     * 显示登录窗口
     */
    fun loginUI(activity: Activity){

        //显示最近使用记录
        val historyCache = SharePrefUtil.readObject(activity, "sp_remember_user_list")
        // Any stored history, even an empty list, goes to login(activity). That method then either
        // refreshes the cached user's token or opens the recent-account screen.
        if (historyCache != null) {
            //显示历史列表
            login(activity)
        } else {
            //判断是否有当前登录用户信息
            //用户缓存的登录数据
            val cacheObj = SharePrefUtil.readObject(activity, "sp_current_login_user")
            // Device and guest users are never put in the remembered list. Without this check, a
            // cached device or guest session would fall through to the protocol screen instead of
            // being refreshed.
            if (cacheObj is CurrentLoginUser
                && (cacheObj.openType == OpenType.DEVICE
                        ||cacheObj.openType == OpenType.GUEST )) {
                    login(activity)
                    return
            }
            //检查本地是否，协议阅读记录，如果存在显示登录界面，否则显示协议界面
            showProtocol(activity)
        }
    }

    /**
     * 业务逻辑：当返回到认证状态错误，会自动清除当前用户的登录数据和缓存数据
     */
    fun login(activity: Activity){
        //判断是否有当前登录用户信息
        //用户缓存的登录数据
        val user = SharePrefUtil.readObject(activity, "sp_current_login_user")
        // Only a cached CurrentLoginUser triggers the token refresh. Anything else, including a
        // null read, opens the recent-account screen.
        if(user != null && user is CurrentLoginUser){
            CommonApiManager.retrofit(V3ApiManager){
                // The cached token is put into the shared HttpHeader before the refresh request is
                // built, so the request is made with the session being refreshed.
                HttpHeader.accessToken = user.accessToken
                api = V3ApiManager.service.forceRefreshToken()
                onSuccess {
                    // A response without an accessToken key leaves token null. The let block below
                    // is then skipped, so nothing is saved and no event is published.
                    var token = it.data.get("accessToken")?.asString
                    if (!it.data.has("accessToken")) {
                        token = null
                    }
                    token?.let {accessToken->
                        HttpHeader.accessToken = accessToken
                        SharePrefUtil.saveObject(activity, "sp_current_access_token", accessToken)//更新存储的accessToken
                        // The cached user object is changed in place. The single save of
                        // sp_current_login_user below therefore already holds the new token and
                        // timestamp.
                        user.accessToken = accessToken //accessToken与timestamp现在改变用外部内存的user进行跟新（在保存的时候无需再次保存）
                        user.timestamp = it.timestamp
                        // Only in the cn area are birthday, adult and authStatus taken from the
                        // refresh response; adult falls back to false when absent.
                        if (checkIsCn(activity)) {
                            user.birthday = it.data.get("birthday")?.asString.toString()
                            user.adult = it.data.get("adult")?.asBoolean ?: false
                            user.authStatus = AuthStatus.valueOf(it.data.get("authStatus").asString)
                        }
                        //用户储存用户登录完整数据
                        SharePrefUtil.saveObject(activity, "sp_current_login_user", user)

                        //存储记录用户列表(游客和设备号用户不添加)
                        if (user.openType != OpenType.DEVICE
                            && user.openType != OpenType.GUEST) {
                            // A null read becomes a new empty list, so the insert below always has
                            // a list to work on.
                            val remember = SharePrefUtil.readObject(activity, "sp_remember_user_list") as MutableList<Any?>? ?: mutableListOf()

                            //如果存在就删除掉
                            user.timestamp = it.timestamp
                            // The user is inserted at the front before the duplicate scan. That is
                            // why the scan below skips index 0.
                            remember.add(0, user)

                            // The scan keeps the index of the last older entry with the same
                            // userUid, and only that one entry is removed. Example: stored [B, A],
                            // refreshed user A gives [A, B, A], removeIndex 2, saved [A, B].
                            var removeIndex = -1
                            remember.forEachIndexed { index, obj ->
                                if(index != 0 ){
                                    // Every remembered entry is expected to be a CurrentLoginUser
                                    // for this cast.
                                    val item = obj as CurrentLoginUser
                                    if(item.userUid == user.userUid){
                                        removeIndex = index
                                    }
                                }
                            }
                            if(removeIndex > -1){
                                remember.removeAt(removeIndex)
                            }
                            SharePrefUtil.saveObject(activity, "sp_remember_user_list", remember)
                        }

                        // Published for every successful refresh, before the certification branch,
                        // so listeners see it even when login success is held back.
                        EventPublisher.instance().publish(SDKEventKey.ON_SDK_TOKEN_STILL_VALID, user)
                        // In the cn area, an unauthenticated or failed real-name status opens the
                        // certification screen by class name instead of publishing login success.
                        // The login activity is closed so the user cannot return to it.
                        if(checkIsCn(activity) &&(user.authStatus == AuthStatus.UNAUTHENTICATED || user.authStatus == AuthStatus.FAILED)){
                            //跳转实名认证
                            val certification = Intent()
                            certification.setClassName(activity, "com.draviza.sdk.user.Cn2CertificationActivity")
                            activity.startActivity(certification)
                            if(activity is BaseLoginActivity){
                                activity.finish()
                            }
                        }else{
                            // ON_LOGIN_SUCCESS is published twice with different arguments: first
                            // the token alone, then userUid and token.
                            EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCCESS, user.accessToken)
                            EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCCESS, user.userUid, user.accessToken)
                            if(checkIsCn(activity)){
                                EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCCESS_BIRTHDAY, user.accessToken, user.birthday)
                            }
                            EventPublisher.instance().publish(SDKEventKey.ON_SDK_CURRENT_USER, user)
                        }
                    }
                }
                // TOKEN_VALID means the cached session can still be used. The success events are
                // sent with the cached user's values, without saving anything or publishing
                // ON_SDK_CURRENT_USER.
                onFailed{code,_->
                    if(code ==  ResponseCode.TOKEN_VALID) {//token有效
                        EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCCESS, user.accessToken)
                        EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCCESS, user.userUid, user.accessToken)
                        if (checkIsCn(activity)) {
                            EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCCESS_BIRTHDAY, user.accessToken, user.birthday)
                        }
                    }else if(checkIsCn(activity) && code == ResponseCode.NOT_ADULT) {
                        //警告无法登录游戏
                        val cn2AntiAddictionActivity = Intent()
                        // Opens the anti-addiction screen by class name. It passes false under the
                        // key named by the bbg_action_leave_out_anti_addiction string resource.
                        cn2AntiAddictionActivity.setClassName(activity, "com.draviza.sdk.user.Cn2AntiAddictionActivity")
                        cn2AntiAddictionActivity.putExtra(activity.getString(R.string.bbg_action_leave_out_anti_addiction), false)
                        activity.startActivity(cn2AntiAddictionActivity)
                        if(activity is BaseLoginActivity){
                            activity.finish()
                        }
                    }else{
                        //登录失败删除掉保存的对应的用户（如果存在的话）
                        val remember = SharePrefUtil.readObject(activity, "sp_remember_user_list")
                        if(remember != null){
                            // Any cast or list error here is swallowed. The toast, cache clearing
                            // and navigation below still run.
                            try {
                                remember as MutableList<Any?>
                                // Unlike the success path, no entry is skipped here, so the last
                                // entry with this userUid anywhere in the list is removed.
                                var removeIndex = -1
                                remember.forEachIndexed { index, obj ->
                                    val item = obj as CurrentLoginUser
                                    if (item.userUid == user.userUid) {
                                        removeIndex = index
                                    }
                                }
                                if(removeIndex > -1){
                                    remember.removeAt(removeIndex)
                                }
                                SharePrefUtil.saveObject(activity, "sp_remember_user_list", remember)
                            }catch (e: Exception){

                            }
                        }
                        ShowToast.showNetError(activity, code)
                        SharePrefUtil.clearObject(activity, "sp_current_login_user")
                        val intent = Intent(activity, loginActivity.java)
                        activity.startActivity(intent)
                    }
                }
            }
        }else{
            val intent = Intent(activity, recentActivity.java)
            activity.startActivity(intent)
        }
    }

    /**
     * 登录操作
     */
    fun login(activity: BaseActivity, openType: String){
        // Unknown open types return without doing anything. The HUAWEI, NAVER and VERIFY_CODE
        // operations are created by reflection, so a class missing at runtime makes Class.forName
        // throw. VERIFY_CODE's constructor takes BaseActivity, while the others take Activity.
        val operation = when(openType){
            OpenType.DEVICE -> Tw2GuestLogin(activity)
            OpenType.FACEBOOK -> FacebookLogin2(activity)
            OpenType.GOOGLE -> GoogleLogin2(activity)
            OpenType.TWITTER ->TwitterLoginX(activity, false)
            OpenType.MOBILE -> Tw2PhoneLogin(activity)
            OpenType.HUAWEI -> Class.forName("com.draviza.sdk.huawei.HuaweiLogin").getConstructor(Activity::class.java).newInstance(activity) as LoginOperation
            OpenType.NAVER -> Class.forName("com.draviza.sdk.naver.NaverLogin").getConstructor(Activity::class.java).newInstance(activity) as LoginOperation
            OpenType.VERIFY_CODE -> Class.forName("com.draviza.sdk.user.Cn2VerifyCode").getConstructor(BaseActivity::class.java).newInstance(activity) as LoginOperation
            else -> return
        }
        // The open type is mapped to a lowercase label. This when repeats the cases above, so both
        // lists must be changed together.
        val eventType = when(openType){
            OpenType.DEVICE -> "device"
            OpenType.FACEBOOK -> "facebook"
            OpenType.GOOGLE -> "google"
            OpenType.TWITTER ->"twitter"
            OpenType.MOBILE -> "phone"
            OpenType.HUAWEI -> "huawei"
            OpenType.NAVER -> "naver"
            OpenType.VERIFY_CODE -> "verify_code"
            else -> return
        }
        login(activity, operation,eventType)
    }

    /**
     * 通过第三方获取AccessToken用于APP登录
     */
    fun login(activity: Activity, loginOperation: LoginOperation, type: String){
        // doLogin receives the callback that the provider invokes with its login params.
        // Everything inside runs only when the provider delivers them.
        this.loginOperation = loginOperation.doLogin { params ->
            LoadingDialog.show(activity)
            CommonApiManager.retrofit(V3ApiManager) {
                api = V3ApiManager.service.v3login(Gson().toJsonTree(params))
                onSuccess {
                    val user = Gson().fromJson(it.data, CurrentLoginUser::class.java)
                    // When the server omits id, userId is used in its place before the id is
                    // published as a string.
                    if (user.id == null) {
                        user.id = user.userId
                    }
                    EventPublisher.instance().publish(SDKEventKey.ON_SDK_FIREBASE_USER_ID, user.id.toString())

                    // isCreate equal to 1 marks a newly created account. Only then is a
                    // completed-registration event logged, with the open type under "from".
                    if (user.isCreate == 1) {
                        //第三方注册成功，上报Sdk平台
                        EventPublisher.instance().publish(SDKEventKey.ON_SDK_EVENT_LOG, activity, "event_complete_registration", Bundle().apply {
                            putString(
                                "from",
                                user.openType
                            )
                        })
                    }

                    if (user.openType != OpenType.DEVICE
                        && user.openType != OpenType.GUEST) {
                        //存储记录用户列表(游客和设备号用户不添加)
                        val remember = SharePrefUtil.readObject(activity, "sp_remember_user_list") as MutableList<Any?>? ?: mutableListOf()
                        //如果存在就删除掉
                        user.timestamp = it.timestamp
                        // Here any existing entry with the same userUid is removed before the user
                        // is inserted at the front. Example: stored [B, A], login as A removes
                        // index 1, leaving [B], then saves [A, B].
                        var removeIndex: Int = -1
                        remember.forEachIndexed { index, obj ->
                            val item = obj as CurrentLoginUser
                            if (item.userUid == user.userUid) {
                                removeIndex = index
                            }
                        }
                        if (removeIndex > -1) {
                            remember.removeAt(removeIndex)
                        }
                        //插入最近登录记录
                        remember.add(0, user)
                        SharePrefUtil.saveObject(activity, "sp_remember_user_list", remember)
                    }

                    //用户储存用户登录主要数据
                    SharePrefUtil.saveObject(activity, "sp_current_login_user", user)
                    // The response must carry both tokens. The !! operators throw if either is
                    // null, and by then the current user has already been saved.
                    SharePrefUtil.saveObject(activity, "sp_current_access_token", user.accessToken!!)
                    SharePrefUtil.saveObject(activity, "sp_current_refresh_token", user.refreshToken!!)

                    LoadingDialog.dismiss()

                    // A phone login caches its input and closes its dialog only after the server
                    // accepts the login.
                    if (loginOperation is Tw2PhoneLogin) {
                        loginOperation.saveCache()
                        loginOperation.dismissDialog()
                    }

                    // Same real-name gate as the token refresh: in the cn area, an unauthenticated
                    // or failed status opens certification in place of the success events.
                    if (checkIsCn(activity) && (user.authStatus == AuthStatus.UNAUTHENTICATED || user.authStatus == AuthStatus.FAILED) ) {
                        //跳转实名认证
                        val certification = Intent()
                        certification.setClassName(activity, "com.draviza.sdk.user.Cn2CertificationActivity")
                        activity.startActivity(certification)
                        if(activity is BaseLoginActivity){
                            activity.finish()
                        }
                    } else {
                        EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCCESS, user.accessToken)
                        EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCCESS, user.userUid, user.accessToken)
                        if (checkIsCn(activity)) {
                            EventPublisher.instance().publish(SDKEventKey.ON_LOGIN_SUCCESS_BIRTHDAY, user.accessToken, user.birthday)
                        }
                        EventPublisher.instance().publish(SDKEventKey.ON_SDK_CURRENT_USER, user)
                    }
                }

                // In the cn area, NOT_ADULT opens the anti-addiction screen and returns from the
                // callback, which skips the error toast. Every other failure only shows the toast.
                onFailed{code,_->
                    if(checkIsCn(activity)){
                        if(code == ResponseCode.NOT_ADULT ){
                            //警告无法登录游戏
                            val cn2AntiAddictionActivity = Intent()
                            cn2AntiAddictionActivity.setClassName(activity, "com.draviza.sdk.user.Cn2AntiAddictionActivity")
                            cn2AntiAddictionActivity.putExtra(activity.getString(R.string.bbg_action_leave_out_anti_addiction), false)
                            activity.startActivity(cn2AntiAddictionActivity)
                            if(activity is BaseLoginActivity){
                                activity.finish()
                            }
                            return@onFailed
                        }
                    }
                    ShowToast.showNetError(activity, code)
                }
            }
        }
    }

    /**
     * 账号操作
     */
    fun phoneOperate(activity: BaseActivity, type: String){
        // Builds a Tw2PhoneRegister for the given scene and passes the same scene on, so the
        // operation and the chosen endpoint match.
        this.phoneOperate(activity, Tw2PhoneRegister(activity, type), type)
    }

    /**
     * 手机号账号操作（注册、重置密码、绑定、解绑）
     */
    fun phoneOperate(activity: BaseActivity, loginOperation: LoginOperation, type: String){
        this.loginOperation = loginOperation.doLogin { params ->
            LoadingDialog.show(activity)
            CommonApiManager.retrofit(V3ApiManager) {
                // The scene picks the endpoint. An unknown scene leaves the builder block without
                // setting api or any callbacks.
                when(type){
                    PhoneScenes.REGISTER -> {
                        api = V3ApiManager.service.v3register(Gson().toJsonTree(params))
                    }
                    PhoneScenes.PWD -> {
                        api = V3ApiManager.service.v3forgetPwd(Gson().toJsonTree(params))
                    }
                    PhoneScenes.BIND -> {
                        api = V3ApiManager.service.v3bindAccount(Gson().toJsonTree(params))
                    }
                    PhoneScenes.UNBIND -> {
                        api = V3ApiManager.service.v3unbindAccount(Gson().toJsonTree(params))
                    }
                    else -> return@retrofit
                }

                onSuccess {
                    LoadingDialog.dismiss()
                    // Only a Tw2PhoneRegister operation caches its input and closes its dialog on
                    // success.
                    if (loginOperation is Tw2PhoneRegister) {
                        loginOperation.saveCache()
                        loginOperation.dismissDialog()
                    }

                    // Register and password reset show a toast made from a title string plus the
                    // success string. Bind and unbind publish events carrying the uppercased scene
                    // name.
                    when(type){
                        PhoneScenes.REGISTER -> {
                            activity.showToastInfo("${activity.getString(R.string.bbg_title_register)}${activity.getString(R.string.bbg_text_success)}")
                        }

                        PhoneScenes.PWD -> {
                            activity.showToastInfo("${activity.getString(R.string.bbg_title_reset_password)}${activity.getString(R.string.bbg_text_success)}")
                        }

                        PhoneScenes.BIND -> {
                            EventPublisher.instance().publish(SDKEventKey.BIND_ACCOUNT_SUCCESS, type.uppercase())
                        }

                        PhoneScenes.UNBIND -> {
                            EventPublisher.instance().publish(SDKEventKey.UNBIND_ACCOUNT_SUCCESS, type.uppercase())
                        }
                    }
                }

                // Failure closes the loading dialog before the error toast, for every scene.
                onFailed{code,_->
                    LoadingDialog.dismiss()
                    ShowToast.showNetError(activity, code)
                }
            }
        }
    }

    /**
     * 跳入第三方和手机绑定页面
     */
    fun bindAccount(activity: Activity){
        // Opens the combined third-party and phone binding screen.
        activity.startActivity(Intent(activity, Tw2BindActivity::class.java))
    }

    /**
     * 绑定第三方
     */
    fun bindAccount(activity: Activity, openType: String){
        // Only third-party providers can be bound here. DEVICE, MOBILE and any other type return
        // with no action.
        val operation = when(openType){
            OpenType.FACEBOOK -> FacebookLogin2(activity)
            OpenType.GOOGLE -> GoogleLogin2(activity)
            OpenType.TWITTER -> TwitterLoginX(activity, false)
            OpenType.HUAWEI -> Class.forName("com.draviza.sdk.huawei.HuaweiLogin").getConstructor(Activity::class.java).newInstance(activity) as LoginOperation
            OpenType.NAVER -> Class.forName("com.draviza.sdk.naver.NaverLogin").getConstructor(Activity::class.java).newInstance(activity) as LoginOperation
            else -> return
        }
        bindAccount(activity, operation, openType)
    }

    /**
     * 绑定第三方
     */
    private fun bindAccount(activity: Activity, loginOperation: LoginOperation, openType: String){
        // No loading dialog is shown for binding. Success publishes the uppercased open type, and
        // failure publishes the error text from ShowToast.getCodeText instead of showing a toast.
        this.loginOperation = loginOperation.doLogin { params ->
            CommonApiManager.retrofit(V3ApiManager) {
                api = V3ApiManager.service.v3bindAccount(Gson().toJsonTree(params))
                onSuccess {
                    //通知上层绑定成功
                    EventPublisher.instance().publish(SDKEventKey.BIND_ACCOUNT_SUCCESS, openType.uppercase())
                }

                onFailed{code,_->
                    //通知上层绑定失败
                    EventPublisher.instance().publish(SDKEventKey.BIND_ACCOUNT_FAIL, ShowToast.getCodeText(activity, code))
                }
            }
        }
    }

    /**
     * 解绑第三方
     */
    fun unbindAccount(activity: Activity, openType: String){
        // Uses the same provider mapping as bindAccount. Unsupported types return without starting
        // a provider.
        val operation = when(openType){
            OpenType.FACEBOOK -> FacebookLogin2(activity)
            OpenType.GOOGLE -> GoogleLogin2(activity)
            OpenType.TWITTER -> TwitterLoginX(activity, false)
            OpenType.HUAWEI -> Class.forName("com.draviza.sdk.huawei.HuaweiLogin").getConstructor(Activity::class.java).newInstance(activity) as LoginOperation
            OpenType.NAVER -> Class.forName("com.draviza.sdk.naver.NaverLogin").getConstructor(Activity::class.java).newInstance(activity) as LoginOperation
            else -> return
        }
        this.unbindAccount(activity, operation, openType)
    }

    /**
     * 解绑第三方
     */
    private fun unbindAccount(activity: Activity, loginOperation: LoginOperation, openType: String){
        // Mirrors the private bindAccount, but calls the unbind endpoint and publishes the unbind
        // events.
        this.loginOperation = loginOperation.doLogin { params ->
            CommonApiManager.retrofit(V3ApiManager) {
                api = V3ApiManager.service.v3unbindAccount(Gson().toJsonTree(params))

                onSuccess {
                    //通知上层解绑成功
                    EventPublisher.instance().publish(SDKEventKey.UNBIND_ACCOUNT_SUCCESS, openType.uppercase())
                }

                onFailed{code,_->
                    //通知上层解绑失败
                    EventPublisher.instance().publish(SDKEventKey.UNBIND_ACCOUNT_FAIL, ShowToast.getCodeText(activity, code))
                }
            }
        }
    }

    /**
     * 获取绑定状态
     */
    fun obtainBindingStatus(activity: Activity){
        // Fills the BindingStatus fields from the data.array list of the response. A provider
        // missing from the list keeps its previous value, and openType names outside the six
        // listed are ignored.
        CommonApiManager.retrofit(V3ApiManager) {
            api = V3ApiManager.service.v3inheritancesStatus()
            onSuccess {
                // The flag becomes true only when the response has an array. A missing array
                // publishes the fail event with a fixed message.
                var successFlag = false
                val listJsonArray = it.data.get("array")?.asJsonArray
                listJsonArray?.let {
                    var jsonObj: JsonObject?
                    var openType: String?
                    listJsonArray.forEach { element ->
                        jsonObj = element.asJsonObject
                        jsonObj?.let {
                            openType = jsonObj?.get("openType")?.asString
                            openType?.let { type ->
                                //已绑定时记录昵称（缺失时为空字符串），未绑定为null
                                when(type){
                                    "FACEBOOK" -> {
                                        // A bound provider stores its nickName, or an empty string
                                        // when the nickname is absent. A false or missing
                                        // bindStatus stores null. Example: {openType:"GOOGLE",
                                        // bindStatus:true} with no nickName sets GOOGLE to "".
                                        BindingStatus.FACEBOOK = if (jsonObj?.get("bindStatus")?.asBoolean == true) jsonObj?.get("nickName")?.asString ?: "" else null
                                    }
                                    "GOOGLE" -> {
                                        BindingStatus.GOOGLE = if (jsonObj?.get("bindStatus")?.asBoolean == true) jsonObj?.get("nickName")?.asString ?: "" else null
                                    }
                                    "TWITTER" -> {
                                        BindingStatus.TWITTER = if (jsonObj?.get("bindStatus")?.asBoolean == true) jsonObj?.get("nickName")?.asString ?: "" else null
                                    }
                                    "HUAWEI" -> {
                                        BindingStatus.HUAWEI = if (jsonObj?.get("bindStatus")?.asBoolean == true) jsonObj?.get("nickName")?.asString ?: "" else null
                                    }
                                    "NAVER" -> {
                                        BindingStatus.NAVER = if (jsonObj?.get("bindStatus")?.asBoolean == true) jsonObj?.get("nickName")?.asString ?: "" else null
                                    }
                                    "MOBILE" -> {
                                        BindingStatus.MOBILE = if (jsonObj?.get("bindStatus")?.asBoolean == true) jsonObj?.get("nickName")?.asString ?: "" else null
                                    }
                                }
                            }
                        }
                    }
                    // Reached even when the array is empty, so an empty list counts as success and
                    // changes no field.
                    successFlag = true
                    EventPublisher.instance().publish(SDKEventKey.OBTAIN_ACCOUNT_BINDING_STATUS_SUCCESS)
                }

                if(!successFlag){
                    EventPublisher.instance().publish(SDKEventKey.OBTAIN_ACCOUNT_BINDING_STATUS_FAIL, "return status json error")
                }
            }

            onFailed{code,_->
                //通知上层获取绑定状态失败
                EventPublisher.instance().publish(SDKEventKey.OBTAIN_ACCOUNT_BINDING_STATUS_FAIL, ShowToast.getCodeText(activity, code))
            }
        }
    }

    /**
     * The host activity must forward its results here so the active provider can finish its
     * sign-in. Before any flow has started, this does nothing.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        loginOperation?.activityResult(requestCode, resultCode, data)
    }

    /**
     * Looks up the bbg_game_area string resource by name at runtime. A missing resource (id 0), or
     * any value other than "cn", gives false.
     */
    fun checkIsCn(activity: Activity): Boolean{
        val resid = activity.resources.getIdentifier("bbg_game_area", "string", activity.packageName)
        if (resid != 0) {
            if (activity.getString(resid) == "cn") {
                return true
            }
        }
        return false
    }

}
