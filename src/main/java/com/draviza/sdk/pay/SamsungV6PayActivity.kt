/*
 * Runs one in-app purchase through the Samsung IAP helper, or, in purchase-fix mode, recovers
 * purchases that were bought but never consumed. initPay sets up the helper and reads the owned
 * list. In normal mode it prices mProductId and asks the base class to create an order, whose
 * string launchPurchase passes into the payment. In fix mode it stores the owned purchases in
 * purchaseList and shows one dialog per purchase. Both paths decode the returned purchase JSON and
 * hand it to verifyPayResult. startConsume then consumes the purchase ID, taken from
 * mConsumablePurchaseIDs in normal mode or looked up in purchaseList in fix mode.
 */
package com.draviza.sdk.pay

import android.app.AlertDialog
import android.os.Bundle
import android.util.Base64
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.google.R
import com.draviza.sdk.model.UploadPayInfo
import com.draviza.sdk.util.LogUtil
import com.samsung.android.sdk.iap.lib.helper.HelperDefine
import com.samsung.android.sdk.iap.lib.helper.IapHelper
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo
import com.samsung.android.sdk.iap.lib.vo.ProductVo
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo
import org.json.JSONObject

/**
 * 三星v6支付实现类
 */
class SamsungV6PayActivity : BasePayActivity() {
    /**
     * 三星支付mIapHelper，获取单例
     */
    private lateinit var mIapHelper: IapHelper

    /**
     * 需要消费的item map（所有）key = mPurchaseId
     * 用于消费这些item
     */
    private var consumeItemMap: HashMap<String, String> = HashMap()

    /**
     * 支付成功时记录的mPurchaseId，消费的时候使用
     */
    private var mConsumablePurchaseIDs = ""

    /**
     * 未消费的交易（仅在需要处理漏单的时候用）
     */
    private val purchaseList: MutableList<OwnedProductVo> = mutableListOf()






