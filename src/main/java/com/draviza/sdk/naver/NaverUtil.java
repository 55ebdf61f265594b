/*
 * Connects the host activity to the Naver SDKs. init reads three string resources by name and
 * starts the NNGLink module with them, logout ends the Naver ID login session, and startHome runs
 * init before opening the Naver home screen. logout and startHome set the encrypted-preferences
 * context first and print, rather than rethrow, any exception.
 */
package com.draviza.sdk.naver;

import android.app.Activity;

import com.navercorp.nid.NaverIdLoginSDK;
import com.navercorp.nid.oauth.EncryptedPreferences;
import com.navercorp.nng.android.sdk.NNGLink;

public class NaverUtil {

    /**
     * Resolves a string resource by name at runtime, so the values come from the host app; a
     * missing name yields id 0.
     */
    private static int getStringId(Activity activity, String idName) {
        return activity.getResources().getIdentifier(idName, "string", activity.getPackageName());
    }

    public static void init(Activity activity) {
        int clientIdId = getStringId(activity, "bbg_naver_clientId");
        String clientID = activity.getString(clientIdId);
        int clientSecretId = getStringId(activity, "bbg_naver_clientSecret");
        String clientSecret = activity.getString(clientSecretId);
        int loungeIdId = getStringId(activity, "bbg_naver_loungeId");
        String loungeId = activity.getString(loungeIdId);
        NNGLink.initModule(activity, loungeId, clientID, clientSecret);
    }

    public static void logout(Activity activity) {
        try {
            EncryptedPreferences.setContext(activity);
            NaverIdLoginSDK.INSTANCE.logout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startHome(Activity activity) {
        // init runs first, so the module is set up before the home screen opens.
        init(activity);
        try {
            EncryptedPreferences.setContext(activity);
            NNGLink.startHome(activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
