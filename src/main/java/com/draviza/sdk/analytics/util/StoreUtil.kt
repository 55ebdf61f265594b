/*
 * Appends analytics records as text files in the Environment.log directory and reads them back.
 * The no-path writeFile names the file by the MD5 of today's date string, so one day's records
 * share one file chain. The synchronized overloads keep writers and readers of this object from
 * running at once. getAllLogs lists the files for readFile and deleteFile.
 */
package com.draviza.sdk.analytics.util

import com.draviza.sdk.analytics.model.Environment
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.Md5Util
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.DateFormat
import java.util.Date

object StoreUtil {
    fun getAllLogs(): List<String> {
        val paths = ArrayList<String>()
        // maxDepth(1) keeps only direct children of the log directory, and the isFile filter drops
        // the directory itself.
        File(Environment.log).walk().maxDepth(1).filter { it.isFile }.forEach {
            paths.add(it.absolutePath)
        }
        return paths
    }

    fun writeFile(data: String) {
        val path = File(Environment.log)
        val name = Md5Util.getMD5(DateFormat.getDateInstance().format(Date()))
        writeFile(data = data, filePath = path, fileName = name)
    }

    @Synchronized
    fun writeFile(data: String, filePath: File, fileName: String) {
        if(!filePath.exists())
            filePath.mkdirs()
        var fos: FileOutputStream? = null
        var bos: BufferedOutputStream? = null
        val startTime = System.currentTimeMillis()
        try {
            // Roll over to a "-1" suffixed file once the current one reaches about 1000 KB
            var file = File(filePath, fileName)
            // Integer division by 1024000 is zero below 1024000 bytes. A 1,500,000-byte file gives
            // 1, so the loop tries name-1, then name-1-1, until it finds a file that is missing or
            // still small.
            while (file.exists() && (file.length() / 1024000) > 0)
                file = File("${file.path}-1")
            if (!file.exists())
                file.createNewFile()


            fos = FileOutputStream(file, true)
            bos = BufferedOutputStream(fos)
            // Over 30 bytes means earlier records exist, so a comma separates the new record; a
            // new empty file gets no leading comma.
            if(file.length() > 30)
                bos.write(",".toByteArray())
            bos.write(data.toByteArray())
            bos.flush()
            LogUtil.d("${file.name}  ->  ${file.length() / 1024}KB  ->  ${System.currentTimeMillis() - startTime}ms")
        } catch (e: FileNotFoundException) {
            LogUtil.i("writeFile FileNotFoundException")
        } catch (e: IOException) {
            LogUtil.i("writeFile IOException")
        } finally {
            bos?.close()
            fos?.close()
        }
    }

    fun readFile(path: String): String {
        return readFile(File(path))
    }

    @Synchronized
    fun readFile(file: File): String {
        val startTime = System.currentTimeMillis()
        var data = ""
        var fis: FileInputStream? = null
        var bis: BufferedInputStream? = null
        try {
            fis = FileInputStream(file)
            bis = BufferedInputStream(fis)
            // Bytes are decoded with the platform default charset, the same one toByteArray uses
            // in writeFile. On any caught failure the empty string is returned.
            data = String(bis.readBytes())
            LogUtil.d("${file.name}  ->  ${file.length() / 1024}KB  ->  ${System.currentTimeMillis() - startTime}ms")
        } catch (e: FileNotFoundException) {
            LogUtil.i("readFile FileNotFoundException")
        } catch (e: IOException) {
            LogUtil.i("readFile IOException")
        } finally {
            bis?.close()
            fis?.close()
        }
        return data
    }

    fun deleteFile(path: String) {
        File(path).delete()
    }

    fun makeDir(filePath: File): Boolean {
        return try {
            if (!filePath.exists())
                filePath.mkdirs()
            true
        } catch (e: Exception) {
            false
        }
    }
}
