/*
 * Base class for payment screens: it reads purchase parameters from the launching intent, creates
 * an order on the server, and passes control to abstract hooks that a subclass provides. onCreate
 * fills the fields from the "sdk_params" map and then calls initPay. The subclass calls
 * createOrder, whose success hands the order number to launchPurchase. After the purchase it calls
 * verifyPayResult, whose success leads to startConsume. payError, payCancle and paySuccess each
 * dismiss the loading dialog, publish an event and finish the activity.
 */
package com.draviza.sdk.pay

import android.os.Bundle
import android.util.Log
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.base.R
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.CreateOrderInfo
import com.draviza.sdk.model.ResponseCode
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.model.UploadPayInfo
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.LoadingDialog
import com.draviza.sdk.util.SharePrefUtil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

abstract class BasePayActivity : BaseActivity() {

    var developerMode = false
    var isPurchaseFix = false
    /**
     * These lateinit fields get a value only when the intent carries a HashMap, so reading them
     * before that throws UninitializedPropertyAccessException.
     */
    lateinit var mProductId: String
    var mCpOrderId: String = ""
    var purchaseAppKey = ""
    lateinit var mNotifyUrl: String
    lateinit var mCallbackInfo: String

    var mRoleId = ""
    var mRoleName = ""
    var mServerId = ""
    var mServerName = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.getSerializableExtra("sdk_params")?.also {
            // Any extra that is not a HashMap counts as missing and ends in payError.
            val params = if (it is HashMap<*, *>) it else null

            params?.also { p ->
                mCpOrderId = (p["cp_order_id"] ?: "") as String
                mProductId = (p["product_id"] ?: "") as String
                // The elvis operator binds tighter than ==, so a missing key gives "" and the
                // result is false. Only the exact string "true" sets the flag.
                isPurchaseFix = p["purchase_fix"] ?: "" == "true"

                // Outside the purchase-fix flow, both the order id and the product id must be
                // non-empty.
                if(!isPurchaseFix && (mCpOrderId.isEmpty() || mProductId.isEmpty())) {
                    payError(ResponseCode.PARAM_ERROR, "SDKParam can't be null")
                }

                mNotifyUrl = (p["notify_url"] ?: "") as String
                mCallbackInfo = (p["callback_info"] ?: "") as String
                mRoleId = (p["role_id"] ?: "") as String
                mRoleName = (p["role_name"] ?: "") as String
                mServerId = (p["zone_id"] ?: "") as String
                mServerName = (p["zone_name"] ?: "") as String
                developerMode = p["bool_purchase_debug_enable"] ?: "" == "true"
                purchaseAppKey = (p["onestore_public_key"] ?: "") as String

                // initPay runs only after every field above is set, so subclasses can read them
                // there.
                initPay()
            } ?: payError(ResponseCode.PARAM_ERROR, "SDKParam can't be null")
        } ?: payError(ResponseCode.PARAM_ERROR, "SDKParam can't be null")
    }

    abstract fun initPay()

    abstract fun launchPurchase(order: String)

    abstract fun startConsume(uploadPayInfo: UploadPayInfo)

    /**
     * If payType is null, the CreateOrderInfo default is kept. Success leads to launchPurchase and
     * failure leads to payError.
     */
    fun createOrder(currency: String, money: String, payType: String? = null) {
        LoadingDialog.show(this, getString(R.string.bbg_tips_order_creating))
        with(CommonApiManager) {
            retrofit<ResponseData> {
                api = CommonApiManager.service.createOrder(CreateOrderInfo().apply {
                    payType?.also { this.payType = it }
                    attach = mCallbackInfo
                    cpOrderNum = mCpOrderId
                    notifyUrl = mNotifyUrl
                    productId = mProductId
                    payCurrency = currency
                    payMoney = money
                    roleId = mRoleId
                    roleName = mRoleName
                    serverId = mServerId
                    serverName = mServerName
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    // The order creation time uses the device clock and the default locale, for
                    // example "2024-01-05 13:07:42".
                    outCreateTime = dateFormat.format(Date())
                })
                onSuccess {
                    (if (isCnArea) {
                        it.data.toString()
                    } else {
                        it.data.get("orderNum").asString
                    })?.also {
                        launchPurchase(it)
                    } ?: payError(ResponseCode.ORDER_IS_NOT_EXIST, "Create Order Exception")
                }
                onFailed { code, msg ->
                    payError(code, msg)
                }
            }
        }
    }

    fun verifyPayResult(orderNum: String, uploadPayInfo: UploadPayInfo) {
        LoadingDialog.show(this, getString(R.string.bbg_tips_order_verify))
        with(CommonApiManager) {
            retrofit<ResponseData> {
                api = CommonApiManager.service.uploadPayInfo(uploadPayInfo)
                onSuccess {
                    // A response that carries an "orderNum" counts as verified and moves on to
                    // consumption.
                    it.data.get("orderNum").asString?.also {
                        startConsume(uploadPayInfo)
                    } ?: payError(it.code, it.desc)
                }
                onFailed { code, msg ->
                    if(SharePrefUtil.isConsumeWithoutVerify(this@BasePayActivity, uploadPayInfo.channelOrderNum)) {
                        startConsume(uploadPayInfo)
                    } else {
                        // The toast shows the failure code, and an analytics event logs the
                        // unverified order before the purchase ends in failure.
                        showToast("${getString(R.string.bbg_tips_order_exception)}:(${code})")

                        // Analytics event
                        EventPublisher.instance().publish(SDKEventKey.ON_SDK_EVENT_LOG,
                            this@BasePayActivity,
                            "purchase_notverified",
                            Bundle().apply {
                                putString("orderNum", orderNum)
                            }
                        )
                        payError(code, msg)
                    }
                }
            }
        }
    }

    /**
     * Subclasses may override this method. The failure event is published before the analytics
     * event, and the activity finishes afterwards.
     */
    open fun payError(code: Int, message: String) {
        LoadingDialog.dismiss()
        Log.e("BBGSDK", "$localClassName pay error: $message($code)")
        // Purchase failed
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_FAIL, code, message)

        // Analytics event
        EventPublisher.instance().publish(SDKEventKey.ON_SDK_EVENT_LOG,
            this@BasePayActivity,
            "purchase_unknown",
            Bundle().apply {
                putString("cpOrderId", mCpOrderId)
            }
        )

        finish()
    }

    /**
     * The analytics event is published before the cancel event, and the activity then finishes.
     */
    fun payCancle() {
        LoadingDialog.dismiss()
        Log.d("BBGSDK", "$localClassName pay cancel")

        // Analytics event
        EventPublisher.instance().publish(SDKEventKey.ON_SDK_EVENT_LOG,
            this@BasePayActivity,
            "purchase_cancel",
            Bundle().apply {
                putString("cpOrderId", mCpOrderId)
            }
        )

        // Purchase cancelled
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_CANCEL)
        finish()
    }

    /**
     * Unlike the error and cancel paths, success publishes no analytics event.
     */
    fun paySuccess() {
        LoadingDialog.dismiss()
        // Purchase succeeded
        EventPublisher.instance().publish(SDKEventKey.ON_PAY_SUCCESS)
        finish()
    }
}
