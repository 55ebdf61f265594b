/*
 * Drives the SDK's Pay, PurchaseFix and RequestShopInfo entry points the way Unity calls them,
 * against three in-process stores (PurchaseClient, IapHelper, BillingService) and the game
 * server's PayRoutes. The store channel a test runs on comes from the bbg_game_channel string,
 * which the BuildStrings shadow serves from a static map: tests set "2" or "5", or leave it unset
 * to use the build's own channel. signInAndStock stocks the stores before each test. startNext
 * builds the screens the SDK opens, event reads the SDK's answers to Unity, and order reads the
 * server's record. clearStores resets the static stores, string overrides, time zone and access
 * token so no test sees another's state.
 */
package com.draviza.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.BillingService;
import com.draviza.mafia.base.MainActivity;
import com.draviza.mafia.base.UnityHostTestBase;
import com.draviza.sdk.area.Tw2AreaOperation;
import com.draviza.sdk.model.CurrentLoginUser;
import com.draviza.sdk.model.HttpHeader;
import com.draviza.sdk.model.SDKParams;
import com.draviza.sdk.ui.UIUtils;
import com.draviza.sdk.util.SharePrefUtil;
import com.draviza.tw.DraviZaSDK;
import com.gaa.sdk.iap.PurchaseClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.unity3d.player.UnityPlayer;

import gameserver.Accounts;
import gameserver.PayRoutes;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Pay, PurchaseFix and RequestShopInfo as Unity calls them, on each store channel of the asia area. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PayTest.BuildStrings.class)
public class PayTest extends UnityHostTestBase {

    /** String resources as a ONE store or Samsung build of the game sets them (bbg_game_channel, one_key). */
    @Implements(Resources.class)
    public static class BuildStrings extends ShadowResources {
        /**
         * Static, so every Resources instance reads the same overrides; keyed by resource entry
         * name, e.g. "bbg_game_channel" → "2", and cleared after each test.
         */
        static final Map<String, String> values = new HashMap<>();
        @RealObject Resources real;

        @Implementation
        protected CharSequence getText(int id) {
            String value = null;
            // With no overrides the entry-name lookup is skipped, and every id goes straight to
            // the real resources.
            if (!values.isEmpty()) {
                try {
                    // An id with no entry name throws NotFoundException, which is swallowed so the
                    // real lookup below still answers.
                    value = values.get(real.getResourceEntryName(id));
                } catch (Resources.NotFoundException ignored) {
                }
            }
            // The @Direct reflector call runs Resources' own getText rather than this shadow, so
            // the fallback does not recurse back into this method.
            return value != null ? value : reflector(ResourcesDirect.class, real).getText(id);
        }

        @ForType(Resources.class)
        interface ResourcesDirect {
            @Direct
            CharSequence getText(int id);
        }
    }

    /**
     * The account signed in before each test; paid orders are checked against its user id.
     */
    private CurrentLoginUser player;

    @Before
    public void signInAndStock() throws Exception {
        ReflectionHelpers.setStaticField(UIUtils.class, "lastClickTime", 0L); // no tap within the last second
        // a player the server registered, stored on the device as ConnectAccount stores a login
        player = signIn("DEVICE", "device-" + System.nanoTime());

        // the ONE store licence key pair: the app and the game's server hold the public key, the store signs
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair licence = generator.generateKeyPair();
        // NO_WRAP keeps the Base64 text on one line, so the resource string and the server's copy
        // are exactly the same text.
        String publicKey = Base64.encodeToString(licence.getPublic().getEncoded(), Base64.NO_WRAP);
        // The device reads the key as the one_key resource and the server holds it in PayRoutes;
        // both check what PurchaseClient signs with the private half, and tests that change either
        // side (another signing key, a null server key) see verification fail.
        BuildStrings.values.put("one_key", publicKey);
        PayRoutes.oneStoreLicenseKey = publicKey;
        PurchaseClient.setSigningKey(licence.getPrivate());
        // Prices go in as strings for PurchaseClient and BillingService and as a double for
        // IapHelper; gem_999 is never registered, which the shop-info error case relies on.
        PurchaseClient.registerProduct("gem_100", "100 Gems", "1100", "KRW");
        PurchaseClient.registerProduct("gem_500", "500 Gems", "5500", "KRW");
        IapHelper.registerProduct("gem_100", "100 Gems", 1.99, "USD", "A pile of gems");
        BillingService.registerProduct("gem_100", "100 Gems", "1100", "KRW");
        BillingService.registerProduct("gem_500", "500 Gems", "5500", "KRW");
    }

