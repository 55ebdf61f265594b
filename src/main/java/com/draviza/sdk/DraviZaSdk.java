/*
 * Exposes the game-facing SDK as a lazily created singleton whose feature methods hand the
 * activity and SDKParams straight to DraviZaKotlin.INSTANCE without checks. Event wiring is the
 * only local logic. Registering and unregistering pair each game receiver with one internal
 * receiver that forwards log and user-id events, and unregistering also calls
 * DraviZaKotlin.INSTANCE.exit(). Obtain the object through defaultSdk(), because the constructor
 * is private.
 */
package com.draviza.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.model.SDKParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Single entry point for games; every call forwards to DraviZaKotlin.INSTANCE, and event receivers
 * are kept in a synchronized list.
 */
public class DraviZaSdk {

    /**
     * The synchronized wrapper lets add and remove calls from different threads run without
     * corrupting the list. List.remove drops only the first matching entry, so one unregister
     * undoes exactly one register.
     */
    private List<SDKEventReceiver> mSdkEventReceiverList = Collections.synchronizedList(new ArrayList<SDKEventReceiver>());

    /**
     * 初始化SDK
     */
    public void initSdk(Activity activity, SDKParams params) {
        DraviZaKotlin.INSTANCE.initSdk(activity, params);
    }


    /**
     * 登录
     */
    public void login(Activity context, SDKParams params) {
        DraviZaKotlin.INSTANCE.login(context, params);
    }

    /**
     * 提交角色信息
     */
    public void submitRoleData(Activity context, SDKParams params) {
        DraviZaKotlin.INSTANCE.submitRoleData(context, params);
    }

    /**
     * 获取商城商品信息
     */
    public void querySkus(Activity context, SDKParams params) {
        DraviZaKotlin.INSTANCE.querySkus(context, params);
    }

    /**
     * 购买
     */
    public void pay(Activity context, SDKParams params) {
        DraviZaKotlin.INSTANCE.pay(context, params);
    }

    /**
     * 账户切换
     */
    public void logout(Activity context, SDKParams params) {
        DraviZaKotlin.INSTANCE.logout(context, params);
    }

    /**
     * 打开客服中心
     */
    public void openCustomerService(Activity context, SDKParams params) {
        DraviZaKotlin.INSTANCE.openCustomerService(context, params);
    }

    /**
     * 打开账号中心
     */
    public void openAccountCenter(Activity context, SDKParams params) {
        DraviZaKotlin.INSTANCE.openAccountCenter(context, params);
    }

    /**
     * 弹出继承码
     */
    public void inheritances(Activity context, SDKParams params) {
        DraviZaKotlin.INSTANCE.inheritances(context, params);
    }

    /**
     * 网络检测
     */
    public void netAnalyse(final Activity context, SDKParams params) {
        DraviZaKotlin.INSTANCE.netAnalyse(context, params);
    }

    /**
     * 二维码扫描
     */
    public void qrScan(Activity activity, SDKParams params) {
        DraviZaKotlin.INSTANCE.qrScan(activity, params);
    }

    /**
     * 弹窗功能
     */
    public void popupWindows(Activity activity, SDKParams params) {
        DraviZaKotlin.INSTANCE.popupWindows(activity, params);
    }

    /**
     * 社交分享
     */
    public void share(Activity context, SDKParams params) {
        DraviZaKotlin.INSTANCE.share(context, params);
    }

    /**
     * Registering any receiver also adds the internal sdkEventReceiver, so log and user-id events
     * reach DraviZaKotlin once a game receiver exists. Calling this twice adds both entries twice.
     */
    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        mSdkEventReceiverList.add(receiver);
        mSdkEventReceiverList.add(sdkEventReceiver);
    }

    /**
     * Removes one copy of the game receiver and one of the internal receiver, and detaches both
     * from the event container so later publishes skip them. It then calls exit however many other
     * receivers are still registered.
     */
    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        mSdkEventReceiverList.remove(receiver);
        mSdkEventReceiverList.remove(sdkEventReceiver);
        receiver.detach();
        sdkEventReceiver.detach();
        DraviZaKotlin.INSTANCE.exit();
    }

    /**
     * Internal subscriber that routes event-bus logging and user-id events into DraviZaKotlin;
     * being a receiver, it joins the global container when constructed.
     */
    private SDKEventReceiver sdkEventReceiver = new SDKEventReceiver() {

        // These two overloads share a name but are picked by their @Subscribe key, not by
        // signature. Key 1001 must be published with an Activity, a String and a Bundle, and key
        // 1002 with one String, or the reflective call fails and the event is dropped.
        @Subscribe(event = SDKEventKey.ON_SDK_EVENT_LOG)
        void addEvent(Activity activity, String firebaseKey, Bundle bundle) {
            DraviZaKotlin.INSTANCE.addLogEvent(activity, firebaseKey, bundle, true);
        }

        @Subscribe(event = SDKEventKey.ON_SDK_FIREBASE_USER_ID)
        void addEvent(String userID) {
            DraviZaKotlin.INSTANCE.setUserId(userID);
        }
    };

    /**
     * Logs by a direct call instead of the event bus, passing false as the last argument where the
     * bus handler above passes true.
     */
    @Deprecated()
    public void addLogEvent(Activity activity, String firebaseKey, Bundle bundle) {
        DraviZaKotlin.INSTANCE.addLogEvent(activity, firebaseKey, bundle, false);
    }

    /**
     * The varargs array is forwarded unchanged, so the values keep the order the caller gave.
     */
    public void sendSdkEvent(int eventCode, Object... values) {
        DraviZaKotlin.INSTANCE.sendSdkEvent(eventCode, values);
    }

    public String getCurrentUserType(Activity activity) {
        return DraviZaKotlin.INSTANCE.getCurrentUserType(activity);
    }

    public String getUniqueId(Activity activity) {
        return DraviZaKotlin.INSTANCE.getUniqueId(activity);
    }

    /**
     * The JVM loads this holder class, and so builds the instance, only on the first defaultSdk()
     * call. Class initialization makes that creation thread-safe without locks.
     */
    private static class SingleInstance {
        static final DraviZaSdk instance = new DraviZaSdk();
    }

    public static DraviZaSdk defaultSdk() {
        return SingleInstance.instance;
    }

    private DraviZaSdk() {

    }
}
