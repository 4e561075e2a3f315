/*
 * Gives the game one entry point to the GS SDK: terms, sign-in, logout, account center, web pages,
 * role reports, Google pay, device id and event tracking. init must run first, because it stores
 * the activity, app id and callback that the other methods read, and it sets up GameModel, Router
 * and GSCallbackHelper. Results do not come back as return values; they go through
 * GSCallbackHelper to the game's GSCallback, and server calls answer later on the main thread.
 * appOnline and appOffline, called from the activity's lifecycle, start and end the retry of
 * unfinished Google purchases.
 */
package com.gs.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.base.router.launcher.Router;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.gs.android.base.GSCallbackHelper;
import com.gs.android.base.config.GameModel;
import com.gs.android.base.interfaces.GSCallback;
import com.gs.android.base.model.SimpleDataModel;
import com.gs.android.base.model.User;
import com.gs.android.base.model.UserModel;
import com.gs.android.base.net.Host;
import com.gs.android.base.net.NetworkUtil;
import com.gs.android.base.net.model.BasicHttpCallback;
import com.gs.android.base.utils.LogUtils;
import com.gs.android.base.utils.ResourceUtil;
import com.gs.android.googlepaylib.GooglePayHelper;
import com.gs.android.googlepaylib.model.ProductConsumer;
import com.gs.android.menu.LoginMenuActivity;
import com.gs.android.menu.WelcomeActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The GS SDK's facade: the game reaches sign-in, pay, tracking and the SDK's pages through it,
 * and hears the results through the GSCallback given to init.
 */
public class GameSDK {
    /** The server's answer "code" for an access key it does not know. */
    private static final int ACCESS_KEY_INVALID = 1001;
    /**
     * One shared instance; its fields are filled by init and stay null until then.
     */
    private static final GameSDK instance = new GameSDK();
    private final String TAG = getClass().getSimpleName();
    /**
     * The activity from init, used for the dialogs, login screens, the agreement page and pay.
     */
    private Activity activity;
    private String merchantId;
    private String appId;
    private String serverId;
    private String appKey;
    /**
     * Made on the first appOnline and reused afterwards.
     */
    private ProductConsumer productConsumer;

    public static GameSDK getInstance() {
        return instance;
    }

    /**
     * Order matters here. GameModel.init comes first because UserModel and getUDID read its
     * application context. Router is initialised before the login route is registered. The
     * callback is set last, and until then every result is dropped.
     */
    public void init(Activity activity, String merchantId, String appId, String serverId, String appKey, GSCallback callback) {
        this.activity = activity;
        this.merchantId = merchantId;
        this.appId = appId;
        this.serverId = serverId;
        this.appKey = appKey;
        GameModel.init(activity);
        Router.getInstance().init(activity);
        // This path must match the one login builds, or navigation throws.
        Router.getInstance().register("/loginMenu/LoginMenuActivity", LoginMenuActivity.class);
        GSCallbackHelper.setCallback(callback);
    }

