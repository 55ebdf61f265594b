/*
 * Holds FAQ screen state as LiveData; urls lists the picked images and ends with an empty entry
 * standing for the add button, and each edit reposts the same list.
 */
package com.draviza.sdk.faq.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.JsonElement

class FaqViewModel : ViewModel() {

    class ImgData(var localPath: String = "", var remotePath: String = "")

    var turnToChat = MutableLiveData<Boolean>()

    var questionList = MutableLiveData<List<JsonElement>>()

    var url = MutableLiveData<String>()

    var urlsLive = MutableLiveData<List<ImgData>>()

    // 最后一个是添加按钮
    val urls = mutableListOf<ImgData>(ImgData("", ""))

    init {
        urlsLive.value = urls
        turnToChat.value = false
    }

    fun addUrl(localPath: String, remotePath: String) {
        // A new image goes before the add slot; the third image brings the size to 4, so the slot
        // is dropped, capping the list at three images.
        urls.add(urls.size - 1, ImgData(localPath, remotePath))
        if (urls.size > 3) urls.removeAt(urls.lastIndex)
        urlsLive.postValue(urls)
        url.postValue(remotePath)
    }

    fun removeUrl(imgData: ImgData) {
        urls.remove(imgData)
        // Restores the add slot only if the cap had removed it.
        if (urls[urls.lastIndex].localPath.isNotEmpty()) {
            urls.add(ImgData("", ""))
        }
        urlsLive.postValue(urls)
    }

    fun resetUrl() {
        urls.clear()
        urls.add(ImgData("", ""))
        urlsLive.postValue(urls)
    }
}
