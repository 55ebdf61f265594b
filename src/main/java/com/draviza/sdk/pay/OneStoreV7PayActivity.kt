/*
 * Runs in-app purchases through the OneStore IAP client inside an activity built on
 * BasePayActivity. initPay connects the client, and on success queryOwnedProduct lists owned
 * "inapp" purchases. queryProductDetail then loads details either for those owned items
 * (isPurchaseFix mode, which walks the user through recovering them with dialogs) or for the
 * single mProductId, which leads to createOrder. launchPurchase sends the order string as
 * developer payload, onPurchasesUpdated checks signatures and passes an UploadPayInfo to
 * verifyPayResult, and startConsume consumes the item from that UploadPayInfo. At any stage,
 * login-needed and update-needed codes go to loadLoginFlow or loadUpdateFlow, which rerun initPay
 * on success.
 */
package com.draviza.sdk.pay

import android.app.AlertDialog
import android.os.Bundle
import com.draviza.sdk.area.asia.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.UploadPayInfo
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.LogUtil
import com.gaa.sdk.iap.ConsumeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.gaa.sdk.iap.PurchasesUpdatedListener
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

/**
 * Registered as the client's listener in initPay, so results of launchPurchaseFlow come back
 * through onPurchasesUpdated.
 */
class OneStoreV7PayActivity : BasePayActivity(), PurchasesUpdatedListener {
    private lateinit var mPurchaseClient: PurchaseClient
    /**
     * Filled only in isPurchaseFix mode from the owned-purchase query. Each consume confirmation
     * removes an entry, and the activity finishes once the list is empty.
     */
    private val purchaseList: MutableList<PurchaseData> = ArrayList()
    /**
     * Set only in normal mode by queryProductDetail. uploadAppFlyer reads it and sends nothing
     * while it is null.
     */
    var skuDetail: ProductDetail? = null
    /**
     * Overwritten before every verifyPayResult call; being lateinit, reading it before any
     * purchase result throws.
     */
    lateinit var purchase: PurchaseData
    var mPrice: String = ""
    var mProductName: String = ""
    override fun initPay() {
        // Only a nonzero resource id replaces purchaseAppKey; otherwise the value already held by
        // the base class is kept.
        val oneKey = getStringId(this, "one_key")
        if (oneKey != 0) {
            purchaseAppKey = getString(oneKey)
        }
        // The key is stored here and read back for the client builder; the same class checks
        // signatures in onPurchasesUpdated.
        OneStoreAppSecurity.setPublicKey(purchaseAppKey)
        // After a login or update flow this runs again: the previous client's connection ends first.
        if (this::mPurchaseClient.isInitialized) mPurchaseClient.endConnection()
        mPurchaseClient = PurchaseClient.newBuilder(this)
            .setListener(this)
            .setBase64PublicKey(OneStoreAppSecurity.getPublicKey())
            .build()
        // The connection is asynchronous, and the next step is chosen only inside onSetupFinished.
        mPurchaseClient.startConnection(object : PurchaseClientStateListener {
            override fun onSetupFinished(iapResult: IapResult) {
                // 10 leads to the login flow, 11 to the update/install flow
                if (iapResult.isSuccess) {
                    queryOwnedProduct()
                } else if (iapResult.responseCode == PurchaseClient.ResponseCode.RESULT_NEED_LOGIN) {
                    loadLoginFlow()
                } else if (iapResult.responseCode == PurchaseClient.ResponseCode.RESULT_NEED_UPDATE) {
                    loadUpdateFlow()
                } else {
                    // Any other setup failure ends in payError with the store's own code and
                    // message.
                    payError(iapResult.responseCode, iapResult.message)
                }
            }

            override fun onServiceDisconnected() {
                // A dropped service connection is reported with the fixed code 1.
                payError(1, "Service disconnected")
            }
        })
    }

    fun queryOwnedProduct() {
        mPurchaseClient.queryPurchasesAsync("inapp") { result, list ->
            if (result.isSuccess) {
                val productIds: MutableList<String> = ArrayList()
                // In recovery mode, an empty owned list shows one non-cancelable dialog whose
                // button closes the activity.
                if (isPurchaseFix) {
                    if (list != null && list.size > 0) {
                        for (purchaseData in list) {
                            productIds.add(purchaseData.productId)
                        }
                        // The owned purchases are kept so showDialogPurchaseFix can pair each one
                        // with its detail after the detail query returns.
                        purchaseList.addAll(list)
                        queryProductDetail(productIds)
                    } else {
                        AlertDialog.Builder(this)
                            .setMessage(getString(R.string.bbg_text_pay_dialog_1_message))
                            .setCancelable(false)
                            .setPositiveButton(
                                getString(R.string.bbg_text_pay_dialog_1_btn)
                            ) { dialog, which -> finish() }
                            .show()
                    }
                } else {
                    // Normal mode asks for details of the one product being bought.
                    productIds.add(mProductId)
                    queryProductDetail(productIds)
                }
            } else if (result.responseCode == PurchaseClient.ResponseCode.RESULT_NEED_LOGIN) {
                loadLoginFlow()
            } else if (result.responseCode == PurchaseClient.ResponseCode.RESULT_NEED_UPDATE) {
                loadUpdateFlow()
            } else {
                payError(result.responseCode, result.message)
            }
        }
    }

