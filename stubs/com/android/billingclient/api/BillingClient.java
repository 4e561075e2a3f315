// Stand-in for Google Play Billing 3.x (com.android.billingclient:billing), which no registry here serves.
// It answers unpaid: it knows only the products registered in `products`, holds only the purchases
// a test puts in `purchases`, and a purchase flow is paid only after a test's own call to payNextFlow().
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {
    public static final List<SkuDetails> products = Collections.synchronizedList(new ArrayList<>());
    public static final Map<String, List<Purchase>> purchases = new HashMap<>();
    /** The code that startConnection and querySkuDetailsAsync answer, and whether the service drops. */
    public static int setupCode, queryCode;
    public static boolean disconnects;
    /** Clients that are connected now. */
    public static int connections;
    private static boolean paysNextFlow;
    private static int orderCount;

    static {
        reset();
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static synchronized void reset() {
        products.clear();
        purchases.put(SkuType.INAPP, Collections.synchronizedList(new ArrayList<>()));
        purchases.put(SkuType.SUBS, Collections.synchronizedList(new ArrayList<>()));
        setupCode = queryCode = BillingResponseCode.OK;
        disconnects = paysNextFlow = false;
        connections = 0;
    }

    /** A test's own call: the next purchase flow is paid. */
    public static void payNextFlow() {
        paysNextFlow = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Answers on the caller's thread before returning, whereas the library reports setup to the
     * listener asynchronously.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        if (disconnects) {
            endConnection();
            stateListener.onBillingServiceDisconnected();
            return;
        }
        if (setupCode == BillingResponseCode.OK && !ready) {
            ready = true;
            synchronized (BillingClient.class) {
                connections++;
            }
        }
        stateListener.onBillingSetupFinished(new BillingResult(setupCode, setupCode == BillingResponseCode.OK ? "" : "billing setup failed"));
    }

    public void endConnection() {
        if (ready) {
            ready = false;
            synchronized (BillingClient.class) {
                connections--;
            }
        }
    }

    /**
     * Calls the listener before returning, whereas the library answers later through its own
     * callback.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        if (queryCode != BillingResponseCode.OK) {
            responseListener.onSkuDetailsResponse(new BillingResult(queryCode, "query failed"), null);
            return;
        }
        List<SkuDetails> found = new ArrayList<>();
        synchronized (products) {
            for (SkuDetails details : products) {
                if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                    found.add(details);
                }
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(BillingResponseCode.OK, ""), new ArrayList<>(purchases.get(skuType)));
    }

    /**
     * Answers synchronously, and removes the purchase only from the in-app list.
     */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        Purchase purchase = held(params.getPurchaseToken());
        if (purchase != null) {
            purchases.get(SkuType.INAPP).remove(purchase);
        }
        consumeListener.onConsumeResponse(result(purchase), params.getPurchaseToken());
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgeListener) {
        Purchase purchase = held(params.getPurchaseToken());
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        acknowledgeListener.onAcknowledgePurchaseResponse(result(purchase));
    }

    /**
     * An unpaid flow reaches the listener as USER_CANCELED before this returns OK. The library
     * instead opens the Play purchase screen and reports the outcome later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!paysNextFlow) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "purchase not paid"), null);
            return new BillingResult(BillingResponseCode.OK, "");
        }
        paysNextFlow = false;
        SkuDetails details = params.getSkuDetails();
        try {
            Purchase purchase = new Purchase(new JSONObject()
                    .put("orderId", "GPA." + (++orderCount))
                    .put("productId", details.getSku())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("obfuscatedAccountId", params.getObfuscatedAccountId())
                    .put("obfuscatedProfileId", params.getObfuscatedProfileId()).toString(), "signature");
            purchases.get(details.getType()).add(purchase);
            List<Purchase> list = new ArrayList<>();
            list.add(purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), list);
        } catch (JSONException e) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR, e.getMessage()), null);
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static Purchase held(String purchaseToken) {
        for (List<Purchase> list : purchases.values()) {
            synchronized (list) {
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseToken().equals(purchaseToken)) {
                        return purchase;
                    }
                }
            }
        }
        return null;
    }

    private static BillingResult result(Purchase purchase) {
        return purchase != null ? new BillingResult(BillingResponseCode.OK, "") : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "item not owned");
    }

    /**
     * Holds only five of the library's response codes, each with the library's value.
     */
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ERROR = 6;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without checks, whereas the library's build() throws IllegalArgumentException
         * when no listener is set or enablePendingPurchases was not called.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
