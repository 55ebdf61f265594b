/*
 * Runs one Facebook share through a ShareDialog, turns its outcome into an SDK event and then
 * closes. onCreate reads the params from the intent and registers the dialog's callback on
 * callbackManager. On a fresh start only, it then shows photo or link content. The dialog's result
 * comes back through onActivityResult, which hands it to callbackManager, and the callback calls
 * shared to publish and finish.
 */
package com.draviza.sdk

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.draviza.sdk.event.EventPublisher
import com.draviza.sdk.event.SDKEventKey
import com.draviza.sdk.model.SDKParamKey
import com.draviza.sdk.model.SocialAction
import com.draviza.sdk.ui.BaseActivity
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog

/**
 * Started by DraviZaKotlin.share: runs the SOCIAL_ACTION of "sdk_params" and closes. Only the Facebook share has
 * content; any other action just closes.
 */
class BbgSocialActivity : BaseActivity() {
    /**
     * This is created with the activity and kept for its life, because the dialog's result only
     * arrives in a later onActivityResult.
     */
    private val callbackManager = CallbackManager.Factory.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val params = intent.getSerializableExtra(SDKParamKey.SDK_PARAMS) as? HashMap<*, *>
        // A missing extra, or one that is not a HashMap, gives null params, which also fails this
        // test, so params is non-null past this point.
        if (params?.get(SDKParamKey.SOCIAL_ACTION) != SocialAction.ACTION_FACEBOOK_SHARE) {
            finish()
            return
        }
        val dialog = ShareDialog(this)
        // The callback is registered on every creation, including a recreated one, so that
        // instance can still receive the result.
        dialog.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
            override fun onSuccess(result: Sharer.Result) = shared(SDKEventKey.ON_FACEBOOK_SHARE_SUCCESS)
            // Cancel and error both publish the same failed event and pass on no detail.
            override fun onCancel() = shared(SDKEventKey.ON_FACEBOOK_SHARE_FAILED)
            override fun onError(error: FacebookException) = shared(SDKEventKey.ON_FACEBOOK_SHARE_FAILED)
        })
        // A screen made again (e.g. turned) keeps waiting for the dialog it already opened.
        if (savedInstanceState != null) return
        val image = params[SDKParamKey.FACEBOOK_SHARE_IMAGE_URI] as String?
        dialog.show(if (!image.isNullOrEmpty()) {
            SharePhotoContent.Builder().addPhoto(SharePhoto.Builder().setImageUrl(Uri.parse(image)).build()).build()
        } else {
            // Each link field may be null; a null content URL is passed as null rather than
            // parsed.
            ShareLinkContent.Builder()
                .setContentUrl((params[SDKParamKey.FACEBOOK_SHARE_CONTENT_URL] as String?)?.let(Uri::parse))
                .setQuote(params[SDKParamKey.FACEBOOK_SHARE_QUOTE] as String?)
                .setShareHashtag(ShareHashtag.Builder().setHashtag(params[SDKParamKey.FACEBOOK_SHARE_TAG] as String?).build())
                .build()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Each outcome publishes exactly one event and closes the screen.
     */
    private fun shared(eventKey: Int) {
        EventPublisher.instance().publish(eventKey)
        finish()
    }
}