    /**
     * Every store and override here is static, so without this reset a test's channel, signing
     * key, products or time zone would reach the next test; setDefault(null) returns TimeZone to
     * the JVM's original default.
     */
    @After
    public void clearStores() {
        BuildStrings.values.clear();
        TimeZone.setDefault(null);
        PurchaseClient.reset();
        IapHelper.reset();
        BillingService.reset();
        HttpHeader.INSTANCE.setAccessToken(null);
    }

    /**
     * getSDKObj is cast to DraviZaSDK to reach its Unity-facing methods.
     */
    private static DraviZaSDK sdk() {
        return (DraviZaSDK) MainActivity.getSDKObj();
    }

    /** Unity's Pay; the pay screen the SDK opens is started. */
    private Activity pay(String productId, String cpOrderId) throws Exception {
        // Sends every key Pay reads in these tests; the zone and role ids come back on the server
        // order as attach "3|r7", and a call missing keys is tested to start nothing.
        sdk().Pay(new JSONObject().put("STRING_ROLE_ID", "r7").put("STRING_ROLE_NAME", "Nobu").put("STRING_ZONE_ID", "3")
                .put("STRING_ZONE_NAME", "Owari").put("PRODUCT_ID", productId).put("CP_ORDER_ID", cpOrderId)
                .put("NOTIFY_URL", "http://127.0.0.1:18080/notify").toString());
        // Pay's screen is built from the next started intent without waiting, unlike
        // startWhenOpened.
        return startNext();
    }

