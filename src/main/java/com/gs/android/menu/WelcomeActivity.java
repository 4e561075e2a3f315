/*
 * Shows a welcome-back screen for the stored user, then reports login success after a three-second
 * delay and closes. onCreate builds the views and queues message 1000 on a main-looper handler.
 * handleMessage turns that message into loginSuccess, which passes the user to GSCallbackHelper
 * and calls finish. switchAccount removes the queued message first, so the success callback is not
 * sent, then opens the login menu. Back presses are ignored, so only these two paths close the
 * screen.
 */
package com.gs.android.menu;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.base.router.launcher.Router;
import com.gs.android.base.BaseActivity;
import com.gs.android.base.GSCallbackHelper;
import com.gs.android.base.config.GameModel;
import com.gs.android.base.model.SimpleDataModel;
import com.gs.android.base.model.User;
import com.gs.android.base.model.UserModel;
import com.gs.android.base.utils.ResourceUtil;

public class WelcomeActivity extends BaseActivity implements Handler.Callback {
    private RelativeLayout rlWelcomeRoot;
    private TextView tvGsWelName;

    private Handler handler;

    protected int mEnterAnimation;

    protected int mExitAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(mContext, "gs_activity_welcome"));
        // The handler must exist before initEvent queues the delayed message on it.
        handler = new Handler(Looper.getMainLooper(), this);
        initView();
        initEvent();
        User user = UserModel.getInstance().getUser();
        if(user != null){
            try {
                SimpleDataModel data = new SimpleDataModel(GameModel.getApplicationContext());
                // Any exception while saving the last login type is printed and does not stop the
                // screen from showing.
                data.saveLastLoginType(String.valueOf(user.getLoginType()));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 初始化view
     */
    private void initView() {
        rlWelcomeRoot = findViewById(ResourceUtil.getId(mContext, "rl_gs_welcome_root"));
        tvGsWelName = findViewById(ResourceUtil.getId(mContext, "tv_gs_wel_name"));
        User user = UserModel.getInstance().getUser();
        if (null != user) {
            String userName = user.getuName();
            String welBack = getString(ResourceUtil.getStringId(this, "gs_string_welcome_back"));
            // On this platform the text leaves out the user name, showing only the welcome-back
            // string instead of "name,welcome-back".
            if (GameModel.getCurrentPlatform().is0914PlatForm()) {
                // 0914
                tvGsWelName.setText(welBack);
            } else {
                tvGsWelName.setText(userName + "," + welBack);
            }
        }
    }

    private void initEvent() {
        // Message code 1000 after 3000 ms; handleMessage and switchAccount both rely on this same
        // code.
        handler.sendEmptyMessageDelayed(1000, 3000);
    }

    @Override
    public void finish() {
        super.finish();
        // The two animation fields set the transition applied right after the activity finishes.
        overridePendingTransition(mEnterAnimation, mExitAnimation);
    }

    /**
     * 登录成功
     */
    private void loginSuccess() {
        User user = UserModel.getInstance().getUser();
        // If no user is stored, no callback is sent, but the screen still closes.
        if (null != user) {
            GSCallbackHelper.onLoginSuccess(user);
        }
        finish();
    }

    /**
     * 切换账号
     */
    public void switchAccount(View view) {
        // Without this removal, the queued message could still call loginSuccess after the user
        // chose to switch accounts.
        handler.removeMessages(1000);
        Router.getInstance().build("/loginMenu/LoginMenuActivity").navigation();
        finish();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1000) {
            loginSuccess();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
    }
}