    private fun queryProductDetail(productIdList: List<String>) {
        val productsParam = ProductDetailsParams.newBuilder()
            .setProductIdList(productIdList)
            .setProductType("inapp")
            .build()
        mPurchaseClient.queryProductDetailsAsync(productsParam)
        { result, productDetailList ->
            if (result.isSuccess) {
                if (productDetailList != null) {
                    // Recovery mode goes to the dialogs even when the detail list is empty;
                    // products without a match then show blank name and price.
                    if (isPurchaseFix) {
                        showDialogPurchaseFix(productDetailList)
                    } else if (!productDetailList.isEmpty()) {
                        // The request held only mProductId. Each returned entry sets the fields
                        // and calls createOrder with "KRW" and its price, so if several came back,
                        // the last one's values remain.
                        for (productDetail in productDetailList) {
                            skuDetail = productDetail
                            mPrice = productDetail.price
                            mProductName = productDetail.title
                            createOrder("KRW", mPrice)
                        }
                    } else {
                        payError(
                            1,
                            "queryProductsAsync onError:ProductDetail is null"
                        )

                    }
                } else {
                    // A null list and an empty list report the same message with code 1.
                    payError(
                        1,
                        "queryProductsAsync onError:ProductDetail is null"
                    )
                }
            } else {
                if (result.responseCode == PurchaseClient.ResponseCode.RESULT_NEED_LOGIN) {
                    loadLoginFlow()
                } else if (result.responseCode == PurchaseClient.ResponseCode.RESULT_NEED_UPDATE) {
                    loadUpdateFlow()
                } else {
                    payError(result.responseCode, result.message)
                }
            }
        }
    }

