/*
 * Retries finishing Play Billing purchases that were left incomplete. After a delayed start it
 * connects and lists owned one-time and subscription purchases. Those that carry an order id and
 * both account identifiers are consumed or acknowledged, and are sent to the pay server's verify
 * endpoint. Before each verify request the purchase is saved through
 * GooglePendingPurchasePreference, and it is removed again only when the server returns
 * check_result 0, on a single-thread executor. Consume, acknowledge and verify outcomes are all
 * reported to CollectionApi.gPay.
 */
package com.gs.android.googlepaylib.model;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.gs.android.base.collection.CollectionApi;
import com.gs.android.base.model.User;
import com.gs.android.base.model.UserModel;
import com.gs.android.base.net.Host;
import com.gs.android.base.net.NetworkUtil;
import com.gs.android.base.net.model.BasicHttpCallback;
import com.gs.android.base.utils.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * @description: 商品消耗工具类
 */
public class ProductConsumer implements PurchasesUpdatedListener {

    private final Context mContext;
    /**
     * A single thread, so removals of stored purchases run one at a time in the order they are
     * submitted.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Built on the first startConsume and reused; endConnection closes it without clearing the
     * field.
     */
    private BillingClient billingClient;
    private final String TAG = getClass().getSimpleName();

    public ProductConsumer(Context context) {
        mContext = context;
    }

    /**
     * 延迟3秒启动
     */
    public void scheduleConsume() {
        // Each call creates its own scheduler and runs startConsume once, 3000 ms later, on that
        // scheduler's thread.
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        scheduledExecutorService.schedule(new Runnable() {
            @Override
            public void run() {
                LogUtils.d(TAG, "launch GoogleProductConsumer");
                startConsume();
            }
        }, 3000, TimeUnit.MILLISECONDS);
    }

    private void startConsume() {
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(mContext).enablePendingPurchases().setListener(this).build();
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                LogUtils.d(TAG, "startConnection,code=" + billingResult.getResponseCode());
                // Both queries run back to back inside the setup callback. Any non-OK code, or a
                // disconnect, ends the attempt without reporting anything.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchases();
                    querySubPurchases();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    //重试补获
    private void queryPurchases() {
        List<Purchase> purchases;

        // Called synchronously on the callback thread; only an OK result is examined, and other
        // codes are dropped without logging.
        Purchase.PurchasesResult queryInAppHistoryResult = billingClient.queryPurchases(
            BillingClient.SkuType.INAPP);
        if (queryInAppHistoryResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchases = queryInAppHistoryResult.getPurchasesList();
            LogUtils.d(TAG, "getPurchases size:" + ((purchases == null) ? "null" : String.valueOf(purchases.size())));
            if (purchases == null) {
                return;
            }
            if (purchases.size() == 0) {
                return;
            }
            for (final Purchase purchase : purchases) {

                LogUtils.d(TAG, "getPurchases item:" + purchase.getOriginalJson());
                // The account identifier checks let the later callbacks in consumePurchase and
                // verifyPurchase read the profile id without null checks. Consume and verify are
                // started together, and verify does not wait for the consume result.
                if (!TextUtils.isEmpty(purchase.getOrderId()) && purchase.getAccountIdentifiers() != null && !TextUtils.isEmpty(purchase.getAccountIdentifiers().getObfuscatedProfileId()) && !TextUtils.isEmpty(purchase.getAccountIdentifiers().getObfuscatedAccountId())) {
                    consumePurchase(purchase);
                    verifyPurchase(purchase);
                }
            }
        }
    }

    //重试订阅补获
    private void querySubPurchases() {
        List<Purchase> purchases;

        // Subscriptions are acknowledged rather than consumed, and are filtered with the same
        // order id and account identifier checks.
        Purchase.PurchasesResult querySubHistoryResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);

        if (querySubHistoryResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            purchases = querySubHistoryResult.getPurchasesList();
            LogUtils.d(TAG, "querySubPurchases size:" + ((purchases == null) ? "null" : String.valueOf(purchases.size())));
            if (purchases == null) {
                return;
            }
            if (purchases.size() == 0) {
                return;
            }
            for (final Purchase purchase : purchases) {

                LogUtils.d(TAG, "getPurchases item:" + purchase.getOriginalJson());
                if (!TextUtils.isEmpty(purchase.getOrderId()) && purchase.getAccountIdentifiers() != null && !TextUtils.isEmpty(purchase.getAccountIdentifiers().getObfuscatedProfileId()) && !TextUtils.isEmpty(purchase.getAccountIdentifiers().getObfuscatedAccountId())) {
                    acknowledgePurchase(purchase);
                }
            }
        }
    }

