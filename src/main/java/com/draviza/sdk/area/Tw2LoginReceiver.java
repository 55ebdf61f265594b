/*
 * Handles bus events for the Tw2 login flow. A current-user event turns the user's open type into
 * a label, shows a bind-success toast, and closes a Tw2 login or recent-accounts screen. A
 * still-valid-token event returns that user to the recent screen. Any other BaseLoginActivity only
 * gets the toast.
 */
package com.draviza.sdk.area;

import com.draviza.sdk.area.tw.R;
import com.draviza.sdk.event.SDKEventKey;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.model.CurrentLoginUser;
import com.draviza.sdk.model.OpenType;
import com.draviza.sdk.user.BaseLoginActivity;
import com.draviza.sdk.user.Tw2LoginActivity;
import com.draviza.sdk.user.Tw2RecentActivity;

public class Tw2LoginReceiver extends SDKEventReceiver {

    private BaseLoginActivity baseLoginActivity;
    public Tw2LoginReceiver(BaseLoginActivity baseActivity) {
        this.baseLoginActivity = baseActivity;
    }

    @Subscribe(event = SDKEventKey.ON_SDK_CURRENT_USER)
    void onTw2CurrentUser(CurrentLoginUser currentLoginUser) {
        String bindTxt;
        // Device and mobile labels come from string resources, and any other open type is shown as
        // its raw name in upper case.
        if (OpenType.DEVICE.equals(currentLoginUser.getOpenType())) {
            bindTxt = baseLoginActivity.getString(R.string.bbg_text_login_device);
        } else if (OpenType.MOBILE.equals(currentLoginUser.getOpenType())) {
            bindTxt = baseLoginActivity.getString(R.string.bbg_text_activity_bind_mobile);
        } else {
            bindTxt = currentLoginUser.getOpenType().toUpperCase();
        }
        baseLoginActivity.showToastInfo(baseLoginActivity.getString(R.string.bbg_text_dialog_confirm_bind_success, bindTxt));
        if (baseLoginActivity instanceof Tw2LoginActivity) {
            baseLoginActivity.finish();
        }
        // The recent screen has isNeedSave cleared before it finishes, while the login screen is
        // finished without further changes.
        if (baseLoginActivity instanceof Tw2RecentActivity){
            ((Tw2RecentActivity) baseLoginActivity).isNeedSave = false;
            baseLoginActivity.finish();
        }
    }

    @Subscribe(event = SDKEventKey.ON_SDK_TOKEN_STILL_VALID)
    void onTw2TokenStillValid(CurrentLoginUser currentLoginUser) {
        // selectedUser is set before finish so the value is in place when the recent screen
        // closes, and other screens ignore this event.
        if(baseLoginActivity instanceof Tw2RecentActivity){
            ((Tw2RecentActivity) baseLoginActivity).selectedUser = currentLoginUser;
            baseLoginActivity.finish();
        }
    }

}
