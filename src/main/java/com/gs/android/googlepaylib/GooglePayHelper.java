/*
 * Runs one Google Play purchase for the signed-in user as a chain of asynchronous steps. pay asks
 * the GS pay server for an order number, and querySkuDetail turns the product id into SkuDetails.
 * launchBillingFlow connects a BillingClient and opens the purchase screen, and onPurchasesUpdated
 * gets the result. verifyPurchase sends the receipt to the server, and consumePurchase consumes it
 * before success is reported. orderNo, payExtra and billingClient are fields shared by the steps,
 * so one helper serves one pay at a time, and every failure ends in payFailed.
 */
package com.gs.android.googlepaylib;

import android.app.Activity;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.gs.android.base.GSCallbackHelper;
import com.gs.android.base.model.User;
import com.gs.android.base.model.UserModel;
import com.gs.android.base.net.Host;
import com.gs.android.base.net.NetworkUtil;
import com.gs.android.base.net.model.BasicHttpCallback;
import com.gs.android.base.utils.LogUtils;

import org.json.JSONException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Google pay flow: an order at the GS server, the Google purchase of its product, then the
 * purchase verified by the server and consumed. An unfinished purchase is left to ProductConsumer.
 */
public class GooglePayHelper implements PurchasesUpdatedListener {

    /**
     * Owns the lookup and billing connections and hosts the purchase screen.
     */
    private final Activity activity;
    /**
     * Stays null until launchBillingFlow builds it, so payFailed checks it: the order and lookup
     * steps can fail before any client exists.
     */
    private BillingClient billingClient;
    private final String TAG = getClass().getSimpleName();
    /**
     * Set from the server's order reply, then put on the purchase and returned with the success
     * callback.
     */
    private String orderNo;
    /**
     * Kept from pay until success, which hands it back to the game unchanged.
     */
    private String payExtra;

    public GooglePayHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only a missing user is checked before the request; the other arguments go to the server as
     * given. payExtra is saved first so the later success callback can return it.
     */
    public void pay(String serverId, String serverName, String extension, final String productId, String notifyUrl, String payExtra) {
        final User user = UserModel.getInstance().getUser();
        if (user == null) {
            GSCallbackHelper.onPayFailure(-1, "not logged in");
            return;
        }
        this.payExtra = payExtra;
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("access_key", user.getAccessKey());
        paramsMap.put("server_id", serverId);
        paramsMap.put("server_name", serverName);
        paramsMap.put("extension", extension);
        paramsMap.put("product_id", productId);
        paramsMap.put("notify_url", notifyUrl);
        paramsMap.put("extra", payExtra);
        NetworkUtil.execute(Host.payHost, "/gapi/client/google.pay.order", paramsMap, false, new BasicHttpCallback() {
            @Override
            public void onRequestSuccess(Map<String, Object> responseMap) {
                // An HTTP success can still refuse the order: any code other than 0 stops the flow
                // with the server's code and message, e.g. code 3 becomes payFailed(3, message).
                int code = ((Number) responseMap.get("code")).intValue();
                if (code != 0) {
                    payFailed(code, String.valueOf(responseMap.get("message")));
                    return;
                }
                // orderNo must be set before querySkuDetail, since launchBillingFlow reads the
                // field when it builds the flow params.
                orderNo = (String) responseMap.get("order_no");
                LogUtils.d(TAG, "order " + orderNo + " for " + productId);
                querySkuDetail(productId, user.getUid());
            }

            @Override
            public void onRequestFailed(int code, String message, Map<String, Object> responseMap) {
                payFailed(code, message);
            }
        });
    }

