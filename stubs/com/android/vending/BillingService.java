// Stand-in for the Google Play Store's in-app billing service (com.android.vending.billing.IInAppBillingService, bound
// by Play Billing Library 5.1.0 through com.android.vending.billing.InAppBillingService.BIND), not served by any
// registry. A plain Binder answering the calls the library makes (transaction codes and parcel layouts as its proxy
// writes them): the support check, one-time product details (as ProductDetails or SkuDetails JSON, as the call asks),
// the owned purchases, a buy intent and consume. The product list is filled by the caller (registerProduct).
// Purchases answer UNPAID: the buy intent's screen (PurchaseActivity) ends as the user's cancel unless a test has
// called markPaid(productId); then it answers a purchase, owned until it is consumed. Purchases carry an empty
// signature: the stand-in holds no developer key.
package com.android.vending;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class BillingService extends Binder {
    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7,
            ITEM_NOT_OWNED = 8;

    // The stand-in store: one-time ("inapp") products by id, the paid marks and the purchases not yet consumed.
    private static final Map<String, String[]> products = new LinkedHashMap<>();
    private static final Set<String> paid = new HashSet<>();
    private static final List<JSONObject> owned = new ArrayList<>();
    private static final AtomicLong orderCounter = new AtomicLong();

    private final Context context;

    public BillingService(Context context) {
        this.context = context;
    }

    /** Adds (or replaces) a one-time product; price in the currency's units as shown, e.g. "1100". */
    public static synchronized void registerProduct(String productId, String title, String price, String currencyCode) {
        products.put(productId, new String[]{title, price, currencyCode});
    }

    /** Marks a product paid: from now on its purchase screen answers a purchase instead of the user's cancel. */
    public static synchronized void markPaid(String productId) {
        paid.add(productId);
    }

    /** Empties the product list, the paid marks and the owned purchases. */
    public static synchronized void reset() {
        products.clear();
        paid.clear();
        owned.clear();
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 8 && code != 11 && code != 12 && code != 901) return super.onTransact(code, data, reply, flags);
        data.enforceInterface("com.android.vending.billing.IInAppBillingService");
        int apiVersion = data.readInt();
        String packageName = data.readString();
        reply.writeNoException();
        if (code == 1) { // isBillingSupported(apiVersion, packageName, type)
            String type = data.readString();
            // Subscriptions are reported as supported, yet this stub never lists, sells or owns
            // any, unlike the Play Store, which sells them too.
            reply.writeInt(apiVersion >= 3 && apiVersion <= 17 && (type.equals("inapp") || type.equals("subs")) ? OK : BILLING_UNAVAILABLE);
            return true;
        }
        Bundle answer;
        try {
            if (code == 901) { // getSkuDetailsExtraParams(apiVersion, packageName, type, {ITEM_ID_LIST}, extraParams)
                String type = data.readString();
                List<String> ids = data.readTypedObject(Bundle.CREATOR).getStringArrayList("ITEM_ID_LIST");
                answer = details(type, ids, "PRODUCT_DETAILS".equals(data.readTypedObject(Bundle.CREATOR).getString("SKU_DETAILS_RESPONSE_FORMAT")));
            } else if (code == 11) { // getPurchasesExtraParams(apiVersion, packageName, type, continuationToken, extraParams)
                answer = owned(packageName, data.readString());
            } else if (code == 8) { // getBuyIntentExtraParams(apiVersion, packageName, productId, type, developerPayload, extraParams)
                String productId = data.readString(), type = data.readString();
                data.readString();
                answer = buyIntent(packageName, productId, type, data.readTypedObject(Bundle.CREATOR));
            } else { // consumePurchaseExtraParams(apiVersion, packageName, purchaseToken, extraParams)
                answer = consume(packageName, data.readString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        reply.writeTypedObject(answer, 0);
        return true;
    }

    /**
     * One product list serves every package name, whereas the Play Store keeps each app's products
     * apart.
     */
    private static synchronized Bundle details(String type, List<String> ids, boolean productDetails) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (String id : ids) {
            String[] product = products.get(id);
            if (product == null || !type.equals("inapp")) continue;
            long micros = new BigDecimal(product[1]).movePointRight(6).longValueExact();
            String formatted = formattedPrice(product);
            JSONObject json = new JSONObject().put("productId", id).put("type", type).put("title", product[0])
                    .put("name", product[0]).put("description", product[0]);
            if (productDetails) {
                json.put("oneTimePurchaseOfferDetails", new JSONObject().put("priceAmountMicros", micros)
                        .put("priceCurrencyCode", product[2]).put("formattedPrice", formatted));
            } else {
                json.put("price", formatted).put("price_amount_micros", micros).put("price_currency_code", product[2]);
            }
            list.add(json.toString());
        }
        Bundle answer = response(OK, "");
        answer.putStringArrayList("DETAILS_LIST", list);
        return answer;
    }

    private static synchronized Bundle owned(String packageName, String type) throws JSONException {
        ArrayList<String> ids = new ArrayList<>(), purchases = new ArrayList<>(), signatures = new ArrayList<>();
        for (JSONObject purchase : owned) {
            if (!purchase.getString("packageName").equals(packageName) || !type.equals("inapp")) continue;
            ids.add(purchase.getString("productId"));
            purchases.add(purchase.toString());
            signatures.add("");
        }
        Bundle answer = response(OK, "");
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    private synchronized Bundle buyIntent(String packageName, String productId, String type, Bundle extraParams) throws JSONException {
        if (!products.containsKey(productId) || !type.equals("inapp")) return response(ITEM_UNAVAILABLE, "The product is not sold: " + productId);
        for (JSONObject purchase : owned) {
            if (purchase.getString("packageName").equals(packageName) && purchase.getString("productId").equals(productId)) {
                return response(ITEM_ALREADY_OWNED, "The product is owned and not consumed yet: " + productId);
            }
        }
        Intent screen = new Intent(context, PurchaseActivity.class).putExtra("packageName", packageName).putExtra("productId", productId)
                .putExtra("accountId", extraParams.getString("accountId")).putExtra("obfuscatedProfileId", extraParams.getString("obfuscatedProfileId"));
        Bundle answer = response(OK, "");
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    private static synchronized Bundle consume(String packageName, String purchaseToken) throws JSONException {
        for (Iterator<JSONObject> it = owned.iterator(); it.hasNext(); ) {
            JSONObject purchase = it.next();
            if (purchase.getString("packageName").equals(packageName) && purchase.getString("purchaseToken").equals(purchaseToken)) {
                it.remove();
                return response(OK, "");
            }
        }
        return response(ITEM_NOT_OWNED, "The purchase is not owned");
    }

    private static String formattedPrice(String[] product) {
        Currency currency = Currency.getInstance(product[2]);
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(currency);
        format.setMinimumFractionDigits(currency.getDefaultFractionDigits());
        format.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        return format.format(new BigDecimal(product[1]));
    }

    /** A product's title and shown price, as its purchase screen shows them. */
    static synchronized String shown(String productId) {
        String[] product = products.get(productId);
        return product[0] + "\n" + formattedPrice(product);
    }

    /** The purchase screen's answer: a new owned purchase when the product is paid, else null (the user's cancel). */
    static synchronized JSONObject purchase(Intent screen) throws JSONException {
        String productId = screen.getStringExtra("productId");
        if (!paid.contains(productId)) return null;
        long now = System.currentTimeMillis();
        // The purchase stays owned until consumed, even unacknowledged; the Play Store refunds and
        // revokes purchases not acknowledged within three days.
        JSONObject purchase = new JSONObject().put("orderId", "GPA.3300-" + now + "-" + orderCounter.incrementAndGet())
                .put("packageName", screen.getStringExtra("packageName")).put("productId", productId).put("purchaseTime", now)
                .put("purchaseState", 0).put("purchaseToken", UUID.randomUUID().toString()).put("quantity", 1)
                .put("obfuscatedAccountId", screen.getStringExtra("accountId"))
                .put("obfuscatedProfileId", screen.getStringExtra("obfuscatedProfileId")).put("acknowledged", false);
        owned.add(purchase);
        return purchase;
    }

    static Bundle response(int code, String debugMessage) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        answer.putString("DEBUG_MESSAGE", debugMessage);
        return answer;
    }
}