    /**
     * Must run before launchPurchase and startConsume, because it is the only place mIapHelper is
     * assigned.
     */
    override fun initPay() {

        mIapHelper = IapHelper.getInstance(this).apply {
            // Test mode is chosen when developerMode is set or when LogUtil.logToFile returns true
            // for the "galaxy.debug" key; otherwise production is used.
            setOperationMode(if (developerMode|| LogUtil.logToFile(this@SamsungV6PayActivity, "galaxy.debug")) {
                HelperDefine.OperationMode.OPERATION_MODE_TEST
            } else {
                HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION
            })
        }

        // Both modes wait for the owned-list query, so a failed health check stops the flow before
        // any price lookup or order.
        mIapHelper.getOwnedList("all") { healthCheckResult, ownedList ->


            if (healthCheckResult == null || healthCheckResult.errorCode != IapHelper.IAP_ERROR_NONE) {
                payError(1, "onGetOwnedProducts Error")
                return@getOwnedList
            }

            if (isPurchaseFix) {
                //handle unfinished purchases
                if (ownedList == null || ownedList.size <= 0) {
                    // With nothing owned there is nothing to recover, and the only button closes
                    // the activity.
                    AlertDialog.Builder(this@SamsungV6PayActivity)
                            .setMessage(getString(R.string.bbg_text_pay_dialog_1_message))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.bbg_text_pay_dialog_1_btn)) { dialog, which -> finish() }
                            .show()
                } else {
                    // Collects a comma-separated ID list for the detail lookup; for example,
                    // consumables A (purchase p1), B (p2) and A again (p1) give "A,B", because the
                    // map check skips a purchase ID already seen.
                    val builder = StringBuffer()
                    for (index in 0..(ownedList.lastIndex)) {
                        // Only consumable owned entries are gathered for consuming and price
                        // lookup.
                        val ownedProductVo = ownedList[index]
                        if (ownedProductVo.isConsumable) {
                            try {
                                if (consumeItemMap[ownedProductVo.purchaseId] == null) {
                                    consumeItemMap[ownedProductVo.purchaseId] = ownedProductVo.itemId
                                    if (builder.isEmpty()) {
                                        builder.append(ownedProductVo.itemId)
                                    } else {
                                        builder.append(",").append(ownedProductVo.itemId)
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }

                    // Every owned entry is added here, not only the consumables gathered above, so
                    // each one gets a dialog.
                    purchaseList.addAll(ownedList)

                    mIapHelper.getProductsDetails(builder.toString()) { error, productList ->
                        // A failed lookup brings no list; the dialogs then show no name or price.
                        showDialogPurchaseFix(productList ?: emptyList())
                    }
                }
            } else {
                //look up the product price and create the order
                mIapHelper.getProductsDetails(mProductId) { error, productList ->
                    if (error == null || error.errorCode != IapHelper.IAP_ERROR_NONE) {
                        payError(1, error?.errorString
                                ?: "_errorVo is null")
                        return@getProductsDetails
                    }
                    // An empty or null product list ends the callback without creating an order or
                    // reporting an error.
                    if(productList != null && productList.size > 0){
                        for (product in productList) {
                          // createOrder is called once per returned product; its result reaches
                          // launchPurchase with the order string.
                          createOrder(product.currencyCode, product.itemPrice.toString())
                        }
                    }
                }
            }


        }
    }

    override fun launchPurchase(order: String) {
        // The order string goes to the payment as its pass-through parameter, which comes back
        // Base64-encoded in the purchase JSON.
        mIapHelper.startPayment(mProductId, order) { error, purchase ->
            if (error != null && error.errorCode == IapHelper.IAP_ERROR_NONE) {
                if (purchase != null) {
                    // A purchase with no pass-through parameter, like a non-consumable one below,
                    // returns without calling success, error or cancel.
                    if (purchase.passThroughParam == null) {
                        return@startPayment
                    } else {
                        if (purchase.isConsumable) {
                            // Kept so that startConsume in normal mode knows which purchase to
                            // consume after verification.
                            mConsumablePurchaseIDs = purchase.purchaseId
                            try {
                                val json = JSONObject(purchase.jsonString)
                                val bytes = Base64.decode(json.optString("mPassThroughParam"), Base64.DEFAULT)
                                // The decoded pass-through value becomes the order number that
                                // verifyPayResult receives.
                                val openId = String(bytes)
                                val uploadPayInfo = UploadPayInfo()
                                uploadPayInfo.orderNum = openId
                                uploadPayInfo.payResult = json.optString("mPurchaseId", "")
                                uploadPayInfo.channelOrderNum = json.optString("mPaymentId", "")
                                uploadPayInfo.purchaseDate = json.optString("mPurchaseDate", "")
                                // The same five fields and protocol "6.1" are built in
                                // showDialogPurchaseFix, so a change to the upload format must be
                                // made in both places.
                                uploadPayInfo.protocolVersion = "6.1"
                                verifyPayResult(
                                        openId,
                                        uploadPayInfo
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                                payError(1, e.message.toString())
                            }

                            // Runs after the try block, so the analytics event is sent even when
                            // JSON parsing or verification failed.
                            uploadAppFlyer(purchase)
                        } else {
                            return@startPayment
                        }
                    }
                } else {
                    payError(-1, "_purchaseVo: null")
                }
            } else if (error != null && error.errorCode == IapHelper.IAP_PAYMENT_IS_CANCELED) {
                // 用户手动取消支付
                payCancle()
            } else {
                // Error codes other than success and cancel, or a null error, land here; with a
                // null error the message is the text "null".
                payError(-1, error.toString())
            }
        }
    }

    /**
     * Each purchase gets its own non-cancelable dialog, and the dialogs stack on screen; a
     * purchase whose item is missing from productList shows an empty name and price.
     */
    private fun showDialogPurchaseFix(productList: List<ProductVo>) {
        for (purchase in purchaseList) {
            val product = productList.find { purchase.itemId == it.itemId }

            val itemName = product?.itemName ?: ""
            val itemPriceString = product?.itemPriceString ?: ""

            AlertDialog.Builder(this@SamsungV6PayActivity)
                    .setMessage(getString(R.string.bbg_text_pay_dialog_2_message, itemName, itemPriceString, purchase.purchaseDate))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.bbg_text_pay_dialog_2_btn)) { dialog, which ->
                        try {
                            // This is the same parsing as in launchPurchase, here applied to a
                            // recovered OwnedProductVo instead of a fresh purchase.
                            val json = JSONObject(purchase.jsonString)
                            val bytes = Base64.decode(json.optString("mPassThroughParam"), Base64.DEFAULT)
                            val openId = String(bytes)
                            val uploadPayInfo = UploadPayInfo()
                            uploadPayInfo.orderNum = openId
                            uploadPayInfo.payResult = json.optString("mPurchaseId", "")
                            uploadPayInfo.channelOrderNum = json.optString("mPaymentId", "")
                            uploadPayInfo.purchaseDate = json.optString("mPurchaseDate", "")
                            uploadPayInfo.protocolVersion = "6.1"
                            verifyPayResult(
                                    openId,
                                    uploadPayInfo
                            )
                        } catch (e: Exception) {
                            e.printStackTrace()
                            payError(1, e.message.toString())
                        }
                    }
                    .show()
        }
    }

    override fun startConsume(uploadPayInfo: UploadPayInfo) {
        // 消费逻辑(验单成功才可以消费)
        val payId = if (isPurchaseFix) {
            // payResult holds the purchase ID set from mPurchaseId during verification, so this
            // matches the recovered purchase; if none matches, an empty ID is consumed.
            purchaseList.find { it.purchaseId == uploadPayInfo.payResult }?.purchaseId ?: ""
        } else {
            mConsumablePurchaseIDs
        }
        mIapHelper.consumePurchasedItems(payId) { error, consumedList ->
            if (error != null && error.errorCode == IapHelper.IAP_ERROR_NONE) {
                try {
                    if (consumedList != null) {
                        for (consume in consumedList) {
                            // Only entries with status code 0 go on to the dialog or the success
                            // path; the others are skipped without reporting.
                            if (consume.statusCode != 0) {
                                continue
                            } else {
                                if (isPurchaseFix) {
                                    AlertDialog.Builder(this@SamsungV6PayActivity)
                                            .setMessage(getString(R.string.bbg_text_pay_dialog_3_message))
                                            .setCancelable(false)
                                            .setPositiveButton(getString(R.string.bbg_text_pay_dialog_3_btn)) { dialog, which ->
                                                consumeItemMap.remove(consume.purchaseId)
                                                // The activity closes only after the user confirms
                                                // the last consumable purchase collected in initPay.
                                                if (consumeItemMap.size == 0) {
                                                    //all done
                                                    finish()
                                                }
                                            }
                                            .show()
                                } else {
                                    consumeItemMap.remove(consume.purchaseId)
                                    mConsumablePurchaseIDs = ""
                                    paySuccess()
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // error is non-null here because the outer check passed, so its code and text
                    // are reported even though the exception came from the loop.
                    payError(error.errorCode, "onConsumePurchasedItems: Exception :" + error.errorString)
                }
            } else {
                // A null error is reported with code -1 and the text "null" after the prefix.
                payError(error?.errorCode ?: -1, "onConsumePurchasedItems: Exception :" + error?.errorString)
            }
        }
    }

    override fun onDestroy() {
        // This releases the helper's billing service binding made in initPay.
        if (this::mIapHelper.isInitialized) mIapHelper.dispose()
        super.onDestroy()
    }

    /*
        * 上传AppsFlyer统计数据
        * */
    private fun uploadAppFlyer(vo: PurchaseVo) {
        // The keys are in two groups: plain SDK keys (price, title, currency and so on) and
        // AppsFlyer "af_" keys.
        val bundle = Bundle()
        bundle.putString("price", vo.itemPrice.toString())
        bundle.putString("title", vo.itemName)
        bundle.putString("description", vo.itemDesc)
        bundle.putString("priceCurrencyCode", vo.currencyCode)
        bundle.putString("type", vo.type)
        bundle.putString("payChannel", "Samsung")

        bundle.putDouble("af_revenue", vo.itemPrice)
        bundle.putString("af_currency", vo.currencyCode)
        bundle.putString("af_content_type", vo.type)
        bundle.putString("af_content_id", vo.itemId)

        bundle.putString("productId", vo.itemId)

        // The payment ID becomes orderId, while orderNum carries the raw, still-encoded
        // pass-through parameter rather than the decoded openId.
        bundle.putString("orderId", vo.paymentId)
        bundle.putString("orderNum", vo.passThroughParam)
        LogUtil.d(bundle.toString())
        // The bundle goes to EventPublisher subscribers as the "purchase_event" log event, with
        // the activity as its context.
        EventPublisher.instance().publish(SDKEventKey.ON_SDK_EVENT_LOG, this, "purchase_event", bundle)
    }
}