    private void querySkuDetail(final String productId, final String uid) {
        // A separate connection used only for the lookup; both outcomes end it before going on.
        final GoogleSkuHelper skuHelper = new GoogleSkuHelper(activity);
        skuHelper.querySkuDetail(productId, false, new QuerySkuDetailListener() {
            @Override
            public void onQuerySkuSuccess(String json, long priceMicros, String currency) {
                skuHelper.endConnection();
                try {
                    // SkuDetails is rebuilt from the JSON text the lookup returned; text that
                    // fails to parse fails the pay with code -1.
                    launchBillingFlow(new SkuDetails(json), uid);
                } catch (JSONException e) {
                    payFailed(-1, e.getMessage());
                }
            }

            @Override
            public void onQuerySkuFailed() {
                skuHelper.endConnection();
                payFailed(-1, "product " + productId + " not found");
            }
        });
    }

    /**
     * The user's uid and the order number go with the purchase, as ProductConsumer reads them.
     */
    private void launchBillingFlow(final SkuDetails skuDetails, final String uid) {
        // This helper is the client's listener, so the user's purchase result arrives at
        // onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    payFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
                    return;
                }
                // uid is set as the account id and orderNo as the profile id of the purchase.
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                        .setObfuscatedAccountId(uid).setObfuscatedProfileId(orderNo).build();
                // Only a failure to open the screen is handled here; what the user chooses comes
                // later through onPurchasesUpdated.
                BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    payFailed(result.getResponseCode(), result.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect at any point after setup also fails the pay.
                payFailed(-1, "billing service disconnected");
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Covers a cancelled or failed purchase and an OK result with no purchases; both report
        // the billing response code, so a cancel reports USER_CANCELED.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null || purchases.isEmpty()) {
            payFailed(billingResult.getResponseCode(), billingResult.getDebugMessage());
            return;
        }
        // Each purchase is handled on its own: a PURCHASED one is verified, and any other state
        // fails the pay with the state number as the code.
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                verifyPurchase(purchase);
            } else {
                payFailed(purchase.getPurchaseState(), "purchase pending");
            }
        }
    }

    private void verifyPurchase(final Purchase purchase) {
        Map<String, String> paramsMap = new HashMap<>();
        // The user is read again here rather than kept from pay.
        paramsMap.put("access_key", UserModel.getInstance().getUser().getAccessKey());
        // The purchase JSON is URL-decoded and sent with its signature so the server can check the
        // two together.
        paramsMap.put("google_data", Uri.decode(purchase.getOriginalJson()));
        paramsMap.put("google_sign", purchase.getSignature());
        NetworkUtil.execute(Host.payHost, "/gapi/client/google.pay.verify", paramsMap, false, new BasicHttpCallback() {
            @Override
            public void onRequestSuccess(Map<String, Object> responseMap) {
                // The verdict is check_result, not code: 0 leads to consume, and any other value
                // fails the pay with that value as the code.
                int checkResult = ((Number) responseMap.get("check_result")).intValue();
                if (checkResult == 0) {
                    consumePurchase(purchase);
                } else {
                    payFailed(checkResult, "check_result:" + checkResult);
                }
            }

            @Override
            public void onRequestFailed(int code, String message, Map<String, Object> responseMap) {
                payFailed(code, message);
            }
        });
    }

    /**
     * The purchase is verified, so the pay succeeds whether or not the consume does.
     */
    private void consumePurchase(Purchase purchase) {
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        // Uses the client opened in launchBillingFlow, so a consume only follows a launch made by
        // this same helper.
        billingClient.consumeAsync(params, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                // The consume result is only logged; the connection is closed and success reported
                // with orderNo and payExtra whatever the result.
                LogUtils.d(TAG, "onConsumeResponse,code=" + billingResult.getResponseCode());
                billingClient.endConnection();
                GSCallbackHelper.onPaySuccess(orderNo, payExtra);
            }
        });
    }

    /**
     * The one exit for all failures. It logs, closes the billing client if one was built, and
     * passes the code on. The code is -1 for a local error, or else a server code, a billing
     * response code or a purchase state.
     */
    private void payFailed(int code, String message) {
        LogUtils.e(TAG, "pay failed,code=" + code + ",message=" + message);
        if (billingClient != null) {
            billingClient.endConnection();
        }
        GSCallbackHelper.onPayFailure(code, message);
    }
}
