// Stand-in for the Google Play Store's purchase screen, the one BillingService's buy intent opens. It shows the
// product's title and price and answers at once, as the Play Store answers the billing library's proxy screen: the
// user's cancel (RESPONSE_CODE 1), unless a test has marked the product paid (BillingService.markPaid): then the new
// purchase (INAPP_PURCHASE_DATA_LIST, with an empty signature).
package com.android.vending;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Google Play\n" + BillingService.shown(getIntent().getStringExtra("productId")));
        setContentView(text);
        JSONObject purchase;
        try {
            purchase = BillingService.purchase(getIntent());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Intent result = new Intent();
        if (purchase == null) {
            result.putExtras(BillingService.response(BillingService.USER_CANCELED, "The user canceled the purchase."));
            setResult(RESULT_CANCELED, result);
        } else {
            result.putExtras(BillingService.response(BillingService.OK, ""));
            result.putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Collections.singletonList(purchase.toString())));
            result.putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.singletonList("")));
            setResult(RESULT_OK, result);
        }
        finish();
    }
}
