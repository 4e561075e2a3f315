/*
 * Bridges a Unity game to the GameSDK platform library and the Play Billing library. Unity code
 * calls the static methods, most of which post their work to the stored activity's UI thread
 * before calling GameSDK. GameSDK reports back through the GSCallback methods of the instance made
 * in sdkInit, and those methods forward results as JSON through UnitySendMessage to
 * OnSDKActionResult on the "SDKManager" object. Init must run before anything else, since nearly
 * every method dereferences the stored activity. Login results land in static fields that the
 * account center, customer service and getter methods read later, and recordUserRole turns JSON
 * role events into GameSDK zone calls and tracking events.
 */
package com.jallenia.sdk;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gs.android.GameSDK;
import com.gs.android.base.interfaces.GSCallback;
import com.unity3d.player.UnityPlayer;
import com.jallenia.util.FastJsonTools;
import com.jallenia.util.MResource;
import com.jallenia.zoo.AndroidTools;

import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * description: SDK的具体实现 <br>
 */
public class WanartSDK implements GSCallback {
    /**
     * Set only by Init and read by almost every method, including the callbacks, so a call made
     * before Init dereferences null.
     */
    private static Activity activity;

    /**
     * The first four values go to GameSDK.init in sdkInit; age is not read anywhere in this class.
     */
    static private String app_id = "YOUR_APP_ID";
    static private String merchant_id = "YOUR_MERCHANT_ID";
    static private String server_id = "YOUR_SERVER_ID";
    static private String app_key = "YOUR_APP_KEY";
    static private int age = 20;
    /**
     * Passed as the first argument of every notifyZone call in recordUserRole.
     */
    static private String server_name = "seaserver";

    /**
     * Starts as "" so getUserId returns "" before a login; overwritten together with userName and
     * token in onLoginSuccess.
     */
    static private String userId = "";
    static private String userName;
    static private String token;
    /**
     * Returned as-is by getSdkType; nothing in this class assigns it again.
     */
    static private int sdkType = 0;
    /**
     * Sent as the "ChannelID" string in each login result and returned by getChannelId.
     */
    static private int channelId = 1;
    /**
     * Becomes the middle part of the payExtra string built in pay.
     */
    static private int channelIdRecharge = 100;
    static private boolean sdkLogEnable = true;

    /**
     * Log tag used by SDKLog.
     */
    private static String TAG = "Unity";
    /**
     * Name of the Unity object that receives every UnitySendMessage call made here.
     */
    private static String UnityObject = "SDKManager";

    /**
     * Values sent in the "code" field of each message to Unity, grouped by tens per action (0s
     * init, 10s login, 30s logout, 100s pay, 200 product prices, 500 permission), so the Unity
     * side must use the same numbers.
     */
    static class UserActionResultCode {
        public static final int INIT_SUCCESS = 0;        //初始化成功
        public static final int INIT_FAILED = 1;        //初始化失败
        public static final int LOGIN_SUCCESS = 10;        //登录成功
        public static final int LOGIN_FAILED = 11;    //登录失败
        public static final int SWITCH_ACCOUNT_SUCCESS = 20;    //切换账号成功
        public static final int SWITCH_ACCOUNT_FAILED = 21;        //切换账号失败
        public static final int LOGOUT_SUCCESS = 30;        //角色注销成功
        public static final int LOGOUT_FAILED = 31;        //角色注销失败
        public static final int EXIT_SUCCESS = 40;        //退出成功
        public static final int EXIT_FAIL = 41;            //退出失败
        public static final int REAL_NAME = 50;            //实名认证结果
        public static final int PAY_SUCCESS = 100;        //支付成功
        public static final int PAY_FAILED = 101;        //支付失败
        public static final int PERMISSION_REQUEST_RESULT = 500;
        public static final int PRODUCT_REQUEST = 200;   //商品请求回调
    }

    /**
     * Only stores the activity; GameSDK itself is started later by sdkInit.
     */
    public static void Init(Activity activity) {
        WanartSDK.activity = activity;
    }

    public static void setLogEnable(boolean isOpen) {
        sdkLogEnable = isOpen;
    }

    /**
     * Writes to the debug log only while sdkLogEnable is true.
     */
    public static void SDKLog(String message) {
        if (sdkLogEnable) {
            Log.d(TAG, message);
        }
    }

