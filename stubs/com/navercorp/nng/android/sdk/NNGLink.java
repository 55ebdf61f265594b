// Stand-in for the Naver Game lounge SDK (com.navercorp.nng.android.sdk.NNGLink), not served by any registry. There
// is no lounge screen here: initModule keeps the lounge and client, startHome records (and prints) the lounge
// home it would open, and needs initModule first.
package com.navercorp.nng.android.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NNGLink {
    /** Every lounge home opened, as "loungeId clientId", in order. */
    public static final List<String> homesStarted = Collections.synchronizedList(new ArrayList<>());

    private static String loungeId;
    private static String clientId;

    public static void initModule(Activity activity, String loungeId, String clientId, String clientSecret) {
        if (activity == null) throw new IllegalArgumentException("activity is null");
        NNGLink.loungeId = loungeId;
        NNGLink.clientId = clientId;
    }

    public static void startHome(Activity activity) {
        if (loungeId == null) throw new IllegalStateException("NNGLink.initModule was not called");
        if (activity == null) throw new IllegalArgumentException("activity is null");
        String home = loungeId + " " + clientId;
        homesStarted.add(home);
        System.out.println("NNGLink startHome " + home);
    }
}
