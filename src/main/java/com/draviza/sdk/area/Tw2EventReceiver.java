/*
 * Updates the Tw2 bind-and-inherit screen from account-center bus events. A binding-status success
 * refreshes the screen. A bind or unbind success shows a toast and runs checkBindStatus again, and
 * a bind or unbind failure opens a confirm dialog with the failure message. Handlers that take a
 * parameter expect the single String their event is published with.
 */
package com.draviza.sdk.area;

import com.draviza.sdk.area.tw.R;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.ui.ConfirmDialog;
import com.draviza.sdk.user.Tw2BindActivity;

public class Tw2EventReceiver extends SDKEventReceiver {

    private Tw2BindActivity inheritAndBindActivity;

    public Tw2EventReceiver(Tw2BindActivity inheritAndBindActivity) {
        this.inheritAndBindActivity = inheritAndBindActivity;
    }

    @Subscribe(event = SDKEventKey.OBTAIN_ACCOUNT_BINDING_STATUS_SUCCESS)
    void onSdkBindingStatusSuccess() {
        inheritAndBindActivity.updateStatus();
    }

    @Subscribe(event = SDKEventKey.BIND_ACCOUNT_SUCCESS)
    void onBindAccountSuccess(String openName){
        // The open name is formatted into the success resource string here, whereas the unbind
        // toast below puts it in front of the text.
        inheritAndBindActivity.showToastInfo(inheritAndBindActivity.getString(R.string.bbg_text_dialog_confirm_bind_success, openName));
        inheritAndBindActivity.checkBindStatus();
    }
    @Subscribe(event = SDKEventKey.BIND_ACCOUNT_FAIL)
    void onBindAccountFail(String msg){
        ConfirmDialog.INSTANCE.showDialog(inheritAndBindActivity, inheritAndBindActivity.getString(R.string.bbg_text_dialog_confirm_sign_in_info),msg,true);
    }
    @Subscribe(event = SDKEventKey.UNBIND_ACCOUNT_SUCCESS)
    void onUnbindAccountSuccess(String openName){
        // Builds the message by concatenation, so "LINE" becomes "LINE " followed by the localized
        // unbind-success text.
        inheritAndBindActivity.showToastInfo(openName + " " + inheritAndBindActivity.getString(R.string.bbg_text_dialog_confirm_unbind_success));
        inheritAndBindActivity.checkBindStatus();
    }

    @Subscribe(event = SDKEventKey.UNBIND_ACCOUNT_FAIL)
    void onUnbindAccountFail(String msg){
        // Unbind failures use the sign-out title, while bind failures use the sign-in title.
        ConfirmDialog.INSTANCE.showDialog(inheritAndBindActivity, inheritAndBindActivity.getString(R.string.bbg_text_dialog_confirm_sign_out_info),msg,true);
    }

    @Subscribe(event = SDKEventKey.OBTAIN_ACCOUNT_BINDING_STATUS_FAIL)
    void onSdkBindingStatusFail(String msg) {}

}