    /**
     * GameSDK init and the terms prompt must run on the UI thread. Unity's init result does not
     * come from init itself but from the three onGameTerms callbacks once the user answers the
     * terms.
     */
    public static void sdkInit() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A fresh WanartSDK becomes the callback listener; that works because every field
                // the callbacks touch is static.
                GameSDK.getInstance().init(activity, merchant_id, app_id, server_id, app_key, new WanartSDK());
                GameSDK.getInstance().showGameTerms();

                // No user exists yet at open time, so the open event carries empty uid and
                // username.
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("uid", "");
                param.put("username", "");

                OnLogEvent("af_open", param);
                GameSDK.getInstance().firebaseTrackEvent(activity, "G_open", param);
                GameSDK.getInstance().appsflyerTrackEvent(activity, "af_open", param);
            }
        });

    }

    /**
     * Stores the session and sends LOGIN_SUCCESS with the integer code and every other value as a
     * string.
     */
    @Override
    public void onLoginSuccess(Bundle extras) {
        SDKLog("登录成功");
        String username = extras.getString("username");
        int login_type = extras.getInt("login_type");
        int tourType = 0;
        // Login type 3 is reported with tourType "1"; any other type gives "0". For example
        // login_type 3 yields tourType "1" and LoginType "3", login_type 1 yields "0" and "1".
        if (login_type == 3) {
            tourType = 1;
        }

        // These static fields feed showAccountCenter, sdkShowKF, getUserId and getUserName.
        userId = extras.getString("uid");
        userName = extras.getString("username");
        token = extras.getString("access_token");

        Map<String, Object> map = new HashMap<>();
        map.put("code", UserActionResultCode.LOGIN_SUCCESS);
        map.put("UserId", userId);
        map.put("Token", token);
        map.put("tourType", Integer.toString(tourType));
        map.put("ChannelID", Integer.toString(channelId));
        map.put("LoginType", Integer.toString(login_type));
        onUserActionResult(map);
        SDKLog("SDK: " + "[" + username + "]" + " 登录成功 ,id = " + userId);
    }

    /**
     * Unity gets no message on a failed login; error code 4 closes the game and every other code
     * is only logged.
     */
    @Override
    public void onLoginFailure(int errorCode, String msg) {
        SDKLog("SDK Login Failed. ErrorCode:" + errorCode);
        if (errorCode == 4) {
            AndroidTools.exitGame();
        }
    }

    @Override
    public void onUserUpgrade(Bundle arg0) {
    }

    /**
     * Only the code reaches Unity; the order id and custom info are written to the log alone.
     */
    @Override
    public void onPaySuccess(String order_id, String custom_info) {
        SDKLog("支付成功:" + order_id + "   " + custom_info);
        Map<String, Object> map = new HashMap<>();
        map.put("code", UserActionResultCode.PAY_SUCCESS);
        onUserActionResult(map);
    }

    @Override
    public void onPayFailure(int err_code, String err_msg) {
        SDKLog("支付失败：" + err_code + "  " + err_msg);
        Map<String, Object> map = new HashMap<>();
        map.put("code", UserActionResultCode.PAY_FAILED);
        onUserActionResult(map);
    }

    /**
     * Logout, an invalid account and an account switch all reach Unity as LOGOUT_SUCCESS with an
     * empty result.
     */
    @Override
    public void onLogout() {
        SDKLog("onLogout");
        onUserActionResult(UserActionResultCode.LOGOUT_SUCCESS, "");
    }

    @Override
    public void onAccountInvalid() {
        SDKLog("onAccountInvalid");
        onUserActionResult(UserActionResultCode.LOGOUT_SUCCESS, "");
    }

    /**
     * Accepting the terms and ignoring them both count as a finished init; isAge is not passed on.
     */
    @Override
    public void onGameTermsSuccess(boolean isAge) {
        onUserActionResult(UserActionResultCode.INIT_SUCCESS, "");
    }

    /**
     * A refused terms prompt reports INIT_FAILED and then offers the exit dialog.
     */
    @Override
    public void onGameTermsRefuse(int errorCode, String message) {
        onUserActionResult(UserActionResultCode.INIT_FAILED, "");
        onGameQuit();
    }

    @Override
    public void onGameTermsIgnore() {
        onUserActionResult(UserActionResultCode.INIT_SUCCESS, "");
    }

    @Override
    public void onGetUserInfoSuccess(Bundle bundle) {

    }

    @Override
    public void onGetUserInfoFailure(int errorCode, String errorMessage) {

    }

    @Override
    public void onQueryHistoryOrdersSuccess(String paymentResp, String sign) {

    }

    @Override
    public void onQueryHistoryOrdersFailure(int errorCode, String errorMessage) {

    }

    @Override
    public void onSwitchAccount() {
        SDKLog("切换账号成功");
        onUserActionResult(UserActionResultCode.LOGOUT_SUCCESS, "");
    }

    @Override
    public void onReceiveExchangeProductSuccess(String res_code, String res_msg, String extra_info) {
    }

    @Override
    public void onReceiveExchangeProductFailure(int errorCode, String errorMessage) {
    }

    @Override
    public void onQueryExchangeProductsSuccess(List<String> list) {
    }

    @Override
    public void onQueryExchangeProductsFailure(int errorCode, String errorMessage) {

    }

    @Override
    public void onShareSuccess(int i, String s) {

    }

    @Override
    public void onShareFailure(int i, int i1, String s) {

    }

    /**
     * Runs on the UI thread; the outcome arrives later through onLoginSuccess or onLoginFailure.
     */
    public static void sdkLogin() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameSDK.getInstance().login();
            }
        });
    }

    /**
     * Posts the same GameSDK logout call as logout below.
     */
    public static void sdkLogout() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameSDK.getInstance().logout();
            }
        });

    }

    /**
     * The JSON is parsed on the calling thread, but the login check runs when the UI-thread task
     * runs; when logged in, the stored user plus the given serverId are passed, otherwise all four
     * arguments are empty.
     */
    public static void showAccountCenter(String str) {
        SDKLog("showAccountCenter: " + str);
        HashMap<String, String> jsonMap = FastJsonTools.parseJsonToHashMap(str);
        String serverId = jsonMap.get("serverId");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (GameSDK.getInstance().isLogin()) {
                    GameSDK.getInstance().userCenter(userId, userName, serverId, "");
                } else {
                    GameSDK.getInstance().userCenter("", "", "", "");
                }

            }
        });
    }

    /**
     * Always true, whatever the login state.
     */
    public static boolean isShowAccountCenter() {
        return true;
    }

    public static void sdkRealName() {
    }

    public static void logout() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameSDK.getInstance().logout();
            }
        });
    }

    /**
     * Shows a confirm-to-exit dialog on the UI thread unless the app meta-data turns it off.
     */
    public static void onGameQuit() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The "quitdialog" meta-data flag suppresses the exit dialog
                if (getMetaDataFromApp()) {
                    return;
                }
                AlertDialog.Builder exitDialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                exitDialog.setTitle(MResource.string(activity, "jallenia_game_exit_title"));
                exitDialog.setMessage(MResource.string(activity, "jallenia_game_exit_msg"));
                // Back or a tap outside closes the dialog without exiting.
                exitDialog.setCancelable(true);
                // The positive button carries the cancel text and an empty listener, so it only
                // closes the dialog.
                exitDialog.setPositiveButton(MResource.string(activity, "jallenia_game_exit_cancle"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                // The negative button carries the confirm text and is the only path here that
                // exits the game.
                exitDialog.setNegativeButton(MResource.string(activity, "jallenia_game_exit_comfirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AndroidTools.exitGame();
                    }
                });
                exitDialog.show();
            }
        });
    }

    /**
     * Reads the boolean "quitdialog" from the application's manifest meta-data. A missing key
     * gives false through Bundle.getBoolean, and a NameNotFoundException also leaves false. Both
     * onGameQuit and getSDKExit rely on it.
     */
    private static boolean getMetaDataFromApp() {
        boolean cpExitSDK = false;
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            cpExitSDK = appInfo.metaData.getBoolean("quitdialog");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return cpExitSDK;
    }

    /**
     * Returns the installed package's name, or null if the lookup throws.
     */
    public static String getPackageName() {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            SDKLog("getPackageName: " + packageInfo.packageName);
            return packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Answers with the strings "true" or "false" rather than a boolean, and checks only
     * WRITE_EXTERNAL_STORAGE.
     */
    public static String getIsAgreePermission() {
        int phoneState = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (phoneState == PackageManager.PERMISSION_GRANTED) {
            return "true";
        }
        return "false";
    }

    /**
     * Handles one game event given as JSON whose "type" picks the branch; types without a case,
     * such as 5 or 11, do nothing after parsing.
     */
    public static void recordUserRole(String message) {
        SDKLog("recordUserRole: " + message);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> jsonMap = FastJsonTools.parseJsonToHashMap(message);
                // These parses run for every type, so "type", "time" and "diamond" must hold
                // numeric strings in every message, or parseInt throws on the UI thread.
                int type = Integer.parseInt(jsonMap.get("type"));
                String serverId = jsonMap.get("serverId");
                Long time = Long.valueOf(jsonMap.get("time"));
                String serverName = jsonMap.get("serverName");
                String roleId = jsonMap.get("roleId");
                String roleName = jsonMap.get("roleName");
                String strLevel = jsonMap.get("level");

                String power = jsonMap.get("battlePower");

                Integer diamond = Integer.parseInt(jsonMap.get("diamond"));

                // Each event below is sent three ways: OnLogEvent writes it to the log, and
                // GameSDK gets a tracking call under the "G_" name and another under the "af_"
                // name.
                Map<String, Object> param = new HashMap<String, Object>();

                switch (type) {
                    // Type 1 is entering a zone: GameSDK is told, then the login event goes out,
                    // and the same map goes to the pay tiers.
                    case 1:
                        GameSDK.getInstance().notifyZone(
                                server_name,
                                roleId,
                                roleName,
                                serverId,
                                serverName);
                        param.put("uid", roleId);
                        param.put("username", roleName);
                        int payamount1 = Integer.parseInt(jsonMap.get("payamount"));
                        param.put("payamount", payamount1);
                        OnLogEvent("af_login", param);
                        GameSDK.getInstance().firebaseTrackEvent(activity, "G_login", param);
                        GameSDK.getInstance().appsflyerTrackEvent(activity, "af_login", param);

                        // The tiers add up: payamount 6000 sends af_login, af_login_pay200 and
                        // af_login_pay5000, while 150 sends only af_login.
                        if (payamount1 >= 200) {
                            OnLogEvent("af_login_pay200", param);
                            GameSDK.getInstance().firebaseTrackEvent(activity, "G_login_pay200", param);
                            GameSDK.getInstance().appsflyerTrackEvent(activity, "af_login_pay200", param);
                        }
                        if (payamount1 >= 5000) {
                            OnLogEvent("af_login_pay5000", param);
                            GameSDK.getInstance().firebaseTrackEvent(activity, "G_login_pay5000", param);
                            GameSDK.getInstance().appsflyerTrackEvent(activity, "af_login_pay5000", param);
                        }
                        break;
                    // Type 2 registers a new role with GameSDK and marks registration complete.
                    case 2:
                        GameSDK.getInstance().createRole(roleId, roleName, serverId, serverName);

                        param.put("uid", roleId);
                        param.put("username", roleName);

                        OnLogEvent("af_complete_registration", param);
                        GameSDK.getInstance().firebaseTrackEvent(activity, "G_complete_registration", param);
                        GameSDK.getInstance().appsflyerTrackEvent(activity, "af_complete_registration", param);
                        break;
                    // Type 3 only updates the zone with no tracking event.
                    case 3:
                        GameSDK.getInstance().notifyZone(
                                server_name,
                                roleId,
                                roleName,
                                serverId,
                                serverName);
                        break;
                    // Type 4 needs numeric "level" and "afterlevel" strings; level 0 also passes
                    // the multiple-of-five test.
                    case 4:
                        int level = Integer.parseInt(strLevel);
                        int afterlevel = Integer.parseInt(jsonMap.get("afterlevel"));


                        // Any multiple of five but 10 and 40 sends af_level_up. For example, level
                        // 15 sends it, level 10 sends af_level_10, and level 7 sends nothing.
                        if (level % 5 == 0 && level != 10 && level != 40) {
                            param.put("uid", roleId);
                            param.put("username", roleName);
                            param.put("afterlevel", afterlevel);

                            OnLogEvent("af_level_up", param);
                            GameSDK.getInstance().firebaseTrackEvent(activity, "G_level_up", param);
                            GameSDK.getInstance().appsflyerTrackEvent(activity, "af_level_up", param);
                        } else {

                            param.put("uid", roleId);
                            param.put("username", roleName);

                            // Outside multiples of five, only levels 2, 10 and 40 send anything.
                            // Level 2 reuses af_level_up, while 10 and 40 get their own event
                            // names.
                            if (level == 2
                                    || level == 10
                                    || level == 40) {

                                String eventName = "";
                                String firebaseEventName = "";
                                if (level == 2) {
                                    eventName = "af_level_up";
                                    firebaseEventName = "G_level_up";
                                    param.put("afterlevel", afterlevel);
                                } else if (level == 10) {
                                    eventName = "af_level_10";
                                    firebaseEventName = "G_level_10";
                                    param.put("afterlevel", afterlevel);
                                } else if (level == 40) {
                                    eventName = "af_level_40";
                                    firebaseEventName = "G_level_40";
                                    param.put("afterlevel", afterlevel);
                                }
                                OnLogEvent(eventName, param);
                                GameSDK.getInstance().firebaseTrackEvent(activity, firebaseEventName, param);
                                GameSDK.getInstance().appsflyerTrackEvent(activity, eventName, param);

                            }
                        }
                        break;
                    // Types 6, 7 and 8 share one payload with the raw "itemid" string and a
                    // numeric "payamount", and differ only in the event name.
                    case 6:
                    case 7:
                    case 8:
                        param.put("uid", roleId);
                        param.put("username", roleName);
                        param.put("itemid", jsonMap.get("itemid"));

                        int payamount = Integer.parseInt(jsonMap.get("payamount"));
                        param.put("payamount", payamount);

                        if (type == 6) {
                            OnLogEvent("af_buy", param);
                            GameSDK.getInstance().firebaseTrackEvent(activity, "G_buy", param);
                            GameSDK.getInstance().appsflyerTrackEvent(activity, "af_buy", param);
                        } else if (type == 7) {
                            OnLogEvent("af_shop_purchase", param);
                            GameSDK.getInstance().firebaseTrackEvent(activity, "G_shop_purchase", param);
                            GameSDK.getInstance().appsflyerTrackEvent(activity, "af_shop_purchase", param);
                        } else if (type == 8) {
                            OnLogEvent("af_first_purchase", param);
                            GameSDK.getInstance().firebaseTrackEvent(activity, "G_first_purchase", param);
                            GameSDK.getInstance().appsflyerTrackEvent(activity, "af_first_purchase", param);
                        }
                        break;
                    // Type 9 sends only uid and username.
                    case 9:
                        param.put("uid", roleId);
                        param.put("username", roleName);

                        OnLogEvent("af_gacha10", param);
                        GameSDK.getInstance().firebaseTrackEvent(activity, "G_gacha10", param);
                        GameSDK.getInstance().appsflyerTrackEvent(activity, "af_gacha10", param);
                        break;
                    // The four gacha values are copied as raw strings without parsing; a missing
                    // key puts a null value in the map.
                    case 10:
                        param.put("uid", roleId);
                        param.put("username", roleName);
                        param.put("ssrnum", jsonMap.get("ssrnum"));
                        param.put("gachanum", jsonMap.get("gachanum"));
                        param.put("gachaid", jsonMap.get("gachaid"));
                        param.put("gachaamount", jsonMap.get("gachaamount"));

                        OnLogEvent("af_gacha", param);
                        GameSDK.getInstance().firebaseTrackEvent(activity, "G_gacha", param);
                        GameSDK.getInstance().appsflyerTrackEvent(activity, "af_gacha", param);
                        break;
                    case 12:
                        param.put("uid", roleId);
                        param.put("username", roleName);

                        OnLogEvent("af_tutorial_completion", param);
                        GameSDK.getInstance().firebaseTrackEvent(activity, "G_tutorial_completion", param);
                        GameSDK.getInstance().appsflyerTrackEvent(activity, "af_tutorial_completion", param);
                        break;
                    // Chapter 2 sends af_chapter_1 and chapter 4 sends af_chapter_3; any other
                    // chapter sends nothing.
                    case 13:
                        param.put("uid", roleId);
                        param.put("username", roleName);
                        int chapter = Integer.parseInt(jsonMap.get("chapter"));
                        if (chapter == 2) {
                            OnLogEvent("af_chapter_1", param);
                            GameSDK.getInstance().firebaseTrackEvent(activity, "G_chapter_1", param);
                            GameSDK.getInstance().appsflyerTrackEvent(activity, "af_chapter_1", param);
                        } else if (chapter == 4) {
                            OnLogEvent("af_chapter_3", param);
                            GameSDK.getInstance().firebaseTrackEvent(activity, "G_chapter_3", param);
                            GameSDK.getInstance().appsflyerTrackEvent(activity, "af_chapter_3", param);
                        }
                        break;
                }

            }
        });

    }


    public static int getChannelId() {
        return channelId;
    }

    public static int getSdkType() {
        return sdkType;
    }

    /**
     * Always returns an empty string.
     */
    public static String getAdId() {
        return "";
    }

    public static String getUuid() {
        return GameSDK.getInstance().getUDID();
    }

    /**
     * Same result as getMetaDataFromApp: true when the manifest flag turns off the exit dialog.
     */
    public static boolean getSDKExit() {
        return getMetaDataFromApp();
    }

    public static String getChannelSortId() {
        return "";
    }

    /**
     * String concatenation turns a null userId into "null", which happens if the login bundle had
     * no "uid".
     */
    public static String getUserId() {
        return "" + userId;
    }

    public static String getUserName() {
        return userName;
    }

    /**
     * Like showAccountCenter, but the JSON is parsed inside the UI-thread task, and the activity
     * is passed to GameSDK's customer service view.
     */
    public static void sdkShowKF(String str) {
        SDKLog("sdkShowKF: " + str);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> jsonMap = FastJsonTools.parseJsonToHashMap(str);
                String serverId = jsonMap.get("serverId");
                if (GameSDK.getInstance().isLogin()) {
                    GameSDK.getInstance().customerService(activity, userId, userName, serverId, "");
                } else {
                    GameSDK.getInstance().customerService(activity, "", "", "", "");
                }
            }
        });
    }

    public static boolean isCanShowServicer() {
        return true;
    }

    /**
     * Of the parsed values, only serverId, serverName, extension, productId, notifyUrl and
     * payExtra reach GameSDK. Even so, "level", "money" and "diamond" go through parseInt and must
     * be numeric. payExtra joins extension, channelIdRecharge and serverId with underscores:
     * extension "ord42" and serverId "7" give "ord42_100_7".
     */
    public static void pay(String str) {
        SDKLog("pay: " + str);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> jsonMap = FastJsonTools.parseJsonToHashMap(str);
                String serverId = jsonMap.get("serverId");
                String serverName = jsonMap.get("serverName");
                String roleId = jsonMap.get("roleId");
                String roleName = jsonMap.get("roleName");
                Integer level = Integer.parseInt(jsonMap.get("level"));
                String vip = jsonMap.get("vip");

                String productId = jsonMap.get("chanelProductIdAndroid");
                Integer money = Integer.parseInt(jsonMap.get("money"));
                String productName = jsonMap.get("productName");
                String productDesc = jsonMap.get("productDesc");
                String extension = jsonMap.get("extension");
                String payExtra = extension + "_" + channelIdRecharge + "_" + serverId;
                String notifyUrl = jsonMap.get("payNotifyUrl");
                Integer gems = Integer.parseInt(jsonMap.get("diamond"));

                GameSDK.getInstance().pay(serverId, serverName, extension, productId, notifyUrl, payExtra);
            }
        });
    }

    /**
     * Looks up store prices for a JSON list of product ids and sends them to Unity.
     */
    public static void productsRequest(String productListStr) {
        SDKLog("productsRequest: " + productListStr);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The purchase listener is empty, so this client serves only the price lookup.
                PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    }
                };
                // A new BillingClient is built on every call.
                BillingClient mBillingClient = BillingClient.newBuilder(activity)
                        .setListener(purchasesUpdatedListener)
                        .enablePendingPurchases()
                        .build();

                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // If the connection or the query fails, Unity receives nothing for this
                        // request.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            List<String> skuList = FastJsonTools.parseJsonToListString(productListStr);
                            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                            mBillingClient.querySkuDetailsAsync(params.build(),
                                    new SkuDetailsResponseListener() {
                                        @Override
                                        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                                Map<String, Object> params = new HashMap<>();
                                                // Unlike other messages, the code goes out as the
                                                // string "200". The reply maps each product id to
                                                // its formatted price, for example
                                                // {"code":"200","gem_60":"US$0.99"}.
                                                params.put("code", String.valueOf(UserActionResultCode.PRODUCT_REQUEST));
                                                for (int i = 0; i < skuDetailsList.size(); i++) {
                                                    SkuDetails details = skuDetailsList.get(i);
                                                    String id = details.getSku();
                                                    String price = details.getPrice();
                                                    // Products with an empty price string are left out
                                                    // of the reply.
                                                    if (price.length() > 0) {
                                                        params.put(id, price);
                                                    }
                                                }
                                                UnityPlayer.UnitySendMessage(UnityObject, "OnSDKActionResult", FastJsonTools.createJsonString(params));
                                            }
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                    }
                });
            }
        });
    }

    /**
     * Sends the caller's map unchanged; the overload below builds a map with "code" and "result"
     * instead.
     */
    public static void onUserActionResult(Map<String, Object> params) {
        SDKLog("onUserActionResult1: " + params.get("code"));
        UnityPlayer.UnitySendMessage(UnityObject, "OnSDKActionResult", FastJsonTools.createJsonString(params));
    }

    /**
     * Only logs the event name and its JSON when logging is enabled; the GameSDK tracking calls
     * are made separately by callers.
     */
    public static void OnLogEvent(String eventType, Map<String, Object> properties) {
        SDKLog("eventName: " + eventType + "             eventParams : " + FastJsonTools.createJsonString(properties));
    }

    public static void onUserActionResult(int code, String msg) {
        SDKLog("onUserActionResult: " + code);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("code", code);
        map.put("result", msg);
        UnityPlayer.UnitySendMessage(UnityObject, "OnSDKActionResult", FastJsonTools.createJsonString(map));
    }


    /**
     * Shows a short toast on the UI thread, so it can be called from any thread.
     */
    public static void showToastMsg(String str) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showProtocol() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Opens GameSDK's user agreement screen with the argument 1.
                GameSDK.getInstance().showUserAgreement(1);
            }
        });
    }


    /**
     * Returns the first available locale whose currency symbol ends the given string, or null if
     * none match. Locales with no currency make Currency.getInstance throw, and those are skipped.
     * For example "US$" matches a locale whose symbol is "$".
     */
    private static Locale findLocale(String currencySymbol) {

        Locale[] availableLocales = Locale.getAvailableLocales();

        for (Locale locale : availableLocales) {
            try {
                if (currencySymbol.endsWith(Currency.getInstance(locale).getSymbol())) {
                    return locale;
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return null;
    }

    /**
     * Forwards resume to GameSDK's appOnline, paired with appOffline in OnPause.
     */
    public static void OnResume() {
        GameSDK.getInstance().appOnline(activity);
    }

    public static void OnStop() {
    }

    public static void OnPause() {
        GameSDK.getInstance().appOffline(activity);
    }

    public static void OnCreate() {
    }

    public static void OnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Forwards destroy to GameSDK's appDestroy.
     */
    public static void OnDestroy() {
        GameSDK.getInstance().appDestroy(activity);
    }

    public static void OnNewIntent(Intent intent) {
    }

    public static void OnRestart() {
    }

    public static void OnStart() {
    }

    public static String getOAID() {
        return "";
    }

    public static void OnConfigurationChanged(Configuration newConfig) {
    }

    public static void OnBackPressed() {
    }

    /**
     * Reports true unless WRITE_EXTERNAL_STORAGE appears in the request and was denied. A request
     * that does not include that permission, such as one for only CAMERA, still reports true. The
     * reply carries code 500 and a boolean "result".
     */
    public static void OnRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isAgree = true;
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    isAgree = false;
                    break;
                }
            }
        }

        Map<String, Object> params = new HashMap<>();
        params.put("code", UserActionResultCode.PERMISSION_REQUEST_RESULT);
        params.put("result", isAgree);

        UnityPlayer.UnitySendMessage(UnityObject, "OnSDKActionResult", FastJsonTools.createJsonString(params));
    }
}
