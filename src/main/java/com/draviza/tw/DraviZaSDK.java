/*
 * Bridges the Unity game and the DraviZa platform SDK. Unity calls arrive as strings, usually
 * JSON, which are mapped into SDKParams and passed to DraviZaSdk.defaultSdk() along with
 * MainActivity's instance. SDK results come back asynchronously to the anonymous receiver, which
 * packs each one into a JSON object with a numeric eventKey and pushes it to Unity through
 * MainActivity.SendToUnity. Analytics events fan out to Firebase and AppsFlyer through DraviZaBI,
 * and a one-time show_login record goes to BBGAnalytics.
 */
package com.draviza.tw;

import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.draviza.mafia.base.MainActivity;
import com.draviza.mafia.base.SDKBase;
import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.analytics.BBGAnalytics;
import com.draviza.sdk.analytics.model.BBGEvent;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.model.BBGLanguage;
import com.draviza.sdk.model.SDKParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DraviZaSDK extends SDKBase {

    /**
     * Shared by the login success and failure handlers, so only the first login outcome on this
     * instance produces a show_login record; nothing in this class resets it.
     */
    boolean isBILogin = false;
    /**
     * Each handler is bound to one SDK event key and builds a fresh JSON message for Unity. Each
     * one catches every exception, so a failed build or send only prints a stack trace and Unity
     * receives nothing.
     */
    SDKEventReceiver sdkEventReceiver = new SDKEventReceiver() {
        @Subscribe(event = SDKEventKey.ON_INIT_SUCCESS)
        void onSdkInitSuccess() {
            Log.d("[DraviZaSDK]", "初始化成功");

            try {
                JSONObject jobj = new JSONObject();
                // eventKey 1 tells Unity that init succeeded; the failure handler sends 2 and
                // drops the SDK's message after logging it.
                jobj.put("eventKey", 1);
                MainActivity.SendToUnity(jobj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Subscribe(event = SDKEventKey.ON_INIT_FAILED)
        void onSdkInitFailed(String msg) {
            Log.e("[DraviZaSDK]", "初始化失败");

            try {
                JSONObject jobj = new JSONObject();
                jobj.put("eventKey", 2);
                MainActivity.SendToUnity(jobj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Subscribe(event = SDKEventKey.ON_PAY_FAIL)
        void onSdkPayFail(int code, String msg) {
            Log.e("[DraviZaSDK]", "支付失败:" + msg);
            try {
                JSONObject jobj = new JSONObject();
                // Pay failure is the only pay outcome that forwards the SDK's code and message;
                // success (7) and cancel (8) send only the key.
                jobj.put("eventKey", 9);
                jobj.put("code", code);
                jobj.put("message", msg);
                MainActivity.SendToUnity(jobj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Subscribe(event = SDKEventKey.ON_PAY_CANCEL)
        void onSdkPayCancel() {
            Log.d("[DraviZaSDK]", "支付取消");
            try {
                JSONObject jobj = new JSONObject();
                jobj.put("eventKey", 8);
                MainActivity.SendToUnity(jobj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Subscribe(event = SDKEventKey.ON_PAY_SUCCESS)
        void onSdkPaySuccess() {
            Log.d("[DraviZaSDK]", "支付成功");
            try {
                JSONObject jobj = new JSONObject();
                jobj.put("eventKey", 7);
                MainActivity.SendToUnity(jobj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        @Subscribe(event = SDKEventKey.ON_LOGIN_SUCCESS)
        void onSdkLoginSuccess(String userUid, String token) {
            Log.d("[DraviZaSDK]", "登录成功");

            try {
                JSONObject jobj = new JSONObject();
                jobj.put("eventKey", 4);
                jobj.put("token", token);
                jobj.put("userUid", userUid);
                MainActivity.SendToUnity(jobj.toString());


                // Report the first login screen result once
                if(isBILogin == false){
                   isBILogin = true;

                   // Success puts the user id in the third create argument; the failure path below
                   // sends the same show_login event with an empty id.
                   String bi_show_login_json = BBGAnalytics.INSTANCE.trace(new BBGEvent()
                           .create("general", "show_login", userUid, "", "", "", "{}", "{}"));
                   BBGAnalytics.INSTANCE.uploadToBBG(bi_show_login_json);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Subscribe(event = SDKEventKey.ON_LOGIN_FAILED)
        void onSdkLoginFailed(String msg) {
            Log.e("[DraviZaSDK]", "登录失败：" + msg);

            try {
                JSONObject jobj = new JSONObject();
                jobj.put("eventKey", 5);
                jobj.put("message", msg);
                MainActivity.SendToUnity(jobj.toString());


                // Report the first login screen result once
                if(isBILogin == false){
                    isBILogin = true;

                    String bi_show_login_json = BBGAnalytics.INSTANCE.trace(new BBGEvent()
                            .create("general", "show_login", "", "", "", "", "{}", "{}"));
                    BBGAnalytics.INSTANCE.uploadToBBG(bi_show_login_json);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Subscribe(event = SDKEventKey.ON_LOGOUT_SUCCESS)
        void onSdkLogoutSuccess() {
            Log.d("[DraviZaSDK]", "登出成功");

            try {
                JSONObject jobj = new JSONObject();
                jobj.put("eventKey", 13);
                MainActivity.SendToUnity(jobj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Subscribe(event = SDKEventKey.ON_LOGOUT_FAILED)
        void onSdkLogoutFailed(String message) {
            Log.d("[DraviZaSDK]", "登出失败: " + message);

            try {
                JSONObject jobj = new JSONObject();
                jobj.put("eventKey", 14);
                // Unlike login failure, the logout failure message is only logged and is not sent
                // to Unity.
                MainActivity.SendToUnity(jobj.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    @Subscribe(event = SDKEventKey.ON_QUERY_SKUS_SUCCESS)
    void onSdkQuerySkusSuccess(String skuDetails) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("eventKey", 3001);
            // skuDetails must be JSON array text; otherwise the JSONArray constructor throws, the
            // catch prints it, and Unity gets no 3001 message at all.
            jsonData.put("products", new JSONArray(skuDetails));
            MainActivity.SendToUnity(jsonData.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(event = SDKEventKey.ON_QUERY_SKUS_FAIL)
    void onSdkQuerySkusFail(String msg) {
        Log.d("[DraviZaSDK]", "查询失败: " + msg);

        try {
            JSONObject jobj = new JSONObject();
            jobj.put("eventKey", 3002);
            // The failure callback carries no SDK code, so -1 is always sent.
            jobj.put("code", -1);
            jobj.put("message", msg);
            MainActivity.SendToUnity(jobj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
};

    /**
     * Registers the receiver before initSdk, so the init outcome (eventKey 1 or 2) has a listener
     * when it is dispatched. It then logs an app-open event through DraviZaBI with one event name
     * per analytics service; because there is no roleInfo key, the role fields stay empty.
     */
    @Override
    public void onCreate(Bundle saveInstanceState) {
        // 加入SDK回調
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(sdkEventReceiver);
        // 初始化
        DraviZaSdk.defaultSdk().initSdk(MainActivity.GetInstance(), null);
        // 傳遞APP_OPEN事件參數
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("facebook_event_name", "fb_mobile_activate_app");
            jobj.put("firebase_event_name", "session_start");
            jobj.put("af_event_name", "af_app_opened");

            DraviZaBI(jobj.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // 移除SDK回調
        DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(sdkEventReceiver);
        sdkEventReceiver = null;
    }

    /**
     * The data argument is ignored; the outcome returns through the receiver as eventKey 4 with
     * userUid and token, or 5 with a message.
     */
    @Override
    public void Login(String data) {
        // 呼叫SDK登入方法
        DraviZaSdk.defaultSdk().login(MainActivity.GetInstance(), null);
    }

    /**
     * The data argument is ignored; the result returns through the receiver as eventKey 13 or 14.
     */
    @Override
    public void Logout(String data) {

        DraviZaSdk.defaultSdk().logout(MainActivity.GetInstance(), null);
    }

    /**
     * Expects the camelCase keys roleId, roleName, roleLevel, zoneId and zoneName and renames them
     * to the SDK's snake_case keys. getString throws on any missing key, so one absent field means
     * no role data is submitted.
     */
    @Override
    public void SubmitExtendData(String data) {

        try {
            JSONObject json = new JSONObject(data);
            SDKParams params = new SDKParams();
            params.put("role_id", json.getString("roleId"));
            params.put("role_name", json.getString("roleName"));
            params.put("role_level", json.getString("roleLevel"));
            params.put("zone_id", json.getString("zoneId"));
            params.put("zone_name", json.getString("zoneName"));

            DraviZaSdk.defaultSdk().submitRoleData(MainActivity.GetInstance(), params);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads upper-case keys and fixes pay_way to google. callback_info is the zone id, a bar, then
     * the role id, so zone 3 and role 1001 give 3|1001. Any missing key aborts before pay is
     * called; results arrive as eventKey 7, 8 or 9.
     */
    @Override
    public void Pay(String data) {
        try {
            JSONObject json = new JSONObject(data);
            SDKParams params = new SDKParams();
            params.put("role_id", json.getString("STRING_ROLE_ID"));
            params.put("role_name", json.getString("STRING_ROLE_NAME"));
            params.put("zone_id", json.getString("STRING_ZONE_ID"));
            params.put("zone_name", json.getString("STRING_ZONE_NAME"));

            params.put("pay_way", "google");
            params.put("product_id", json.getString("PRODUCT_ID"));
            params.put("cp_order_id", json.getString("CP_ORDER_ID"));
            params.put("callback_info", json.getString("STRING_ZONE_ID") + "|" + json.getString("STRING_ROLE_ID"));
            params.put("notify_url", json.getString("NOTIFY_URL"));

            DraviZaSdk.defaultSdk().pay(MainActivity.GetInstance(), params);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Calls pay with only a purchase_fix flag and no product or role fields.
     */
    public void PurchaseFix() {
        SDKParams params = new SDKParams();
        params.put("purchase_fix", "true");
        DraviZaSdk.defaultSdk().pay(MainActivity.GetInstance(), params);
    }

    /**
     * Behaves exactly like OpenCustomer under a second name.
     */
    public void OpenCustomerService(String data) {
        OpenCustomer(data);
    }

    /**
     * Null or empty data opens customer service without params. Otherwise the four role keys are
     * required, and a missing one means the page is not opened. expand is optional and defaults to
     * an empty string.
     */
    @Override
    public void OpenCustomer(String data) {
        if(data != null && !data.isEmpty()){
            try {
                JSONObject json = new JSONObject(data);
                SDKParams params = new SDKParams();
                params.put("role_id", json.getString("roleId"));
                params.put("role_name", json.getString("roleName"));
                params.put("zone_id", json.getString("serverId"));
                params.put("zone_name", json.getString("serverName"));

                params.put("faq_expand", json.optString("expand", ""));

                DraviZaSdk.defaultSdk().openCustomerService(MainActivity.GetInstance(), params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            DraviZaSdk.defaultSdk().openCustomerService(MainActivity.GetInstance(), null);
        }
    }

    /**
     * The data argument is ignored.
     */
    public void OpenUserCenter(String data) {
        DraviZaSdk.defaultSdk().openAccountCenter(MainActivity.GetInstance(), null);
    }

    /**
     * Adds the label to the Crashlytics log that accompanies crash reports.
     */
    public void SendLogToFirebase(String label)
    {
        FirebaseCrashlytics.getInstance().log(label);
    }

    /**
     * Fans one JSON event description out to Firebase and AppsFlyer. All three event-name keys
     * must be present, and if roleInfo exists it must hold roleId, roleName, serverId and
     * serverName. A JSONException at any point stops parsing, keeps what was read so far and empty
     * strings for the rest, and sending still continues.
     */
    public void DraviZaBI(String data)
    {
            String firebase_event_name = "";
            String af_event_name = "";

            String roleId = "";
            String roleName = "";
            String serverId = "";
            String serverName = "";

            try {
            JSONObject jobj = new JSONObject(data);

                // Required key, read only so that a missing one aborts parsing
                jobj.getString("facebook_event_name" );
                firebase_event_name = jobj.getString("firebase_event_name" );
                af_event_name =  jobj.getString("af_event_name" );

                if(jobj.has("roleInfo")) {
                    // roleInfo is read with getString and parsed again as its own JSON object.
                    JSONObject subjobj = new JSONObject(jobj.getString("roleInfo"));
                    roleId =  subjobj.getString("roleId" );
                    roleName = subjobj.getString("roleName");
                    serverId = subjobj.getString("serverId");
                    serverName = subjobj.getString("serverName");



                }

        } catch (JSONException e) {
            e.printStackTrace();
        }

            //for Firebase
            Bundle FireData = new Bundle();
            FireData.putString("roleId" , roleId);
            FireData.putString("roleName" , roleName);
            FireData.putString("serverId" , serverId);
            FireData.putString("serverName" , serverName);
            // Firebase logging is skipped when no event name was parsed or when Google Play
            // services are unavailable on the device.
            if(!firebase_event_name.isEmpty()) {
                int playServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(MainActivity.GetInstance());
                if (playServicesAvailable == ConnectionResult.SUCCESS) {
                    FirebaseAnalytics.getInstance(MainActivity.GetInstance()).logEvent(firebase_event_name, FireData);
                }
            }

            //for AF
            Map<String, Object> AFData = new HashMap<String,Object>();

            // Copy the bundle values into the AF map
            for (String key: FireData.keySet()){
                // The loop copies the four role entries; the empty-string default only applies if
                // a key held no string.
                AFData.put(key, FireData.getString(key,""));

            }

            // Runs whether or not the Firebase branch logged anything.
            AppsFlyerLib.getInstance().logEvent(MainActivity.GetInstance(), af_event_name, AFData);

        }

    @Override
    public void RequestShopInfo(String data){
        // data goes unchanged into product_id; the SDK answers through the receiver with eventKey
        // 3001 and a product array, or 3002 with code -1.
        SDKParams SDKSkus = new SDKParams();
        SDKSkus.put("product_id", data);
        DraviZaSdk.defaultSdk().querySkus(MainActivity.GetInstance(), SDKSkus);
    }

    /**
     * Codes are matched exactly and case-sensitively, so null or any other code, such as lowercase
     * cn, leaves the current language as it is. EN maps to US English and KR to Korean.
     */
    public void SetLanguage(String lang) {
        if ("CN".equals(lang)) {
            BBGLanguage.INSTANCE.setLanguage(Locale.SIMPLIFIED_CHINESE);
        } else if ("TW".equals(lang)) {
            BBGLanguage.INSTANCE.setLanguage(Locale.TRADITIONAL_CHINESE);
        } else if ("JP".equals(lang)) {
            BBGLanguage.INSTANCE.setLanguage(Locale.JAPANESE);
        } else if ("EN".equals(lang)) {
            BBGLanguage.INSTANCE.setLanguage(Locale.US);
        } else if ("KR".equals(lang)) {
            BBGLanguage.INSTANCE.setLanguage(Locale.KOREA);
        }
    }

    /**
     * Works like OpenCustomer, except expand is not read and faq_expand is always set to a JSON
     * object whose navigation_to is submit_feedback.
     */
    public void GotoFeedback(String data)
    {
        if(data != null && !data.isEmpty()) {
            try {
                JSONObject json = new JSONObject(data);
                SDKParams params = new SDKParams();
                params.put("role_id", json.getString("roleId"));
                params.put("role_name", json.getString("roleName"));
                params.put("zone_id", json.getString("serverId"));
                params.put("zone_name", json.getString("serverName"));
                // Open the customer service directly on the feedback page
                JSONObject faqExpandObj = new JSONObject();
                faqExpandObj.put("navigation_to", "submit_feedback");

                params.put("faq_expand", faqExpandObj.toString());

                DraviZaSdk.defaultSdk().openCustomerService(MainActivity.GetInstance(), params);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            DraviZaSdk.defaultSdk().openCustomerService(MainActivity.GetInstance(), null);
        }
    }

    /**
     * Requests review info and launches the in-app review flow on MainActivity only if that
     * request succeeds; a failed request is logged with its exception message.
     */
    public void GoogleStoreReview()
    {
        ReviewManager manager = ReviewManagerFactory.create(MainActivity.GetInstance());
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                manager.launchReviewFlow(MainActivity.GetInstance(), reviewInfo).addOnCompleteListener(task1 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                    if(task1.isComplete()){
                        Log.d("googleReviewRee:","Success");
                    }
                });
            } else {
                // getException() is non-null on a failed task, but its message may be null, which
                // Log.d rejects, so it is logged as text.
                Log.d("googleReviewRee:",String.valueOf(task.getException().getMessage()));
            }
        });
    }

    /**
     * Starts the SDK's QR scan with no params.
     */
    public void QrScanLogin()
    {
        DraviZaSdk.defaultSdk().qrScan(MainActivity.GetInstance(),null);
    }
}
