/*
 * Passes the SDK's results to the game. GameSDK.init stores one GSCallback, and each static on
 * method forwards to it, turning a User into the Bundle the game reads. Product queries go instead
 * to a separate listener set by whoever runs the query. Both live in static fields, so the last
 * one set wins, and anything reported while one is null is dropped, not queued.
 */
package com.gs.android.base;

import android.os.Bundle;

import com.gs.android.base.interfaces.GSCallback;
import com.gs.android.base.model.SkuDetailsEntity;
import com.gs.android.base.model.User;

import java.util.List;

/**
 * Hands each result of the SDK to the game's callback registered by GameSDK.init, and product
 * queries to the listener registered by their caller. Nothing is reported before one is set.
 */
public class GSCallbackHelper {

    /**
     * Replaced by each setCallback, so only the latest init's callback hears results.
     */
    private static GSCallback callback;
    /**
     * One listener at a time, so a second query's caller replaces the first one's.
     */
    private static QueryProductSkuDetailsListener queryProductSkuDetailsListener;

    public interface QueryProductSkuDetailsListener {
        void onSuccess(List<SkuDetailsEntity> productDetailsList);

        void onFail(int code, String message);
    }

    public static void setCallback(GSCallback gsCallback) {
        callback = gsCallback;
    }

    public static void setQueryProductSkuDetailsListener(QueryProductSkuDetailsListener listener) {
        queryProductSkuDetailsListener = listener;
    }

    public static void onLoginSuccess(User user) {
        if (callback != null) {
            // The keys differ from the User getters: uName goes under username and accessKey under
            // access_token. loginType is put as an int and the rest as strings.
            Bundle extras = new Bundle();
            extras.putString("uid", user.getUid());
            extras.putString("username", user.getuName());
            extras.putString("access_token", user.getAccessKey());
            extras.putString("expire_times", user.getExpireTimes());
            extras.putInt("login_type", user.getLoginType());
            callback.onLoginSuccess(extras);
        }
    }

    public static void onLoginFailure(int code, String message) {
        if (callback != null) {
            callback.onLoginFailure(code, message);
        }
    }

    public static void onLogout() {
        if (callback != null) {
            callback.onLogout();
        }
    }

    public static void onAccountInvalid() {
        if (callback != null) {
            callback.onAccountInvalid();
        }
    }

    public static void onSwitchAccount() {
        if (callback != null) {
            callback.onSwitchAccount();
        }
    }

    public static void onPaySuccess(String orderId, String extra) {
        if (callback != null) {
            callback.onPaySuccess(orderId, extra);
        }
    }

    public static void onPayFailure(int code, String message) {
        if (callback != null) {
            callback.onPayFailure(code, message);
        }
    }

    /**
     * GameSDK.showGameTerms always passes true for isAge.
     */
    public static void onGameTermsSuccess(boolean isAge) {
        if (callback != null) {
            callback.onGameTermsSuccess(isAge);
        }
    }

    public static void onGameTermsRefuse(int code, String message) {
        if (callback != null) {
            callback.onGameTermsRefuse(code, message);
        }
    }

    public static void onGameTermsIgnore() {
        if (callback != null) {
            callback.onGameTermsIgnore();
        }
    }

    /**
     * Product results go only to the query listener, never to the game's GSCallback.
     */
    public static void queryProductSkuDetailsSuccess(List<SkuDetailsEntity> productDetailsList) {
        if (queryProductSkuDetailsListener != null) {
            queryProductSkuDetailsListener.onSuccess(productDetailsList);
        }
    }

    /**
     * A failure goes to the same listener, which is not cleared afterwards.
     */
    public static void queryProductSkuDetailsFail(int code, String message) {
        if (queryProductSkuDetailsListener != null) {
            queryProductSkuDetailsListener.onFail(code, message);
        }
    }
}
