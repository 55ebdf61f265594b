/*
 * Runs a Google Play in-app purchase for one product, or, when isPurchaseFix is set, recovers
 * purchases that are owned but not yet consumed. initPay connects the BillingClient and queries
 * owned INAPP purchases. In the normal path, querySkuDetail fetches the price and calls
 * createOrder, launchPurchase opens the billing flow with the order string, and onPurchasesUpdated
 * sends each result to verifyPayResult. startConsume consumes a purchase by its token. The
 * purchasesUpdating flag and the purchaseList and purchase fields are shared between these
 * asynchronous callbacks.
 */
package com.draviza.sdk.pay

import android.app.AlertDialog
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
import com.draviza.sdk.google.R
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.UploadPayInfo
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.SharePrefUtil
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Registers itself as the BillingClient's PurchasesUpdatedListener, so billing-flow results arrive
 * in onPurchasesUpdated.
 */
class GoogleKrPayV4Activity : BasePayActivity(), PurchasesUpdatedListener {

    /**
     * Assigned only in initPay; onDestroy reads it, so initPay must have run before the activity
     * is destroyed or the lateinit access throws.
     */
    private lateinit var billingClient: BillingClient
    /**
     * Holds the last entry returned by querySkuDetail in the normal path and stays null until
     * then; launchPurchase and uploadAppsFlyer both depend on it.
     */
    private var skuDetails: SkuDetails? = null
    /**
     * Set on the first onPurchasesUpdated call and cleared only in the consume callback, so every
     * purchase update in between is ignored.
     */
    var purchasesUpdating = false


    /**
     * Holds the owned purchases waiting to be fixed; entries leave only after a successful
     * consume, and the activity finishes once the list is empty.
     */
    private val purchaseList = mutableListOf<Purchase>()
    /**
     * Holds the purchase whose fix dialog was confirmed most recently, so the consume callback
     * knows which entry to remove from purchaseList.
     */
    lateinit var purchase: Purchase