    private Activity startWhenOpened() {
        // Waits because the screen is started only after the SDK's asynchronous work, so the
        // intent may not be recorded yet.
        assertTrue(await(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return startNext();
    }

    /** Android's part when a library screen the SDK opens starts a Play Store screen for its result: hands it back. */
    private void playStoreScreen() {
        // The SDK's own screen, which then launches the store's screen through an IntentSender.
        Activity asking = startWhenOpened();
        // This next started intent is the store screen that the asking screen launched.
        Activity store = startNext();
        // Delivers the store's result under the request code the IntentSender was started with, as
        // Android does when the store screen finishes.
        shadowOf(asking).callOnActivityResult(shadowOf(asking).getLastIntentSenderRequest().requestCode,
                shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
    }

    private Activity startNext() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // setup() runs create, start and resume, so the screen's start-up work happens before it
        // is returned; the raw Class cast is needed because getIntentClass has a wildcard type.
        return (Activity) Robolectric.buildActivity((Class) shadowOf(next).getIntentClass(), next).setup().get();
    }

    /** The JSON the SDK sent to Unity's "SdkObj" with this eventKey. */
    private static JSONObject event(int key) throws Exception {
        // Matches on the substring "eventKey":N, and the message must also be addressed to
        // SdkObj.ReceiveHandler.
        String m = awaitMessage("\"eventKey\":" + key);
        assertTrue("no eventKey " + key + " in " + UnityPlayer.messages, m != null && m.startsWith("SdkObj.ReceiveHandler: "));
        // Everything from the first brace on is the JSON payload after the "SdkObj.ReceiveHandler:
        // " prefix.
        return new JSONObject(m.substring(m.indexOf('{')));
    }

    private static JsonObject order(String cpOrderId) {
        // Returns the first server order whose cpOrderNum is the game's order id, or null; callers
        // read fields at once, so a missing order fails the test with a NullPointerException.
        return PayRoutes.orders.values().stream().filter(o -> o.get("cpOrderNum").getAsString().equals(cpOrderId))
                .findFirst().orElse(null);
    }

    private static void clickPositive(String messagePart) {
        // Waits until the newest dialog is showing with the expected text, since dialogs appear
        // after asynchronous store or server calls.
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(messagePart)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click posted before the caller's next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneStoreShopInfoListsTheStoresProducts() throws Exception {
        BuildStrings.values.put("bbg_game_channel", "2");
        sdk().RequestShopInfo("[\"gem_100\",\"gem_500\"]");
        // 3001 carries the products, in the order asked, so index 1 is gem_500.
        JSONArray products = event(3001).getJSONArray("products");
        assertEquals(2, products.length());
        // skuPrice is a number though registered as the string "5500", and skuDescription equals
        // the title here.
        assertEquals("{\"skuID\":\"gem_500\",\"skuPrice\":5500,\"skuTitle\":\"500 Gems\",\"skuCurrencyCode\":\"KRW\","
                + "\"skuDescription\":\"500 Gems\"}", products.getJSONObject(1).toString());
        sdk().RequestShopInfo("[\"gem_999\"]");
        // An id the store doesn't know makes the query fail with 3002 instead of returning a
        // shorter list.
        assertEquals("skuDetails response error", event(3002).getString("message"));
    }

    @Test
    public void samsungShopInfoListsTheStoresProducts() throws Exception {
        BuildStrings.values.put("bbg_game_channel", "5");
        sdk().RequestShopInfo("[\"gem_100\"]");
        JSONArray products = event(3001).getJSONArray("products");
        // 1.99 stays a decimal, and the description is the one IapHelper was given.
        assertEquals("{\"skuID\":\"gem_100\",\"skuPrice\":1.99,\"skuTitle\":\"100 Gems\",\"skuCurrencyCode\":\"USD\","
                + "\"skuDescription\":\"A pile of gems\"}", products.getJSONObject(0).toString());
        sdk().RequestShopInfo("not json");
        assertEquals("Input json is error", event(3002).getString("message"));
    }

    @Test
    public void oneStorePaidPurchaseIsVerifiedOnTheServerAndConsumed() throws Exception {
        BuildStrings.values.put("bbg_game_channel", "2");
        // markPaid makes the store report the next purchase of that product as paid; without it,
        // as in the cancel tests, no payment is reported.
        PurchaseClient.markPaid("gem_100");
        Activity screen = pay("gem_100", "cp-one-1");
        assertTrue(screen instanceof OneStoreV7PayActivity);
        // Event 7 is the success answer; the order is already paid on the server when it arrives.
        event(7);
        JsonObject order = order("cp-one-1");
        assertEquals("paid", order.get("status").getAsString());
        assertEquals(player.getUserId(), order.get("userId").getAsString());
        // payMoney and payCurrency are the store's price, and attach joins zone id 3 and role id
        // r7 from pay() with '|'.
        assertEquals("1100 KRW gem_100 3|r7", order.get("payMoney").getAsString() + " " + order.get("payCurrency").getAsString()
                + " " + order.get("productId").getAsString() + " " + order.get("attach").getAsString());
        // The server's order number goes to the store as the developer payload and comes back
        // inside the signed purchase the server stored.
        assertEquals(order.get("orderNum").getAsString(),
                new JSONObject(order.get("payResult").getAsString()).getString("developerPayload"));
        assertTrue(screen.isFinishing());
        // consumed: the same product can be bought again
        UnityPlayer.messages.clear();
        // The messages were cleared so the next event(7) can't match the first purchase's answer,
        // and the tap debounce is reset because the second Pay follows right after the first.
        ReflectionHelpers.setStaticField(UIUtils.class, "lastClickTime", 0L);
        pay("gem_100", "cp-one-2");
        event(7);
    }

    @Test
    public void oneStoreUnpaidPurchaseIsCancelled() throws Exception {
        BuildStrings.values.put("bbg_game_channel", "2");
        pay("gem_500", "cp-one-3");
        // Event 8 carries nothing but its key; the server order, made before the store was asked,
        // stays created.
        assertEquals("{\"eventKey\":8}", event(8).toString());
        assertEquals("created", order("cp-one-3").get("status").getAsString());
    }

    @Test
    public void oneStorePurchaseSignedWithAnotherKeyIsRefusedOnTheDevice() throws Exception {
        BuildStrings.values.put("bbg_game_channel", "2");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // The store now signs with a key the app's one_key doesn't match.
        PurchaseClient.setSigningKey(generator.generateKeyPair().getPrivate());
        PurchaseClient.markPaid("gem_100");
        pay("gem_100", "cp-one-4");
        // Event 9 with code 1 is the device refusing the signature, and the order stays created.
        assertEquals(1, event(9).getInt("code"));
        assertEquals("created", order("cp-one-4").get("status").getAsString());
    }

    @Test
    public void purchaseFixRedeliversAnUnverifiedOneStorePurchase() throws Exception {
        BuildStrings.values.put("bbg_game_channel", "2");
        // bought in the afternoon, local time
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(14 - LocalTime.now(ZoneOffset.UTC).getHour())));
        PurchaseClient.markPaid("gem_500");
        PayRoutes.oneStoreLicenseKey = null; // the server can't verify ONE store payments yet
        pay("gem_500", "cp-one-5");
        // With no server key the server can't verify, and its failure reaches Unity as event 9
        // with code 50001.
        assertEquals(50001, event(9).getInt("code"));
        assertEquals("created", order("cp-one-5").get("status").getAsString());

        PayRoutes.oneStoreLicenseKey = BuildStrings.values.get("one_key");
        UnityPlayer.messages.clear();
        ReflectionHelpers.setStaticField(UIUtils.class, "lastClickTime", 0L);
        // PurchaseFix opens its own screen, which is built from the started intents.
        sdk().PurchaseFix();
        Activity screen = startNext();
        // The default zone was set to UTC offset 14 minus the current UTC hour, so local time
        // reads 14:xx: at 09:30 UTC the offset is +5 and local time 14:30, and all offsets from -9
        // to +14 fit ZoneOffset's range; LocalDate.now() uses that zone too, so the dialog's date
        // and hour match.
        clickPositive("500 Gems (5500KRW)\nbought on " + LocalDate.now() + " 14:");
        // Confirming sends the purchase to the server again, which now verifies it; a second
        // dialog reports the restore.
        clickPositive("restored");
        assertEquals("paid", order("cp-one-5").get("status").getAsString());
        assertTrue(screen.isFinishing());

        // nothing left to restore
        ReflectionHelpers.setStaticField(UIUtils.class, "lastClickTime", 0L);
        // The restored purchase was consumed, so this PurchaseFix finds nothing.
        sdk().PurchaseFix();
        startNext();
        clickPositive("no unfinished purchase");
    }

