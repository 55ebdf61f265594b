package com.draviza.sdk.area

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.appsflyer.AppsFlyerLib
import com.draviza.sdk.api.CommonApiLaunch
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.V3ApiManager
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.EventName
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.model.SDKParams
import com.draviza.sdk.model.SubmitRoleInfo
import com.draviza.sdk.ui.WebActivity
import com.draviza.sdk.util.ContextUtil
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.SharePrefUtil

/**
 * What every area does alike; an area (chosen by bbg_game_area) adds its login screens, store and account centre.
 */
abstract class AreaOperation : CommonApiLaunch() {
    /** The last activity found per promotion_type ("promotion", "questionnaire"), as JSON. */
    private val promotions = HashMap<String, String>()

    /**
     * Sets up the context and the HTTP header (the API managers fill it), then reports init success (1) or
     * failure (2).
     */
    open fun init(activity: Activity, sdkParams: SDKParams?) {
        // Reading both services here means a failure in setting them up is reported as init
        // failure, not later.
        try {
            ContextUtil.init(activity)
            CommonApiManager.service
            V3ApiManager.service
            EventPublisher.instance().publish(SDKEventKey.ON_INIT_SUCCESS)
        } catch (e: Exception) {
            EventPublisher.instance().publish(SDKEventKey.ON_INIT_FAILED, e.message)
        }
    }

    abstract fun login(activity: Activity, sdkParams: SDKParams?)

    /**
     * Forgets the stored user and its tokens, then reports logout success (13) or failure (14).
     */
    open fun logout(activity: Activity, sdkParams: SDKParams?) {
        try {
            // The stored user and tokens are cleared before the in-memory header, and success is
            // published only after both.
            SharePrefUtil.clearObject(activity, "sp_current_login_user")
            SharePrefUtil.clearObject(activity, "sp_current_access_token")
            SharePrefUtil.clearObject(activity, "sp_current_refresh_token")
            HttpHeader.accessToken = null
            HttpHeader.refreshToken = null
            EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_SUCCESS)
        } catch (e: Exception) {
            EventPublisher.instance().publish(SDKEventKey.ON_LOGOUT_FAILED, e.message)
        }
    }

    /**
     * Keeps the game role under sp_role_info and sends it to the server.
     */
    fun uploadRole(activity: Activity, sdkParams: SDKParams) {
        val roleInfo = SubmitRoleInfo().apply {
            // Keys are the game's parameter names: zone_id and zone_name become serverId and
            // serverName.
            roleId = sdkParams["role_id"]
            roleName = sdkParams["role_name"]
            roleLevel = sdkParams["role_level"]
            serverId = sdkParams["zone_id"]
            serverName = sdkParams["zone_name"]
        }
        // Saved before the upload, so the role is kept even when the request fails; a failure is
        // only logged.
        SharePrefUtil.saveObject(activity, SharePrefUtil.SP_ROLE_INFO, roleInfo)
        retrofit<ResponseData> {
            api = CommonApiManager.service.submitRoleInfo(roleInfo)
            onFailed { code, msg -> LogUtil.e("uploadRole $code $msg") }
        }
    }

    abstract fun querySkus(activity: Activity, sdkParams: SDKParams)

    abstract fun pay(activity: Activity, sdkParams: SDKParams)

    abstract fun other(activity: Activity, sdkParams: SDKParams?)

    /**
     * Logs the event to AppsFlyer under its AppsFlyer name.
     */
    open fun eventLog(activity: Activity, eventName: String, bundle: Bundle, isConstainAd: Boolean) {
        val values = HashMap<String, Any?>()
        // Copies every bundle entry into the map that AppsFlyer takes.
        for (key in bundle.keySet()) values[key] = bundle.get(key)
        AppsFlyerLib.getInstance().logEvent(activity, EventName().setName(eventName).AppsflyerName, values)
    }

    /**
     * Does nothing here; a subclass may override it.
     */
    open fun setUserId(userId: String) {
    }

    /**
     * Stops the requests this area started.
     */
    fun exit() {
        cancel()
    }

    fun obtainPromotionStatus(activity: Activity, sdkParams: SDKParams) = obtainStatus(sdkParams,
        SDKEventKey.ON_SDK_SHOW_PROMOTION, SDKEventKey.ON_SDK_HIDE_PROMOTION)

    fun popupPromotion(activity: Activity, sdkParams: SDKParams) = popup(activity, sdkParams,
        SDKEventKey.ON_SDK_HIDE_PROMOTION)

    fun obtainQuestionnaireStatus(activity: Activity, sdkParams: SDKParams) = obtainStatus(sdkParams,
        SDKEventKey.ON_SDK_SHOW_QUESTIONNAIRE, SDKEventKey.ON_SDK_HIDE_QUESTIONNAIRE)

    fun popupQuestionnaire(activity: Activity, sdkParams: SDKParams) = popup(activity, sdkParams,
        SDKEventKey.ON_SDK_HIDE_QUESTIONNAIRE)

    /**
     * Asks the server for the running activities of the type: the first one is kept and shown (show event with
     * its JSON), none hides (hide event).
     */
    private fun obtainStatus(sdkParams: SDKParams, show: Int, hide: Int) {
        // Without promotion_type nothing is requested and no event is published.
        val type = sdkParams["promotion_type"] ?: return
        retrofit<ResponseData> {
            api = CommonApiManager.service.obtainStatus(type)
            onSuccess {
                val list = it.data.getAsJsonArray("list")
                // A missing or empty list hides the activity; only the first one is kept,
                // replacing any earlier one for that type.
                if (list != null && list.size() > 0) {
                    promotions[type] = list[0].toString()
                    EventPublisher.instance().publish(show, list[0].toString())
                } else {
                    promotions.remove(type)
                    EventPublisher.instance().publish(hide)
                }
            }
            // A failed request hides but leaves any kept activity in place, so popup can still
            // open it.
            onFailed { _, _ -> EventPublisher.instance().publish(hide) }
        }
    }

    /**
     * Opens the kept activity of the type in the web page; with none kept, hides it.
     */
    private fun popup(activity: Activity, sdkParams: SDKParams, hide: Int) {
        // A null promotion_type finds nothing and hides, like a type that was never obtained.
        val json = promotions[sdkParams["promotion_type"]]
        if (json == null) {
            EventPublisher.instance().publish(hide)
            return
        }
        // The given SDKParams is changed in place: web_json and the access token are added before
        // it is passed on.
        sdkParams["web_json"] = json
        HttpHeader.accessToken?.let { sdkParams["sp_current_access_token"] = it }
        activity.startActivity(Intent(activity, WebActivity::class.java).putExtra("sdk_params", sdkParams))
    }
}
