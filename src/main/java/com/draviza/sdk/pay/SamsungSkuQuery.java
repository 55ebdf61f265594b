/*
 * Fetches Samsung in-app product details for a JSON array of product ids and returns them as JSON
 * array text. The ids are joined into one comma-separated string, and IapHelper is set to test or
 * production mode. getProductsDetails then hands the result to a listener that builds the output.
 * Each result goes to the given QueryBack when one is passed, and is otherwise published as an SDK
 * query-skus success or fail event. The listener disposes of the helper on every branch.
 */
package com.draviza.sdk.pay;

import android.app.Activity;

import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.util.LogUtil;
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SamsungSkuQuery {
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
     * Queries Samsung In-App Purchase for information on a list of SKUs.
     *
     * @param skuIds Listing of skuIds
     * @param back   Pass in values to intercept callback data
     */
    public static void querySkus(Activity activity, String skuIds, QueryBack back) {
        // The ids are gathered into one string because getProductsDetails receives them as a
        // single comma-joined value.
        StringBuffer skuList = new StringBuffer();
        try {
            JSONArray array = new JSONArray(skuIds);
            for (int i = 0; i < array.length(); i++) {
                // A comma is placed before every id except the first, so ["a","b","c"] becomes
                // "a,b,c".
                if (skuList.length() == 0) {
                    // Each element is appended in its text form, so a numeric id 7 becomes "7".
                    skuList.append(array.get(i));
                } else {
                    skuList.append(",");
                    skuList.append(array.get(i));
                }
            }
        } catch (Exception exception) {
            // Malformed input is reported before the helper is obtained or configured.
            if (back != null) {
                back.queryFail("Input json is error");
            } else {
                EventPublisher.instance().publish(SDKEventKey.ON_QUERY_SKUS_FAIL, "Input json is error");
            }
            return;
        }
        IapHelper iapHelper = IapHelper.getInstance(activity);
        // The mode follows the boolean LogUtil returns for "galaxy.debug": true selects test mode
        // and false selects production.
        if (LogUtil.INSTANCE.logToFile(activity, "galaxy.debug")) {
            iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_TEST);
        } else {
            iapHelper.setOperationMode(HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION);
        }
        OnGetProductsDetailsListener productsDetailsListener = new OnGetProductsDetailsListener() {
            @Override
            public void onGetProducts(ErrorVo errorVo, ArrayList<ProductVo> productList) {
                // A null error object is treated as a lost connection and reported with the fixed
                // disconnect message.
                if (errorVo != null) {
                    // Only IAP_ERROR_NONE counts as success; any other code is reported with the
                    // helper's error string.
                    if (errorVo.getErrorCode() == IapHelper.IAP_ERROR_NONE) {
                        if (productList != null) {
                            //SKUDetails to JsonArray
                            JSONArray data = new JSONArray();
                            try {
                                // Each product becomes an object with the same five keys the other
                                // store queries produce; the price is stored as the helper returns
                                // it, with no micros scaling.
                                for (ProductVo skuDetails : productList) {
                                    JSONObject item = new JSONObject();
                                    item.put("skuID", skuDetails.getItemId());
                                    item.put("skuPrice", skuDetails.getItemPrice());
                                    item.put("skuTitle", skuDetails.getItemName());
                                    item.put("skuCurrencyCode", skuDetails.getCurrencyCode());
                                    item.put("skuDescription", skuDetails.getItemDesc());
                                    data.put(item);
                                }
                                // An empty product list is reported as a failure, not as an empty
                                // success.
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
                                // Disposes of the helper after a sent result, an empty result or
                                // an exception alike.
                                iapHelper.dispose();
                            }
                        } else {
                            // A success code with a null product list is still reported as a
                            // failure, using the error string.
                            if (back != null) {
                                back.queryFail(errorVo.getErrorString());
                            } else {
                                EventPublisher.instance().publish(SDKEventKey.ON_QUERY_SKUS_FAIL, errorVo.getErrorString());
                            }
                            iapHelper.dispose();
                        }
                    } else {
                        if (back != null) {
                            back.queryFail(errorVo.getErrorString());
                        } else {
                            EventPublisher.instance().publish(SDKEventKey.ON_QUERY_SKUS_FAIL, errorVo.getErrorString());
                        }
                        iapHelper.dispose();
                    }
                } else {
                    if (back != null) {
                        back.queryFail("Billing Service Disconnected");
                    } else {
                        EventPublisher.instance().publish(SDKEventKey.ON_QUERY_SKUS_FAIL, "Billing Service Disconnected");
                    }
                    iapHelper.dispose();
                }
            }
        };
        // The request starts only after the listener is built; all reporting happens inside that
        // listener.
        iapHelper.getProductsDetails(skuList.toString(), productsDetailsListener);
    }


}
