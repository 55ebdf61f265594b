// Stand-in for the Google Play Store's in-app review service (com.google.android.play.core.inappreview.protocol.
// IInAppReviewService, bound by Play Core 1.9.0 through com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE), not
// served by any registry. A plain Binder answering the one call the library makes (transaction 2: package name,
// extra bundle, callback binder): it hands the callback a review flow, whose screen (ReviewActivity) ends at once,
// as the Play Store's does when it decides to show no review dialog.
package com.android.vending;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public class ReviewService extends Binder {
    private final Context context;

    public ReviewService(Context context) {
        this.context = context;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 2) return super.onTransact(code, data, reply, flags);
        // requestInAppReview(packageName, extraParams, callback)
        data.enforceInterface("com.google.android.play.core.inappreview.protocol.IInAppReviewService");
        data.readString();
        data.readTypedObject(Bundle.CREATOR);
        IBinder callback = data.readStrongBinder();
        Bundle flow = new Bundle();
        flow.putParcelable("confirmation_intent", PendingIntent.getActivity(context, 0, new Intent(context, ReviewActivity.class),
                PendingIntent.FLAG_IMMUTABLE));
        // callback.onGetLaunchReviewFlowInfo(flow)
        Parcel call = Parcel.obtain();
        try {
            call.writeInterfaceToken("com.google.android.play.core.inappreview.protocol.IInAppReviewServiceCallback");
            call.writeTypedObject(flow, 0);
            callback.transact(2, call, null, FLAG_ONEWAY);
        } finally {
            call.recycle();
        }
        return true;
    }

    /** The review flow's screen: it ends at once. */
    public static class ReviewActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_OK);
            finish();
        }
    }
}
