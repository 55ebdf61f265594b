/*
 * A QR login screen: it asks for camera permission, then embeds a ZXing scanner, and a scan whose
 * text starts with "DRAVIZA_" is split into host, game id and QR code id stored in fields. After
 * the split the screen swaps to a confirm layout. If the scanned game id equals
 * PackageUtil.gameId, the server is told the code was scanned. The confirm button then sends a
 * login call and the close buttons send a cancel call, each followed by finish(). Scanning starts
 * only from goToScan, which runs once permission is granted. onResume and onPause start and stop
 * the camera on whatever scanner view exists.
 */
package com.draviza.sdk.user

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.base.R
import com.draviza.sdk.model.ResponseData
import com.draviza.sdk.ui.BaseActivity
import com.draviza.sdk.ui.QrFinderView
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.PackageUtil
import com.google.zxing.Result
import me.dm7.barcodescanner.core.IViewFinder
import me.dm7.barcodescanner.zxing.ZXingScannerView

class QrCodeActivity : BaseActivity(), ZXingScannerView.ResultHandler, View.OnClickListener {

    companion object {

        const val FLAG_REQUEST_CAMERA_PERMISSION = 1
    }

    private var mScannerView: ZXingScannerView? = null
    /**
     * Set by handleResult and read by qrCodeOperate, which uses it as a guard before any server
     * call.
     */
    var gameId = ""
    var qrCodeId = ""
    var host = ""

