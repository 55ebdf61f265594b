/*
 * Hosts the Unity player activity and bridges it to native code. Unity-side code calls the public
 * methods, and results go back as JSON strings through UnityPlayer.UnitySendMessage. A pluggable
 * SDKBase object, picked by a class name in manifest meta-data, gets each lifecycle and result
 * callback after the superclass has handled it. The other methods wrap push registration, an
 * anti-cheat SDK, the store review flow, analytics, store links and a notch/safe-area probe for
 * API 27 and below. The static fields mainActivity and unityActivity are shared by all of these.
 * Most helpers read unityActivity, which only GetInstance sets, so GetInstance must run before
 * them.
 */
package com.draviza.mafia.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draviza.mafia.base.permission.PermissionUtil;
import com.draviza.sdk.analytics.BBGAnalytics;
import com.draviza.sdk.analytics.model.BBGEvent;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.netease.htprotect.HTProtect;
import com.netease.htprotect.HTProtectConfig;
import com.netease.htprotect.callback.HTPCallback;
import com.netease.htprotect.result.AntiCheatResult;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Extends UnityPlayerActivity, so the inherited mUnityPlayer view is driven directly from the
 * lifecycle overrides below.
 */
public class MainActivity extends UnityPlayerActivity {
    /**
     * Created lazily by getSDKObj or onCreate. The lifecycle overrides call it without a null
     * check, so they depend on onCreate having assigned it first.
     */
    public static SDKBase sdkBase = null;
    public final int VIVO_NOTCH = 0x00000020;//vivo 刘海屏特性标识
    /**
     * Pixel size of the default display, filled by initSize and sent as width and height in
     * GET_SAFE_AREA messages. Both are zero until initSize runs.
     */
    public int screenW, screenH;

    /**
     * Passed to RequestPermission. The system answer arrives in onRequestPermissionsResult, which
     * forwards it to sdkBase.
     */
    private final int PermissionRequestCode = 100;

    /**
     * The constructor overwrites this, so it points at the most recently constructed instance,
     * normally the one Android created.
     */
    private static MainActivity mainActivity = null;

    private static Activity unityActivity;

    /**
     * Refreshes unityActivity from UnityPlayer.currentActivity on every call. It then returns
     * mainActivity and only constructs a new instance when none exists yet.
     */
    public static MainActivity GetInstance() {
        unityActivity = UnityPlayer.currentActivity;
        if (mainActivity == null) {
            mainActivity = new MainActivity();
        }
        return mainActivity;
    }

    public MainActivity() {
        mainActivity = this;
    }

    public static SDKBase getSDKObj() {
        if (null == sdkBase) sdkBase = createSDKObj();
        return sdkBase;
    }

