/*
 * Fetches ONE store product details for a JSON array of product ids and returns them as JSON array
 * text. The input is parsed first. Then a PurchaseClient is built with a key from the app's
 * resources, connected, and queried for in-app products. Each outcome goes to the given QueryBack
 * when one is passed, and is otherwise published as an SDK query-skus success or fail event. The
 * client's connection is ended after the details reply, a failed setup or a disconnect.
 */
package com.draviza.sdk.pay;

import android.app.Activity;

import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.ProductDetailsListener;
import com.gaa.sdk.iap.ProductDetailsParams;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseClientStateListener;
import com.gaa.sdk.iap.PurchaseData;
import com.gaa.sdk.iap.PurchasesUpdatedListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneStoreSkuQuery {
    public interface QueryBack {
        void querySuccess(String skuDes);

        void queryFail(String msg);
    }

    /**
     * Overload with no callback, so every result is published as an event.
     */
    public static void querySkus(Activity activity, String skuIds) {
        querySkus(activity, skuIds, null);
    }

    /**
     * Queries ONE store for information on a list of SKUs.
     *
     * @param skuIds Listing of skuIds
     * @param back   Pass in values to intercept callback data
     */
    public static void querySkus(final Activity activity, String skuIds, QueryBack back) {
        // Holds the parsed ids; the connection and details listeners below read it.
        final ArrayList<String> skuList = new ArrayList<>();
        try {
            // Input that is not a JSON array, such as "abc", throws here and is reported as "Input
            // json is error" before any client is built; "[]" passes and leads to an empty query.
            JSONArray array = new JSONArray(skuIds);
            for (int i = 0; i < array.length(); i++) {
                // optString gives each element as text, so a numeric id 1001 becomes "1001".
                skuList.add(array.optString(i));
            }
        } catch (Exception exception) {
            if (back != null) {
                back.queryFail("Input json is error");
            } else {
                EventPublisher.instance().publish(SDKEventKey.ON_QUERY_SKUS_FAIL, "Input json is error");
            }
            return;
        }

        // The public key is read from the host app's string resource named one_key.
        int keyId = activity.getResources().getIdentifier("one_key", "string", activity.getPackageName());
        String appKey = activity.getString(keyId);

        final PurchaseClient purchaseClient = PurchaseClient.newBuilder(activity)
                .setListener(new PurchasesUpdatedListener() {
                    // Purchase updates are ignored; this client only queries details.
                    @Override
                    public void onPurchasesUpdated(IapResult iapResult, List<PurchaseData> purchases) {

                    }
                })
                .setBase64PublicKey(appKey)
                .build();
        // The details query can only run once setup has finished, so it is started inside this
        // callback.
        purchaseClient.startConnection(new PurchaseClientStateListener() {
            @Override
            public void onSetupFinished(IapResult iapResult) {
                if (iapResult.isSuccess()) {
                    ProductDetailsParams productDetailsParams = ProductDetailsParams.newBuilder().
                            setProductIdList(skuList).setProductType("inapp").build();
                    // The details arrive later, in this listener, not on return from the call.
                    purchaseClient.queryProductDetailsAsync(productDetailsParams, new ProductDetailsListener() {
                        @Override
                        public void onProductDetailsResponse(IapResult iapResult, List<ProductDetail> list) {
                            //SKUDetails to JsonArray
                            JSONArray data = new JSONArray();
                            try {
                                // If the list is null, this loop throws and the catch reports it
                                // as a response error.
                                for (ProductDetail skuDetails : list) {
                                    JSONObject item = new JSONObject();
                                    item.put("skuID", skuDetails.getProductId());
                                    // The price in micros arrives as text and is divided by one
                                    // million, so "1500000000" becomes 1500.0.
                                    item.put("skuPrice", Double.parseDouble(skuDetails.getPriceAmountMicros()) / 1000000);
                                    item.put("skuTitle", skuDetails.getTitle());
                                    item.put("skuCurrencyCode", skuDetails.getPriceCurrencyCode());
                                    item.put("skuDescription", skuDetails.getTitle());
                                    data.put(item);
                                }
                                // No matching products, including the result for an empty id list,
                                // is reported as a failure rather than as an empty success.
                                if (data.length() < 1) {
                                    if (back != null) {
                                        back.queryFail("skuDetails response error");
                                    } else {
                                        EventPublisher.instance().publish(SDKEventKey.ON_QUERY_SKUS_FAIL, "skuDetails response error");
                                    }
                                } else {
                                    // The array's JSON text, quotes inside values kept escaped.
                                    String skuListDes = data.toString();
                                    if (back != null) {
                                        back.querySuccess(skuListDes);
                                    } else {
                                        EventPublisher.instance().publish(SDKEventKey.ON_QUERY_SKUS_SUCCESS, skuListDes);
                                    }
                                }
                            } catch (Exception e) {
                                if (back != null) {
                                    back.queryFail("skuDetails response error");
                                } else {
                                    EventPublisher.instance().publish(SDKEventKey.ON_QUERY_SKUS_FAIL, "skuDetails response error");
                                }
                            } finally {
                                // Runs after success, an empty result or an exception, so the
                                // connection is ended once the details reply is handled.
                                purchaseClient.endConnection();
                            }
                        }
                    });
                } else {
                    if (back != null) {
                        back.queryFail(iapResult.getMessage());
                    } else {
                        EventPublisher.instance().publish(SDKEventKey.ON_QUERY_SKUS_FAIL, iapResult.getMessage());
                    }
                    // A failed setup ends the connection here because no query follows.
                    purchaseClient.endConnection();
                }
            }

            @Override
            public void onServiceDisconnected() {
                // A disconnect is reported as a failure with a fixed message, and the connection
                // is then ended.
                if (back != null) {
                    back.queryFail("Billing Service Disconnected");
                } else {
                    EventPublisher.instance().publish(SDKEventKey.ON_QUERY_SKUS_FAIL, "Billing Service Disconnected");
                }
                purchaseClient.endConnection();
            }
        });
    }


}
