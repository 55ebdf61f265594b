/*
 * Drives DraviZaSdk.share end to end on Robolectric. The SDK starts BbgSocialActivity, which
 * starts either FacebookActivity or the installed app's platform screen for a result. The test
 * feeds that result back and checks which share event the game receiver got. share() keeps the
 * launched screen in the screen field, which posted and the cancel test then use to deliver the
 * result and to check that the screen is finishing. Before each test INTERNET is granted and
 * FacebookInitProvider is run; after each the receiver is detached.
 */
package com.draviza.sdk.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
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
import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.facebook.internal.NativeProtocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;

import java.util.ArrayList;
import java.util.List;

/**
 * DraviZaSdk.share with the real Facebook share dialog (ShareDialog is in facebook-common 9.1.1). Without the Facebook
 * app the dialog's screen (FacebookActivity) is started, else the app's; their answer (as they set it) is handed back.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareTest extends UnityHostTestBase {
    /**
     * Share event codes in arrival order; a list holding exactly one code proves that a single
     * event was sent.
     */
    private final List<Integer> events = new ArrayList<>();
    /**
     * The handlers take no parameters, so they record only which event arrived and none of its
     * extras.
     */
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
        // The SDK is initialised by running this provider as Android would at app start, not by a
        // direct call from the test.
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    @After
    public void detach() {
        game.detach();
    }

    /** The game shares (a link or a photo); the screen Facebook's share dialog starts. */
    private IntentForResult share(String key, String value) {
        SDKParams params = new SDKParams();
        params.put(SDKParamKey.SOCIAL_ACTION, SocialAction.ACTION_FACEBOOK_SHARE);
        params.put(key, value);
        DraviZaSdk.defaultSdk().share(activity, params);
        // The SDK starts only BbgSocialActivity from the game's activity; building it from that
        // intent and running setup takes it through create, start and resume, and there it starts
        // the Facebook screen for a result.
        screen = Robolectric.buildActivity(BbgSocialActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // Robolectric removes the intent from its queue on this call, so each share expects
        // exactly one launch for a result.
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    /** The game shares a link; Facebook's share dialog opens with it. */
    private IntentForResult shareDialog() {
        IntentForResult started = share(SDKParamKey.FACEBOOK_SHARE_CONTENT_URL, "http://127.0.0.1/event");
        // The class name shows that the web dialog path was taken rather than the native app.
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
        Bundle dialog = started.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS); // the feed web dialog
        // The shared link sits in the nested WEB_DIALOG_PARAMS bundle under "link".
        assertEquals("http://127.0.0.1/event", dialog.getBundle(NativeProtocol.WEB_DIALOG_PARAMS).getString("link"));
        return started;
    }

    /** Facebook's screen answers that the post was made: 42, and the share screen closes. */
    private void posted(IntentForResult started) {
        Bundle post = new Bundle();
        post.putString("post_id", "post-1");
        // createProtocolResultIntent builds a result in the protocol's format for this request,
        // with post_id as the result bundle and no error, so the dialog reports a success.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, NativeProtocol.createProtocolResultIntent(started.intent, post, null));
        assertEquals(List.of(SDKEventKey.ON_FACEBOOK_SHARE_SUCCESS), events);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aSharedLinkSendsEvent42() {
        posted(shareDialog());
    }

    /** The protocol versions the Facebook app speaks, as its PlatformProvider answers them (photos since 20140204). */
    public static class FacebookAppVersions extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor versions = new MatrixCursor(new String[]{"version"});
            versions.addRow(new Object[]{NativeProtocol.PROTOCOL_VERSION_20140204});
            versions.addRow(new Object[]{NativeProtocol.PROTOCOL_VERSION_20170417});
            return versions;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aPhotoGoesToTheInstalledFacebookAppThroughTheGamesProviderAndSendsEvent42() throws Exception {
        // the Facebook app as Facebook's SDK finds it: package, platform screen, versions; on an emulator (a generic
        // brand, a debuggable game) its signature is not checked
        ShadowBuild.setBrand("generic");
        FacebookSdk.getApplicationContext().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; // the context it first started in
        PackageManager pm = activity.getPackageManager();
        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.katana";
        // Makes the package visible to PackageManager queries, so the SDK sees the app as
        // installed.
        shadowOf(pm).installPackage(app);
        ResolveInfo platform = new ResolveInfo();
        platform.activityInfo = new ActivityInfo();
        platform.activityInfo.packageName = app.packageName;
        platform.activityInfo.name = "com.facebook.katana.PlatformActivity";
        // Registered for the platform action with the app's package and the default category, so a
        // query for that intent resolves to the app's PlatformActivity.
        shadowOf(pm).addResolveInfoForIntent(new Intent(NativeProtocol.INTENT_ACTION_PLATFORM_ACTIVITY)
                .setPackage(app.packageName).addCategory(Intent.CATEGORY_DEFAULT), platform);
        ProviderInfo versions = new ProviderInfo();
        versions.authority = "com.facebook.katana.provider.PlatformProvider";
        versions.packageName = app.packageName;
        versions.name = FacebookAppVersions.class.getName();
        // Declaring the provider in the package manager is separate from creating it; the next
        // line creates an instance for the same ProviderInfo, so a query under the authority
        // reaches FacebookAppVersions.query.
        shadowOf(pm).addOrUpdateProvider(versions);
        Robolectric.buildContentProvider(FacebookAppVersions.class).create(versions);
        // A real 320x240 PNG in the cache directory, so the shared file URI points at a file that
        // exists.
        File photo = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        IntentForResult started = share(SDKParamKey.FACEBOOK_SHARE_IMAGE_URI, Uri.fromFile(photo).toString());
        // The intent targets the app's package rather than FacebookActivity, so the native path
        // was chosen.
        assertEquals(app.packageName, started.intent.getPackage());
        String shared = started.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS).getStringArrayList("PHOTOS").get(0);
        // The first PHOTOS entry must be a content URI under the game's provider authority, not
        // the file URI the game passed in.
        assertTrue(shared, shared.startsWith("content://com.facebook.app.FacebookContentProvider000000000000000/"));
        // The success path is the same as for a link: one success event, and the screen finishing.
        posted(started);
    }

    @Test
    public void aCancelledShareSendsEvent43() {
        IntentForResult started = shareDialog();
        // A cancel result that carries a FacebookOperationCanceledException as its error must turn
        // into exactly one failed event, and the screen must still close.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(started.intent, null, new FacebookOperationCanceledException()));
        assertEquals(List.of(SDKEventKey.ON_FACEBOOK_SHARE_FAILED), events);
        assertTrue(screen.isFinishing());
    }
}
