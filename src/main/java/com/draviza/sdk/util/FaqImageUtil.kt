/*
 * Re-encodes an image picked by URI as a JPEG in the app's external cache, fetches temporary
 * storage credentials from the SDK's token endpoint, and uploads the file to an Alibaba Cloud OSS
 * bucket. Control runs from dealImage to the token request in getImageToken, then to uploadImage
 * on an IO coroutine, and ends in the OSS completion callback. Results reach the activity-scoped
 * FaqViewModel: addUrl gets the local path and public URL on success, and url gets null when
 * decoding, writing or uploading fails. A loading dialog appears once credentials arrive and is
 * dismissed in either upload callback, while a failed token request only shows a toast.
 */
package com.draviza.sdk.util

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import android.widget.Toast

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider

import com.alibaba.sdk.android.oss.ClientConfiguration
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.alibaba.sdk.android.oss.model.PutObjectResult
import com.draviza.sdk.R
import com.draviza.sdk.api.CommonApiManager
import com.draviza.sdk.api.FaqApiManager
import com.draviza.sdk.faq.model.FaqViewModel
import com.draviza.sdk.model.CurrentLoginUser
import com.draviza.sdk.model.HttpHeader
import com.draviza.sdk.ui.LoadingDialog

import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object FaqImageUtil {

    /**
     * Every upload goes to this bucket; uploadImage builds the object key.
     */
    const val BUCKET = "sgzsdk-oss"
    const val UPLOAD_FILE_PATH = "sdk/%s/services/" // {bbgGameId}

    /**
     * Results are posted to the FaqViewModel scoped to this activity, so observers must read it
     * through the same activity.
     */
    @SuppressLint("SimpleDateFormat")
    fun dealImage(activity: FragmentActivity, uri: Uri) {

        // These are declared outside the try so the finally block can close whatever was opened
        // before a failure.
        var pfdDesc: ParcelFileDescriptor? = null
        var outputStream: OutputStream? = null
        try {

            pfdDesc = activity.contentResolver.openFileDescriptor(uri, "r")

            // A file that can't be decoded gives a null bitmap, so reading its width throws, and
            // the catch then posts a null url.
            val bitmap =
                BitmapFactory.decodeFileDescriptor(pfdDesc?.fileDescriptor)

            // Images narrower than 1080 pixels keep full quality, and wider ones get a quality
            // that falls with width under integer division: 1080 gives 70, 2160 gives 35 and 4320
            // gives 17.
            val quality: Int = if ((bitmap.width / 1080.0) < 1.0) {
                100
            } else {
                75600 / bitmap.width
            }

            // mkdir creates only this one level, so the folder appears only if the external cache
            // directory already exists.
            val faqFolder = File(activity.externalCacheDir, "bbgTempPic").apply {
                if (exists().not()) {
                    mkdir()
                }
            }

            // The name has second resolution, so two images saved in the same second share a file:
            // createNewFile returns false and the stream overwrites it.
            val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val file = File(faqFolder, "$timeStamp.jpg").apply {
                createNewFile()
            }

            outputStream = file.outputStream()
            // 壓縮成 jpg 存到 outputStream
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)

            // This starts the network flow, and dealImage returns before the upload finishes.
            getImageToken(activity, file.absolutePath)

        } catch (e: Exception) {
            e.printStackTrace()
            // A null URL tells observers the image failed, as a failed upload does.
            ViewModelProvider(activity).get(FaqViewModel::class.java).url.postValue(null)
        } finally {
            // This runs on success and on failure alike, releasing the descriptor and flushing and
            // closing the JPEG stream.
            pfdDesc?.close()
            outputStream?.flush()
            outputStream?.close()
        }
    }

    private fun getImageToken(activity: FragmentActivity, filePath: String) {
        CommonApiManager.retrofit(FaqApiManager) {
            api = (FaqApiManager.service.uploadImageToken(activity.getString(R.string.bbg_upload_token_url)))
            onSuccess {
                // Without a credentials object the flow stops after a toast, with no dialog and no
                // null url posted, so observers are never told.
                val data = it.data.get("credentials")?.asJsonObject ?: run {
                    GlobalScope.launch(Dispatchers.Main) {
                        Toast.makeText(activity, "credentials error", Toast.LENGTH_SHORT).show()
                    }
                    return@onSuccess
                }
                LoadingDialog.show(activity)
                // The OSS client is set up and called on an IO coroutine rather than on the thread
                // of this callback.
                GlobalScope.launch(Dispatchers.IO) {
                    with(data) {
                        uploadImage(
                            activity,
                            filePath,
                            get("accessKeyId").asString,
                            get("accessKeySecret").asString,
                            get("securityToken").asString
                        )
                    }
                }
            }
            // A failed token request is reported only by a toast with the error text and code.
            onFailed { code, error ->
                GlobalScope.launch(Dispatchers.Main) {
                    Toast.makeText(activity, "$error($code)", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun uploadImage(
        activity: FragmentActivity,
        filePath: String,
        accessKeyId: String,
        accessKeySecret: String,
        securityToken: String
    ) {

        // The STS credentials come from the token response, and a new provider and client are
        // built for each upload.
        val credentialProvider: OSSCredentialProvider =
            OSSStsTokenCredentialProvider(
                accessKeyId,
                accessKeySecret,
                securityToken
            )

        // Connecting and socket reads each time out after 15 seconds, and a failed request is
        // retried at most twice.
        val conf = ClientConfiguration().apply {
            connectionTimeout = 15 * 1000 // 连接超时
            socketTimeout = 15 * 1000 //  套接字超时
            maxConcurrentRequest = 5 // 最大并发请求数
            maxErrorRetry = 2 // 失败后最大重试次数
        }

        OSSLog.enableLog()
        val endPoint = activity.getString(R.string.bbg_oss_end_point)
        val oss = OSSClient(activity, endPoint, credentialProvider, conf)
        // A signed-out player has no login record; the object name then starts with "null".
        val user = SharePrefUtil.readObject(
            activity,
            "sp_current_login_user"
        ) as? CurrentLoginUser
        // The object name is the user id followed by the current epoch milliseconds, so id 42 at
        // 123456 ms gives "42123456.jpg".
        val uuid = "${user?.id}${System.currentTimeMillis()}.jpg"
        // The key sits under sdk/<game id>/services/, and the game id is read from HttpHeader when
        // the upload starts.
        val objKey = "sdk/${HttpHeader.gameId}/services/$uuid"
        // 构造上传请求
        val put = PutObjectRequest(BUCKET, objKey, filePath)
        // 异步上传时可以设置进度回调
        put.progressCallback = OSSProgressCallback { _, currentSize, totalSize ->
            val progress = 100 * currentSize / totalSize
        }
        // The upload starts in the background and this call returns at once, and the outcome
        // arrives in one of the two callbacks below.
        val task = oss.asyncPutObject(put, object : OSSCompletedCallback<PutObjectRequest, PutObjectResult> {
            override fun onSuccess(
                request: PutObjectRequest,
                result: PutObjectResult
            ) {
                Log.d("PutObject", "UploadSuccess")

                Log.d("Object", request.objectKey)
                Log.d("ImagePath=", endPoint.plus(request.objectKey))
                Log.d("ETag", result.eTag)
                Log.d("RequestId", result.requestId)
                Log.d("UploadFilePath", request.uploadFilePath)
                // The public URL is the end point followed by the object key, with no separator added,
                // since the end point ends in a slash.
                val imagePath: String = endPoint.plus(request.objectKey)
                LoadingDialog.dismiss()
                // On success the view model gets both the local file path and the public URL.
                ViewModelProvider(activity).get(FaqViewModel::class.java).addUrl(filePath, imagePath)
            }

            override fun onFailure(
                request: PutObjectRequest,
                clientException: ClientException?,
                serviceException: ServiceException?
            ) {
                // The dialog is dismissed on both outcomes, matching the show in getImageToken.
                LoadingDialog.dismiss()
                // 请求异常 (null when the service answered with an error)
                clientException?.printStackTrace()

                // 服务异常 (null on a client error)
                Log.e("ErrorCode", "${serviceException?.errorCode}")
                Log.e("RequestId", "${serviceException?.requestId}")
                Log.e("HostId", "${serviceException?.hostId}")
                Log.e("RawMessage", "${serviceException?.rawMessage}")

                ViewModelProvider(activity).get(FaqViewModel::class.java).url.postValue(null)
            }
        })
    }
}