    @Test
    public void samsungPurchaseFixShowsTheUnfinishedPurchaseWhenTheProductQueryFails() throws Exception {
        BuildStrings.values.put("bbg_game_channel", "5");
        IapHelper.markPaid("gem_100");
        // a payment the game was closed on before it was verified
        IapHelper.getInstance(activity).startPayment("gem_100", "DZ-cp-sam-3", (error, purchase) -> { });
        // The purchase went straight through IapHelper with an empty callback, so the SDK never
        // verified it; idling lets the store complete it.
        shadowOf(Looper.getMainLooper()).idle();
        // the game asks for the shop's products as the restore screen opens: that query releases the store's helper
        sdk().RequestShopInfo("[\"gem_100\"]");
        sdk().PurchaseFix();
        startNext();
        // With the product query failed, the dialog shows an empty title and empty price
        // parentheses but still the purchase date.
        clickPositive(" ()\nbought on " + LocalDate.now());
    }

    @Test
    public void samsungPaidPurchaseIsVerifiedAndUnpaidIsCancelled() throws Exception {
        BuildStrings.values.put("bbg_game_channel", "5");
        // Without markPaid the payment is cancelled, so this order stays created.
        assertTrue(pay("gem_100", "cp-sam-1") instanceof SamsungV6PayActivity);
        event(8);
        assertEquals("created", order("cp-sam-1").get("status").getAsString());

        IapHelper.markPaid("gem_100");
        ReflectionHelpers.setStaticField(UIUtils.class, "lastClickTime", 0L);
        pay("gem_100", "cp-sam-2");
        event(7);
        JsonObject order = order("cp-sam-2");
        // IapHelper's price is recorded as given, 1.99 USD.
        assertEquals("paid 1.99 USD", order.get("status").getAsString() + " " + order.get("payMoney").getAsString() + " "
                + order.get("payCurrency").getAsString());
        // channelOrderNum is the store's own purchase id, which IapHelper starts with PAY.
        assertTrue(order.get("channelOrderNum").getAsString().startsWith("PAY"));
    }

