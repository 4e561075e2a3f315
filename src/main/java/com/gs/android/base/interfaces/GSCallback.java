/*
 * The game's listener for the SDK's results, registered with GameSDK.init. GSCallbackHelper calls
 * it on the main thread for results that come from server answers.
 */
package com.gs.android.base.interfaces;

import android.os.Bundle;

import java.util.List;

/**
 * The game's listener for the results of the GS SDK, registered with GameSDK.init.
 */
public interface GSCallback {

    /**
     * extras holds uid, username, access_token, expire_times (strings) and login_type (int).
     */
    void onLoginSuccess(Bundle extras);

    /**
     * Reached through GSCallbackHelper.onLoginFailure.
     */
    void onLoginFailure(int errorCode, String msg);

    void onUserUpgrade(Bundle extras);

    /**
     * orderId and customInfo are the values passed to GSCallbackHelper.onPaySuccess.
     */
    void onPaySuccess(String orderId, String customInfo);

    void onPayFailure(int errorCode, String errorMessage);

    /**
     * Called after GameSDK.logout has already cleared the stored user.
     */
    void onLogout();

    /**
     * Called when the server answers a role report with code 1001; the stored user is cleared
     * first.
     */
    void onAccountInvalid();

    /**
     * isAge is always true when it comes from GameSDK.showGameTerms.
     */
    void onGameTermsSuccess(boolean isAge);

    /**
     * GameSDK.showGameTerms sends code 1 with the message "game terms refused".
     */
    void onGameTermsRefuse(int errorCode, String message);

    /**
     * Called instead of showing the terms when they were agreed on this device before.
     */
    void onGameTermsIgnore();

    void onGetUserInfoSuccess(Bundle bundle);

    void onGetUserInfoFailure(int errorCode, String errorMessage);

    void onQueryHistoryOrdersSuccess(String paymentResp, String sign);

    void onQueryHistoryOrdersFailure(int errorCode, String errorMessage);

    /**
     * Called when switch account is pressed in the account center, after the user is cleared.
     */
    void onSwitchAccount();

    void onReceiveExchangeProductSuccess(String resCode, String resMsg, String extraInfo);

    void onReceiveExchangeProductFailure(int errorCode, String errorMessage);

    void onQueryExchangeProductsSuccess(List<String> list);

    void onQueryExchangeProductsFailure(int errorCode, String errorMessage);

    void onShareSuccess(int type, String message);

    void onShareFailure(int type, int errorCode, String errorMessage);
}
