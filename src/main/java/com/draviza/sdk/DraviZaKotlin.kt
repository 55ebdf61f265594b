/*
 * Acts as a singleton facade that game code calls for SDK features. initSdk picks a
 * region-specific AreaOperation by reading a string resource and loading the matching class by
 * reflection, and most later calls delegate to that instance. Those calls use safe calls on the
 * nullable areaOperation, so they do nothing before initSdk has assigned it. Customer service,
 * sharing, network analysis and QR scanning instead start activities directly, passing the params
 * as the "sdk_params" extra, and the user getters read the login user saved in shared preferences.
 */
package com.draviza.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.draviza.sdk.area.AreaOperation
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.SDKParams
import com.draviza.sdk.ui.NetAnalyseActivity
import com.draviza.sdk.ui.UIUtils
import com.draviza.sdk.user.QrCodeActivity
import com.draviza.sdk.util.SharePrefUtil

object DraviZaKotlin {
    private var areaOperation: AreaOperation? = null
    /**
     * Being a var, this can be changed before openCustomerService runs to launch a different
     * activity class by name.
     */
    var faqClass: String = "com.draviza.sdk.faq.WebFaqActivity"
    //region sdk
    fun initSdk(activity: Activity, sdkParams: SDKParams?) {
        try {
            // Looks the resource up by name; if it is absent, getStringId returns 0, getString
            // throws, and the catch below turns that into an init-failed event.
            val bbgGameArea = activity.getString(getStringId(activity, "bbg_game_area"))

            // Any area code not listed here falls back to the Kr2AreaOperation class.
            val owner = when (bbgGameArea) {
                "cn" -> "com.draviza.sdk.area.Cn2AreaOperation"
                "ht" -> "com.draviza.sdk.area.Tw2AreaOperation"
                "en" -> "com.draviza.sdk.area.En2AreaOperation"
                "jp" -> "com.draviza.sdk.area.JpAreaOperation"
                "htHuawei" -> "com.draviza.sdk.area.TwHuaweiAreaOperation"
                "vn" -> "com.draviza.sdk.area.VnAreaOperation"
                "asia" -> "com.draviza.sdk.area.Asia2AreaOperation"
                else -> "com.draviza.sdk.area.Kr2AreaOperation"
            }
            // The class needs a public no-argument constructor. A missing class, a failed cast or
            // an exception from init all land in the catch; if init throws, the new instance stays
            // assigned even though the failure event was published.
            areaOperation = Class.forName(owner).newInstance() as AreaOperation
            areaOperation!!.init(activity, sdkParams)
        } catch (e: Exception) {
            EventPublisher.instance().publish(
                SDKEventKey.ON_INIT_FAILED,
                e.message
            )
        }
    }

    fun login(activity: Activity, sdkParams: SDKParams?) {
        // Runs only when UIUtils.isOneClick() returns true; a call it rejects is dropped, not
        // queued.
        if (UIUtils.isOneClick())
            areaOperation?.login(activity, sdkParams)
    }


    fun setUserId(userId: String) {
        areaOperation?.setUserId(userId)
    }

    fun submitRoleData(activity: Activity, sdkParams: SDKParams) {
        areaOperation?.uploadRole(activity, sdkParams)
    }

    fun querySkus(activity: Activity, sdkParams: SDKParams) {
        areaOperation?.querySkus(activity, sdkParams)
    }

    fun pay(activity: Activity, sdkParams: SDKParams) {
        if (UIUtils.isOneClick())
            areaOperation?.pay(activity, sdkParams)
    }

    fun logout(activity: Activity, sdkParams: SDKParams?) {
        areaOperation?.logout(activity, sdkParams)
    }

    fun openCustomerService(activity: Activity, sdkParams: SDKParams?) {
        var intent = Intent()
        intent.setClassName(
            activity, faqClass
        )
        intent.putExtra("sdk_params", sdkParams)
        activity.startActivity(intent)
    }

