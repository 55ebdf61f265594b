/*
 * Tests QR code login under Robolectric. Before each test a DRAVIZA player is signed in; that
 * player scans codes issued by the in-process QrRoutes. The tests check the confirm screen's text,
 * each code's status on the server (SCANNED, LOGIN, CANCEL) and the toasts for refused codes.
 * openScanner starts the scanner through Unity's QrScanLogin with the camera granted, and
 * handleResult is then given a zxing Result directly instead of a camera frame. The last two tests
 * build the scanner without the camera permission and step through the permission dialogs.
 */
package com.draviza.sdk.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.draviza.mafia.base.MainActivity;
import com.draviza.mafia.base.UnityHostTestBase;
import com.draviza.sdk.base.R;
import com.draviza.sdk.model.CurrentLoginUser;
import com.draviza.sdk.model.HttpHeader;
import com.draviza.sdk.util.SharePrefUtil;
import com.draviza.tw.DraviZaSDK;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import gameserver.Accounts;
import gameserver.GameServer;
import gameserver.QrRoutes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class QrCodeActivityTest extends UnityHostTestBase {
    /**
     * The signed-in player; scans are expected to record its userId.
     */
    private CurrentLoginUser player;

    @Before
    public void signIn() {
        // Signs in through the base class's helper with open type DRAVIZA and account "qr-player".
        player = signIn("DRAVIZA", "qr-player");
    }

    /** Unity's QrScanLogin opens the scanner (camera granted); the scan result is handed to its handler. */
    private QrCodeActivity openScanner() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting the camera first lets QrScanLogin start the scanner straight away, without the
        // permission dialogs.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ((DraviZaSDK) MainActivity.getSDKObj()).QrScanLogin();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(QrCodeActivity.class.getName(), started.getComponent().getClassName());
        // Built from the intent QrScanLogin started, as the device would start it.
        return Robolectric.buildActivity(QrCodeActivity.class, started).setup().get();
    }

    private static String status(String id) {
        // Reads the status the server keeps for a code id.
        return QrRoutes.codes.get(id).get("status").getAsString();
    }

    @Test
    public void scanThenConfirmLogsThePcIn() {
        // Issues a code on the server for PC-7; the reply carries its qrcodeId and the scannable
        // content.
        JsonObject code = QrRoutes.issue("1", "PC-7");
        String id = code.get("qrcodeId").getAsString();
        QrCodeActivity qr = openScanner();
        // The Result takes only the text and format; raw bytes and points are null.
        qr.handleResult(new Result(code.get("content").getAsString(), null, null, BarcodeFormat.QR_CODE));
        assertEquals("Log in on PC-7?", ((TextView) qr.findViewById(R.id.qr_code_confirm_text1)).getText().toString());
        // Scanning alone moves the code to SCANNED and records the scanning player's id.
        assertTrue(await(() -> status(id).equals("SCANNED")));
        assertEquals(player.getUserId(), QrRoutes.codes.get(id).get("userId").getAsString());

        // Confirm finishes the scanner and the server then marks the code LOGIN.
        qr.findViewById(R.id.bbg_layout_dialog_btn_confirm).performClick();
        assertTrue(qr.isFinishing());
        assertTrue(await(() -> status(id).equals("LOGIN")));
    }

    @Test
    public void codeOfAnotherGameIsRefusedAndUnknownCodesFail() {
        String foreign = QrRoutes.issue("99", "PC-7").get("content").getAsString();
        QrCodeActivity qr = openScanner();
        qr.handleResult(new Result(foreign, null, null, BarcodeFormat.QR_CODE));
        assertEquals("This QR code is not for this game.",
                ((TextView) qr.findViewById(R.id.qr_code_confirm_text1)).getText().toString());
        // For a foreign code the close button is hidden; confirm only dismisses the scanner.
        assertEquals(View.INVISIBLE, qr.findViewById(R.id.bbg_layout_dialog_btn_close).getVisibility());
        qr.findViewById(R.id.bbg_layout_dialog_btn_confirm).performClick();
        assertTrue(qr.isFinishing());

        // a code the server never issued: its answer is shown to the player
        QrCodeActivity second = openScanner();
        // Well-formed content whose id the server never issued.
        second.handleResult(new Result("DRAVIZA_PC-7_1_nosuchcode", null, null, BarcodeFormat.QR_CODE));
        assertTrue(await(() -> ShadowToast.getLatestToast() != null));
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tx_inheritance_toast);
        // The toast shows the server's message with its error code in parentheses.
        assertEquals("qrcode not found(50001)", toast.getText().toString());
        // The foreign code's id is the text after its last '_'. No request mentions that id, so
        // the foreign code was refused without asking the server.
        String foreignId = foreign.substring(foreign.lastIndexOf('_') + 1);
        assertTrue(GameServer.requests.stream().noneMatch(r -> r.contains(foreignId)));
    }

    @Test
    public void closeCancelsAndAFinishedCodeCannotBeUsedAgain() {
        JsonObject code = QrRoutes.issue("1", "PC-8");
        String id = code.get("qrcodeId").getAsString();
        QrCodeActivity qr = openScanner();
        qr.handleResult(new Result(code.get("content").getAsString(), null, null, BarcodeFormat.QR_CODE));
        assertTrue(await(() -> status(id).equals("SCANNED")));
        // Close cancels the scanned code on the server.
        qr.findViewById(R.id.bbg_layout_dialog_btn_close).performClick();
        assertTrue(await(() -> status(id).equals("CANCEL")));

        QrCodeActivity again = openScanner();
        again.handleResult(new Result(code.get("content").getAsString(), null, null, BarcodeFormat.QR_CODE));
        assertTrue(await(() -> ShadowToast.getLatestToast() != null));
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tx_inheritance_toast);
        // Scanning a cancelled code again is refused by the server.
        assertEquals("qrcode already cancel(50001)", toast.getText().toString());
    }

    @Test
    public void deniedCameraLeadsToTheSettingsPage() {
        // Built without the camera granted, so setup shows an explaining dialog instead of
        // scanning.
        ActivityController<QrCodeActivity> controller = Robolectric.buildActivity(QrCodeActivity.class).setup();
        QrCodeActivity qr = controller.get();
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button asks Android for the camera; idling the main looper runs the posted
        // work.
        tip.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(qr).getLastRequestedPermission().requestedPermissions[0]);

        // Simulates the player denying the camera for the scanner's own request code.
        qr.onRequestPermissionsResult(QrCodeActivity.FLAG_REQUEST_CAMERA_PERMISSION,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        // A second dialog replaces the first one.
        assertFalse(denied == tip);
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(qr).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Confirming it opens the app-details settings page for this package.
        assertEquals("package:" + qr.getPackageName(), settings.getDataString());
    }

    @Test
    public void cameraDeniedOnceIsAskedForAgain() {
        QrCodeActivity qr = Robolectric.buildActivity(QrCodeActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Kept so the identity check at the end can tell a new request from this one.
        Object asked = shadowOf(qr).getLastRequestedPermission();
        // denied without don't-ask-again: Android still lets the app explain and ask
        shadowOf(qr.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        qr.onRequestPermissionsResult(QrCodeActivity.FLAG_REQUEST_CAMERA_PERMISSION,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // With a rationale allowed, confirming shows yet another dialog rather than the settings
        // page.
        assertFalse(again == denied);
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Its confirmation makes a new permission request.
        assertFalse(shadowOf(qr).getLastRequestedPermission() == asked);
    }
}
