package com.draviza.sdk.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import com.draviza.mafia.base.UnityHostTestBase;
import com.draviza.sdk.BbgSocialActivity;
import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.model.SDKParamKey;
import com.draviza.sdk.model.SDKParams;
import com.draviza.sdk.model.SocialAction;
import com.facebook.FacebookActivity;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.internal.NativeProtocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

/**
 * DraviZaSdk.share with the real Facebook share dialog (ShareDialog is in facebook-common 9.1.1). Facebook is absent:
 * the dialog's screen (FacebookActivity) is started, and its answer (as FacebookActivity sets it) is handed back.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest extends UnityHostTestBase {
    private final List<Integer> events = new ArrayList<>();
    private final SDKEventReceiver game = new SDKEventReceiver() {
        @Subscribe(event = SDKEventKey.ON_FACEBOOK_SHARE_SUCCESS)
        void shared() {
            events.add(SDKEventKey.ON_FACEBOOK_SHARE_SUCCESS);
        }

        @Subscribe(event = SDKEventKey.ON_FACEBOOK_SHARE_FAILED)
        void failed() {
            events.add(SDKEventKey.ON_FACEBOOK_SHARE_FAILED);
        }
    };
    private BbgSocialActivity screen;

    /** What Android does at install and at start: the manifest's INTERNET granted, its Facebook provider run. */
    @Before
    public void installed() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    @After
    public void detach() {
        game.detach();
    }

    /** The game shares a link; Facebook's share dialog opens with it. */
    private IntentForResult shareDialog() {
        SDKParams params = new SDKParams();
        params.put(SDKParamKey.SOCIAL_ACTION, SocialAction.ACTION_FACEBOOK_SHARE);
        params.put(SDKParamKey.FACEBOOK_SHARE_CONTENT_URL, "http://127.0.0.1/event");
        DraviZaSdk.defaultSdk().share(activity, params);
        screen = Robolectric.buildActivity(BbgSocialActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        Bundle dialog = started.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS); // the feed web dialog
        assertEquals("http://127.0.0.1/event", dialog.getBundle(NativeProtocol.WEB_DIALOG_PARAMS).getString("link"));
        return started;
    }

    @Test
    public void aSharedLinkSendsEvent42() {
        IntentForResult started = shareDialog();
        Bundle post = new Bundle();
        post.putString("post_id", "post-1");
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(started.intent, post, null));
        assertEquals(List.of(SDKEventKey.ON_FACEBOOK_SHARE_SUCCESS), events);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aCancelledShareSendsEvent43() {
        IntentForResult started = shareDialog();
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(started.intent, null, new FacebookOperationCanceledException()));
        assertEquals(List.of(SDKEventKey.ON_FACEBOOK_SHARE_FAILED), events);
        assertTrue(screen.isFinishing());
    }
}