    /**
     * Reads the "Strawhat.SdkClassName" meta-data and builds that class with its no-argument
     * constructor. An empty or missing name gives a plain SDKBase. Uses the static mainActivity,
     * so an instance must already be constructed.
     */
    private static SDKBase createSDKObj(){
        String className="";
        try {
            ApplicationInfo ai = mainActivity.getPackageManager().getApplicationInfo(mainActivity.getPackageName(), PackageManager.GET_META_DATA);
            className = ai.metaData.getString("Strawhat.SdkClassName");
            if (className!=null && !className.equals("")) {
                Class<?> cls = Class.forName(className);
                // If the named class is missing, cannot be built, or is not an SDKBase, the
                // exception is caught below and the plain SDKBase fallback is returned.
                return (SDKBase) cls.newInstance();
            }
        } catch (Exception e) {
            Log.e("Unity", e.getMessage());
        }
        return new SDKBase();
    }
    /**
     * Reports the same API level as getSystemVersion.
     */
    public int GetAndroidVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * First tries the static PluginUtils.loadLibrary by reflection; the first argument to invoke
     * is ignored for a static method. A missing class, a missing method, or an exception thrown
     * inside it (wrapped in InvocationTargetException) falls through to System.loadLibrary.
     */
    public static void loadPluginByReflection(String name)
    {
        try
        {
            Class clazz = Class.forName("com.tencent.gcloud.plugin.PluginUtils");
            Method load = clazz.getDeclaredMethod("loadLibrary", String.class);
            load.invoke(clazz,name);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            try
            {
                // UnsatisfiedLinkError is an Error, not an Exception, so a load failure here is
                // not caught by the handler below and propagates to the caller.
                System.loadLibrary(name);
            }
            catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Keeps only the non-null permissions that are not yet granted. The system dialog is requested
     * only when at least one remains, so an empty or fully granted list does nothing.
     */
    private void RequestPermission(Activity InActivity, List<String> InPermission,int InRequestCode) {
        if(InActivity == null || InPermission == null) return;

        List<String> deniedPermissionList = new ArrayList<>();
        for(int i = 0; i < InPermission.size(); i++) {
            String permission = InPermission.get(i);
            if(permission == null) continue;
            if(ContextCompat.checkSelfPermission(InActivity.getApplicationContext(), permission)
                    != PackageManager.PERMISSION_GRANTED)
            {
                deniedPermissionList.add(permission);
            }
        }
        if(deniedPermissionList.size() > 0){
            ActivityCompat.requestPermissions(InActivity,deniedPermissionList.toArray(new String[deniedPermissionList.size()]),
                    InRequestCode);
        }
    }

    // 申请动态权限接口
    private void GCloudSDKRequestDynamicPermissions(){
        RequestPermission(this,new ArrayList<String>(),PermissionRequestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate runs first so the Unity player exists. The SDK object is then built
        // unless getSDKObj already did it. createSDKObj can read mainActivity here because the
        // constructor set it to this.
        if (null == sdkBase) sdkBase = createSDKObj();
        sdkBase.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes the player and reports focus gained. Through the onWindowFocusChanged override,
        // sdkBase sees that focus change before its own onStart.
        if (mUnityPlayer != null) {
            mUnityPlayer.resume();
            onWindowFocusChanged(true);
        }
        sdkBase.onStart();
    }

    @Override
    protected void onDestroy() {
        // The guard checks unityActivity, which only GetInstance assigns. The player views are
        // torn down before the activity itself is destroyed.
        if (unityActivity != null)
        {
            mUnityPlayer.removeAllViews();
            mUnityPlayer.quit();
        }
        super.onDestroy();
        sdkBase.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        sdkBase.onRestart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mUnityPlayer != null) {
            mUnityPlayer.resume();
            onWindowFocusChanged(true);
        }
        sdkBase.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        sdkBase.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pauses the player and reports focus lost, which also reaches sdkBase, before forwarding
        // onStop.
        if (mUnityPlayer != null) {
            mUnityPlayer.pause();
            onWindowFocusChanged(false);
        }
        sdkBase.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        sdkBase.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        sdkBase.onRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        sdkBase.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        sdkBase.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        sdkBase.onConfigurationChanged(newConfig);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Every focus change reaches sdkBase, including the ones onStart, onPause and onStop
        // generate themselves.
        sdkBase.onWindowFocusChanged(hasFocus);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // The back key never reaches super, so default back handling is skipped. Unity receives
        // {"notice":"KEY_CODE","KeyCode":4} instead, and false is returned. Every other key uses
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("notice", "KEY_CODE");
            map.put("KeyCode", keyCode);

            JSONObject jsonMap = new JSONObject(map);
            String jsonObject = jsonMap.toString();
            SendToUnity(jsonObject);
            return false;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Value captured by the last GetInstance call; null before the first call.
     */
    public static Activity getUnityActivity() { return unityActivity; }

    /**
     * Messages go to the Unity object "SdkObj" and its method "ReceiveHandler". The push and
     * anti-cheat token messages target "SDKInterface" instead.
     */
    public static void SendToUnity(String message){
        UnityPlayer.UnitySendMessage("SdkObj", "ReceiveHandler", message);
    }

    // 低版本系统（API 27 及以下）下检测刘海屏并把安全区域发给 Unity
    public void GetSafeArea() {
        boolean ret = false;
        float width = 0;
        // Does nothing on API 28 and above. Below that, the lowercased brand selects a detector. A
        // detected notch sets ret and the inset width, and the shared block at the end sends it.
        // Example: on a vivo device with a notch and density 3.0, dip2px(27) = (int)(81 + 0.5) =
        // 81, so Unity gets x = 81.
        if (getSystemVersion() <= 27){
            String brand = getDeviceBrand().toLowerCase();
            if ("huawei".equals(brand)) {
                ret = hasNotchAtHuawei(this);
                if (ret) {
                    // Uses index 1 of the returned pair, which its doc labels height. If the
                    // reflective size lookup fails, the pair is {0, 0}, so x becomes 0 even though
                    // a notch was reported.
                    width = getNotchSizeAtHuawei(this)[1];
                }
            } else if ("xiaomi".equals(brand)) {
                ret = haveNotchXiaomi();
                if (ret) {
                    // Per isGreaterMIUI10, newer builds read the notch_height dimen and older ones
                    // read the status bar height.
                    width = isGreaterMIUI10()?getNotchHeightXiaomi(this):getStatusBarHeight(this);
                }
            } else if ("vivo".equals(brand)) {
                ret = hasNotchAtVivo(this);
                if (ret) {
                    width = dip2px(this, 27);
                }
            } else if ("oppo".equals(brand)) {
                ret = hasNotchAtOPPO(this);
                if (ret) {
                    // A fixed inset of 80, used as is with no measurement.
                    width = 80;
                }
            } else {
                initSize();
                int statusBarHeight = getStatusBarHeight(this);
                // For other brands, a status bar of 80 px or more is treated as a notch and sent
                // at once with x as the bar height. ret stays false, so the block below does not
                // send a second message.
                if (statusBarHeight >= 80) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("notice", "GET_SAFE_AREA");
                    map.put("x", statusBarHeight);
                    map.put("y", 0);
                    map.put("width", screenW);
                    map.put("height", screenH);
                    JSONObject jsonMap = new JSONObject(map);
                    String jsonObject = jsonMap.toString();
                    PrintLog("其他手机低版本发送消息到unity" + jsonObject);
                    SendToUnity(jsonObject);
                }

            }
            // width is a float, so this message carries x as a float, while the branch above puts
            // in an int.
            if (ret) {
                initSize();

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("notice", "GET_SAFE_AREA");
                map.put("x", width);
                map.put("y", 0);
                map.put("width", screenW);
                map.put("height", screenH);


                JSONObject jsonMap = new JSONObject(map);
                String jsonObject = jsonMap.toString();
                PrintLog("主流品牌低版本发送消息到unity" +jsonObject);
                SendToUnity(jsonObject);
            }
        }
    }

    /**
     * 判断是否为华为的刘海屏
     */
    public boolean hasNotchAtHuawei(Context context) {
        // Loads the class through unityActivity's class loader and calls its static
        // hasNotchInScreen. Any failure, including a null unityActivity, is logged and yields
        // false, because the finally block returns ret.
        boolean ret = false;
        try {
            ClassLoader cl = unityActivity.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("Notch", "hasNotchAtHuawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("Notch", "hasNotchAtHuawei NoSuchMethodException");
        } catch (Exception e) {
            Log.e("Notch", "hasNotchAtHuawei Exception");
        } finally {
            return ret;
        }
    }


    /**
     * 获取刘海尺寸：width、height
     *
     * @return 0：width   1：height
     */
    public int[] getNotchSizeAtHuawei(Context context) {
        // Defaults to {0, 0}. Because the return sits in finally, any exception or error thrown by
        // the reflective call is discarded and the default is returned.
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = unityActivity.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("Notch", "getNotchSizeAtHuawei ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("Notch", "getNotchSizeAtHuawei NoSuchMethodException");
        } catch (Exception e) {
            Log.e("Notch", "getNotchSizeAtHuawei Exception");
        } finally {
            return ret;
        }
    }


    /**
     * 判断vivo是否有刘海屏
     */
    public boolean hasNotchAtVivo(Context context) {
        // Calls the static FtFeature.isFeatureSupport with VIVO_NOTCH. As in the other reflective
        // probes, every failure is logged and returns false.
        boolean ret = false;
        try {
            ClassLoader cl = unityActivity.getClassLoader();
            Class FtFeature = cl.loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            ret = (boolean) get.invoke(FtFeature, VIVO_NOTCH);
        } catch (ClassNotFoundException e) {
            Log.e("Notch", "hasNotchAtVivo ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e("Notch", "hasNotchAtVivo NoSuchMethodException");
        } catch (Exception e) {
            Log.e("Notch", "hasNotchAtVivo Exception");
        } finally {
            return ret;
        }
    }


    /**
     * 判断OPPO是否有刘海屏
     */
    public boolean hasNotchAtOPPO(Context context) {
        // Needs unityActivity to be set; a null value throws here, since nothing is caught.
        return unityActivity.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    /**
     * 判断小米是否有刘海屏
     */
    public boolean haveNotchXiaomi() {
        // Reads the property through getProperty with a default of 0. Only the value 1 counts as a
        // notch, so a missing property means no notch.
        int result = getProperty("ro.miui.notch", 0);
        return result == 1;
    }


    /**
     * 获取小米刘海高度
     */
    public int getNotchHeightXiaomi(Context context){
        // The dimen is looked up by name in the "android" package. An id of 0 means it is absent,
        // and the status bar height is used instead.
        int resourceId = unityActivity.getResources().
                getIdentifier("notch_height","dimen", "android");
        if (resourceId > 0) {
            return unityActivity.getResources().getDimensionPixelSize(resourceId);
        }
        return getStatusBarHeight(context);
    }

    // 状态栏高度
    public int getStatusBarHeight(Context context){

        // Returns 0 when the dimen is absent. GetSafeArea's other-brands branch then stays under
        // the 80 threshold and sends nothing.
        int resourceId = unityActivity.getResources().
                getIdentifier("status_bar_height","dimen", "android");
        if (resourceId > 0) {
            return unityActivity.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * 通过MIUI版本号判断是否大于MIUI10
     */
    public boolean isGreaterMIUI10() {
        // The property text must be numeric. An empty or null value makes parseLong throw
        // NumberFormatException, which propagates out of GetSafeArea. Any value at or above the
        // fixed threshold counts as newer.
        return Long.parseLong(checkMIUI()) >= 1529942400;
    }
    public String checkMIUI(){
        String myPhoneBrand = Build.MANUFACTURER;
        String myPhoneModel = Build.MODEL;
        return getSystemProperty("ro.miui.version.code_time");
    }
    /**
     * 通过 getprop 读取系统属性
     */
    public String getSystemProperty(String key) {
        String line;
        BufferedReader input = null;
        try {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + key);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException e) {
            return null;
        } finally {
            if(input != null){
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return line;
    }

    public int getSystemVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    public String getDeviceBrand() {
        return Build.BRAND;
    }

    /**
     * android 原生自带SystemProperties，与系统紧密结合，隐藏了api
     * 只能通过反射访问，可直接获取生产测试阶段的一些系统参数，或者隐藏信息
     * 该工具类可通过反射访问隐藏api SystemProperties 获取一些配置
     * 调用SystemProperties getInt方法
     */
    public int getProperty(String key, int defValue) {
        // Calls the hidden SystemProperties.getInt through reflection. Any exception or other
        // throwable yields defValue.
        try{
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method getInt = SystemProperties.getMethod("getInt", String.class, int.class);
            return (int) getInt.invoke(SystemProperties, key, defValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
        catch (Throwable e) {
        }
        return defValue;
    }


    /**
     * Reads the default display through unityActivity and stores its pixel size in screenW and
     * screenH for the safe-area messages.
     */
    public void initSize() {
        DisplayMetrics dm = new DisplayMetrics();
        unityActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        this.screenW = dm.widthPixels;
        this.screenH = dm.heightPixels;
        PrintLog("screenW:" + screenW + "screenH:" + screenH);
    }

    /**
     * Converts dp to px and rounds to the nearest pixel by adding 0.5 before truncating. Example:
     * 27 dp at density 2.75 gives 74.25 + 0.5 = 74.75, which becomes 74.
     */
    public int dip2px(Context context, float dpValue) {
        final float scale = unityActivity.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public void PrintLog(String msg) {
        Log.d("安全区域调试", msg);
    }



    // 跳转权限管理
    public void gotoPermissionPage() {
        PermissionUtil.gotoAppSettingPage();
    }
    public void RequestPermissions(String data) {
        PermissionUtil.RequestPermissions(data);
    }

    public void EnableDebug()
    {
        XGPushConfig.enableDebug(this,true);
    }

    public void RegisterPush()
    {
        // Enables vendor push channels before registering. On success, Unity's "SDKInterface" gets
        // REGISTER_TPNS_TOKEN with the token text. A failure is only logged, so Unity hears
        // nothing.
        XGPushConfig.enableOtherPush(this, true);
        XGPushManager.registerPush(this, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.d("TPush", "注册成功，设备token为：" + data);
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("notice", "REGISTER_TPNS_TOKEN");
                map.put("token", data.toString());

                JSONObject jsonMap = new JSONObject(map);
                String jsonObject = jsonMap.toString();
                UnityPlayer.UnitySendMessage("SDKInterface", "ReceiveHandler", jsonObject);
            }
            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.d("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
            }
        });
    }

    public void UnRegisterPush()
    {
        // Both outcomes are only logged; Unity is not told the result.
        XGPushManager.unregisterPush(getApplicationContext(), new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.d("TPush", "反注册成功");
            }
            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.d("TPush", "反注册失败，错误码：" + errCode + "," + "错误信息：" + msg);
            }
        });
    }

    /**
     * Sends the whole string as one account of type UNKNOWN. The result is only logged.
     */
    public void UpsertAccounts(String accounts)
    {
        // 推送接口回调
        XGIOperateCallback upsertAccountsCallback = new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                Log.i("TPush", "onSuccess, data:" + data + ", flag:" + flag);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                Log.w("TPush", "onFail, data:" + data + ", code:" + errCode + ", msg:" + msg);
            }
        };
        // 创建账号列表
        List<XGPushManager.AccountInfo> accountInfos = new ArrayList<>();
        // 生成账号并加入列表
        accountInfos.add(new XGPushManager.AccountInfo(XGPushManager.AccountType.UNKNOWN.getValue(), accounts));
        // 调用账号补充接口
        XGPushManager.upsertAccounts(this, accountInfos, upsertAccountsCallback);

    }

    public void ClearAccounts()
    {
        XGPushManager.clearAccounts(getApplicationContext());
    }

    /**
     * Business id used by HTProtectGetToken and HTProtectSetRoleInfo. The product id below is
     * passed to HTProtect.init. Both are public static, so callers can assign them before
     * OpenHTProtect runs.
     */
    public static String HT_BUSINESS_ID = "YOUR_HT_BUSINESS_ID";
    public static String HT_PRODUCT_ID = "YOUR_HT_PRODUCT_ID";

    public void OpenHTProtect()
    {
        // Server type 3 and the product id go to HTProtect.init. The callback only logs its code
        // and message.
        HTProtectConfig  config = new  HTProtectConfig();
        config.setServerType(3);
        HTPCallback callback = new HTPCallback() {
            @Override
            public void onReceive(int errorCode, String message) {
                Log.d("HTProtect","code is:"+errorCode+" String is:"+message);
            }
        };
        //网易易盾分配的产品id，注意串中间不能有减号
        //启动sdk
        HTProtect.init(this, HT_PRODUCT_ID, callback,config);
    }

    public void OpenHTProtectHeartBeat()
    {
    }

    public void HTProtectGetToken()
    {
        // getToken runs on a new thread with a timeout argument of 3*1000. Code 200 sends the
        // token, and any other code sends an empty string. Unity can tell failure only by that
        // empty token in the INFO_TYPE_HEARTBEAT message to "SDKInterface".
        new Thread(new Runnable() {
            @Override
            public void run() {
                AntiCheatResult tokenResult = HTProtect.getToken(3*1000,HT_BUSINESS_ID);
                HashMap<String, Object> map = new HashMap<String, Object>();

                map.put("notice", "INFO_TYPE_HEARTBEAT");
                if (tokenResult.code == 200)
                {map.put("token", tokenResult.token);}
                else
                {map.put("token", "");}

                JSONObject jsonMap = new JSONObject(map);
                String jsonObject = jsonMap.toString();
                UnityPlayer.UnitySendMessage("SDKInterface", "ReceiveHandler", jsonObject);

            }
        }).start();
    }

    public void HTProtectInfoCheck()
    {
        String sRet = "";
        // Sends each RequestCmdID value to ioctl in turn. The answers are only logged, never sent
        // to Unity.
        sRet = HTProtect.ioctl(RequestCmdID.Cmd_GetEmulatorName.value,"");
        Log.i("---Cmd_GetEmulatorName",sRet);
        sRet = HTProtect.ioctl(RequestCmdID.Cmd_IsRootDevice.value,"");
        Log.i("---Cmd_IsRootDevice",sRet);
        sRet = HTProtect.ioctl(RequestCmdID.Cmd_GetHTPVersion.value,"");
        Log.i("---Cmd_GetHTPVersion",sRet);
        sRet = HTProtect.ioctl(RequestCmdID.Cmd_GetEncHTPVersion.value,"");
        Log.i("---Cmd_GetEncHTPVersion",sRet);
    }

    public void HTProtectSetRoleInfo(String jsonStr)
    {
        if (jsonStr == null)
            return;
        // Missing keys come back as null strings. serverId goes through Integer.parseInt, which
        // throws NumberFormatException when it is missing or not numeric, and then setRoleInfo is
        // never called.
        JSONObject data = JSON.parseObject(jsonStr);
        String roleId = data.getString("roleId");
        String roleName = data.getString("roleName");
        String roleAccount = data.getString("roleAccount");
        String roleServer = data.getString("roleServer");
        String serverId = data.getString("serverId");
        String gameJson = data.getString("gameJson");

        HTProtect.setRoleInfo(MainActivity.HT_BUSINESS_ID, roleId, roleName, roleAccount, roleServer, Integer.parseInt(serverId), gameJson);
    }

    private void gotoAppStore(String Url)
    {
        String packageName = "";
        String url="";
        String getAppKey = "";
        //Get store type from string resources
        String MTAppStoreType = getStringByName(this,"store_type");

        //Set packageName
        switch (MTAppStoreType)
        {
            case "google":
                packageName = "com.android.vending";
                break;
            case "360":
                packageName = "com.qihoo.appstore";
                break;
            case "baidu":
                packageName = "com.baidu.appsearch";
                break;
            case "wandoujia":
                packageName = "com.wandoujia.phoenix2";
                break;
            case "91shoujizhushou":
                packageName = "com.dragon.android.pandaspace";
                break;
            case "xiaomi":
                packageName = "com.xiaomi.market";
                break;
            case "yingyongbao":
                packageName = "com.tencent.android.qqdownloader";
                break;
            case "qqshoujiguanjia":
                packageName = "com.tencent.qqpimsecure";
                break;
            case "huawei":
                packageName = "com.huawei.appmarket";
                break;
            case "oppo":
                packageName = "com.oppo.market";
                break;
            case "vivo":
                packageName = "com.bbk.appstore";
                break;
            case "jifeng":
                packageName = "com.mappn.gfan";
                break;
            case "zhongxing":
                packageName = "zte.com.market";
                break;
            case "pp":
                packageName = "com.pp.assistant";
                break;
            case "lianxiang":
                packageName = "com.lenovo.leos.appstore";
                break;
            case "anzhi":
                packageName = "com.hiapk.marketpho";
                break;
            case "yingyonghui":
                packageName = "com.yingyonghui.market";
                break;
            case "onestore":
                packageName = "";
                getAppKey = getStringByName(this,"store_key");
                break;
            case "samsung":
                packageName = "";
                break;
        }

        try
        {
            String appId = getUnityActivity().getPackageName();
            //---------------------------------------------------------------------
            if(MTAppStoreType.equals("onestore")) url = "onestore://common/product/"+ getAppKey;
            else if(MTAppStoreType.equals("samsung")) url = "samsungapps://productdetail/" + appId;
            else
                url = "market://details?id="+appId;
            Intent intent = new Intent("android.intent.action.VIEW",Uri.parse(url));
            if(!packageName.isEmpty())
                intent.setPackage(packageName);
            // NEW_TASK lets the start happen from the Unity activity. A failure such as no app
            // handling the URL is caught and printed below.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getUnityActivity().startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //Google Review
    public void AppStoreReview()
    {
        // Two steps: requestReviewFlow, then launchReviewFlow with the ReviewInfo only if the
        // request succeeds. GetInstance supplies the activity and also refreshes unityActivity.
        // Both outcomes are only logged.
        ReviewManager manager = ReviewManagerFactory.create(this);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>()
        {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task)
            {
                if (task.isSuccessful())
                {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(MainActivity.GetInstance(), reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>()
                    {
                        @Override
                        public void onComplete(@NonNull Task<Void> task)
                        {
                            if(task.isComplete())
                            {
                                Log.d("DraviZa", "AppStoreReview finished");
                            }
                        }
                    });
                }
                else
                {
                    // There was some problem, log or handle the error code.
                    String ex;
                    if(task.getException() != null)ex = "AppStoreReview failed!" + task.getException().getMessage();
                    else ex = "AppStoreReview failed!";

                    Log.e("DraviZa", ex);
                }
            }
        });
    }

    //BBGAnalytics
    public void InitBBGAnalytics(String json)
    {
        Log.i("-------------------","InitBBGAnalytics:" + json);
        try
        {
            // clientVersion and serverVersion default to "0" when absent. Malformed JSON is
            // caught, and initConfig is not called.
            org.json.JSONObject rObject = new org.json.JSONObject(json);
            String clientVersion = "0",serverVersion = "0";
            if (rObject.has("clientVersion"))clientVersion = rObject.getString("clientVersion");
            if (rObject.has("serverVersion")) serverVersion = rObject.getString("serverVersion");
            BBGAnalytics.INSTANCE.initConfig(this,clientVersion , serverVersion , "", "DraviZa_ASIA");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
    public void BBGLogin()
    {

    }

    public static String BBGGetEnv() {
        // Returns the environment string directly; the map built below is not returned.
        String deviceInfo = BBGAnalytics.INSTANCE.getEnvironment();
        Log.i("-------------------", deviceInfo);
        HashMap<String, String> map = new HashMap<>();
        map.put("notice","BBG_ANALYTICS_DEVICEINFO_RETURN");
        map.put("info", deviceInfo);
        return deviceInfo;
    }

    public void BBGAnalytics(String json) {
        Log.i("-------------------","BBGAnalytics" + json);
        org.json.JSONObject rObject = null;
        try {
            rObject = new org.json.JSONObject(json);
            String category = rObject.optString("category", "");
            // An event without a category is dropped without uploading. The other fields default
            // to "". The event is traced and then uploaded.
            if (category.isEmpty()) {
                return;
            }
            String eventName = rObject.optString("eventName", "");
            String playerId = rObject.optString("playerId", "");
            String serverId = rObject.optString("serverId", "");
            String roleId = rObject.optString("roleId", "");
            String roleName = rObject.optString("roleName", "");
            String roleProperties = rObject.optString("roleProperties", "");
            String cpExtProps = rObject.optString("cpExtProps", "");
            BBGEvent bbgEvent = new BBGEvent().create(category, eventName, playerId, serverId, roleId, roleName, roleProperties, cpExtProps);
            String event = BBGAnalytics.INSTANCE.trace(bbgEvent);
            BBGAnalytics.INSTANCE.uploadToBBG(event);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Scans the nested classes of <packageName>.R for a simple name after '$' that matches; for
     * example, "com.x.R$string" matches "string". It then reads the static int field called name.
     * Any failure returns 0.
     */
    public static int getResourceIDByName(String packageName, String classname, String name) {
        int id = 0;
        try {
            Class<?>[] classes = Class.forName(packageName + ".R").getClasses();
            Class<?> destindationClass = null;
            for (int i = 0; i < classes.length; ++i)
            {
                if (classes[i].getName().split("\\$")[1].equals(classname))
                {
                    destindationClass = classes[i];
                    break;
                }
            }
            if (destindationClass != null)
                id = destindationClass.getField(name).getInt(destindationClass);
        } catch (Exception e) {}
        return id;
    }
    public static String getStringByName(Activity InActivity,String InStringName)
    {
        String rValue = "";
        int resID = getResourceIDByName(InActivity.getPackageName(), "string", InStringName);
        // An id of 0 means not found, so the caller gets "" rather than an exception.
        if (resID != 0)
            rValue = InActivity.getString(resID);
        return rValue;
    }

    /**
     * Command numbers passed to HTProtect.ioctl in HTProtectInfoCheck.
     */
    public enum RequestCmdID {
        Cmd_GetEmulatorName(1),
        Cmd_IsRootDevice(2),
        Cmd_GetHTPVersion(7),
        Cmd_GetEncHTPVersion(9);

        public int value;

        RequestCmdID(int value) {
            this.value = value;
        }
    }
}