    @Test
    public void googlePlayShopInfoListsTheStoresProducts() throws Exception {
        // this build's channel "1": Google Play
        sdk().RequestShopInfo("[\"gem_100\",\"gem_500\"]");
        JSONArray products = event(3001).getJSONArray("products");
        assertEquals(2, products.length());
        assertEquals("{\"skuID\":\"gem_500\",\"skuPrice\":5500,\"skuTitle\":\"500 Gems\",\"skuCurrencyCode\":\"KRW\","
                + "\"skuDescription\":\"500 Gems\"}", products.getJSONObject(1).toString());
    }

    @Test
    public void googlePlayPaidPurchaseIsVerifiedOnTheServerAndConsumed() throws Exception {
        BillingService.markPaid("gem_100");
        assertTrue(pay("gem_100", "cp-g-1") instanceof GoogleKrPayActivity);
        playStoreScreen();
        event(7);
        JsonObject order = order("cp-g-1");
        JSONObject purchase = new JSONObject(order.get("payResult").getAsString());
        // BillingService's "1100" is recorded as 1100.0, unlike the channel-2 order's "1100".
        assertEquals("paid 1100.0 KRW", order.get("status").getAsString() + " " + order.get("payMoney").getAsString() + " "
                + order.get("payCurrency").getAsString());
        assertEquals(order.get("orderNum").getAsString(), purchase.getString("obfuscatedProfileId"));
        assertEquals(purchase.getString("orderId"), order.get("channelOrderNum").getAsString());
    }

    @Test
    public void googlePlayUnpaidPurchaseIsCancelled() throws Exception {
        pay("gem_500", "cp-g-2");
        playStoreScreen();
        assertEquals("{\"eventKey\":8}", event(8).toString());
        assertEquals("created", order("cp-g-2").get("status").getAsString());
    }

    @Test
    public void purchaseFixRedeliversAnUnconsumedGooglePlayPurchase() throws Exception {
        BillingService.markPaid("gem_500");
        pay("gem_500", "cp-g-3");
        startWhenOpened();
        startNext(); // the Play Store's purchase screen answers, but the game is closed before the answer arrives
        // The store holds a paid, unconsumed purchase, but the server order is still created.
        assertEquals("created", order("cp-g-3").get("status").getAsString());

        ReflectionHelpers.setStaticField(UIUtils.class, "lastClickTime", 0L);
        sdk().PurchaseFix();
        Activity screen = startNext();
        // Only the title and the opening parenthesis of the price are matched.
        clickPositive("500 Gems (");
        clickPositive("restored");
        assertEquals("paid", order("cp-g-3").get("status").getAsString());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void htAreaGooglePlayPurchaseIsPaid() throws Exception {
        BillingService.markPaid("gem_100");
        SDKParams params = new SDKParams();
        params.put("product_id", "gem_100");
        params.put("cp_order_id", "cp-g-4");
        // The area operation reads snake_case keys from SDKParams and opens GooglePayActivity, not
        // GoogleKrPayActivity.
        new Tw2AreaOperation().pay(activity, params);
        assertTrue(startNext() instanceof GooglePayActivity);
        playStoreScreen();
        event(7);
        assertEquals("paid", order("cp-g-4").get("status").getAsString());
    }

    @Test
    public void googleStoreReviewCompletesItsFlow() {
        // The review flow launches a store screen as a purchase does, and its end shows only in
        // the log under the tag googleReviewRee:.
        sdk().GoogleStoreReview();
        playStoreScreen();
        assertTrue(await(() -> ShadowLog.getLogsForTag("googleReviewRee:").stream().anyMatch(log -> log.msg.equals("Success"))));
    }

    @Test
    public void payWithAKeyMissingDoesNothing() throws Exception {
        sdk().Pay("{\"PRODUCT_ID\":\"gem_100\",\"CP_ORDER_ID\":\"cp-x\"}");
        // The condition never holds, so this waits out the 300 timeout, giving any asynchronous
        // Pay work time to start something.
        await(() -> false, 300);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The \b keeps longer keys such as 70 from matching, so only event 7, 8 or 9 fails the
        // test.
        assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.stream().noneMatch(m -> m.matches(".*\"eventKey\":[789]\\b.*")));
    }
}