    /**
     * Asks once per device: terms agreed before are not shown again.
     */
    public void showGameTerms() {
        final SimpleDataModel data = new SimpleDataModel(activity);
        // A device that agreed before reports ignore and shows no dialog.
        if (data.isGameTermsAgreed()) {
            GSCallbackHelper.onGameTermsIgnore();
            return;
        }
        // The dialog cannot be cancelled, so it ends only through agree or refuse, and each
        // reports its own result.
        new AlertDialog.Builder(activity)
                .setTitle(ResourceUtil.getStringId(activity, "gs_string_terms_title"))
                .setMessage(ResourceUtil.getStringId(activity, "gs_string_terms_msg"))
                .setCancelable(false)
                .setPositiveButton(ResourceUtil.getStringId(activity, "gs_string_terms_agree"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is saved before success is reported, so any later showGameTerms
                        // takes the ignore branch.
                        data.saveGameTermsAgreed();
                        GSCallbackHelper.onGameTermsSuccess(true);
                    }
                })
                .setNegativeButton(ResourceUtil.getStringId(activity, "gs_string_terms_refuse"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Refusal saves nothing, so the next call shows the terms again.
                        GSCallbackHelper.onGameTermsRefuse(1, "game terms refused");
                    }
                })
                .show();
    }

    /**
     * A remembered user gets the welcome-back screen, anyone else the login menu.
     */
    public void login() {
        // isLogin may load a user remembered from an earlier start, who then gets the welcome-back
        // screen instead of the menu.
        if (isLogin()) {
            activity.startActivity(new Intent(activity, WelcomeActivity.class));
        } else {
            // Goes through Router, which starts the menu from the application context in a new
            // task.
            Router.getInstance().build("/loginMenu/LoginMenuActivity").navigation();
        }
    }

    public void logout() {
        // Clears the user from memory and storage before the game hears of the logout.
        UserModel.getInstance().logout();
        GSCallbackHelper.onLogout();
    }

    public boolean isLogin() {
        return UserModel.getInstance().getUser() != null;
    }

    /**
     * The account center of that user; its switch account signs the user out.
     */
    public void userCenter(String uid, String name, String serverId, String extra) {
        // The message fills the account info string with the given name and serverId; the serverId
        // given to init is not used here.
        new AlertDialog.Builder(activity)
                .setTitle(ResourceUtil.getStringId(activity, "gs_string_account_center"))
                .setMessage(activity.getString(ResourceUtil.getStringId(activity, "gs_string_account_info"), name, serverId))
                .setPositiveButton(ResourceUtil.getStringId(activity, "gs_string_switch_account"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Switch account clears the stored user like logout does, but reports
                        // onSwitchAccount instead of onLogout.
                        UserModel.getInstance().logout();
                        GSCallbackHelper.onSwitchAccount();
                    }
                })
                .show();
    }

    /**
     * Opens the page from the activity passed in, not the one from init.
     */
    public void customerService(Activity activity, String uid, String name, String serverId, String extra) {
        openPage(activity, "/service", "uid", uid, "name", name, "server_id", serverId, "extra", extra);
    }

    public void showUserAgreement(int type) {
        openPage(activity, "/agreement", "type", String.valueOf(type));
    }

    /**
     * Opens the GS web page in the browser, with each non-empty value in its address.
     */
    private void openPage(Activity activity, String path, String... keysAndValues) {
        // app_id is always the first query value; the pairs follow in the order given.
        Uri.Builder page = Uri.parse(Host.webHost + path).buildUpon().appendQueryParameter("app_id", appId);
        // keysAndValues alternates key and value, so it needs an even length.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Empty or null values are left out. For example, customerService with extra "" gives
            // a query of app_id, uid, name and server_id only.
            if (keysAndValues[i + 1] != null && !keysAndValues[i + 1].isEmpty()) {
                page.appendQueryParameter(keysAndValues[i], keysAndValues[i + 1]);
            }
        }
        activity.startActivity(new Intent(Intent.ACTION_VIEW, page.build()));
    }

    /**
     * Sends the same role fields as createRole, plus zone, to a different path.
     */
    public void notifyZone(String zone, String roleId, String roleName, String serverId, String serverName) {
        Map<String, String> params = roleParams(roleId, roleName, serverId, serverName);
        params.put("zone", zone);
        reportRole("/api/role/zone", params);
    }

    public void createRole(String roleId, String roleName, String serverId, String serverName) {
        reportRole("/api/role/create", roleParams(roleId, roleName, serverId, serverName));
    }

    /**
     * A mutable map, because reportRole adds access_key and app_id to it before sending.
     */
    private Map<String, String> roleParams(String roleId, String roleName, String serverId, String serverName) {
        Map<String, String> params = new HashMap<>();
        params.put("role_id", roleId);
        params.put("role_name", roleName);
        params.put("server_id", serverId);
        params.put("server_name", serverName);
        return params;
    }

    /**
     * Sent only for a signed-in user; a refused access key signs the user out.
     */
    private void reportRole(final String path, Map<String, String> params) {
        User user = UserModel.getInstance().getUser();
        // Without a signed-in user the report is dropped with only a log line, and it is not
        // retried later.
        if (user == null) {
            LogUtils.d(TAG, path + " not sent: no user");
            return;
        }
        params.put("access_key", user.getAccessKey());
        params.put("app_id", appId);
        // Sent as a POST form to apiHost, answered on the main thread.
        NetworkUtil.execute(Host.apiHost, path, params, false, new BasicHttpCallback() {
            @Override
            public void onRequestSuccess(Map<String, Object> responseMap) {
                // Gson parses JSON numbers as Doubles, so code comes back as 1001.0 and is
                // compared as 1001 through Number.intValue.
                if (((Number) responseMap.get("code")).intValue() == ACCESS_KEY_INVALID) {
                    UserModel.getInstance().logout();
                    GSCallbackHelper.onAccountInvalid();
                }
            }

            @Override
            public void onRequestFailed(int code, String message, Map<String, Object> responseMap) {
                // Failures are logged only, and the game hears nothing.
                LogUtils.e(TAG, path + " failed,code=" + code + ",message=" + message);
            }
        });
    }

    public void pay(String serverId, String serverName, String extension, String productId, String notifyUrl, String payExtra) {
        // Each purchase gets a new helper, built on the activity from init.
        new GooglePayHelper(activity).pay(serverId, serverName, extension, productId, notifyUrl, payExtra);
    }

    public String getUDID() {
        // Uses GameModel's context, so init or appOnline must have run.
        return new SimpleDataModel(GameModel.getApplicationContext()).getUdid();
    }

    public void firebaseTrackEvent(Activity activity, String name, Map<String, Object> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // Every value becomes a string through String.valueOf, so 3 arrives as "3" and a null
            // value as "null".
            bundle.putString(param.getKey(), String.valueOf(param.getValue()));
        }
        FirebaseAnalytics.getInstance(activity).logEvent(name, bundle);
    }

    public void appsflyerTrackEvent(Activity activity, String name, Map<String, Object> params) {
        AppsFlyerLib.getInstance().logEvent(activity, name, params);
    }

    /**
     * Each return to the game retries the Google purchases left unfinished.
     */
    public void appOnline(Activity activity) {
        // Sets GameModel from this activity as well, so the SDK has a context even where appOnline
        // runs before init.
        GameModel.init(activity);
        if (productConsumer == null) {
            productConsumer = new ProductConsumer(activity.getApplicationContext());
        }
        // Called on every return to the game, so unfinished purchases are retried each time.
        productConsumer.scheduleConsume();
    }

    public void appOffline(Activity activity) {
        // Null when appOnline never ran, so there is nothing to end.
        if (productConsumer != null) {
            productConsumer.endConnection();
        }
    }

    public void appDestroy(Activity activity) {
        // Destroy does only what going offline does.
        appOffline(activity);
    }
}
