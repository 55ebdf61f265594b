/*
 * The base area operation that Asia2AreaOperation extends. init fills HttpHeader.devUniqueId from
 * the advertising ID. login opens ConnectAccount's login UI, querySkus goes through SkuQueryUtil,
 * pay starts GooglePayActivity and other starts Tw2BindActivity. Both activities receive sdkParams
 * as the "sdk_params" extra. eventLog adds Facebook and Firebase logging on top of the parent's,
 * and setUserId tags Crashlytics reports.
 */
package com.draviza.sdk.area

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.draviza.sdk.google.AdsIdentifier
import com.draviza.sdk.model.EventName
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.SDKParams
import com.draviza.sdk.pay.GooglePayActivity
import com.draviza.sdk.pay.SkuQueryUtil
import com.draviza.sdk.user.Tw2BindActivity
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.math.BigDecimal

open class Tw2AreaOperation : AreaOperation() {

    @Throws(PackageManager.NameNotFoundException::class)
    override fun init(activity: Activity, sdkParams: SDKParams?) {
        //获取当前用户的ADID
        if (HttpHeader.devUniqueId.isNullOrEmpty()) {
            // The lookup runs only while devUniqueId is null or empty. The callback stores the
            // result, so once it has been set, later init calls skip the lookup.
            AdsIdentifier.getAdid(activity) { HttpHeader.devUniqueId = it }
        }
        // The parent init starts right after the lookup is requested; it does not wait for the
        // callback.
        super.init(activity, sdkParams)
    }

    /**
     * 进入登入界面
     */
    override fun login(activity: Activity, sdkParams: SDKParams?) {
        com.draviza.sdk.api.ConnectAccount.loginUI(activity)
    }

    /**
     * 调用google play 如果需要定制客户流程 请进入点 SkuQueryUtil
     */
    override fun querySkus(activity: Activity, sdkParams: SDKParams) {
        // An absent product_id turns into an empty string.
        val goodsId = sdkParams["product_id"] ?: ""
        SkuQueryUtil.querySkus(activity, goodsId)

    }

    /**
     * 如果需要定制客户流程 请进入点 GooglePayActivity
     */
    override fun pay(activity: Activity, sdkParams: SDKParams) {
        val intentpay = Intent()
        intentpay.setClass(activity, GooglePayActivity::class.java)
        intentpay.putExtra("sdk_params", sdkParams)
        activity.startActivity(intentpay)
    }

    /**
     * 如果需要定制客户流程 请在里面添加调整
     */
    override fun other(activity: Activity, sdkParams: SDKParams?) {
        activity.startActivity(
            Intent(
                activity,
                Tw2BindActivity::class.java
            ).putExtra("sdk_params", sdkParams)
        )
    }


    /**
     * 自定义事件打点  例如 FB GOOGLE事件打点
     */
    override fun eventLog(
        activity: Activity,
        eventName: String,
        bundle: Bundle,
        isConstainAd: Boolean
    ) {
        // Parent logging runs first, then Facebook, then Firebase.
        super.eventLog(activity, eventName, bundle, isConstainAd)

        // EventName supplies the separate AppEventName and FirebaseName used below.
        val eventLog = EventName().setName(eventName) //创建实例


        // A purchase is logged to Facebook as revenue plus a currency code taken from the bundle.
        // Bundle.getDouble gives 0.0 if af_revenue is absent.
        if (eventName == "purchase_event") {
            //购买事件  资料转换
            AppEventsLogger.newLogger(activity).logPurchase(
                BigDecimal.valueOf(bundle.getDouble("af_revenue")),
                java.util.Currency.getInstance(bundle.getString("af_currency"))
            )

        } else {
            // Facebook普通事件打点
            AppEventsLogger.newLogger(activity).logEvent(eventLog.AppEventName, bundle)
        }


        //谷歌事件打点
        val g = GoogleApiAvailability.getInstance()
        val status = g.isGooglePlayServicesAvailable(activity)
        // Firebase logging is skipped unless Play services report SUCCESS, while Facebook logging
        // above always runs.
        if (status == ConnectionResult.SUCCESS) {
            FirebaseAnalytics.getInstance(activity)
                .logEvent(eventLog.FirebaseName, bundle)
        }

    }


    /**
     * Firebase 崩溃分析 增加用户ID
     */
    override fun setUserId(userId: String) {
        FirebaseCrashlytics.getInstance().setUserId(userId)
    }

}
