/*
 * Exercises the player-support screens against the local game server. These are the web FAQ opened
 * through SDK methods called by name, the native FaqActivity with three pager tabs (web FAQ,
 * question form, the player's list), the chat screen for one question, and photo uploads from the
 * web page. Tests read and change server state through FaqRoutes and through GameServer's static
 * route table and request log, and put back any route they replace in a finally block.
 * Asynchronous work is awaited with waitFor, which advances the main looper between polls. The
 * access token is cleared after each test, so a signed-in test does not carry over into the next
 * one.
 */
package com.draviza.sdk.faq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.draviza.mafia.base.MainActivity;
import com.draviza.mafia.base.UnityHostTestBase;
import com.draviza.sdk.api.FaqApiManager;
import com.draviza.sdk.faq.model.FaqSubmit;
import com.draviza.sdk.faq.model.FaqViewModel;
import com.draviza.sdk.model.CurrentLoginUser;
import com.draviza.sdk.model.HttpHeader;
import com.draviza.sdk.ui.UIUtils;
import com.draviza.sdk.user.Asia2BindActivity;
import com.draviza.sdk.ui.WebFragment;
import com.draviza.sdk.util.SharePrefUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import gameserver.Accounts;
import gameserver.FaqRoutes;
import gameserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FaqTest extends UnityHostTestBase {
    /**
     * Set only by signIn; tests that do not call it run signed out, with user left null.
     */
    private CurrentLoginUser user;

    private void signIn() {
        // The nanoTime suffix gives each test its own account, so questionsOfPlayer sees only the
        // questions of the current test.
        user = signIn("phone", "faq" + System.nanoTime());
    }

    @After
    public void signOut() {
        HttpHeader.INSTANCE.setAccessToken(null);
    }

    /** Calls a method of the SDK object by name, as Unity does. */
    private static void unity(String method, String arg) throws Exception {
        Object sdk = MainActivity.getSDKObj();
        // Looked up with exactly one String parameter; a wrong method name fails with
        // NoSuchMethodException, and an exception thrown by the method comes wrapped in
        // InvocationTargetException.
        sdk.getClass().getMethod(method, String.class).invoke(sdk, arg);
    }

    private static void waitFor(BooleanSupplier condition) {
        assertTrue(await(() -> {
            // Each poll advances the main looper by 50 ms of shadow time, so posted and delayed UI
            // work runs before the condition is read again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        }));
    }

    /** The URL the web FAQ the intent starts loads. */
    private static String webFaqUrl(Intent intent) {
        assertEquals(WebFaqActivity.class.getName(), intent.getComponent().getClassName());
        // Setting the activity up runs its creation, which loads the FAQ URL into its WebView.
        WebFaqActivity web = Robolectric.buildActivity(WebFaqActivity.class, intent).setup().get();
        return shadowOf(web.getWebView()).getLastLoadedUrl();
    }

    private static void assertQuery(String url, String... parts) throws Exception {
        for (String part : parts) {
            // Splits at the first '=' and URL-encodes only the value, and the leading "&" means
            // the parameter may not be the first one. For example "serverName=East 3" gives eq 10
            // and expects "&serverName=East+3".
            int eq = part.indexOf('=');
            String expected = "&" + part.substring(0, eq + 1) + URLEncoder.encode(part.substring(eq + 1), "UTF-8");
            assertTrue(url + " lacks " + expected, url.contains(expected));
        }
    }

    /** FaqActivity started by name (as the account centre does), on the given tab. */
    private FaqActivity faqCentre(int page) {
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class,
                new Intent().setClassName(activity, "com.draviza.sdk.faq.FaqActivity")).setup().get();
        // Switches without animation, then waits until the page's fragment exists and has a view.
        faq.getViewPager2().setCurrentItem(page, false);
        waitFor(() -> page(faq, page) != null && page(faq, page).getView() != null);
        return faq;
    }

    private static Fragment page(FaqActivity faq, int page) {
        // ViewPager2's fragment adapter tags each page's fragment "f" plus its item id, which by
        // default is the position.
        return faq.getSupportFragmentManager().findFragmentByTag("f" + page);
    }

    /** The rows a list shows, laid out. */
    private static List<View> rows(RecyclerView list) {
        // A RecyclerView binds holders only during layout; an exact 480x4000 layout leaves room
        // for every row these tests create, so each position below has a bound holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        // With no adapter yet, the loop does not run and the list is empty.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private long submitted(String type, String content) throws Exception {
        // Posts straight through the API service, not through the form, and returns the new
        // question's id from the response data.
        return FaqApiManager.INSTANCE.getService().submitQuestion(new FaqSubmit(type, content, "")).execute()
                .body().getData().get("id").getAsLong();
    }

    private List<JsonObject> questionsOfPlayer() {
        List<JsonObject> own = new ArrayList<>();
        // Filters the server's whole question map by the signed-in player's id; this needs signIn
        // first, since user is otherwise null.
        for (JsonObject q : FaqRoutes.questions.values()) if (q.get("userId").getAsString().equals(user.getId())) own.add(q);
        return own;
    }

    @Test
    public void openCustomerOpensTheWebFaqWithRoleServerAndToken() throws Exception {
        signIn();
        // expand is itself a JSON string, escaped twice here; the URL must carry it once decoded,
        // as {"vip":2}.
        String arg = "{\"roleId\":\"r7\",\"roleName\":\"Oda Nobu\",\"serverId\":\"s3\",\"serverName\":\"East 3\",\"expand\":\"{\\\"vip\\\":2}\"}";
        unity("OpenCustomer", arg);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        String url = webFaqUrl(intent);
        // gameId must be the first query parameter, which is why assertQuery can require a leading
        // "&" for every other one.
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/faq?gameId=" + HttpHeader.INSTANCE.getGameId() + "&"));
        assertQuery(url, "accessToken=" + user.getAccessToken(), "bundleId=com.draviza.nobunaga.gp.asia", "roleId=r7",
                "roleName=Oda Nobu", "serverId=s3", "serverName=East 3", "expand={\"vip\":2}");
        unity("OpenCustomerService", arg);
        // OpenCustomerService must start an intent with the same sdk_params as OpenCustomer.
        assertEquals(intent.getSerializableExtra("sdk_params"), shadowOf(activity).getNextStartedActivity().getSerializableExtra("sdk_params"));
    }

    @Test
    public void gotoFeedbackOpensTheWebFaqOnTheFeedbackForm() throws Exception {
        // Runs signed out; the feedback entry is shown by a navigation_to value inside expand.
        unity("GotoFeedback", "{\"roleId\":\"r1\",\"roleName\":\"Hide\",\"serverId\":\"s1\",\"serverName\":\"West\"}");
        assertQuery(webFaqUrl(shadowOf(activity).getNextStartedActivity()), "roleId=r1", "serverName=West",
                "expand={\"navigation_to\":\"submit_feedback\"}");
    }

    @Test
    public void accountCentreFaqButtonOpensTheWebFaqWithTheStoredRole() throws Exception {
        signIn();
        // The zoneId and zoneName stored here come out of the account centre as serverId and
        // serverName.
        unity("SubmitExtendData", "{\"roleId\":\"r9\",\"roleName\":\"Ieyasu\",\"roleLevel\":\"12\",\"zoneId\":\"z2\",\"zoneName\":\"North\"}");
        unity("OpenUserCenter", "");
        Intent centre = shadowOf(activity).getNextStartedActivity();
        assertEquals(Asia2BindActivity.class.getName(), centre.getComponent().getClassName());
        Asia2BindActivity bind = Robolectric.buildActivity(Asia2BindActivity.class, centre).setup().get();
        // The current time in milliseconds minus Long.MIN_VALUE / 2 stays within long range, which
        // Long.MIN_VALUE itself would not.
        ReflectionHelpers.setStaticField(UIUtils.class, "lastClickTime", Long.MIN_VALUE / 2);
        bind.findViewById(R.id.bbg_layout_dialog_account_faq).performClick();
        assertQuery(webFaqUrl(shadowOf(bind).getNextStartedActivity()), "roleId=r9", "roleName=Ieyasu", "serverId=z2", "serverName=North");
    }

    @Test
    public void faqCentreShowsTheFaqPageAndSubmitsAQuestionIntoTheList() throws Exception {
        signIn();
        FaqActivity faq = faqCentre(0);
        assertEquals(3, faq.getTabLayout().getTabCount());
        assertEquals("FAQ", faq.getTabLayout().getTabAt(0).getText().toString());
        assertEquals("My feedback", faq.getTabLayout().getTabAt(2).getText().toString());
        // The first tab is a WebFragment whose WebView loads the FAQ with the player's token.
        String url = shadowOf(((WebFragment) page(faq, 0)).getWebView()).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/faq?") && url.contains("&accessToken=" + user.getAccessToken()));

        faq.getViewPager2().setCurrentItem(1, false);
        waitFor(() -> page(faq, 1) != null && page(faq, 1).getView() != null);
        View form = page(faq, 1).getView();
        // The type picker opens in its own window, so the newest root view in WindowManagerGlobal
        // is that window, and its ListView is found by search.
        form.findViewById(R.id.question_type_layout).performClick();
        String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
        // Item 1 of the picker is "Payment", which the server stores as type "2".
        findList(WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1])).performItemClick(null, 1, 1);
        assertEquals("Payment", text(form, R.id.question_type_tv));
        ((EditText) form.findViewById(R.id.input_content_et)).setText("The gems I bought are missing");
        form.findViewById(R.id.submit_button).performClick();

        // A successful submit moves the pager to the list tab.
        waitFor(() -> faq.getViewPager2().getCurrentItem() == 2 && page(faq, 2) != null && page(faq, 2).getView() != null);
        JsonObject q = questionsOfPlayer().get(0);
        assertEquals("2", q.get("type").getAsString());
        assertEquals("The gems I bought are missing", q.get("content").getAsString());
        // After a successful submit the form puts the type label back to its prompt.
        assertEquals("Choose a question type", text(form, R.id.question_type_tv));
        RecyclerView list = page(faq, 2).getView().findViewById(R.id.question_list);
        waitFor(() -> rows(list).size() == 1);
        assertEquals("The gems I bought are missing", text(rows(list).get(0), R.id.content_tv));
    }

    /**
     * Depth-first search through the view tree; returns the first ListView found, or null if there
     * is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void blankOrUntypedQuestionIsRefusedAndServerRefusalIsShown() {
        // Signed out, so the server refuses the final submit in this test.
        HttpHeader.INSTANCE.setAccessToken(null);
        FaqActivity faq = faqCentre(1);
        View form = page(faq, 1).getView();
        EditText content = form.findViewById(R.id.input_content_et);
        content.setText("Thirty-seven characters long question");
        // The counter shows the length out of 200; 250 characters show as 200/200, so the field
        // keeps at most 200.
        assertEquals("37/200", text(form, R.id.input_content_count));
        // A 250-char array of NULs with each replaced by 'x' gives a 250-character string.
        content.setText(new String(new char[250]).replace('\0', 'x'));
        assertEquals("200/200", text(form, R.id.input_content_count));

        // Whitespace-only text is refused first; with text but no type, the type prompt is shown,
        // so content is checked before type.
        content.setText("   ");
        form.findViewById(R.id.submit_button).performClick();
        waitFor(() -> "Please describe your question.".equals(ShadowToast.getTextOfLatestToast()));
        content.setText("Lag on server 3");
        form.findViewById(R.id.submit_button).performClick();
        waitFor(() -> "Choose a question type".equals(ShadowToast.getTextOfLatestToast()));

        // signed out: the server refuses; the form shows the failure as "desc(code)" and keeps the text
        ((TextView) form.findViewById(R.id.question_type_tv)).setText("Other");
        form.findViewById(R.id.submit_button).performClick();
        // Matches any text that ends in a parenthesised integer, negative or not.
        waitFor(() -> ShadowToast.getTextOfLatestToast().matches(".*\\(-?\\d+\\)"));
        assertEquals("Lag on server 3", content.getText().toString());
        // On failure the pager stays on the form tab.
        assertEquals(1, faq.getViewPager2().getCurrentItem());
    }

    @Test
    public void photoAttachedOnTheWebFaqIsUploadedAndItsUrlHandedToThePage() throws Exception {
        signIn();
        WebFaqActivity web = attachPhotoOnTheWebFaq("getPhotoSuccess");
        // Strips the javascript:getPhotoSuccess("...") wrapper, leaving only the URL handed to the
        // page.
        String url = shadowOf(web.getWebView()).getLastLoadedUrl().replaceAll("^javascript:getPhotoSuccess\\(\"(.*)\"\\)$", "$1");
        // The upload path holds the game id and the player's id.
        assertTrue(url, url.startsWith("http://127.0.0.1:18080/sgzsdk-oss/sdk/" + HttpHeader.INSTANCE.getGameId() + "/services/" + user.getId()));
        String jpg = new ViewModelProvider(web).get(FaqViewModel.class).getUrls().get(0).getLocalPath();
        // The bytes served at the URL must equal the file the view model kept as the photo's local
        // path.
        assertArrayEquals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(jpg)), new java.net.URL(url).openStream().readAllBytes());
    }

    /** Opens the web FAQ as Unity does, has its page ask for a photo, picks one and waits for the page's given callback. */
    private WebFaqActivity attachPhotoOnTheWebFaq(String callback) throws Exception {
        unity("OpenCustomer", "{\"roleId\":\"r1\",\"roleName\":\"Hide\",\"serverId\":\"s1\",\"serverName\":\"West\"}");
        WebFaqActivity web = Robolectric.buildActivity(WebFaqActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        // The page's native interface is registered as bbgNativeJs; getPhoto is called as the
        // page's script would call it.
        Object js = shadowOf(web.getWebView()).getJavascriptInterface("bbgNativeJs");
        js.getClass().getMethod("getPhoto").invoke(js);
        Intent pick = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        pickPhoto(web, pick);
        // Done once the WebView loads a javascript: URL that calls the expected callback.
        waitFor(() -> shadowOf(web.getWebView()).getLastLoadedUrl().startsWith("javascript:" + callback + "("));
        return web;
    }

    /** The gallery's answer to the picker the screen started: a photo the player chose. */
    private static void pickPhoto(android.app.Activity screen, Intent pick) throws Exception {
        // Writes a 40x30 PNG into the cache and hands its file URI back as the picked item.
        java.io.File png = new java.io.File(screen.getCacheDir(), "shot.png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(png)));
    }

    @Test
    public void photoUploadTheStorageRefusesIsReportedToThePage() throws Exception {
        signIn();
        // the credentials the server hands out are stale by the time of the upload: the storage refuses it
        Map<String, GameServer.Handler> routes = ReflectionHelpers.getStaticField(GameServer.class, "routes");
        String tokenRoute = "GET api/misc/upload/oss/adapted-files-token";
        GameServer.Handler issue = routes.get(tokenRoute);
        // The wrapper hands out the real credentials but overwrites securityToken, so the storage
        // upload fails and the page gets getPhotoFail.
        GameServer.route("GET", "api/misc/upload/oss/adapted-files-token", request -> {
            JsonObject data = issue.handle(request).getAsJsonObject();
            data.getAsJsonObject("credentials").addProperty("securityToken", "expired");
            return data;
        });
        try {
            attachPhotoOnTheWebFaq("getPhotoFail");
        } finally {
            // Put back in finally, so later tests get the original route even when the wait fails.
            routes.put(tokenRoute, issue);
        }
    }

    @Test
    public void photoAttachedBySignedOutPlayerIsUploaded() throws Exception {
        // No signIn here: the upload must work for a signed-out player.
        attachPhotoOnTheWebFaq("getPhotoSuccess");
    }

    @Test
    public void submitThatFailsAfterThePlayerLeftTheScreenDoesNotCrash() throws Exception {
        HttpHeader.INSTANCE.setAccessToken(null); // signed out: the server refuses the question
        ActivityController<FaqActivity> screen = Robolectric.buildActivity(FaqActivity.class,
                new Intent().setClassName(activity, "com.draviza.sdk.faq.FaqActivity")).setup();
        screen.get().getViewPager2().setCurrentItem(1, false);
        waitFor(() -> page(screen.get(), 1) != null && page(screen.get(), 1).getView() != null);
        View form = page(screen.get(), 1).getView();
        ((EditText) form.findViewById(R.id.input_content_et)).setText("Lag on server 3");
        ((TextView) form.findViewById(R.id.question_type_tv)).setText("Other");
        // the server answers only once the player has closed the screen
        Map<String, GameServer.Handler> routes = ReflectionHelpers.getStaticField(GameServer.class, "routes");
        // The latch keeps the server's handler from answering until the screen has been destroyed.
        GameServer.Handler submit = routes.get("POST v1/complaints");
        java.util.concurrent.CountDownLatch closed = new java.util.concurrent.CountDownLatch(1);
        GameServer.route("POST", "v1/complaints", request -> {
            try {
                closed.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return submit.handle(request);
        });
        List<Throwable> crashes = new ArrayList<>();
        // Uncaught exceptions on this thread are collected instead of ending the test; the old
        // handler is put back in finally.
        Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            form.findViewById(R.id.submit_button).performClick();
            // Idling runs the click's posted work, so the request is sent before the screen is
            // destroyed.
            shadowOf(Looper.getMainLooper()).idle(); // the question is sent
            screen.pause().stop().destroy(); // and the player closes the screen
            closed.countDown();
            // Gives a crash up to 1500 ms to surface; timing out with none is the passing case, so
            // the result is ignored.
            await(() -> !crashes.isEmpty(), 1500);
        } finally {
            // A second countDown does nothing once the latch is open, and frees a waiting handler
            // if an earlier step threw.
            closed.countDown();
            routes.put("POST v1/complaints", submit);
            Thread.currentThread().setUncaughtExceptionHandler(handler);
        }
        assertTrue(crashes.toString(), crashes.isEmpty());
        // Shows that the request did reach the server, so the lack of a crash is not because
        // nothing was sent.
        assertTrue(GameServer.requests.stream().anyMatch(r -> r.startsWith("POST /v1/complaints")));
    }

    @Test
    public void chatReplyWithoutAStarCanBeRatedAndTheInputTakesTheFocus() throws Exception {
        signIn();
        long id = submitted("1", "Cannot bind Google");
        // staffReply returns the stored reply object, so removing "star" changes what the server
        // sends.
        FaqRoutes.staffReply(id, "anna", "Try again").remove("star"); // not rated yet, sent without the field
        FaqChatActivity chat = Robolectric.buildActivity(FaqChatActivity.class, new Intent(activity, FaqChatActivity.class)
                .putExtra("question", FaqRoutes.questions.get(id).toString())).setup().get();
        RecyclerView replies = chat.getRecyclerView();
        waitFor(() -> rows(replies).size() == 1);
        // Comparing against the dialog shown before proves that the click opened a new one with a
        // rating bar.
        Dialog before = ShadowDialog.getLatestDialog();
        rows(replies).get(0).findViewById(R.id.left_rating_layout).performClick();
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.rating_bar) != null);
        ShadowDialog.getLatestDialog().dismiss();

        // focus moved from the close button to the message field stays there
        View close = chat.findViewById(R.id.bbg_layout_title_img_close);
        assertTrue(close.requestFocus());
        assertTrue(chat.getEditText().requestFocus());
        assertTrue(chat.getEditText().isFocused());
        assertFalse(close.isFocused());
    }

    @Test
    public void listShowsTheServersQuestionsWithTheirStatusAndDeletesOne() throws Exception {
        signIn();
        // One question waiting, one replied and one closed; the list shows the newest first, so
        // the closed one is row 0 and the waiting one row 2.
        long waiting = submitted("1", "Cannot bind Google");
        long replied = submitted("3", "Crash on the map");
        long closed = submitted("4", "More castles please");
        FaqRoutes.staffReply(replied, "anna", "Fixed in 1.2");
        FaqRoutes.close(closed);

        FaqActivity faq = faqCentre(2);
        RecyclerView list = page(faq, 2).getView().findViewById(R.id.question_list);
        waitFor(() -> rows(list).size() == 3);
        List<View> rows = rows(list);
        assertEquals(View.GONE, page(faq, 2).getView().findViewById(R.id.empty_tv).getVisibility());
        assertEquals("More castles please", text(rows.get(0), R.id.content_tv));
        assertEquals("Closed", text(rows.get(0), R.id.status_tv));
        assertEquals("Replied", text(rows.get(1), R.id.status_tv));
        assertEquals("Waiting for reply", text(rows.get(2), R.id.status_tv));

        // a question the server no longer has stays listed: rows go only when the server confirms
        FaqRoutes.questions.remove(waiting);
        // The DELETE is sent, but the server does not have the question, so its row stays.
        rows.get(2).findViewById(R.id.delete_iv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> GameServer.requests.contains("DELETE /v1/complaints/" + waiting));
        // rows was read before the deletes, so row 1 is still the replied question.
        rows.get(1).findViewById(R.id.delete_iv).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(list).size() == 2);
        assertNull(FaqRoutes.questions.get(replied));
        // After the replied question goes, the waiting one is second of the two rows left.
        assertEquals("Cannot bind Google", text(rows(list).get(1), R.id.content_tv));
        assertEquals("Feedback removed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chatShowsRepliesSendsOneAndRatesAStaffReply() throws Exception {
        signIn();
        // Type "2" is shown in the chat header as "[ Payment ]".
        long id = submitted("2", "Refund please");
        JsonObject staff = FaqRoutes.staffReply(id, "anna", "Which order?");
        FaqActivity faq = faqCentre(2);
        RecyclerView list = page(faq, 2).getView().findViewById(R.id.question_list);
        waitFor(() -> rows(list).size() == 1);
        rows(list).get(0).findViewById(R.id.faq_list_item_layout).performClick();

        FaqChatActivity chat = Robolectric.buildActivity(FaqChatActivity.class, shadowOf(faq).getNextStartedActivity()).setup().get();
        assertEquals("[ Payment ]", text(chat.findViewById(android.R.id.content), R.id.question_type_tv));
        RecyclerView replies = chat.getRecyclerView();
        waitFor(() -> rows(replies).size() == 1);
        View reply = rows(replies).get(0);
        assertEquals("Which order?", text(reply, R.id.left_msg_tv));
        assertEquals("Rate the reply from anna", text(reply, R.id.left_time_ratingTx));

        chat.getEditText().setText("Order 42");
        chat.findViewById(R.id.send_button).performClick();
        waitFor(() -> rows(replies).size() == 2);
        assertEquals("Order 42", text(rows(replies).get(1), R.id.right_msg_tv));
        // The player's message is stored as the question's second reply, with fromUser 0.
        assertEquals(0, FaqRoutes.replies.get(id).get(1).get("fromUser").getAsInt());
        assertEquals("", chat.getEditText().getText().toString());

        rows(replies).get(0).findViewById(R.id.left_rating_layout).performClick();
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.rating_btn_ok).performClick();
        // Zero stars is refused with a toast, and the dialog stays open.
        assertEquals("Please choose at least one star.", ShadowToast.getTextOfLatestToast());
        assertTrue(rating.isShowing());
        ((RatingBar) rating.findViewById(R.id.rating_bar)).setRating(4f);
        rating.findViewById(R.id.rating_btn_ok).performClick();
        assertFalse(rating.isShowing());
        // Both the server's stored star and the row's rating bar must show 4.
        waitFor(() -> staff.get("star").getAsInt() == 4 && ((RatingBar) rows(replies).get(0).findViewById(R.id.left_time_ratingBar)).getRating() == 4f);

        // a rated reply, and the player's own message, are not rated again
        Dialog before = ShadowDialog.getLatestDialog();
        rows(replies).get(0).findViewById(R.id.left_rating_layout).performClick();
        rows(replies).get(1).findViewById(R.id.left_rating_layout).performClick();
        // The same latest dialog proves that neither click opened a new rating dialog.
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}
