// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap, v21 API), not served by any registry: the purchase client.
// There is no ONE store here. The stand-in keeps a product list (registerProduct), owned purchases not yet
// consumed, and answers from them. Purchases answer UNPAID: a purchase flow ends as the user's cancel
// (ResponseCode.RESULT_USER_CANCELED = 1) unless a test has called markPaid(productId). A paid purchase is signed
// with SHA512withRSA by the key a test gives setSigningKey (unsigned, with an empty signature, without one).
// Answers are posted to the main looper, as the store delivers them on the main thread.
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class PurchaseClient {
    private static final String TAG = "OneStoreStandIn";

    /** Response codes of IapResult. */
    public static final class ResponseCode {
        public static final int RESULT_OK = 0;
        public static final int RESULT_USER_CANCELED = 1;
        public static final int RESULT_SERVICE_UNAVAILABLE = 2;
        public static final int RESULT_ITEM_UNAVAILABLE = 4;
        public static final int RESULT_DEVELOPER_ERROR = 5;
        public static final int RESULT_ITEM_ALREADY_OWNED = 7;
        public static final int RESULT_ITEM_NOT_OWNED = 8;
        public static final int RESULT_NEED_LOGIN = 10;
        public static final int RESULT_NEED_UPDATE = 11;

        private ResponseCode() {
        }
    }

    // The stand-in store, shared by every client of the process.
    private static final Map<String, ProductDetail> products = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static final List<PurchaseData> owned = new ArrayList<>();
    private static final AtomicLong orderCounter = new AtomicLong();
    private static PrivateKey signingKey;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final String base64PublicKey;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    private PurchaseClient(Context context, PurchasesUpdatedListener listener, String base64PublicKey) {
        this.context = context;
        this.listener = listener;
        this.base64PublicKey = base64PublicKey;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private String base64PublicKey;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setBase64PublicKey(String base64PublicKey) {
            this.base64PublicKey = base64PublicKey;
            return this;
        }

        public PurchaseClient build() {
            if (context == null) throw new IllegalArgumentException("context is null");
            if (listener == null) throw new IllegalArgumentException("PurchasesUpdatedListener is not set");
            Context app = context.getApplicationContext();
            return new PurchaseClient(app != null ? app : context, listener, base64PublicKey);
        }
    }

    // ---- stand-in controls, for tests and the start example ----

    /** Adds (or replaces) an "inapp" product in the store's list; price as shown, e.g. "1100". */
    public static void registerProduct(String productId, String title, String price, String priceCurrencyCode) {
        synchronized (PurchaseClient.class) {
            products.put(productId, new ProductDetail(productId, "inapp", title, price, priceCurrencyCode));
        }
    }

    /** Marks a product paid: from now on its purchase flows end in a purchase instead of the user's cancel. */
    public static void markPaid(String productId) {
        synchronized (PurchaseClient.class) {
            paid.add(productId);
        }
    }

    /** The key paid purchases are signed with (SHA512withRSA); the app checks them with the matching public key. */
    public static void setSigningKey(PrivateKey key) {
        synchronized (PurchaseClient.class) {
            signingKey = key;
        }
    }

    /** Empties the product list, the paid marks and the owned purchases, and forgets the signing key. */
    public static void reset() {
        synchronized (PurchaseClient.class) {
            products.clear();
            paid.clear();
            owned.clear();
            signingKey = null;
        }
    }

    // ---- the client ----

    public void startConnection(PurchaseClientStateListener stateListener) {
        connected = true;
        post(() -> stateListener.onSetupFinished(ok()));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryPurchasesAsync(String productType, QueryPurchasesListener queryListener) {
        if (!connected) {
            post(() -> queryListener.onPurchasesResponse(disconnected(), null));
            return;
        }
        List<PurchaseData> result = new ArrayList<>();
        synchronized (PurchaseClient.class) {
            for (PurchaseData p : owned) {
                if (p.getPackageName().equals(context.getPackageName())
                        && typeMatches(productType, p.getProductType())) {
                    result.add(p);
                }
            }
        }
        post(() -> queryListener.onPurchasesResponse(ok(), result));
    }

    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener detailsListener) {
        if (!connected) {
            post(() -> detailsListener.onProductDetailsResponse(disconnected(), null));
            return;
        }
        if (params == null) {
            post(() -> detailsListener.onProductDetailsResponse(
                    new IapResult(ResponseCode.RESULT_DEVELOPER_ERROR, "ProductDetailsParams is null"), null));
            return;
        }
        List<ProductDetail> result = new ArrayList<>();
        synchronized (PurchaseClient.class) {
            for (String id : params.getProductIdList()) {
                ProductDetail detail = products.get(id);
                if (detail != null && typeMatches(params.getProductType(), detail.getType())
                        && !result.contains(detail)) {
                    result.add(detail);
                }
            }
        }
        post(() -> detailsListener.onProductDetailsResponse(ok(), result));
    }

    public void launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        if (!connected) {
            post(() -> listener.onPurchasesUpdated(disconnected(), null));
            return;
        }
        if (activity == null || params == null || params.getProductId() == null) {
            post(() -> listener.onPurchasesUpdated(
                    new IapResult(ResponseCode.RESULT_DEVELOPER_ERROR, "activity or purchase params missing"), null));
            return;
        }
        String productId = params.getProductId();
        PurchaseData purchase;
        IapResult result;
        synchronized (PurchaseClient.class) {
            ProductDetail detail = products.get(productId);
            if (detail == null || !typeMatches(params.getProductType(), detail.getType())) {
                result = new IapResult(ResponseCode.RESULT_ITEM_UNAVAILABLE, "The product is not sold: " + productId);
                purchase = null;
            } else if (findOwned(productId) != null) {
                result = new IapResult(ResponseCode.RESULT_ITEM_ALREADY_OWNED,
                        "The product is owned and not consumed yet: " + productId);
                purchase = null;
            } else if (!paid.contains(productId)) {
                result = new IapResult(ResponseCode.RESULT_USER_CANCELED, "The user canceled the purchase");
                purchase = null;
            } else {
                purchase = newPurchase(detail, params);
                owned.add(purchase);
                result = ok();
            }
        }
        Log.i(TAG, "purchase " + productId + ": " + result);
        List<PurchaseData> purchases = purchase == null ? null : Collections.singletonList(purchase);
        post(() -> listener.onPurchasesUpdated(result, purchases));
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener consumeListener) {
        PurchaseData given = params == null ? null : params.getPurchaseData();
        if (!connected) {
            post(() -> consumeListener.onConsumeResponse(disconnected(), given));
            return;
        }
        IapResult result = new IapResult(ResponseCode.RESULT_ITEM_NOT_OWNED, "The purchase is not owned");
        if (given != null) {
            synchronized (PurchaseClient.class) {
                for (Iterator<PurchaseData> it = owned.iterator(); it.hasNext(); ) {
                    PurchaseData p = it.next();
                    if (p.getPurchaseToken().equals(given.getPurchaseToken())
                            && p.getSignature().equals(given.getSignature())) {
                        it.remove();
                        result = ok();
                        break;
                    }
                }
            }
        }
        IapResult answer = result;
        post(() -> consumeListener.onConsumeResponse(answer, given));
    }

    /** The stand-in store app is always present and current: nothing to install or update. */
    public void launchUpdateOrInstallFlow(Activity activity, IapResultListener resultListener) {
        post(() -> resultListener.onResponse(activity == null
                ? new IapResult(ResponseCode.RESULT_DEVELOPER_ERROR, "activity is null") : ok()));
    }

    /** The stand-in store has its user signed in already. */
    public void launchLoginFlowAsync(Activity activity, IapResultListener resultListener) {
        post(() -> resultListener.onResponse(activity == null
                ? new IapResult(ResponseCode.RESULT_DEVELOPER_ERROR, "activity is null") : ok()));
    }

    // ---- helpers ----

    private PurchaseData newPurchase(ProductDetail detail, PurchaseFlowParams params) {
        long n = orderCounter.incrementAndGet();
        long now = System.currentTimeMillis();
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", "ONESTORE-" + now + "-" + n);
            json.put("packageName", context.getPackageName());
            json.put("productId", detail.getProductId());
            json.put("productType", detail.getType());
            json.put("purchaseTime", now);
            json.put("purchaseId", "P" + n);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("developerPayload", params.getDeveloperPayload() == null ? "" : params.getDeveloperPayload());
            json.put("quantity", params.getQuantity());
            json.put("purchaseState", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String originalJson = json.toString();
        return new PurchaseData(originalJson, sign(originalJson), base64PublicKey);
    }

    private static String sign(String text) {
        if (signingKey == null) {
            Log.w(TAG, "no signing key set: the purchase is unsigned");
            return "";
        }
        try {
            Signature s = Signature.getInstance("SHA512withRSA");
            s.initSign(signingKey);
            s.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot sign the purchase", e);
        }
    }

    private PurchaseData findOwned(String productId) {
        for (PurchaseData p : owned) {
            if (p.getProductId().equals(productId) && p.getPackageName().equals(context.getPackageName())) return p;
        }
        return null;
    }

    private static boolean typeMatches(String asked, String type) {
        return asked == null || asked.equals("all") || asked.equals(type);
    }

    private static IapResult ok() {
        return new IapResult(ResponseCode.RESULT_OK, "OK");
    }

    private static IapResult disconnected() {
        return new IapResult(ResponseCode.RESULT_SERVICE_UNAVAILABLE, "The client is not connected");
    }

    private void post(Runnable r) {
        main.post(r);
    }
}
