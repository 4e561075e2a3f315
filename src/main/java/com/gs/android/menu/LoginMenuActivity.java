/*
 * Shows one button that signs in as a guest with this device's UDID at the GS server. On success
 * the server's user fields become the current user in UserModel, the game is told through
 * GSCallbackHelper and the screen closes. On any failure the game is told and the screen stays
 * open for another try.
 */
package com.gs.android.menu;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.gs.android.GameSDK;
import com.gs.android.base.BaseActivity;
import com.gs.android.base.GSCallbackHelper;
import com.gs.android.base.model.User;
import com.gs.android.base.model.UserModel;
import com.gs.android.base.net.Host;
import com.gs.android.base.net.NetworkUtil;
import com.gs.android.base.net.model.BasicHttpCallback;
import com.gs.android.base.utils.ResourceUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The login menu: signs in as the guest account of this device at the GS server.
 */
public class LoginMenuActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This button is the whole content view, so it is the only child of the content frame.
        Button guestLogin = new Button(mContext);
        guestLogin.setText(ResourceUtil.getStringId(mContext, "gs_string_guest_login"));
        guestLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guestLogin();
            }
        });
        setContentView(guestLogin);
    }

    private void guestLogin() {
        Map<String, String> params = new HashMap<>();
        params.put("udid", GameSDK.getInstance().getUDID());
        NetworkUtil.execute(Host.apiHost, "/api/user/guest.login", params, false, new BasicHttpCallback() {
            @Override
            public void onRequestSuccess(Map<String, Object> responseMap) {
                // An HTTP success with a non-zero code is routed into onRequestFailed, so both
                // kinds of failure reach the game the same way.
                int code = ((Number) responseMap.get("code")).intValue();
                if (code != 0) {
                    onRequestFailed(code, String.valueOf(responseMap.get("message")), responseMap);
                    return;
                }
                User user = new User((String) responseMap.get("uid"), (String) responseMap.get("uname"), (String) responseMap.get("access_key"),
                        (String) responseMap.get("expire_times"), ((Number) responseMap.get("login_type")).intValue());
                // The user is stored before the login callback, so the game's handler already sees
                // the user as signed in.
                UserModel.getInstance().setUser(user);
                GSCallbackHelper.onLoginSuccess(user);
                // Runs only on success; after a failure the menu stays open.
                finish();
            }

            @Override
            public void onRequestFailed(int code, String message, Map<String, Object> responseMap) {
                GSCallbackHelper.onLoginFailure(code, message);
            }
        });
    }
}
