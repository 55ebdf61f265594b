package com.draviza.sdk.pay

import android.os.Bundle
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.UploadPayInfo
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.SharePrefUtil

class GooglePayV4Activity : BasePayActivity(), PurchasesUpdatedListener {

    /**
     * Assigned in initPay; every later use, including onDestroy, relies on initPay having run
     * first.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Null until the details lookup succeeds; while null, launchPurchase reports ITEM_UNAVAILABLE
     * and uploadAppsFlyer publishes nothing.
     */
    private var skuDetails: SkuDetails? = null
    /**
     * True from the first accepted onPurchasesUpdated call until a consume callback runs; while
     * true, further updates are dropped.
     */
    var purchasesUpdating = false

    override
    fun initPay() {
        //初始化billingClient
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        // startConnection is asynchronous, so every later step runs from these callbacks.
        billingClient.startConnection(object : BillingClientStateListener {
            override public fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Unfinished INAPP purchases are checked before selling, so a purchase that
                    // was paid but never consumed is completed instead of starting a new order.
                    val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()

                    billingClient.queryPurchasesAsync(
                        queryPurchasesParams
                    ) {
                            // This billingResult shadows the setup result; its code decides in
                            // onPurchasesUpdated whether the purchases are processed.
                            billingResult, purchases ->
                        if (purchases.isEmpty()) {
                            //没有未处理的购买记录，则查询商品详情
                            querySkuDetail()
                        } else {
                            //如果存在可用的购物记录，则进行补单消耗
                            onPurchasesUpdated(billingResult, purchases)
                        }
                    }
                } else {
                    // A failed setup is reported as SERVICE_UNAVAILABLE with the library's debug
                    // message appended.
                    payError(
                        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                        "SERVICE_UNAVAILABLE:" + billingResult.debugMessage
                    )
                }
            }

            override fun onBillingServiceDisconnected() {
                // A disconnect at any point, even during a purchase, ends the payment with an
                // error; no reconnect is attempted.
                payError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "error:onBillingServiceDisconnected")
            }
        })
    }

    private fun querySkuDetail() {
        val skuList: MutableList<String?> = ArrayList()
        // Only the current product id is queried.
        skuList.add(mProductId)

        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.ProductType.INAPP)
            .build()

        billingClient.querySkuDetailsAsync(
            params
        ) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                skuDetailsList != null &&
                skuDetailsList.size > 0
            ) {
                // With one id there is normally one entry; extra entries would each overwrite
                // skuDetails and call createOrder again.
                for (details in skuDetailsList) {
                    skuDetails = details
                    val currencyCode = details.priceCurrencyCode
                    // Micros are converted to currency units, e.g. 4990000 micros becomes 4.99 and
                    // is passed as "4.99".
                    val amount = details.priceAmountMicros / 1.0E6
                    createOrder(currencyCode, amount.toString())
                }
            } else {
                payError(
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                    "onSkuDetailsResponse:" + billingResult.debugMessage
                )
            }
        }
    }

    override fun launchPurchase(order: String) {
        // let yields launchBillingFlow's result, so result is null only when skuDetails is null.
        val result = skuDetails?.let {
            //关闭loading
            LoadingDialog.dismiss()

            // The order goes into the profile id, which onPurchasesUpdated reads back; the account
            // id defaults to mRoleId.
            val flowParamsBuilder = BillingFlowParams.newBuilder()
                .setSkuDetails(it)
                .setObfuscatedProfileId(order)
                .setObfuscatedAccountId(mRoleId)

            //有登录用户时，用游戏ID+uid作为账户标识
            val currentLoginUser = SharePrefUtil.readObject(this, SharePrefUtil.SP_CURRENT_LOGIN_USER)
            if (currentLoginUser is CurrentLoginUser) {
                // With a saved login user, gameId followed by the uid replaces the role id as
                // account id.
                flowParamsBuilder.setObfuscatedAccountId(HttpHeader.gameId + currentLoginUser.uid )
            }

            val flowParams = flowParamsBuilder.build()

            //返回结果的responseCode为0代表吊起支付成功
            billingClient.launchBillingFlow(this, flowParams)
        }
        if (result == null) {
            LoadingDialog.dismiss()
            payError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "item unavailable")
        }
    }


    //支付成功、失败以及取消后都会回调此方法
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // A repeated callback while a purchase is being handled is ignored.
        if (purchasesUpdating) {
            return
        }

        purchasesUpdating = true //防止重复回调的问题
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {

                //AccountIdentifiers储存的是SDK使用的订单号
                //HYOrderId就是订单号
                var HYOrderId: String = purchase.accountIdentifiers?.obfuscatedProfileId ?: ""

                val uploadPayInfo = UploadPayInfo()
                uploadPayInfo.orderNum      = purchase.accountIdentifiers?.obfuscatedProfileId
                uploadPayInfo.payResult     = purchase.originalJson
                uploadPayInfo.payToken      = purchase.purchaseToken
                uploadPayInfo.signature     = purchase.signature

                //channelOrderNum为Google返回的订单ID
                uploadPayInfo.channelOrderNum = purchase.orderId ;

                //调用支付后校验订单
                verifyPayResult(HYOrderId, uploadPayInfo)
                //发送appsFlyer购买事件
                uploadAppsFlyer(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            //支付界面 用户取消支付
            payCancle()
        } else {
            //非上述情况 代表 支付失败
            payError(billingResult.responseCode, billingResult.debugMessage)
        }
    }

    override fun startConsume(uploadPayInfo: UploadPayInfo) {
        // payToken is filled from purchaseToken in onPurchasesUpdated; a null value would throw
        // here.
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(uploadPayInfo.payToken!!).build()

        //消耗此次购买
        billingClient.consumeAsync(consumeParams) { billingResult, outToken ->
            purchasesUpdating = false
            // Only a consumed purchase counts as paid.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                //消耗成功 则代表此次支付成功
                paySuccess()
            } else {
                //消耗失败 则代表此次支付失败
                payError(billingResult.responseCode, billingResult.debugMessage)
            }
        }
    }

    //上传appsFlyer购买事件
    private fun uploadAppsFlyer(purchase: Purchase) {
        val details = skuDetails
        if (details != null){
            // Both the store fields and the af_ revenue fields come from the cached details, e.g.
            // 4990000 micros gives af_revenue 4.99.
            val bundle = Bundle().apply {
                putString("price", details.price)
                putString("title", details.title)
                putString("description", details.description)
                putString("priceCurrencyCode", details.priceCurrencyCode)
                putString("type", details.type)
                putString("payChannel", "google play")
                putDouble("af_revenue", details.priceAmountMicros / 1000000.0)
                putString("af_currency", details.priceCurrencyCode)
                putString("af_content_type", details.title)
                putString("af_content_id", details.sku)
                putString("productId", details.sku)
                putString("orderId", purchase.orderId)
                // Appending "" turns a missing profile id into the text "null".
                putString("orderNum", purchase.accountIdentifiers?.obfuscatedProfileId + "")
            }
            LogUtil.d(bundle.toString())
            // Published as "purchase_event" on the SDK log channel with this activity as context.
            EventPublisher.instance().publish(SDKEventKey.ON_SDK_EVENT_LOG, this, "purchase_event", bundle)
        }
    }

    override fun onDestroy() {
        // The connection is ended before the base class tears down the activity.
        billingClient.endConnection()
        super.onDestroy()
    }

}
