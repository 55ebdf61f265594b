/*
 * Checks the web screens. WebActivity either builds its start URL from the params it is handed, or
 * reads a deep link's linkAction and jumpLink. It then loads an inner link in place, hands an
 * outer one to the browser, or closes when there is nothing to do. The loading dialog and the web
 * dialog are checked for showing and dismissing. The Robolectric WebView shadow records the last
 * loaded URL, which is what each case compares.
 */
package com.draviza.sdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import com.draviza.mafia.base.UnityHostTestBase;
import com.draviza.sdk.base.R;
import com.draviza.sdk.model.HttpHeader;
import com.draviza.sdk.model.SDKParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends UnityHostTestBase {

    /**
     * Reads the last URL handed to the page's WebView, not anything rendered.
     */
    private static String loaded(WebActivity page) {
        return shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void webActivityOpensTheUrlOfItsParamsAndFollowsAnInnerLink() {
        SDKParams params = new SDKParams();
        params.put("web_url", "http://127.0.0.1:18080/act");
        // The JSON's btnLink is appended to web_url. Its keys, the content fields, the token, the
        // role and the zone all become query parameters.
        params.put("web_json", "{\"activityKey\":\"k1\",\"activityCode\":\"c1\",\"activityType\":\"promotion\","
                + "\"activityContent\":{\"btnLink\":\"/sign\",\"deliveryUrl\":\"http://127.0.0.1:18080/deliver\",\"protocolVersion\":\"2\"}}");
        params.put("sp_current_access_token", "tok1");
        params.put("role_id", "r9");
        params.put("zone_id", "z3");
        Intent intent = new Intent(activity, WebActivity.class).putExtra("sdk_params", params);
        WebActivity page = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // The whole string must match, order included. The order is: the path joined with btnLink,
        // the token, the header area, package, channel, device, OS and ad ids, gameId fixed at 1,
        // os=android, the role and zone ids, and finally the activity and content fields.
        assertEquals("http://127.0.0.1:18080/act/sign?token=tok1&areaId=" + HttpHeader.INSTANCE.getAreaId()
                + "&gameId=1&appId=" + HttpHeader.INSTANCE.getPackageId() + "&channelId=" + HttpHeader.INSTANCE.getChannelId()
                + "&devUniqueId=" + HttpHeader.INSTANCE.getDevUniqueId() + "&osVersion=" + HttpHeader.INSTANCE.getOsVersion()
                + "&os=android&adId=" + HttpHeader.INSTANCE.getAdId() + "&roleId=r9&serverId=z3&activityKey=k1&activityCode=c1"
                + "&activityType=promotion&deliveryUrl=http://127.0.0.1:18080/deliver&protocolVersion=2", loaded(page));
        assertFalse(page.isFinishing());

        // a deep link, matched by the manifest's filter, opens its inner link in the page
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("draviza://web?linkAction=inner&jumpLink=http://127.0.0.1:18080/news"));
        // Limiting the intent to this package and marking it BROWSABLE makes resolveActivity
        // answer from the manifest's filters, showing the custom scheme reaches WebActivity.
        link.addCategory(Intent.CATEGORY_BROWSABLE).setPackage(activity.getPackageName());
        ResolveInfo target = activity.getPackageManager().resolveActivity(link, 0);
        assertEquals(WebActivity.class.getName(), target.activityInfo.name);
        WebActivity deep = Robolectric.buildActivity(WebActivity.class, link).setup().get();
        assertEquals("http://127.0.0.1:18080/news", loaded(deep));
        assertFalse(deep.isFinishing());

        // an outer link goes to the browser and the page closes
        WebActivity outer = Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("draviza://web?linkAction=outer&jumpLink=http://127.0.0.1:18080/shop"))).setup().get();
        // The browser request is the next started activity with jumpLink as its data, and the page
        // finishes itself.
        Intent browser = shadowOf(outer).getNextStartedActivity();
        assertEquals("http://127.0.0.1:18080/shop", browser.getDataString());
        assertTrue(outer.isFinishing());
    }

    @Test
    public void webActivityWithoutATokenStillSendsItsQuery() {
        SDKParams params = new SDKParams();
        params.put("web_url", "http://127.0.0.1:18080/act");
        params.put("web_json", "{\"activityKey\":\"k1\",\"activityContent\":{\"btnLink\":\"/sign\"}}");
        WebActivity page = Robolectric.buildActivity(WebActivity.class,
                new Intent(activity, WebActivity.class).putExtra("sdk_params", params)).setup().get();
        // Without sp_current_access_token the URL still gets its path and query, only with no
        // token parameter.
        Uri loaded = Uri.parse(loaded(page));
        assertEquals("/act/sign", loaded.getPath());
        assertEquals(HttpHeader.INSTANCE.getAreaId(), loaded.getQueryParameter("areaId"));
        assertEquals("k1", loaded.getQueryParameter("activityKey"));
        assertEquals(null, loaded.getQueryParameter("token"));
    }

    @Test
    public void deepLinksWithBareParametersOrNoQueryAreRead() {
        // a bare flag before the link, and a link whose own query has an equals sign
        WebActivity deep = Robolectric.buildActivity(WebActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("draviza://web?linkAction=inner&full&jumpLink=http://127.0.0.1:18080/news?id=7"))).setup().get();
        assertEquals("http://127.0.0.1:18080/news?id=7", loaded(deep));
        assertFalse(deep.isFinishing());
        // nothing to do: the page closes
        WebActivity bare = Robolectric.buildActivity(WebActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("draviza://web"))).setup().get();
        // A deep link with no query gives no action, so the activity finishes.
        assertTrue(bare.isFinishing());
    }

    @Test
    public void aLoadingDialogDismissedRightAfterShowingStaysClosed() {
        LoadingDialog.INSTANCE.show(activity);
        LoadingDialog.INSTANCE.dismiss();
        // Showing and dismissing at once, then running posted work, must leave no dialog showing.
        // The latest dialog may be null if none was ever created.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown == null || !shown.isShowing());
    }

    @Test
    public void webDialogShowsThePageAndCloses() {
        // shown over the SDK's own screens (protocol, register); a real activity context has a display
        System.setProperty("robolectric.createActivityContexts", "true");
        org.robolectric.android.controller.ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class);
        // The theme is applied before setup(), so it is in place when the activity's views are
        // created.
        controller.get().setTheme(R.style.BbgSdkTheme);
        BaseActivity screen = controller.setup().get();
        // Cleared right after setup so the property does not carry into later tests.
        System.clearProperty("robolectric.createActivityContexts");
        // The dialog's title view gets the title, its WebView loads the URL, and its back area
        // dismisses it.
        WebDialog.INSTANCE.showWebDialog(screen, "Terms", "http://127.0.0.1:18080/terms");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Terms", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("http://127.0.0.1:18080/terms",
                shadowOf((WebView) dialog.findViewById(R.id.base_webview)).getLastLoadedUrl());
        dialog.findViewById(R.id.back_layout).performClick();
        assertFalse(dialog.isShowing());
    }
}
