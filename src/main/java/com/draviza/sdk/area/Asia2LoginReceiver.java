/*
 * Reacts to bus events while an Asia2 login screen is open. After a sign-in it shows a
 * bind-success toast naming the account type and closes a login or recent-accounts screen. When a
 * saved token is still valid, it hands that user back to the recent screen. The activity given to
 * the constructor is held strongly for the receiver's whole life.
 */
package com.draviza.sdk.area;

import com.draviza.sdk.area.tw.R;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.model.CurrentLoginUser;
import com.draviza.sdk.model.OpenType;
import com.draviza.sdk.user.Asia2LoginActivity;
import com.draviza.sdk.user.Asia2RecentActivity;
import com.draviza.sdk.user.BaseLoginActivity;

public class Asia2LoginReceiver extends SDKEventReceiver {

    private BaseLoginActivity baseLoginActivity;
    public Asia2LoginReceiver(BaseLoginActivity baseActivity) {
        this.baseLoginActivity = baseActivity;
    }

    @Subscribe(event = SDKEventKey.ON_SDK_CURRENT_USER)
    void onAsia2CurrentUser(CurrentLoginUser currentLoginUser) {
        String bindTxt;
        // Device and mobile logins get localized labels, and any other open type is shown
        // upper-cased, so a type "line" appears as "LINE".
        if (OpenType.DEVICE.equals(currentLoginUser.getOpenType())) {
            bindTxt = baseLoginActivity.getString(R.string.bbg_text_login_device);
        } else if (OpenType.MOBILE.equals(currentLoginUser.getOpenType())) {
            bindTxt = baseLoginActivity.getString(R.string.bbg_text_activity_bind_mobile);
        } else {
            bindTxt = currentLoginUser.getOpenType().toUpperCase();
        }
        baseLoginActivity.showToastInfo(baseLoginActivity.getString(R.string.bbg_text_dialog_confirm_bind_success, bindTxt));
        if (baseLoginActivity instanceof Asia2LoginActivity) {
            baseLoginActivity.finish();
        }
        // isNeedSave is set to false before finish, so the flag is already cleared when the recent
        // screen closes.
        if (baseLoginActivity instanceof Asia2RecentActivity){
            ((Asia2RecentActivity) baseLoginActivity).isNeedSave = false;
            baseLoginActivity.finish();
        }
    }

    @Subscribe(event = SDKEventKey.ON_SDK_TOKEN_STILL_VALID)
    void onAsia2TokenStillValid(CurrentLoginUser currentLoginUser) {
        // Only the recent-accounts screen reacts, and selectedUser is assigned before finish so it
        // holds the user when the screen closes.
        if(baseLoginActivity instanceof Asia2RecentActivity){
            ((Asia2RecentActivity) baseLoginActivity).selectedUser = currentLoginUser;
            baseLoginActivity.finish();
        }
    }

}