    private fun showDialogPurchaseFix(productDetails: List<ProductDetail>) {
        // One dialog is shown per owned purchase, so several recovered purchases stack their
        // dialogs.
        for (purchaseData in purchaseList) {
            var productName = ""
            var priceStr = ""
            for (productDetail in productDetails) {
                if (purchaseData.productId == productDetail.productId) {
                    productName = productDetail.title
                    // Price and currency are joined without a space, e.g. "1100" and "KRW" give
                    // "1100KRW".
                    priceStr = productDetail.price + productDetail.priceCurrencyCode
                    break
                }
            }
            AlertDialog.Builder(this)
                .setMessage(
                    getString(
                        R.string.bbg_text_pay_dialog_2_message,
                        productName,
                        priceStr,
                        SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss"
                        ).format(Date(purchaseData.purchaseTime))
                    )
                )
                .setCancelable(false)
                .setPositiveButton(
                    getString(
                        R.string.bbg_text_pay_dialog_2_btn
                    )
                ) { dialog, which ->
                    val uploadPayInfo = UploadPayInfo().also {
                        // The developer payload carries the order string that launchPurchase set,
                        // so it serves as the order number.
                        it.orderNum = purchaseData.developerPayload
                        it.channelOrderNum = purchaseData.orderId
                        it.payResult = purchaseData.originalJson
                        it.oneStoreVersion = "21"
                        it.payToken = purchaseData.purchaseToken
                        it.signature = purchaseData.signature
                    }
                    purchase = purchaseData
                    verifyPayResult(purchaseData.developerPayload, uploadPayInfo)
                }
                .show()
        }
    }

    /**
     * The order string given here comes back as PurchaseData.developerPayload in
     * onPurchasesUpdated. Quantity is fixed at 1, name and game user id are left empty, and
     * promotions are off.
     */
    public override fun launchPurchase(order: String) {
        val purchaseFlowParam = PurchaseFlowParams.newBuilder()
            .setProductId(mProductId)
            .setProductType("inapp")
            .setDeveloperPayload(order)
            .setQuantity(1)
            .setProductName("")
            .setGameUserId("")
            .setPromotionApplicable(false)
            .build()
        mPurchaseClient.launchPurchaseFlow(this, purchaseFlowParam)
    }

    override fun onPurchasesUpdated(iapResult: IapResult, purchases: List<PurchaseData>?) {
        // A success code with a null list also falls to the else branch, where it is sorted by
        // response code.
        if (iapResult.isSuccess && purchases != null) {
            for (purchaseData in purchases!!) {
                // Each purchase is checked on its own. A bad signature reports code 1 with a
                // bilingual message, and the loop still goes on to the remaining purchases.
                if (OneStoreAppSecurity.verifyPurchase(
                        purchaseData.originalJson,
                        purchaseData.signature
                    )
                ) {
                    val uploadPayInfo = UploadPayInfo().also {
                        it.orderNum = purchaseData.developerPayload
                        it.channelOrderNum = purchaseData.orderId
                        it.payResult = purchaseData.originalJson
                        it.oneStoreVersion = "21"
                        it.payToken = purchaseData.purchaseToken
                        it.signature = purchaseData.signature
                    }
                    // With several purchases in one update, only the last one stays in this field.
                    purchase = purchaseData
                    verifyPayResult(purchaseData.developerPayload, uploadPayInfo)
                    // The analytics event is sent right after verification is requested, without
                    // waiting for its outcome.
                    uploadAppFlyer(purchaseData)
                } else {
                    payError(
                        1,
                        "Signature 정보가 유효하지 않습니다.\n\nSignature information is invalid."
                    )
                }
            }
        } else {
            // A user cancel goes to payCancle rather than payError.
            if (iapResult.responseCode == PurchaseClient.ResponseCode.RESULT_USER_CANCELED) {
                payCancle()
            } else if (iapResult.responseCode == PurchaseClient.ResponseCode.RESULT_NEED_LOGIN) {
                loadLoginFlow()
            } else if (iapResult.responseCode == PurchaseClient.ResponseCode.RESULT_NEED_UPDATE) {
                loadUpdateFlow()
            } else {
                payError(iapResult.responseCode, iapResult.message)
            }
        }
    }

    override fun startConsume(uploadPayInfo: UploadPayInfo) {
        // PurchaseData is rebuilt from the stored original JSON and signature plus purchaseAppKey,
        // so consuming needs only the UploadPayInfo and not the purchase field.
        val consumeParams = ConsumeParams.newBuilder()
            .setDeveloperPayload(uploadPayInfo.orderNum)
            .setPurchaseData(
                PurchaseData(
                    uploadPayInfo.payResult, uploadPayInfo.signature,
                    purchaseAppKey
                )
            )
            .build()
        mPurchaseClient.consumeAsync(consumeParams) { result, purchaseData ->
            if (result.isSuccess) {
                // Recovery mode confirms each consumed item with a dialog; normal mode reports
                // success directly.
                if (isPurchaseFix) {
                    AlertDialog.Builder(this)
                        .setMessage(getString(R.string.bbg_text_pay_dialog_3_message))
                        .setCancelable(false)
                        .setPositiveButton(
                            getString(
                                R.string.bbg_text_pay_dialog_3_btn
                            )
                        ) { dialog, which ->
                            purchaseList.remove(purchaseData)
                            LoadingDialog.dismiss()
                            // With two recovered purchases, the first confirmation leaves one in
                            // the list and the second empties it and closes the activity.
                            if (purchaseList.size == 0) {
                                finish()
                            }
                        }
                        .show()
                } else {
                    paySuccess()
                }
            } else {
                // Only update-needed gets a recovery flow here; every other failure code goes to
                // payError.
                if (result.responseCode == PurchaseClient.ResponseCode.RESULT_NEED_UPDATE) {
                    loadUpdateFlow()
                } else {
                    payError(result.responseCode, result.message)
                }
            }
        }
    }

    private fun loadUpdateFlow() {
        // On success initPay runs again, which ends the current connection and builds a fresh
        // client.
        mPurchaseClient.launchUpdateOrInstallFlow(this@OneStoreV7PayActivity)
        { result ->
            if (result.isSuccess) {
                initPay()
            } else {
                payError(result.responseCode, result.message)
            }
        }
    }

    private fun loadLoginFlow() {
        // Same pattern as loadUpdateFlow: a successful login restarts the whole setup through
        // initPay.
        mPurchaseClient.launchLoginFlowAsync(this@OneStoreV7PayActivity)
        { result ->
            if (result.isSuccess) {
                initPay()
            } else {
                payError(result.responseCode, result.message)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the store connection when the activity goes away.
        mPurchaseClient.endConnection()
    }

    private fun uploadAppFlyer(purchaseData: PurchaseData) {
        // Inside run, price, title, priceCurrencyCode and type refer to the stored ProductDetail.
        skuDetail?.run {
            EventPublisher.instance().publish(
                SDKEventKey.ON_SDK_EVENT_LOG, this@OneStoreV7PayActivity,
                "purchase_event", Bundle().apply {
                    putString("price", price)
                    putString("title", title)
                    putString("description", title)
                    putString("priceCurrencyCode", priceCurrencyCode)
                    putString("type", type)
                    putString("payChannel", "iapOneStore")
                    // The price string is parsed as a number for revenue, e.g. "1100" becomes
                    // 1100.0.
                    putDouble("af_revenue", price.toDouble())
                    putString("af_currency", priceCurrencyCode)
                    putString("af_content_type", type)
                    putString("af_content_id", purchaseData.productId)
                    putString("productId", purchaseData.productId)
                    putString("orderId", purchaseData.orderId)
                    putString("orderNum", purchaseData.developerPayload)
                    // Inside apply, this is the Bundle, so the whole event payload is logged.
                    LogUtil.d(this.toString())
                }
            )
        }
    }
}