    fun openAccountCenter(activity: Activity, sdkParams: SDKParams?) {
        // Adds the binding-status action to the caller's params when they are given, mutating that
        // object, or to a fresh SDKParams when they are null, so the area operation always
        // receives the action.
        areaOperation?.other(activity, sdkParams?.apply {
            put("inheritance_action", "action_binding_status")
        } ?: kotlin.run {
            SDKParams().apply {
                put("inheritance_action", "action_binding_status")
            }
        })
    }

    fun inheritances(activity: Activity, sdkParams: SDKParams?) {
        areaOperation?.other(activity, sdkParams)
    }

    fun netAnalyse(activity: Activity, sdkParams: SDKParams?) {
        activity.startActivity(Intent(activity, NetAnalyseActivity::class.java)
            .putExtra("sdk_params", sdkParams))
    }
    fun qrScan(activity: Activity, sdkParams: SDKParams?){
        activity.startActivity(Intent(activity, QrCodeActivity::class.java)
            .putExtra("sdk_params", sdkParams))
    }
    fun popupWindows(activity: Activity, sdkParams: SDKParams) {
        areaOperation?.other(activity, sdkParams)

    }

    fun inheritance(activity: Activity, sdkParams: SDKParams) {
        areaOperation?.other(activity, sdkParams)

    }

    fun share(activity: Activity, sdkParams: SDKParams) {
        var intent = Intent()
        intent.setClassName(
            activity,
            "com.draviza.sdk.BbgSocialActivity"
        )
        intent.putExtra("sdk_params", sdkParams)
        activity.startActivity(intent)
    }

    fun addLogEvent(activity: Activity, eventName: String, bundle: Bundle, isContainsAd: Boolean) {
        areaOperation?.eventLog(activity, eventName, bundle, isContainsAd);
    }

    fun exit() {
        areaOperation?.exit()
    }

    //endregion
    //other
    fun sendSdkEvent(eventID: Int, vararg params: Any?) {
        // Spreads the varargs back into publish so that each value arrives as a separate argument.
        EventPublisher.instance().publish(eventID, *params)
    }

    fun getUniqueId(activity: Activity): String {
        // Returns an empty string when HttpHeader holds no device id.
        return HttpHeader.devUniqueId ?: ""
    }

    fun getCurrentUserType(activity: Activity): String {

        // readObject returns whatever was saved under this key; anything that is not a
        // CurrentLoginUser, including null, yields an empty string.
        var currentUser = SharePrefUtil.readObject(
            activity,
            "sp_current_login_user"
        )
        if (currentUser is CurrentLoginUser)
            return currentUser.openType.toString()
        return ""
    }

    fun getCurrentUserNickName(activity: Activity): String {

        var currentUser = SharePrefUtil.readObject(
            activity,
            "sp_current_login_user"
        )
        if (currentUser is CurrentLoginUser)
            return currentUser.nickName.toString()
        return ""
    }

    fun getStringId(context: Context, name: String?): Int {
        // Returns 0 when no string resource with that name exists in the app's package.
        return context.getResources()
            .getIdentifier(name, "string", context.getPackageName())
    }
    //region 公告、问卷 查询状态、弹出界面
    fun obtainPromotionStatus(activity: Activity, sdkParams: SDKParams){
        // Each promotion and questionnaire method writes promotion_type into the caller's params
        // before delegating, so the same params object still carries that type afterwards.
        sdkParams.put("promotion_type", "promotion")
        areaOperation?.obtainPromotionStatus(activity, sdkParams)
    }

    fun popupPromotion(activity: Activity, sdkParams: SDKParams){
        sdkParams.put("promotion_type", "promotion")
        areaOperation?.popupPromotion(activity, sdkParams)
    }

    fun obtainQuestionnaireStatus(activity: Activity, sdkParams: SDKParams){
        sdkParams.put("promotion_type", "questionnaire")
        areaOperation?.obtainQuestionnaireStatus(activity, sdkParams)
    }

    fun popupQuestionnaire(activity: Activity, sdkParams: SDKParams){
        sdkParams.put("promotion_type", "questionnaire")
        areaOperation?.popupQuestionnaire(activity, sdkParams)
    }
    //endregion
}
