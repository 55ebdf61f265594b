/*
 * Runs a one-time in-app purchase through Google Play Billing in an activity built on
 * BasePayActivity. initPay connects the BillingClient. If product details are unsupported it
 * forwards to GoogleKrPayV4Activity; otherwise it looks for owned purchases, and with none it
 * queries mProductId and hands the price to createOrder. launchPurchase opens the Play flow, Play
 * reports back to onPurchasesUpdated, which sends each purchase to verifyPayResult, and
 * startConsume consumes a token. With isPurchaseFix set, owned purchases are collected into
 * purchaseList and shown one dialog each, so the user can verify and consume them one at a time.
 */
package com.draviza.sdk.pay

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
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

class GoogleKrPayActivity : BasePayActivity(), PurchasesUpdatedListener {
    /**
     * Owned purchases found in fix mode; entries leave only through the consume-success dialog,
     * and the activity finishes once the list is empty.
     */
    private val purchaseList: MutableList<Purchase> = ArrayList()
    /**
     * The purchase whose fix dialog was confirmed last; the consume-success dialog removes this
     * entry from purchaseList, so it is set before verifyPayResult runs.
     */
    lateinit var purchase: Purchase
    /**
     * Set when onPurchasesUpdated starts and cleared only in the consume callback, so any further
     * purchase update arriving before a consume finishes is ignored.
     */
    var purchasesUpdating = false
    private lateinit var billingClient: BillingClient
    /**
     * Product being bought, set by querySkuDetail; while null, launchPurchase reports
     * ITEM_UNAVAILABLE and uploadAppsFlyer publishes nothing.
     */
    private var skuDetails: ProductDetails? = null
    override fun initPay() {
        //初始化Google Play
        billingClient = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases().build()

        // Setup is asynchronous; every later step runs from this callback, so nothing queries Play
        // before the connection is ready.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Play Stores without the product-details API are handed to
                    // GoogleKrPayV4Activity with this activity's extras, and this activity closes.
                    val result = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
                    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                        val intent = Intent(
                                this@GoogleKrPayActivity,
                            GoogleKrPayV4Activity::class.java
                        ).putExtras(this@GoogleKrPayActivity.intent)
                        this@GoogleKrPayActivity.startActivity(intent)
                        finish()
                        return
                    }
                    val params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build()
                    // Only INAPP purchases the user still owns are returned; Play refuses to sell
                    // an owned one-time product again until it is consumed.
                    billingClient.queryPurchasesAsync(params) { queryResult, purchases ->
                        if (purchases.isNullOrEmpty()) {
                            // Fix mode with nothing owned leaves nothing to repair, so the user
                            // sees a message and the activity closes on its button.
                            if (isPurchaseFix) {
                                runOnUiThread {
                                    AlertDialog.Builder(this@GoogleKrPayActivity)
                                        .setMessage(getString(R.string.bbg_text_pay_dialog_1_message))
                                        .setCancelable(false)
                                        .setPositiveButton(getString(R.string.bbg_text_pay_dialog_1_btn)) { _, _ ->
                                            finish()
                                        }
                                        .show()
                                }
                            } else {
                                // Normal mode with nothing owned: query details for the requested
                                // mProductId alone.
                                val skuList: MutableList<QueryProductDetailsParams.Product?> =
                                    ArrayList()
                                val skuProduct =
                                    QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(mProductId)
                                        .setProductType(BillingClient.ProductType.INAPP).build()
                                skuList.add(skuProduct)
                                querySkuDetail(skuList.filterNotNull())
                            }
                        } else {
                            // Fix mode keeps every owned purchase and queries all their product
                            // ids in one call, so showDialogPurchaseFix can match titles and
                            // prices to each purchase.
                            if (isPurchaseFix) {
                                val skuListQuery: MutableList<QueryProductDetailsParams.Product> =
                                    ArrayList()
                                for (purchaseBuy in purchases) {
                                    purchaseList.add(purchaseBuy)
                                    for (sku in purchaseBuy.products) {
                                        skuListQuery.add(
                                            QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(sku)
                                                .setProductType(BillingClient.ProductType.INAPP).build()
                                        )
                                    }
                                }
                                querySkuDetail(skuListQuery)
                            } else {
                                //处理已有的订单
                                onPurchasesUpdated(queryResult, purchases)
                            }
                        }
                    }
                } else {
                    // Any setup failure is reported as SERVICE_UNAVAILABLE, whatever Play's own
                    // code was, with Play's debug message appended.
                    payError(
                        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
                        "SERVICE_UNAVAILABLE:" + billingResult.debugMessage
                    )
                }
            }

            // A lost connection ends the payment with an error; nothing here reconnects.
            override fun onBillingServiceDisconnected() {
                payError(
                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
                    "error:onBillingServiceDisconnected"
                )
            }
        })
    }

    /**
     * Fetches details for the given products, then shows the fix dialogs in fix mode or creates
     * the order in normal mode.
     */
    private fun querySkuDetail(skuList: List<QueryProductDetailsParams.Product?>) {
        //查询商品详情
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(skuList).build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList.size > 0) {
                if (isPurchaseFix) {
                    showDialogPurchaseFix(skuDetailsList)
                } else {
                    // Each returned detail is stored and passed to createOrder. The price is
                    // micros divided by one million, e.g. 1,500,000 micros gives "1.5"; amounts of
                    // ten million or more print in exponent form, e.g. "1.0E7".
                    for (tempSkuDetail in skuDetailsList) {
                        skuDetails = tempSkuDetail
                        createOrder(
                            skuDetails!!.oneTimePurchaseOfferDetails!!.priceCurrencyCode,
                            ((skuDetails!!.oneTimePurchaseOfferDetails!!.priceAmountMicros.toDouble()) / 1000000.0).toString()
                        )
                    }
                }

            } else {
                // A failed query and an empty result are both reported as ITEM_UNAVAILABLE.
                payError(
                    BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                    "onSkuDetailsResponse:" + billingResult.debugMessage
                )
            }
        }
    }

    /**
     * Starts the Play flow for skuDetails. The order string is stored as the purchase's profile
     * identifier, which onPurchasesUpdated later reads back as the order number.
     */
    override fun launchPurchase(order: String) {
        if (skuDetails != null) {
            // The loading dialog is dismissed in both branches, before the Play sheet appears or
            // the error is reported.
            LoadingDialog.dismiss()
            val productDetailsParamsList = listOf(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(skuDetails!!)
                    .build()
            )

            // The account id begins as mRoleId and is replaced below when a logged-in user is
            // stored.
            val flowParams = BillingFlowParams.newBuilder()
                .setObfuscatedProfileId(order)
                .setObfuscatedAccountId(mRoleId)
                .setProductDetailsParamsList(productDetailsParamsList)
            // Only a stored object of type CurrentLoginUser changes the account id; anything else
            // keeps mRoleId.
            val currentLoginUser = SharePrefUtil.readObject(
                this,
                SharePrefUtil.SP_CURRENT_LOGIN_USER
            )
            if (currentLoginUser is CurrentLoginUser) {
                flowParams.setObfuscatedAccountId(HttpHeader.gameId.toString() + (if (currentLoginUser.userId != null) currentLoginUser.userUid else null))
            }

            // Launch the billing flow
            billingClient.launchBillingFlow(this, flowParams.build())
        } else {
            LoadingDialog.dismiss()
            payError(
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
                "item unavailable"
            )
        }
    }

    /**
     * Queues one non-cancelable dialog per owned purchase, all at once; confirming a dialog
     * verifies only that dialog's purchase.
     */
    private fun showDialogPurchaseFix(productDetails: List<ProductDetails>) {
        for (purchaseBuy in purchaseList) {

            // Both stay empty when no returned detail matches the purchase's products, and the
            // message then shows blanks.
            var productName = ""
            var priceFormatted = ""
            for (tempSkuDetail in productDetails) {
                for (sku in purchaseBuy.skus) {
                    if (sku == tempSkuDetail.productId) {
                        productName = tempSkuDetail.title
                        priceFormatted = tempSkuDetail.oneTimePurchaseOfferDetails!!.formattedPrice
                        // break leaves only the sku loop; later details are still checked, so the
                        // last match wins.
                        break
                    }
                }
            }
            // purchaseTime is epoch milliseconds, formatted in the device's default time zone.
            runOnUiThread {
                AlertDialog.Builder(this@GoogleKrPayActivity)
                    .setMessage(
                        getString(
                            R.string.bbg_text_pay_dialog_2_message,
                            productName,
                            priceFormatted,
                            SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(purchaseBuy.purchaseTime))
                        )
                    )
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.bbg_text_pay_dialog_2_btn)) { _, _ ->
                        val uploadPayInfo = UploadPayInfo()

                        // The order number is the profile identifier set in launchPurchase when
                        // the purchase was made.
                        uploadPayInfo.orderNum = purchaseBuy.accountIdentifiers?.obfuscatedProfileId
                        uploadPayInfo.payResult = purchaseBuy.originalJson
                        uploadPayInfo.payToken = purchaseBuy.purchaseToken
                        uploadPayInfo.signature = purchaseBuy.signature
                        uploadPayInfo.channelOrderNum = purchaseBuy.orderId
                        // Recorded so the consume-success dialog removes the right entry from
                        // purchaseList.
                        purchase = purchaseBuy
                        verifyPayResult(uploadPayInfo.orderNum!!, uploadPayInfo)
                    }
                    .show()
            }

        }
    }


    /**
     * Reached from the Play flow and directly from initPay for owned purchases. In both cases each
     * purchase is verified and logged, a cancel goes to payCancle, and any other failure goes to
     * payError.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (purchasesUpdating) {
            return
        }
        purchasesUpdating = true
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                // The payload falls back to an empty string when Play gives no account
                // identifiers; orderNum is null in that case.
                val payload = purchase.accountIdentifiers?.obfuscatedProfileId ?: ""

                //发送到服务器
                val uploadPayInfo = UploadPayInfo()
                uploadPayInfo.orderNum = purchase.accountIdentifiers?.obfuscatedProfileId
                uploadPayInfo.payResult = purchase.originalJson
                uploadPayInfo.payToken = purchase.purchaseToken
                uploadPayInfo.signature = purchase.signature
                uploadPayInfo.channelOrderNum = purchase.orderId
                // Verification and event logging both run once for each purchase in the list.
                verifyPayResult(payload, uploadPayInfo)
                //上传AppsFlyer打点
                uploadAppsFlyer(purchase)
            }

        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            //用户操作取消
            payCancle()
        } else {
            //非用户操作失败
            payError(billingResult.responseCode, billingResult.debugMessage)
        }
    }

    /**
     * Consumes the purchase token so the same one-time product can be bought again. Either outcome
     * clears purchasesUpdating, which lets onPurchasesUpdated run again.
     */
    override fun startConsume(uploadPayInfo: UploadPayInfo) {
        billingClient.consumeAsync(
            ConsumeParams.newBuilder()
                .setPurchaseToken(uploadPayInfo.payToken!!).build()
        ) { billingResult, _ ->
            purchasesUpdating = false

            // On success, fix mode confirms with a dialog and removes the entry, while normal mode
            // reports paySuccess.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                //消耗成功
                if (isPurchaseFix) {
                    runOnUiThread {
                        AlertDialog.Builder(this@GoogleKrPayActivity)
                            .setMessage(getString(R.string.bbg_text_pay_dialog_3_message))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.bbg_text_pay_dialog_3_btn)) { _, _ ->
                                purchaseList.remove(purchase)
                                // The activity finishes only after the last fixed purchase is
                                // confirmed; otherwise the remaining queued dialogs stay open.
                                LoadingDialog.dismiss()
                                if (purchaseList.size == 0) {
                                    finish()
                                }
                            }
                            .show()
                    }
                } else {
                    paySuccess()
                }
            } else {
                // A failed consume passes Play's code and message on unchanged.
                payError(billingResult.responseCode, billingResult.debugMessage)
            }

        }
    }

    override fun onDestroy() {
        // Releases the Play connection opened in initPay before the activity goes away.
        billingClient.endConnection()
        super.onDestroy()
    }
    /**
     * Publishes a purchase_event log bundle built from skuDetails and the purchase. Nothing is
     * sent when details were never loaded, such as for owned purchases handled at startup in
     * normal mode.
     */
    private fun uploadAppsFlyer(purchase: Purchase) {
        if (skuDetails != null) {
            val bundle = Bundle()
            bundle.putString("price", skuDetails!!.oneTimePurchaseOfferDetails?.formattedPrice)
            bundle.putString("title", skuDetails!!.title)
            bundle.putString("description", skuDetails!!.description)
            bundle.putString("priceCurrencyCode", skuDetails!!.oneTimePurchaseOfferDetails?.priceCurrencyCode)
            bundle.putString("type", skuDetails!!.productType)
            bundle.putString("payChannel", "google play")
            // Same micros conversion as in querySkuDetail, kept as a double: 1,500,000 micros
            // gives 1.5.
            bundle.putDouble(
                "af_revenue",
                (skuDetails!!.oneTimePurchaseOfferDetails!!.priceAmountMicros.toDouble()) / 1000000
            )
            bundle.putString(
                "af_currency",
                skuDetails!!.oneTimePurchaseOfferDetails?.priceCurrencyCode
            )
            bundle.putString("af_content_type", skuDetails!!.title)
            bundle.putString("af_content_id", skuDetails!!.productId)
            bundle.putString("productId", skuDetails!!.productId)
            bundle.putString("orderId", purchase.orderId)
            // toString turns a missing identifier into the text "null" rather than leaving the
            // value out.
            bundle.putString("orderNum", purchase.accountIdentifiers?.obfuscatedProfileId.toString())

            LogUtil.d(bundle.toString())
            EventPublisher.instance()
                .publish(SDKEventKey.ON_SDK_EVENT_LOG, this, "purchase_event", bundle)
        }
    }
}
