/*
 * Runs a one-time in-app purchase of a single product through the Play Billing client. initPay
 * connects and checks for product-details support, handing the payment to GooglePayV4Activity when
 * it is missing. It then looks for existing unconsumed in-app purchases: if any exist they are
 * processed, and otherwise the product is queried and an order is created. launchPurchase opens
 * the billing flow for the stored skuDetails. onPurchasesUpdated forwards each purchase to
 * verifyPayResult, and startConsume consumes the purchase token. The purchasesUpdating flag spans
 * the steps from the purchase callback to the consume callback.
 */
package com.draviza.sdk.pay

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
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.model.UploadPayInfo
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.SharePrefUtil

class GooglePayActivity : BasePayActivity(), PurchasesUpdatedListener {

    /**
     * Assigned in initPay; every other billing call goes through this instance.
     */
    private lateinit var billingClient: BillingClient

    /**
     * 本地维护的数据
     */
    private var skuDetails: ProductDetails? = null




    /**
     * The listener is registered before startConnection, so purchase results from
     * launchBillingFlow arrive in onPurchasesUpdated.
     */
    override fun initPay() {
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases()
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // Without product-details support (any non-OK answer) the whole payment goes
                    // to GooglePayV4Activity.
                    val featureResult = billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
                    if (featureResult.responseCode != BillingClient.BillingResponseCode.OK) {

                        // Feature not supported: hand the payment over to GooglePayV4Activity
                        val intent = Intent(this@GooglePayActivity, GooglePayV4Activity::class.java)
                        // Copies this activity's extras so the fallback activity receives the same
                        // payment parameters.
                        intent.putExtras(this@GooglePayActivity.getIntent())
                        this@GooglePayActivity.startActivity(intent)

                        // Closes this activity so only the fallback activity stays open; the
                        // return skips the purchase query below.
                        this@GooglePayActivity.finish()
                        return
                    }

                    // Unconsumed purchases are resumed through onPurchasesUpdated with this
                    // query's result, so a new order is only created when nothing is pending.
                    billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
                    ) { billingResult, list ->
                            if (list.isEmpty()) {
                                querySkuDetail()
                            } else {
                                onPurchasesUpdated(billingResult, list)
                            }
                        }


                } else {
                    // Any setup code other than OK is reported as SERVICE_UNAVAILABLE, with the
                    // client's debug message appended.
                    payError(BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, "SERVICE_UNAVAILABLE:" + billingResult.debugMessage)
                }
            }

            override fun onBillingServiceDisconnected() {
                payError(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "error:onBillingServiceDisconnected")
            }
        })


    }



    /**
     * Queries only mProductId as an INAPP product; the result feeds createOrder and is later
     * needed by launchPurchase and uploadAppsFlyer.
     */
    private fun querySkuDetail() {
        val skuList: MutableList<QueryProductDetailsParams.Product> = mutableListOf(
            QueryProductDetailsParams.Product.newBuilder().setProductId(mProductId)
                .setProductType(BillingClient.ProductType.INAPP).build()
        )
        val params: QueryProductDetailsParams =
            QueryProductDetailsParams.newBuilder().setProductList(skuList).build()
        billingClient.queryProductDetailsAsync(
            params)
        { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList.size > 0) {
                // Each returned entry overwrites skuDetails and starts its own createOrder call,
                // so the last entry is the one a later launch uses.
                for (skuDetails in skuDetailsList) {
                    this.skuDetails = skuDetails
                    // Converts micros to a decimal string, for example 4990000 / 1000000.0 gives
                    // "4.99".
                    createOrder(skuDetails.oneTimePurchaseOfferDetails!!.priceCurrencyCode, (skuDetails.oneTimePurchaseOfferDetails!!.priceAmountMicros / 1000000.0).toString())
                }
            } else {
                payError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "onSkuDetailsResponse:" + billingResult.debugMessage)
            }
        }
    }

    override fun launchPurchase(order: String) {
        val details = skuDetails
        if (details != null) {
            LoadingDialog.dismiss()
            val productDetailsParamsList = listOf(

                BillingFlowParams.ProductDetailsParams.newBuilder()
                    // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                    .setProductDetails(details)

                    .build()
            )

            // The builder is kept unbuilt so the account id can still be replaced below.
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setObfuscatedProfileId(order)
                .setObfuscatedAccountId(mRoleId)
                .setProductDetailsParamsList(productDetailsParamsList)

            val currentUser = SharePrefUtil.readObject(this, SharePrefUtil.SP_CURRENT_LOGIN_USER)
            if (currentUser is CurrentLoginUser) {
                // Replaces mRoleId with gameId followed by userUid, for example "12" and "abc"
                // give "12abc". If userId is null, the template appends the text "null".
                billingFlowParams.setObfuscatedAccountId("${HttpHeader.gameId}${if (currentUser.userId != null) currentUser.userUid else null}")
            }
            billingClient.launchBillingFlow(this, billingFlowParams.build())

        } else {
            LoadingDialog.dismiss()
            payError(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, "item unavailable")
        }
    }

    /**
     * Set when a purchase batch starts and cleared only in the consume callback of startConsume.
     */
    var purchasesUpdating = false

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        // While a batch is in progress, later callbacks, including the one from initPay's purchase
        // query, are ignored.
        if (purchasesUpdating) {
            return
        }
        purchasesUpdating = true
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {

                // An empty string is used when the purchase carries no profile id;
                // uploadPayInfo.orderNum keeps the nullable value.
                val orderNum = purchase.accountIdentifiers?.obfuscatedProfileId ?: ""
                val uploadPayInfo = UploadPayInfo()
                uploadPayInfo.orderNum = purchase.accountIdentifiers?.obfuscatedProfileId
                uploadPayInfo.payResult = purchase.originalJson
                uploadPayInfo.payToken = purchase.purchaseToken
                uploadPayInfo.signature = purchase.signature
                uploadPayInfo.channelOrderNum = purchase.orderId

                // Verification is done by the base class; startConsume is the step that consumes
                // the token.
                verifyPayResult(orderNum, uploadPayInfo)
                // Runs right after verification is requested, without waiting for its result.
                uploadAppsFlyer(purchase)

            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            payCancle()
        } else {
            // Errors other than cancellation keep the Billing response code as the error code.
            payError(billingResult.responseCode, billingResult.debugMessage)
            // Handle any other error codes.
        }
    }


    /**
     * Requires payToken to be set, since the !! throws on null; onPurchasesUpdated fills it from
     * purchaseToken.
     */
    override fun startConsume(uploadPayInfo: UploadPayInfo) {
        val consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(uploadPayInfo.payToken!!)
                .build()

        // The flag is cleared before success or failure is reported, so a later purchase callback
        // is processed again.
        billingClient.consumeAsync(consumeParams) { billingResult: BillingResult, _: String ->
            purchasesUpdating = false
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                paySuccess()
            } else {
                payError(billingResult.responseCode, billingResult.debugMessage)
            }
        }
    }

    /**
     * Does nothing when skuDetails was never loaded, for example when a pending purchase was
     * resumed before querySkuDetail ran.
     */
    private fun uploadAppsFlyer(purchase: Purchase) {
        val details = skuDetails
        if (details != null) {
            EventPublisher.instance().publish(SDKEventKey.ON_SDK_EVENT_LOG, this, "purchase_event", Bundle().apply {
                putString("price", details.oneTimePurchaseOfferDetails?.formattedPrice)
                putString("title", details.title)
                putString("description", details.description)
                putString("priceCurrencyCode", details.oneTimePurchaseOfferDetails?.priceCurrencyCode)
                putString("type", details.productType)
                putString("payChannel", "google play")
                // Revenue uses the same micros-to-units conversion as createOrder, for example
                // 990000 gives 0.99.
                putDouble("af_revenue", details.oneTimePurchaseOfferDetails!!.priceAmountMicros / 1000000.0)
                putString("af_currency", details.oneTimePurchaseOfferDetails?.priceCurrencyCode)
                putString("af_content_type", details.title)
                putString("af_content_id", details.productId)
                putString("productId", details.productId)
                putString("orderId", purchase.orderId)
                // The template writes the text "null" when there are no account identifiers.
                putString("orderNum", "${purchase.accountIdentifiers?.obfuscatedProfileId}")
                // Here toString() belongs to the Bundle receiver of apply, so the bundle contents
                // are logged.
                LogUtil.d(toString())
            })
        }
    }

    override fun onDestroy() {
        // Closes the billing connection before the activity is torn down.
        billingClient.endConnection()
        super.onDestroy()
    }


}