    /**
     * Consumption releases a one-time product so it can be bought again. The result is only
     * reported, never retried here.
     */
    private void consumePurchase(final Purchase purchase) {
        LogUtils.d(TAG, "consumePurchase,start consume");

        ConsumeParams params =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener =
                new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String outToken) {
                        LogUtils.d(TAG, "onConsumeResponse,code=" + billingResult.getResponseCode());
                        // Reports success or failure with the library's response code; only the
                        // failure report carries the debug message.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            CollectionApi.gPay(purchase.getSku(), "", purchase.getAccountIdentifiers().getObfuscatedProfileId(), purchase.getOrderId(), 6010, "consume_retry_succeed", billingResult.getResponseCode(), "");
                        } else {
                            CollectionApi.gPay(purchase.getSku(), "", purchase.getAccountIdentifiers().getObfuscatedProfileId(), purchase.getOrderId(), 6011, "consume_retry_failed", billingResult.getResponseCode(), billingResult.getDebugMessage());
                        }
                    }
                };
        billingClient.consumeAsync(params, listener);
    }

    private void acknowledgePurchase(final Purchase purchase) {
        // Pending subscriptions are skipped.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            LogUtils.d(TAG, "sub purchase already paid");
            // Subscriptions already acknowledged are neither acknowledged again nor sent for
            // verification.
            if (!purchase.isAcknowledged()) {
                LogUtils.d(TAG, "sub acknowledged start");
                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        LogUtils.d(TAG, "onAcknowledgePurchaseResponse,code=" + billingResult.getResponseCode());
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            CollectionApi.gPay(purchase.getSku(), "", purchase.getAccountIdentifiers().getObfuscatedProfileId(), purchase.getOrderId(), 6010, "acknowledge_retry_succeed", billingResult.getResponseCode(), "");
                        } else {
                            CollectionApi.gPay(purchase.getSku(), "", purchase.getAccountIdentifiers().getObfuscatedProfileId(), purchase.getOrderId(), 6011, "acknowledge_retry_failed", billingResult.getResponseCode(), billingResult.getDebugMessage());
                        }
                    }
                };
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                // Acknowledgement runs asynchronously, and verification is sent straight after
                // without waiting for its result.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);

                verifyPurchase(purchase);
            } else {
                LogUtils.d(TAG, "sub purchase already acknowledged");
            }
        }
    }

    /**
     * The purchase is saved before the request is sent, so a stored copy exists whatever the
     * network outcome. It is cleared only on a check_result of 0.
     */
    private void verifyPurchase(final Purchase purchase) {
        //预存储订单信息
        savePreStorePurchase(purchase);
        User user = UserModel.getInstance().getUser();
        Map<String, String> paramsMap = new HashMap<>();
        // access_key is added only when a user is logged in; the request is sent either way.
        if (user != null) {
            paramsMap.put("access_key", user.getAccessKey());
        }
        // The original JSON is passed through Uri.decode before sending, while the signature is
        // sent unchanged.
        paramsMap.put("google_data", Uri.decode(purchase.getOriginalJson()));
        paramsMap.put("google_sign", purchase.getSignature());
        NetworkUtil.execute(Host.payHost, "/gapi/client/google.pay.verify", paramsMap, false, new BasicHttpCallback() {
            @Override
            public void onRequestSuccess(Map<String, Object> responseMap) {
                if (responseMap != null) {
                    // check_result is expected to arrive as a Double, as numbers parsed from JSON
                    // do, and is cast through double to int. For example, 0.0 becomes 0 and counts
                    // as verified.
                    int checkResult = (int) ((double) responseMap.get("check_result"));
                    if (checkResult == 0) {
                        //删除预存储订单信息
                        LogUtils.d(TAG, "verifyPurchase succeed");
                        // Removal from storage is handed to the single-thread executor instead of
                        // running on the HTTP callback thread.
                        executorService.submit(new Runnable() {
                            @Override
                            public void run() {
                                removePreStorePurchase(purchase);
                            }
                        });
                        CollectionApi.gPay(purchase.getSku(), "", purchase.getAccountIdentifiers().getObfuscatedProfileId(), purchase.getOrderId(), 5010, "verify_retry_succeed", 0, "");
                    } else {
                        // Any nonzero check_result is reported with the value itself and leaves
                        // the stored purchase in place.
                        CollectionApi.gPay(purchase.getSku(), "", purchase.getAccountIdentifiers().getObfuscatedProfileId(), purchase.getOrderId(), 5011, "verify_retry_failed", checkResult, "check_result:" + checkResult);
                    }
                }
            }

            @Override
            public void onRequestFailed(int code, String message, Map<String, Object> responseMap) {
                // A transport or server failure is reported with the callback's code and message;
                // the stored purchase stays.
                CollectionApi.gPay(purchase.getSku(), "", purchase.getAccountIdentifiers().getObfuscatedProfileId(), purchase.getOrderId(), 5012, "verify_retry_failed", code, message);
                LogUtils.d(TAG, "verifyPurchase,code=" + code + ",message:" + message);
            }
        });
    }

    /**
     * The profile id from the account identifiers is stored as the BsOrderNo, together with the
     * order id, JSON, signature and product id.
     */
    private void savePreStorePurchase(Purchase purchase) {
        PendingPurchase pendingPurchase = new PendingPurchase();
        pendingPurchase.setGoogleOrderId(purchase.getOrderId());
        pendingPurchase.setGoogleData(purchase.getOriginalJson());
        pendingPurchase.setGoogleSign(purchase.getSignature());
        pendingPurchase.setBsOrderNo(purchase.getAccountIdentifiers().getObfuscatedProfileId());
        pendingPurchase.setProductId(purchase.getSku());
        new GooglePendingPurchasePreference(mContext).savePendingPurchase(pendingPurchase);
    }

    /**
     * The removal record sets only the order id, JSON and signature, leaving out the order number
     * and product id that the save sets.
     */
    private void removePreStorePurchase(Purchase purchase) {
        PendingPurchase pendingPurchase = new PendingPurchase();
        pendingPurchase.setGoogleOrderId(purchase.getOrderId());
        pendingPurchase.setGoogleData(purchase.getOriginalJson());
        pendingPurchase.setGoogleSign(purchase.getSignature());
        new GooglePendingPurchasePreference(mContext).removePendingPurchase(pendingPurchase);
    }

    /**
     * Purchase updates are ignored; this class only replays purchases that are already owned.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }

    /**
     * Closes the shared client if one was built; a scheduled run that fires later still calls
     * startConnection on it again.
     */
    public void endConnection(){
        if (billingClient != null){
            billingClient.endConnection();
        }
    }
}
