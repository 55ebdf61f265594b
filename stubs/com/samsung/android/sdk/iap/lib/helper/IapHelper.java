// Stand-in for the Samsung IAP SDK v6 (com.samsung.android.sdk.iap.lib), not served by any registry: the helper.
// There is no Galaxy Store here. The stand-in keeps a product list (registerProduct) and the purchases not yet
// consumed, and answers from them. Payments answer UNPAID: startPayment ends as the user's cancel
// (IAP_PAYMENT_IS_CANCELED = 1) unless a test has called markPaid(itemId); the operation mode changes nothing.
// Answers are posted to the main looper, as the store delivers them on the main thread.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class IapHelper {
    private static final String TAG = "SamsungIapStandIn";

    public static final int IAP_ERROR_NONE = 0;
    /** The user canceled the payment. */
    public static final int IAP_PAYMENT_IS_CANCELED = 1;
    public static final int IAP_ERROR_ITEM_UNAVAILABLE = -2;
    public static final int IAP_ERROR_ALREADY_OWNED = -3;
    public static final int IAP_ERROR_BAD_ARGUMENT = -4;
    public static final int IAP_ERROR_DISPOSED = -5;

    /** Status of a ConsumeVo whose purchase id is not owned (unknown or consumed already). */
    public static final int CONSUME_STATUS_NOT_OWNED = 1;

    // The stand-in store, shared by every helper of the process.
    private static final Map<String, ProductVo> products = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    /** Owned purchases not yet consumed: purchase id -> purchase JSON. */
    private static final Map<String, String> owned = new LinkedHashMap<>();
    private static final AtomicLong paymentCounter = new AtomicLong();
    private static IapHelper instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
    private volatile boolean disposed;

    private IapHelper() {
    }

    /** The helper of the process; a new one after dispose(). */
    public static synchronized IapHelper getInstance(Context context) {
        if (context == null) throw new IllegalArgumentException("context is null");
        if (instance == null) instance = new IapHelper();
        return instance;
    }

    /**
     * Here the mode only shows in the payment log line. In Samsung's SDK, test mode answers
     * payments as successful without charging; here a payment still needs markPaid.
     */
    public void setOperationMode(HelperDefine.OperationMode mode) {
        operationMode = mode;
    }

    /** Releases the helper: its later calls answer IAP_ERROR_DISPOSED, getInstance makes a new one. */
    public void dispose() {
        disposed = true;
        synchronized (IapHelper.class) {
            if (instance == this) instance = null;
        }
    }

    // ---- stand-in controls, for tests and the start example ----

    /** Adds (or replaces) a consumable item in the store's list. */
    public static void registerProduct(String itemId, String itemName, double itemPrice, String currencyCode,
                                       String itemDesc) {
        synchronized (IapHelper.class) {
            products.put(itemId, new ProductVo(itemId, itemName, itemPrice, currencyCode, itemDesc, "item"));
        }
    }

    /** Marks an item paid: from now on its payments end in a purchase instead of the user's cancel. */
    public static void markPaid(String itemId) {
        synchronized (IapHelper.class) {
            paid.add(itemId);
        }
    }

    /** Empties the product list, the paid marks and the owned purchases. */
    public static void reset() {
        synchronized (IapHelper.class) {
            products.clear();
            paid.clear();
            owned.clear();
        }
    }

    // ---- the helper ----

    /** productType "all", or a product type ("item"). */
    public void getOwnedList(String productType, OnGetOwnedListListener listener) {
        if (disposed) {
            post(() -> listener.onGetOwnedProducts(disposedError(), null));
            return;
        }
        ArrayList<OwnedProductVo> list = new ArrayList<>();
        synchronized (IapHelper.class) {
            for (String json : owned.values()) {
                OwnedProductVo vo = new OwnedProductVo(json);
                if ("all".equals(productType) || vo.getType().equals(productType)) list.add(vo);
            }
        }
        post(() -> listener.onGetOwnedProducts(none(), list));
    }

    /** itemIds comma-separated; an empty string asks for every product of the list. */
    public void getProductsDetails(String itemIds, OnGetProductsDetailsListener listener) {
        if (disposed) {
            post(() -> listener.onGetProducts(disposedError(), null));
            return;
        }
        ArrayList<ProductVo> list = new ArrayList<>();
        synchronized (IapHelper.class) {
            if (itemIds == null || itemIds.trim().isEmpty()) {
                list.addAll(products.values());
            } else {
                for (String id : itemIds.split(",")) {
                    ProductVo vo = products.get(id.trim());
                    if (vo != null && !list.contains(vo)) list.add(vo);
                }
            }
        }
        post(() -> listener.onGetProducts(none(), list));
    }

    public void startPayment(String itemId, String passThroughParam, OnPaymentListener listener) {
        if (disposed) {
            post(() -> listener.onPayment(disposedError(), null));
            return;
        }
        ErrorVo error;
        PurchaseVo purchase = null;
        synchronized (IapHelper.class) {
            ProductVo product = itemId == null ? null : products.get(itemId);
            if (product == null) {
                error = new ErrorVo(IAP_ERROR_ITEM_UNAVAILABLE, "The item is not sold: " + itemId);
            } else if (ownsItem(itemId)) {
                error = new ErrorVo(IAP_ERROR_ALREADY_OWNED, "The item is owned and not consumed yet: " + itemId);
            } else if (!paid.contains(itemId)) {
                error = new ErrorVo(IAP_PAYMENT_IS_CANCELED, "The user canceled the payment");
            } else {
                String json = purchaseJson(product, passThroughParam);
                purchase = new PurchaseVo(json);
                owned.put(purchase.getPurchaseId(), json);
                error = none();
            }
        }
        Log.i(TAG, "payment " + itemId + " (" + operationMode + "): " + error);
        ErrorVo answer = error;
        PurchaseVo answerPurchase = purchase;
        post(() -> listener.onPayment(answer, answerPurchase));
    }

    /** purchaseIds comma-separated; each gets a ConsumeVo with status 0 when it was owned and is now consumed. */
    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        if (disposed) {
            post(() -> listener.onConsumePurchasedItems(disposedError(), null));
            return;
        }
        ArrayList<ConsumeVo> list = new ArrayList<>();
        if (purchaseIds != null) {
            synchronized (IapHelper.class) {
                for (String raw : purchaseIds.split(",")) {
                    String id = raw.trim();
                    if (id.isEmpty()) continue;
                    if (owned.remove(id) != null) {
                        list.add(new ConsumeVo(id, 0, "consumed"));
                    } else {
                        list.add(new ConsumeVo(id, CONSUME_STATUS_NOT_OWNED, "not owned"));
                    }
                }
            }
        }
        if (list.isEmpty()) {
            post(() -> listener.onConsumePurchasedItems(
                    new ErrorVo(IAP_ERROR_BAD_ARGUMENT, "No purchase id given"), null));
        } else {
            post(() -> listener.onConsumePurchasedItems(none(), list));
        }
    }

    // ---- helpers ----

    private static boolean ownsItem(String itemId) {
        for (String json : owned.values()) {
            if (new OwnedProductVo(json).getItemId().equals(itemId)) return true;
        }
        return false;
    }

    private static String purchaseJson(ProductVo product, String passThroughParam) {
        long n = paymentCounter.incrementAndGet();
        JSONObject json = new JSONObject();
        try {
            json.put("mItemId", product.getItemId());
            json.put("mItemName", product.getItemName());
            json.put("mItemPrice", product.getItemPrice());
            json.put("mItemPriceString", product.getItemPriceString());
            json.put("mCurrencyCode", product.getCurrencyCode());
            json.put("mItemDesc", product.getItemDesc());
            json.put("mType", product.getType());
            json.put("mConsumable", true);
            // In the store the purchase id is issued by Samsung. Here it is 32 random hex
            // characters made on the device.
            json.put("mPurchaseId", UUID.randomUUID().toString().replace("-", ""));
            json.put("mPaymentId", "PAY" + System.currentTimeMillis() + "-" + n);
            json.put("mPurchaseDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
            json.put("mPassThroughParam", passThroughParam == null ? JSONObject.NULL
                    : Base64.getEncoder().encodeToString(passThroughParam.getBytes(StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }

    private static ErrorVo none() {
        return new ErrorVo(IAP_ERROR_NONE, "");
    }

    private static ErrorVo disposedError() {
        return new ErrorVo(IAP_ERROR_DISPOSED, "IapHelper is disposed");
    }

    private void post(Runnable r) {
        main.post(r);
    }
}
