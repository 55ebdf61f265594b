/*
 * Swaps in its own login screens on top of Tw2AreaOperation, adds a Naver sign-out to logout, and
 * routes product queries and payment by the bbg_game_channel string resource. In querySkus and
 * pay, "1" uses SkuQueryUtil and GoogleKrPayActivity, "2" uses OneStore and "5" uses Samsung. Any
 * other value throws IllegalArgumentException. Each pay branch passes sdkParams on as the
 * "sdk_params" extra, and other opens Asia2BindActivity.
 */
package com.draviza.sdk.area

import android.app.Activity
import android.content.Intent
import com.draviza.sdk.api.ConnectAccount
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.OpenType
import com.draviza.sdk.model.SDKParams
import com.draviza.sdk.naver.NaverUtil
import com.draviza.sdk.pay.GoogleKrPayActivity
import com.draviza.sdk.pay.OneStoreSkuQuery
import com.draviza.sdk.pay.OneStoreV7PayActivity
import com.draviza.sdk.pay.SamsungSkuQuery
import com.draviza.sdk.pay.SamsungV6PayActivity
import com.draviza.sdk.pay.SkuQueryUtil
import com.draviza.sdk.user.Asia2BindActivity
import com.draviza.sdk.user.Asia2LoginActivity
import com.draviza.sdk.user.Asia2ProtocolActivity
import com.draviza.sdk.user.Asia2RecentActivity
import com.draviza.sdk.util.SharePrefUtil

/**
 * 定制化的界面与操作
 */

class Asia2AreaOperation : Tw2AreaOperation() {


    override fun login(activity: Activity, sdkParams: SDKParams?) {
        // The three classes are assigned on ConnectAccount rather than passed to loginUI, so they
        // must be set before that call for the login UI to use them.
        ConnectAccount.protocolActivity = Asia2ProtocolActivity::class
        ConnectAccount.loginActivity = Asia2LoginActivity::class
        ConnectAccount.recentActivity = Asia2RecentActivity::class
        ConnectAccount.loginUI(activity)
    }

    override fun logout(activity: Activity, sdkParams: SDKParams?) {
        // If nothing is stored, or the stored object is not a CurrentLoginUser, the is check fails
        // and the Naver step is skipped.
        val user = SharePrefUtil.readObject(activity, "sp_current_login_user")
        if (user is CurrentLoginUser && user.openType.equals(OpenType.NAVER)) {
            NaverUtil.logout(activity)
        }
        // The parent logout runs in every case, after any Naver logout.
        super.logout(activity, sdkParams)
    }

    /**
     * 按渠道 (bbg_game_channel) 查询商品
     */
    override fun querySkus(activity: Activity, sdkParams: SDKParams) {

        // The route comes from an app string resource, not from sdkParams, so callers cannot
        // choose the store per call.
        val channel = activity.getString(getStringId(activity, "bbg_game_channel"))
        when (channel) {
            "1" -> {
                // A missing product_id becomes an empty string.
                val goodsId = sdkParams["product_id"] ?: ""
                SkuQueryUtil.querySkus(activity, goodsId)
            }
            "2" -> {
                val goodsId = sdkParams["product_id"] ?: ""
                OneStoreSkuQuery.querySkus(activity, goodsId)
            }
            "5" -> {
                val goodsId = sdkParams["product_id"] ?: ""
                SamsungSkuQuery.querySkus(activity, goodsId)
            }
            else -> {
                // An unknown or empty channel throws before any query starts.
                throw IllegalArgumentException("bbg_game_channel must be choose")
            }
        }

    }

    /**
     * 按渠道 (bbg_game_channel) 打开支付界面
     */
    override fun pay(activity: Activity, sdkParams: SDKParams) {
        // The Intent is built before the channel is checked; each branch sets its own target
        // class, attaches sdkParams and starts the activity.
        var intentpay = Intent()
        val channel = activity.getString(getStringId(activity, "bbg_game_channel"))
        when (channel) {
            "1" -> {
                intentpay.setClass(activity, GoogleKrPayActivity::class.java)
                intentpay.putExtra("sdk_params", sdkParams)
                activity.startActivity(intentpay)
            }
            "2" -> {
                intentpay.setClass(activity, OneStoreV7PayActivity::class.java)
                intentpay.putExtra("sdk_params", sdkParams)
                activity.startActivity(intentpay)
            }
            "5" -> {
                intentpay.setClass(activity, SamsungV6PayActivity::class.java)
                intentpay.putExtra("sdk_params", sdkParams)
                activity.startActivity(intentpay)
            }
            else -> {
                // This throws before any activity is started.
                throw IllegalArgumentException("bbg_game_channel must be choose")
            }
        }

    }

    /**
     * Unlike pay, sdkParams may be null here and is attached as it is.
     */
    override fun other(activity: Activity, sdkParams: SDKParams?) {
        activity.startActivity(
            Intent(activity, Asia2BindActivity::class.java).putExtra(
                "sdk_params",
                sdkParams
            )
        )
    }

}