    override fun initPay() {
        //初始化
        billingClient = BillingClient.newBuilder(this).setListener(this)
            .enablePendingPurchases().build()
        //连接service
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Any setup result other than OK is reported as SERVICE_UNAVAILABLE, whatever its
                // actual code was.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    //成功
                    billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(
                            BillingClient.ProductType.INAPP).build()
                    ) { billingResult, list ->
                        if (list.isEmpty()) {
                            //查询不到已购
                            if (isPurchaseFix) {
                                //弹窗提示，退出
                                runOnUiThread {
                                    // In fix mode with nothing owned there is nothing to recover,
                                    // so the only button closes the activity.
                                    AlertDialog.Builder(this@GoogleKrPayV4Activity)
                                        .setMessage(getString(R.string.bbg_text_pay_dialog_1_message))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.bbg_text_pay_dialog_1_btn)) { dialog, which ->
                                            finish()
                                        }.show()
                                }
                            } else {
                                //走正常流程
                                querySkuDetail(mutableListOf(mProductId))
                            }
                        } else {
                            //查询到已购
                            if (isPurchaseFix) {
                                //查询商品信息后弹窗提示
                                val skus = mutableListOf<String>()
                                // Each owned purchase is both kept for its dialog and expanded
                                // into its SKUs, so a single detail query covers all of them.
                                list.forEach {
                                    //记录待Fixed的list
                                    purchaseList.add(it)
                                    skus.addAll(it.skus)
                                }
                                querySkuDetail(skus)
                            } else {
                                // In normal mode, owned purchases are passed straight to
                                // onPurchasesUpdated for verification instead of starting a new
                                // purchase; skuDetails is still null at this point.
                                onPurchasesUpdated(billingResult, list)
                            }
                        }
                    }
                } else {
                    // Reached only when the billing connection could not be set up.
                    payError(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, "SERVICE_UNAVAILABLE:${billingResult.debugMessage}")
                }
            }

            override fun onBillingServiceDisconnected() {
                payError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "error:onBillingServiceDisconnected")
            }
        })
    }

    private fun querySkuDetail(skuList: List<String>) {
        val skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(skuList)
        skuDetailsParams.setType(BillingClient.SkuType.INAPP)
        // A failed query, a null list or an empty list are all reported as ITEM_UNAVAILABLE.
        billingClient.querySkuDetailsAsync(skuDetailsParams.build()) { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null && list.size > 0) {
                if (isPurchaseFix) {
                    showDialogPurchaseFix(list)
                } else {
                    //匹配商品信息
                    for (skuDetail in list) {
                        this@GoogleKrPayV4Activity.skuDetails = skuDetail
                        val currencyCode = skuDetail.priceCurrencyCode
                        // Converts micros to a decimal string; for example, 1990000 micros /
                        // 1000000.0 gives "1.99".
                        createOrder(currencyCode, (skuDetail.priceAmountMicros / 1000000.0).toString())
                    }
                }
            } else {
                payError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "onSkuDetailsResponse:${billingResult.debugMessage}")
            }
        }
    }

    override fun launchPurchase(order: String) {
        var launchResult: BillingResult? = null
        skuDetails?.let {
            LoadingDialog.dismiss()
            val builder = BillingFlowParams.newBuilder().setSkuDetails(it)
            builder.setObfuscatedProfileId(order)
            // The account id starts as the role id and is overwritten with the game id plus uid
            // when a logged-in user is stored.
            builder.setObfuscatedAccountId(mRoleId)
            (SharePrefUtil.readObject(this, SharePrefUtil.SP_CURRENT_LOGIN_USER) as? CurrentLoginUser)?.run {
                builder.setObfuscatedAccountId(HttpHeader.gameId + uid)
            }
            launchResult = billingClient.launchBillingFlow(this, builder.build())
        }
        // launchResult stays null only when skuDetails was never set, so in that case the billing
        // flow never starts and an error is reported instead.
        launchResult?.let {} ?: run {
            LoadingDialog.dismiss()
            payError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "item unavailable")
        }
    }

    private fun showDialogPurchaseFix(productDetails: MutableList<SkuDetails>) {
        purchaseList.forEach {
            var title = ""
            var price = ""
            // Matches purchase SKUs against the fetched details. If nothing matches, title and
            // price stay empty strings; if several match, the last match wins.
            productDetails.forEach { details ->
                it.skus.forEach { sku ->
                    if (sku == details.sku) {
                        title = details.title
                        price = details.originalPrice
                    }
                }
            }
            // One non-cancelable dialog is shown for each pending purchase, so several purchases
            // produce several stacked dialogs.
            runOnUiThread {
                // purchaseTime is epoch milliseconds and is formatted in the device's default time
                // zone.
                AlertDialog.Builder(this@GoogleKrPayV4Activity)
                    .setMessage(getString(R.string.bbg_text_pay_dialog_2_message,
                        title, price,
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(it.purchaseTime))))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.bbg_text_pay_dialog_2_btn)) { _, _ ->
                        val uploadPayInfo = UploadPayInfo()
                        uploadPayInfo.orderNum = it.accountIdentifiers?.obfuscatedProfileId
                        uploadPayInfo.payResult = it.originalJson
                        uploadPayInfo.payToken = it.purchaseToken
                        uploadPayInfo.signature = it.signature
                        uploadPayInfo.channelOrderNum = it.orderId
                        // Records which purchase is being verified so that startConsume's
                        // confirmation removes the right entry from purchaseList.
                        purchase = it
                        verifyPayResult(uploadPayInfo.orderNum!!, uploadPayInfo)
                    }.show()
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // Blocks repeated callbacks, including the pass-through call from initPay, until a consume
        // result resets the flag.
        if (purchasesUpdating) {
            //去重
            return
        }
        purchasesUpdating = true
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                var orderNum: String? = purchase.accountIdentifiers?.obfuscatedProfileId
                // verifyPayResult receives an empty string when the profile id is absent, while
                // uploadPayInfo.orderNum itself stays null.
                if (orderNum == null) {
                    orderNum = ""
                }

                val uploadPayInfo = UploadPayInfo()
                uploadPayInfo.orderNum = purchase.accountIdentifiers?.obfuscatedProfileId
                uploadPayInfo.payResult = purchase.originalJson
                uploadPayInfo.payToken = purchase.purchaseToken
                uploadPayInfo.signature = purchase.signature
                uploadPayInfo.channelOrderNum = purchase.orderId
                verifyPayResult(orderNum, uploadPayInfo)

                // Runs after verification is started for each purchase; no event is sent when
                // skuDetails was never loaded.
                uploadAppsFlyer(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // A user cancellation is reported separately from other failures.
            payCancle()
        } else {
            payError(billingResult.responseCode, billingResult.debugMessage)
        }
    }

    override fun startConsume(uploadPayInfo: UploadPayInfo) {
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(uploadPayInfo.payToken!!)
            .build()
        // The flag is cleared whether or not the consume succeeds, so later purchase updates are
        // processed again.
        billingClient.consumeAsync(consumeParams) { billingResult, _ ->
            purchasesUpdating = false
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (isPurchaseFix) {
                    runOnUiThread {
                        AlertDialog.Builder(this@GoogleKrPayV4Activity)
                            .setMessage(getString(R.string.bbg_text_pay_dialog_3_message))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.bbg_text_pay_dialog_3_btn)) { _, _ ->
                                purchaseList.remove(purchase)
                                LoadingDialog.dismiss()
                                // The activity closes only after the last pending purchase has
                                // been consumed and acknowledged in its dialog.
                                if (purchaseList.size == 0) {
                                    finish()
                                }
                            }.show()
                    }
                } else {
                    // In the normal path, a successful consume completes the payment.
                    paySuccess()
                }
            } else {
                //消耗失败
                payError(billingResult.responseCode, billingResult.debugMessage)
            }
        }
    }

    override fun onDestroy() {
        // Releases the billing connection before the base class tears down the activity.
        billingClient.endConnection()
        super.onDestroy()
    }

    /**
     * Publishes a purchase analytics event built from the loaded SKU details, with revenue in
     * currency units (micros / 1000000.0).
     */
    private fun uploadAppsFlyer(purchase: Purchase) {
        if (null != skuDetails) {
            EventPublisher.instance().publish(SDKEventKey.ON_SDK_EVENT_LOG, this, "purchase_event",
                Bundle().apply {
                    putString("price", skuDetails!!.price)
                    putString("title", skuDetails!!.title)
                    putString("description", skuDetails!!.description)
                    putString("priceCurrencyCode", skuDetails!!.priceCurrencyCode)
                    putString("type", skuDetails!!.type)
                    putString("payChannel", "google play")
                    putDouble("af_revenue", skuDetails!!.priceAmountMicros / 1000000.0)
                    putString("af_currency", skuDetails!!.priceCurrencyCode)
                    putString("af_content_type", skuDetails!!.title)
                    putString("af_content_id", skuDetails!!.sku)
                    putString("productId", skuDetails!!.sku)
                    putString("orderId", purchase.orderId)
                    // The template yields the text "null" when the purchase has no account
                    // identifiers.
                    putString("orderNum", "${purchase.accountIdentifiers?.obfuscatedProfileId}")
                    LogUtil.d(this.toString())
                })
        }
    }
}
