/*
 * Tests GoogleSkuHelper's single-product and list lookups, and WanartSDK.productsRequest, against
 * products registered in the stub billing client. Every listener appends one line to the shared
 * results list. The assertions run right after the calls without waiting, so they rely on each
 * answer arriving before the call returns. The tests set the stub's static switches (setupCode,
 * queryCode, disconnects) between calls, so every later call in the same test fails, and the order
 * of calls fixes the expected list.
 */
package com.gs.android.googlepaylib;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.calravik.dldl.gp.GameTestCase;
import com.gs.android.base.GSCallbackHelper;
import com.gs.android.base.model.SkuDetailsEntity;
import com.jallenia.sdk.WanartSDK;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleSkuHelperTest extends GameTestCase {
    /**
     * Answers from both kinds of listener are collected here in arrival order.
     * queryProductSkuDetailsReportsThroughTheHelper clears it between its two checks.
     */
    private final List<String> results = new ArrayList<>();

    private void registerProducts() throws Exception {
        BillingClient.products.add(new SkuDetails("{\"productId\":\"gem60\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}"));
        BillingClient.products.add(new SkuDetails("{\"productId\":\"gem300\",\"type\":\"inapp\",\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\"}"));
        // gift has an empty price and no micros or currency. productsRequestSendsPricesToUnity
        // shows it left out of the Unity message, as is the subscription month.
        BillingClient.products.add(new SkuDetails("{\"productId\":\"gift\",\"type\":\"inapp\",\"price\":\"\"}"));
        BillingClient.products.add(new SkuDetails("{\"productId\":\"month\",\"type\":\"subs\",\"price\":\"$9.99\",\"price_amount_micros\":9990000,\"price_currency_code\":\"USD\"}"));
    }

    /**
     * On success this records the JSON up to its first comma, the micros and the currency. For
     * example, gem60 gives {"productId":"gem60" 990000 USD.
     */
    private void querySkuDetail(String productId, boolean isSubs) {
        new GoogleSkuHelper(activity).querySkuDetail(productId, isSubs, new QuerySkuDetailListener() {
            @Override
            public void onQuerySkuSuccess(String json, long priceMicros, String currency) {
                results.add(json.substring(0, json.indexOf(',')) + " " + priceMicros + " " + currency);
            }

            @Override
            public void onQuerySkuFailed() {
                results.add("failed");
            }
        });
    }

    @Test
    public void querySkuDetailGivesOneProductOfItsType() throws Exception {
        registerProducts();
        // Traced: month as a subscription succeeds, and gem60 as in-app succeeds. month as in-app
        // fails because the stub matches on type as well as id, and unknown fails because it is
        // not registered.
        querySkuDetail("month", true);
        querySkuDetail("gem60", false);
        querySkuDetail("month", false);
        querySkuDetail("unknown", false);
        // From here on, setup answers BILLING_UNAVAILABLE, so the fifth query fails even for
        // gem60.
        BillingClient.setupCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
        querySkuDetail("gem60", false);
        assertEquals(Arrays.asList("{\"productId\":\"month\" 9990000 USD", "{\"productId\":\"gem60\" 990000 USD", "failed", "failed", "failed"), results);
    }

    private void queryProductSkuDetails(List<String> productIds) {
        // The listener is set through a static setter on GSCallbackHelper, so each call sets a new
        // one before querying.
        GSCallbackHelper.setQueryProductSkuDetailsListener(new GSCallbackHelper.QueryProductSkuDetailsListener() {
            @Override
            public void onSuccess(List<SkuDetailsEntity> productDetailsList) {
                for (SkuDetailsEntity entity : productDetailsList) {
                    results.add(entity.getProductId() + " " + entity.getPrice());
                }
            }

            @Override
            public void onFail(int code, String message) {
                results.add(code + " " + message);
            }
        });
        // The ids are copied into a new ArrayList, but null is passed through unchanged so that
        // the helper's null case is reached.
        new GoogleSkuHelper(activity).queryProductSkuDetails(productIds == null ? null : new ArrayList<>(productIds), false);
    }

    @Test
    public void queryProductSkuDetailsReportsThroughTheHelper() throws Exception {
        registerProducts();
        queryProductSkuDetails(Arrays.asList("gem60", "gem300"));
        assertEquals(Arrays.asList("gem60 $0.99", "gem300 $4.99"), results);
        results.clear();
        // Traced against the expected list: null and an empty list both give -1, and month fails
        // as in-app with code 0 because the stub answers OK with an empty list. queryCode ERROR
        // then gives 6 "query failed", and disconnects gives -1.
        queryProductSkuDetails(null);
        queryProductSkuDetails(new ArrayList<>());
        queryProductSkuDetails(Arrays.asList("month"));
        BillingClient.queryCode = BillingClient.BillingResponseCode.ERROR;
        queryProductSkuDetails(Arrays.asList("gem60"));
        BillingClient.disconnects = true;
        queryProductSkuDetails(Arrays.asList("gem60"));
        assertEquals(Arrays.asList("-1 product id List is null or empty", "-1 product id List is null or empty",
                "0 sku details list is null or empty", "6 query failed", "-1 billing service disconnected"), results);
        // The stub counts only successful setups that have not been ended. A zero here means every
        // lookup above ended the connection it opened.
        assertEquals(0, BillingClient.connections);
    }

    @Test
    public void productsRequestSendsPricesToUnity() throws Exception {
        registerProducts();
        WanartSDK.productsRequest("[\"gem60\",\"gem300\",\"gift\",\"month\"]");
        waitFor(() -> !unityMessages().isEmpty());
        // The message is compared as a whole string, so its key order must match too. Only the two
        // in-app products that have prices appear, with code "200".
        assertEquals("{\"gem300\":\"$4.99\",\"code\":\"200\",\"gem60\":\"$0.99\"}", unityMessages().get(0));
    }
}
