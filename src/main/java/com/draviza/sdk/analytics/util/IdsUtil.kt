/*
 * Keeps one Base64-encoded identifier of the form idc_timestamp in three places: a file under the
 * app's external files directory, a file in a .bb folder under a shared root, and a
 * DCIM/.bb/idc/timestamp directory chain. The app file is the primary copy. When it is missing,
 * the DCIM copy wins over the root copy, which wins over a freshly generated value, and the winner
 * is written to all three. getIds returns the decoded text.
 */
package com.draviza.sdk.analytics.util

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import com.draviza.sdk.util.Base64Util
import com.draviza.sdk.util.DeviceUtil
import com.draviza.sdk.util.LogUtil
import java.io.File

object IdsUtil {
    private const val IDS_DIR   = ".bb"
    private const val IDS_FILE  = "ime.txt"

    /**
     * 读取文件需要权限
     */
    fun getIds(context: Context): String {
        // Each blank read is treated as an absent copy.
        var idsAndroid = StoreUtil.readFile(File(context.getAndroidPath(), IDS_FILE))
        val idsDir = context.readIdsInDir()
        var idsRoot = StoreUtil.readFile(File(context.getRootPath().path + File.separator + IDS_DIR, IDS_FILE))
        LogUtil.d("===========\ngetIds:\n\nidsAndroid:$idsAndroid\n\nidsDir:$idsDir\n\nidsRoot:$idsRoot\n===========")

        // 获取新增 id
        if (idsAndroid.isEmpty()) {
            val newId = encode(joint(DeviceUtil.getUUID(context), System.currentTimeMillis()))
            if (idsRoot.isEmpty()) idsRoot = newId
            // E.g. idsDir "Y" wins whatever idsRoot holds; idsDir empty and idsRoot "X" gives "X";
            // both empty gives newId, built from the device UUID and the current time.
            idsAndroid = if (idsDir.isNotEmpty()) idsDir else idsRoot
            context.saveIdsInRoot(idsAndroid)
            context.saveIdsInDir(idsAndroid)
            context.saveIdsInFile(idsAndroid)
        }

        // 重装后更新 id
        else if (idsDir.isEmpty()) {
            context.saveIdsInDir(idsAndroid)
        }

        // 更新id
        else if (idsRoot.isEmpty()) {
            context.saveIdsInRoot(idsAndroid)
        }

        // Returns plain idc_timestamp text, not the stored Base64 form.
        return decode(idsAndroid)
    }

    // 从 DCIM 文件夹 .bb 目录中读取 id
    // return 编码后的 idc_timestamp
    private fun Context.readIdsInDir(): String {
        // From API 30 getRootPath points at documents or Download, so its parent holds DCIM; below
        // that getRootPath already is the storage root.
        val rootPath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getRootPath().parentFile else getRootPath()
        val dcimDir = File(rootPath, Environment.DIRECTORY_DCIM)
        val fileRoot = File(dcimDir, IDS_DIR)

        // Walks at most two levels under .bb, skips .bb itself and takes the first directory whose
        // name parses as a Long, normally the timestamp folder under the idc folder.
        val file = fileRoot.walk().maxDepth(2)
            .filterNot { it.name == IDS_DIR }
            .filter { it.isDirectory }
            .filter { it.name.toLongOrNull() != null }
            .firstOrNull()

        file?.let {
            // The parent folder name is the idc, so DCIM/.bb/abc/123 re-encodes abc_123.
            val idc = file.parentFile?.name ?: ""
            return encode(joint(idc, file.name.toLongOrNull() ?: System.currentTimeMillis()))
        }

        return ""
    }

    // 保存 id 至 DCIM 文件下
    // 删除历史数据，生成一个新文件
    private fun Context.saveIdsInDir(ids: String) {
        val dcimDir = File(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) getRootPath().parentFile else getRootPath(), Environment.DIRECTORY_DCIM)
        // For abc_123 this gives folder abc and subfolder 123.
        val idc = decode(ids).split("_").first()
        val timestamp = decode(ids).split("_").last()
        // Nothing is written when DCIM does not exist.
        if (dcimDir.exists()) {
            val fileRoot = File(dcimDir, IDS_DIR)
            val fileIdc = File(fileRoot, idc)
            val fileTimeStamp = File(fileIdc, timestamp)

            fileRoot.path.let {
                // Rebuilding .bb from scratch keeps readIdsInDir from finding a stale timestamp
                // folder.
                StoreUtil.deleteFile(it)
                StoreUtil.makeDir(fileRoot)
            }
            StoreUtil.makeDir(fileIdc)
            StoreUtil.makeDir(fileTimeStamp)
        }
    }

    // 保存 id 至根目录 .bb 文件夹下
    private fun Context.saveIdsInRoot(ids: String) {
        val rootDir = File(getRootPath(), IDS_DIR)
        StoreUtil.makeDir(rootDir)
        StoreUtil.writeFile(ids, rootDir, IDS_FILE)
    }

    // 写文件 externalFilesDir/.bb/ime.txt
    private fun Context.saveIdsInFile(ids: String) {
        StoreUtil.writeFile(ids, getAndroidPath(), IDS_FILE)
    }

    // 获取工程目录数据存储位置
    private fun Context.getAndroidPath(): File {
        return File(getExternalFilesDir(null), IDS_DIR)
    }

    // 获取文件存储根目录
    // Android 11 及以上: 1. documents 2. Download
    // 低于 Android 11: 根目录
    fun Context.getRootPath(): File {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val storageManager = getSystemService(Context.STORAGE_SERVICE) as StorageManager
            val volume = storageManager.primaryStorageVolume
            val path = volume.directory!!.absolutePath
            var file =  File(path, "documents")
            // Download is used only when documents is absent; neither folder is created here.
            if (!file.exists()) {
                file =  File(path, "Download")
            }
            file
        } else {
            // Below API 30 the legacy external storage root is used and created if missing.
            val file = File(Environment.getExternalStorageDirectory().absolutePath)
            if (!file.exists()) {
                StoreUtil.makeDir(file)
            }
            file
        }
    }

    /**
     * E.g. ("abc", 123) gives abc_123, the form that saveIdsInDir splits and readIdsInDir
     * rebuilds.
     */
    private fun joint(idc: String, time: Long): String {
        return "${idc}_${time}"
    }

    private fun decode(ids: String): String {
        // Inverse of encode: Base64 text back to the joined string, read through a reader that use
        // closes.
        return Base64Util.decode(ids).inputStream().bufferedReader().use { it.readText() }
    }

    private fun encode(ids: String): String {
        return Base64Util.encodeToString(ids.toByteArray())
    }
}
