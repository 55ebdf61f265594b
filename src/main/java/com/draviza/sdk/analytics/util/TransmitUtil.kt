/*
 * Sends analytics log records as JSON arrays to a trace endpoint. Records lacking ip, ip_geo or
 * sdk_ext wait in an in-memory queue. getIp stores the fetched address in Environment, then
 * queueTransmit stamps the queued records and retries them, whether or not the lookup succeeded.
 * multiTransmit uploads stored log files one at a time, each started from the previous one's
 * finish callback.
 */
package com.draviza.sdk.analytics.util

import com.draviza.sdk.analytics.api.TraceApiManager
import com.draviza.sdk.analytics.model.Environment
import com.draviza.sdk.analytics.model.TraceResponse
import com.draviza.sdk.util.LogUtil
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject

object TransmitUtil {

    internal var transmitQueue:MutableList<JSONObject> = mutableListOf()
    fun getIp(){

       TraceApiManager.retrofit<TraceResponse> {
            api = TraceApiManager.service.ip()

            onSuccess {
                // ip_geo is the whole data object of the response, parsed again as JSON.
                Environment.ip = it.data!!["ip"].asString
                Environment.ip_geo = JSONObject(it.data!!.toString())
                //将队列中的日志发出去
                queueTransmit()
            }

            // The queue is flushed on failure too, but records stay queued while Environment.ip is
            // still empty.
            onFailed { code, error ->
                LogUtil.d("code:$code->error:$error")
                //将队列中的日志发出去
                queueTransmit()
            }
        }

    }

    fun bbgTransmit(jsonObject: String) {
        bbgTransmit(JSONObject(jsonObject))
    }

    private fun bbgTransmit(jsonObject: JSONObject) {
        //当前ip和地址信息不全时，需要将数据入队等待
        if (jsonObject.optString("ip").isEmpty() || jsonObject.optString("ip_geo").isEmpty() || jsonObject.optString("sdk_ext").isEmpty()){
            // A record already in the queue is not added a second time.
            if (!transmitQueue.contains(jsonObject)) transmitQueue.add(jsonObject)
            return
        }
        singleTransmit(jsonObject)
    }

    @Synchronized
    fun queueTransmit(){
        transmitQueue.forEach {
            // sdk_ext is not filled in here, so a record without it stays in the queue after this
            // pass.
            it.put("ip", Environment.ip)
            it.put("ip_geo", Environment.ip_geo)
            bbgTransmit(it)
        }
    }
    private fun singleTransmit(jsonObject: JSONObject) {
        LogUtil.d( "singleTransmit:${jsonObject}")
        // An empty object is neither sent nor removed from the queue.
        if (jsonObject.length() <= 0) return
        TraceApiManager.retrofit<TraceResponse> {
            api = TraceApiManager.service.singleTransmit(
                RequestBody.create(MediaType.parse("application/json"), "[${jsonObject}]")
            )

            onComplete {
                // The record leaves the queue when its request completes, whatever the outcome, so
                // a failed record is not retried.
                if (transmitQueue.contains(jsonObject)) transmitQueue.remove(jsonObject)
            }
            onSuccess {}
            onFailed { _, _ ->}
        }

    }

    fun multiTransmit() {

        // Each finish call removes its path from this local copy and starts the next upload with
        // the new first entry.
        val allLogs = StoreUtil.getAllLogs().toMutableList()
        if (allLogs.isNotEmpty()) {
            transmit(object : TransmitInterface {
                override fun finish(path: String) {
                    allLogs.remove(path)
                    if (allLogs.size > 0) {
                        transmit(this, allLogs.first())
                    }
                }
            }, allLogs.first())
        }
    }


    fun transmit(upFinish: TransmitInterface, path: String) {
        val json = StoreUtil.readFile(path)
        // An empty file skips the request but still moves the chain on.
        if (json.isEmpty()) return upFinish.finish(path)
        TraceApiManager.retrofit<TraceResponse> {

            api = TraceApiManager.service.singleTransmit(
                RequestBody.create(
                    MediaType.parse("application/json"), "[${json}]"
                )
            )

            // Only a successful upload deletes the file, so failed files remain for a later
            // multiTransmit.
            onSuccess { StoreUtil.deleteFile(path = path) }
            onFailed { code, error -> }
            onComplete {
                upFinish.finish(path)
            }
        }
    }

    interface TransmitInterface {
        fun finish(path: String)
    }


}
