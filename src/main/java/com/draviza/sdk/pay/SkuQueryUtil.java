/*
 * Fetches Google Play in-app product details for a JSON array of product ids and returns them as
 * JSON array text. After the ids are parsed, a BillingClient is built and connected. When setup
 * reports OK, querySkuDetailsAsync runs, and its listener turns each SkuDetails into an object
 * with id, price, title, currency code and description. Results go to the given QueryBack when one
 * is passed, and are otherwise published as SDK query-skus success or fail events. The connection
 * is ended after the details reply, a failed setup or a disconnect.
 */
package com.draviza.sdk.pay;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkuQueryUtil {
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
     * Queries Google Play for information on a list of SKUs.
     *
     * @param skuIds Listing of skuIds
     * @param back   Pass in values to intercept callback data
     */
    public static void querySkus(final Activity activity, String skuIds, QueryBack back) {
        // Holds the parsed ids; the asynchronous listeners below read it.
        final ArrayList<String> skuList = new ArrayList<>();
        try {
            // Input that is not a JSON array throws here and is reported as "Input json is error"
            // before any BillingClient is built.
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
        // The purchase listener is left empty because this client only reads product details and
        // never buys.
        final BillingClient billingClient = BillingClient.newBuilder(activity).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

            }
        }).enablePendingPurchases().build();
        // Connection setup is asynchronous; all further work happens in these callbacks.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Any response code other than OK is reported with the result's debug message, and
                // the connection is then ended.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    // Only in-app products are requested for the parsed ids.
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult detailsResult,
                                                                 List<SkuDetails> skuDetailsList) {
                                    //SKUDetails to JsonArray
                                    JSONArray data = new JSONArray();
                                    try {
                                        // If the details list is null, this loop throws and the
                                        // catch reports it as a response error.
                                        for (SkuDetails skuDetails : skuDetailsList) {
                                            JSONObject item = new JSONObject();
                                            item.put("skuID", skuDetails.getSku());
                                            // The micros value is divided by 1E06 as a double, so
                                            // 1990000 becomes 1.99.
                                            item.put("skuPrice", skuDetails.getPriceAmountMicros() / 1E06);
                                            item.put("skuTitle", skuDetails.getTitle());
                                            item.put("skuCurrencyCode", skuDetails.getPriceCurrencyCode());
                                            item.put("skuDescription", skuDetails.getDescription());
                                            data.put(item);
                                        }
                                        // No details, including the result for an empty id list,
                                        // is reported as a failure instead of an empty array.
                                        if (data.length() < 1) {
                                            if (back != null) {
                                                back.queryFail("skuDetails response error");
                                            } else {
                                                EventPublisher.instance().publish(SDKEventKey.ON_QUERY_SKUS_FAIL, "skuDetails response error");
                                            }
                                        } else {
                                            // The array's JSON text, quotes inside values kept
                                            // escaped.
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
                                        // Runs whether the result was sent, empty or threw, so the
                                        // connection is ended once the details reply is handled.
                                        billingClient.endConnection();
                                    }
                                }
                            });
                } else {
                    if (back != null) {
                        // Setup failures pass the library's debug message to the caller.
                        back.queryFail(billingResult.getDebugMessage());
                    } else {
                        EventPublisher.instance().publish(SDKEventKey.ON_QUERY_SKUS_FAIL, billingResult.getDebugMessage());
                    }
                    billingClient.endConnection();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is reported with a fixed message, and the connection is then ended.
                if (back != null) {
                    back.queryFail("Billing Service Disconnected");
                } else {
                    EventPublisher.instance().publish(SDKEventKey.ON_QUERY_SKUS_FAIL, "Billing Service Disconnected");
                }
                billingClient.endConnection();

            }
        });
    }


}