    /**
     * Registered as a field initializer, so it exists before the activity starts, which the
     * Activity Result API requires. The result is ignored and the permission check simply runs
     * again after returning from the settings screen.
     */
    val startForResult: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        checkAndRequestCameraPermission()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bbg_activity_qr_code_scan)
        checkAndRequestCameraPermission()
    }

    override fun handleResult(rawResult: Result) {
        LogUtil.d(rawResult.barcodeFormat.toString() + ":" + rawResult.text)
        if (rawResult.text.startsWith("DRAVIZA_")) {
            // Replaces the whole scan layout, so the scanner frame is no longer on screen from
            // here on.
            setContentView(R.layout.bbg_activity_confirm_login)
            // Payload layout: DRAVIZA_<host>_<gameId>_<qrCodeId>
            qrCodeId = rawResult.text.substringAfterLast("_")
            // Host is taken by dropping the prefix and then the last two fields. For example,
            // "DRAVIZA_h1_g7_q9" gives host "h1", gameId "g7" and qrCodeId "q9".
            host = rawResult.text.substringAfter("DRAVIZA_").substringBeforeLast("_").substringBeforeLast("_")
            // Tracing "DRAVIZA_h1_g7_q9": the first cut gives "h1_g7_q9", the second gives
            // "g7_q9", and substringBeforeLast gives "g7".
            gameId = rawResult.text.substringAfter("_").substringAfter("_").substringBeforeLast("_")
            // A foreign game id shows an error text and hides the second text and the close
            // button, and sends nothing to the server.
            if (gameId != PackageUtil.gameId(this)) {
                findViewById<TextView>(R.id.qr_code_confirm_text1).text = getString(R.string.bbg_text_qr_code_error_text)
                findViewById<TextView>(R.id.qr_code_confirm_text2).visibility = View.INVISIBLE
                findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_close).visibility = View.INVISIBLE
            } else {
                findViewById<LinearLayout>(R.id.bbg_layout_dialog_btn_close).visibility = View.VISIBLE
                findViewById<TextView>(R.id.qr_code_confirm_text1).text = getString(R.string.bbg_text_qr_code_confirm_text1, host)
                findViewById<TextView>(R.id.qr_code_confirm_text2).visibility = View.VISIBLE
                // Only this status leaves the confirm screen open so the user can choose login or
                // cancel.
                qrCodeOperate(QRCodeStatus.QR_CODE_SCANNED)
            }
        } else {
            // ZXing pauses the preview after delivering a result, so text without the prefix needs
            // this call to keep scanning.
            mScannerView?.resumeCameraPreview(this)
        }
    }

    enum class QRCodeStatus {
        QR_CODE_SCANNED, QR_CODE_CANCEL, QR_CODE_LOGIN
    }

    private fun qrCodeOperate(qrCodeStatus: QRCodeStatus) {
        // Every status passes through this guard, so cancel and login requests are sent only when
        // the last scanned game id matches this app's.
        if (gameId != PackageUtil.gameId(this@QrCodeActivity)) {
            return
        }
        with(CommonApiManager) {
            retrofit<ResponseData> {
                api = (
                    when (qrCodeStatus) {
                        QRCodeStatus.QR_CODE_SCANNED -> CommonApiManager.service.qrCodeScanned(qrCodeId)
                        QRCodeStatus.QR_CODE_CANCEL -> CommonApiManager.service.qrCodeCancel(qrCodeId)
                        QRCodeStatus.QR_CODE_LOGIN -> CommonApiManager.service.qrCodeLogin(qrCodeId)
                    }
                )
                onFailed { code, errorMessage ->
                    showErrorToast(errorMessage + "(" + code + ")")
                }
                onComplete {
                    // Cancel and login end the screen once the request completes, and the scanned
                    // notice keeps it.
                    if (qrCodeStatus != QRCodeStatus.QR_CODE_SCANNED) {
                        finish()
                    }
                }
            }
        }
    }

    private fun goToScan() {
        val contentFrame = findViewById<ViewGroup>(R.id.qr_code_scan_view)
        // An anonymous subclass that swaps the library's default viewfinder for QrFinderView.
        mScannerView = object : ZXingScannerView(this) {
            override fun createViewFinderView(context: Context): IViewFinder {
                return QrFinderView(this@QrCodeActivity)
            }
        }
        mScannerView!!.setAutoFocus(true)
        // Registers this activity as the result handler. onResume registers it again and starts
        // the camera.
        mScannerView!!.resumeCameraPreview(this)
        contentFrame.addView(mScannerView)
    }

    override fun onClick(v: View?) {
        // All three buttons call finish() right after starting the request, so the activity may
        // close before the request's callbacks run.
        when (v?.id) {
            R.id.qr_code_close_button -> {
                qrCodeOperate(QRCodeStatus.QR_CODE_CANCEL)
                finish()
            }
            R.id.bbg_layout_dialog_btn_confirm -> {
                qrCodeOperate(QRCodeStatus.QR_CODE_LOGIN)
                finish()
            }
            R.id.bbg_layout_dialog_btn_close -> {
                qrCodeOperate(QRCodeStatus.QR_CODE_CANCEL)
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The camera is stopped in onPause, so each return to the foreground restarts it. Before
        // goToScan has run, the view is null and nothing happens.
        mScannerView?.setResultHandler(this)
        mScannerView?.startCamera()
    }

    override fun onPause() {
        super.onPause()
        mScannerView?.stopCamera()
    }

    override fun onDestroy() {
        mScannerView = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults can be empty when the request is interrupted, so an empty array falls
        // through to the denial dialog like a refusal.
        if (
            requestCode == FLAG_REQUEST_CAMERA_PERMISSION &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            goToScan()
        } else {
            AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(R.string.bbg_text_qr_code_scan_denied_tip)
                .setPositiveButton(R.string.bbg_text_dialog_confirm_btn_confirm) { _, _ ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                        !shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
                    ) {
                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + packageName)
                        )
                        // Returning from settings triggers the launcher callback, which checks the
                        // permission again.
                        startForResult.launch(intent)
                    } else {
                        // Denied without don't-ask-again: the system prompt can still be shown.
                        checkAndRequestCameraPermission()
                    }
                }
                .show()
        }
    }

    private fun checkAndRequestCameraPermission() {
        // Below API 23 the permission is granted at install time, so scanning starts right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // An explanation dialog comes before the system prompt. Cancelling it closes the
                // activity, and confirming it leads to onRequestPermissionsResult.
                AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setMessage(R.string.bbg_text_qr_code_scan_tip)
                    .setPositiveButton(R.string.bbg_text_dialog_confirm_btn_confirm) { _, _ ->
                        requestPermissions(
                            arrayOf(Manifest.permission.CAMERA),
                            FLAG_REQUEST_CAMERA_PERMISSION
                        )
                    }
                    .setNegativeButton(R.string.bbg_text_dialog_confirm_btn_close) { _, _ ->
                        finish()
                    }
                    .show()
            } else {
                goToScan()
            }
        } else {
            goToScan()
        }
    }
}
