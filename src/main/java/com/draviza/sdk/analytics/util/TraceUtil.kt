/*
 * Builds JSON analytics events from Trace objects and keeps its own running clock for their
 * timestamps. Initialising the object starts a Timer that adds 1000 ms to ntpLong each second and
 * periodically replaces it with a value from NtpUtil; setNtp can also overwrite it. setTrace
 * copies the trace's declared fields under their JsonName keys, then adds the shared environment
 * fields, a random uuid and ntpLong. The other methods build environment or device JSON, or log
 * annotations found by reflection.
 */
package com.draviza.sdk.analytics.util

import com.draviza.sdk.analytics.annotation.JsonName
import com.draviza.sdk.analytics.model.Environment
import com.draviza.sdk.analytics.model.Trace
import com.draviza.sdk.model.Device
import com.draviza.sdk.util.LogUtil
import com.draviza.sdk.util.NtpUtil
import org.json.JSONException
import org.json.JSONObject
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

object TraceUtil {
    /**
     * Milliseconds since the epoch used as the event timestamp; the timer thread, the NTP callback
     * and setNtp all write it.
     */
    private var ntpLong: Long = 0
    init {
        // Advance the clock every second and resync it with NTP every 10 minutes
        var count = 0
        // count reaches 600000 on the 600th one-second tick and is reset before the asynchronous
        // NTP request, whose callback overwrites ntpLong whenever it arrives.
        Timer().schedule(object : TimerTask() {
            override fun run() {
                ntpLong += 1000
                count += 1000
                if (count >= 600000) {
                    count = 0
                    NtpUtil.getNtp { ntpLong = it }
                }
            }
        }, 0, 1000)
        // Seeds the clock from device time; after this the timer advances it in whole seconds
        // instead of rereading the system clock.
        ntpLong = System.currentTimeMillis()
    }
    fun setNtp(ntp : Long){
        ntpLong = ntp
    }
    fun setTrace(trace: Trace): String{
        val jsonObject = JSONObject()
        // Only fields declared on the trace's own class are read, not inherited ones. isAccessible
        // allows private backing fields to be read.
        for (field in trace::class.java.declaredFields){
            field.isAccessible = true
            val annotation : JsonName? = field.getAnnotation(JsonName::class.java)
            jsonObject.put(annotation?.name, field[trace])
        }
        // Environment keys are put after the trace fields, so a trace field with the same JSON
        // name is overwritten.
        setEnvironment(jsonObject)
        // Each call gets a fresh random UUID, so two identical traces still yield distinct events.
        jsonObject.put("uuid", UUID.randomUUID())
        jsonObject.put("timestamp", ntpLong)
        LogUtil.d("trace time:${ntpLong}--->${Date(ntpLong)}")
        return jsonObject.toString()
    }

    private fun setEnvironment(jsonObject: JSONObject){
        jsonObject.put("game_id", Environment.gameId)
        jsonObject.put("package_id", Environment.packageId)
        jsonObject.put("channel", Environment.channel)
        jsonObject.put("package_name",Environment.packageName)
        jsonObject.put("version_stage", Environment.versionStage)
        jsonObject.put("client_version", Environment.clientVersion)
        jsonObject.put("server_version", Environment.serverVersion)
        jsonObject.put("sdk_version", Environment.sdkVersion)
        jsonObject.put("ad_id", Environment.adId)
        jsonObject.put("device_id", Environment.deviceId)
        jsonObject.put("device_model", Environment.deviceModel)
        jsonObject.put("resolution", Environment.resolution)
        jsonObject.put("os", Environment.os)
        jsonObject.put("os_version", Environment.osVersion)
        jsonObject.put("rooted", Environment.rooted)
        jsonObject.put("distributor", Environment.distributor)
        jsonObject.put("ip", Environment.ip)
        jsonObject.put("ip_geo", Environment.ip_geo)
        jsonObject.put("mac", Environment.mac)
        jsonObject.put("network", Environment.network)
        jsonObject.put("sdk_ext", Environment.sdkExt)
    }
    fun getEnvironment(): String {
        val jsonObject = JSONObject()
        setEnvironment(jsonObject)
        return jsonObject.toString()
    }
    /**
     * Unlike getEnvironment, this returns the JSONObject itself, holding device identifiers.
     */
    fun deviceInfo(): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put("googleAdId", Device.googleAdId)
        jsonObject.put("imei", Device.imei)
        jsonObject.put("androidId", Device.androidId)
        jsonObject.put("serial", Device.serial)
        jsonObject.put("dev-uuid", Device.uuid)
        jsonObject.put("bbg-adid", Device.adid)
        return jsonObject
    }
    /**
     * Repeats setTrace's field-to-JSON copy but discards the object, so its only effect is any
     * exception the reflection or puts throw.
     */
    @Throws(IllegalAccessException::class, JSONException::class)
    fun test(trace: Trace){
        val jsonObject = JSONObject()
        for (field in trace::class.java.declaredFields){
            field.isAccessible = true
            val annotation : JsonName? = field.getAnnotation(JsonName::class.java)
            jsonObject.put(annotation?.name, field[trace])
        }
    }
    fun getClassAnnotaion(trace: Trace){
        val classType: Class<*> = trace::class.java
        val annotation = classType.getAnnotation(JsonName::class.java)
        LogUtil.i(annotation?.name.toString())
    }
    @Throws(IllegalAccessException::class)
    fun getFieldAnnotaion(trace: Trace){
        for (field in trace::class.java.declaredFields){
            field.isAccessible = true
            val annotation = field.getAnnotation(JsonName::class.java)
            LogUtil.i("${annotation?.name},${field[trace]}")
        }
    }
    fun getFunctionAnnotaion(trace: Trace){
        for (method in trace::class.java.declaredMethods){
            method.isAccessible = true
            val annotation = method.getAnnotation(JsonName::class.java)
            LogUtil.i("${annotation?.name}")
        }
    }
    @Throws(NoSuchMethodException::class)
    fun getParameterAnnotaion(trace: Trace){
        // Needs a method named eat taking two Strings on the trace's class, otherwise
        // NoSuchMethodException is thrown; only JsonName parameter annotations are logged.
        val method = trace::class.java.getDeclaredMethod("eat", String::class.java, String::class.java)
        val annotations = method.parameterAnnotations
        for (annotation in annotations){
            for (i in annotation){
                if(i is JsonName)
                    LogUtil.i("${i?.name}")
            }
        }
    }
}
