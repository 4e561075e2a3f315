/*
 * Looks up Play Billing product details in two ways. A single-product query answers through a
 * QuerySkuDetailListener. A list query answers through GSCallbackHelper's static success and fail
 * hooks and reports each stage to CollectionApi.gPay. Both public entry points lazily build one
 * shared BillingClient and start a connection; only when setup reports OK does a private overload
 * send the asynchronous details query. The list path ends the connection on every outcome, while
 * the single-product path leaves it open until endConnection is called.
 */
package com.gs.android.googlepaylib;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gs.android.base.GSCallbackHelper;
import com.gs.android.base.collection.CollectionApi;
import com.gs.android.base.model.SkuDetailsEntity;
import com.gs.android.base.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * @Description: 查询类，查询google商品信息
 */
public class GoogleSkuHelper implements PurchasesUpdatedListener {

    private final Context mContext;
    /**
     * Built by whichever public query runs first and reused afterwards. endConnection closes it
     * but does not clear the field, so later queries call startConnection on the same instance.
     */
    private BillingClient billingClient;
    private String TAG = getClass().getSimpleName();
    /**
     * Overwritten by each single-product query, so query results from an earlier call still in
     * flight are delivered to the most recently set listener.
     */
    private QuerySkuDetailListener querySkuDetailListener;

    public GoogleSkuHelper(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * 查询单个商品
     *
     * @param productId           商品ID
     * @param isSubs              是否为订阅商品
     * @param querySkuDetailListener 商品查询回调
     */
    public void querySkuDetail(final String productId, final boolean isSubs,QuerySkuDetailListener querySkuDetailListener) {
        // Stored so the private overload, which takes no listener, can reach it. The setup
        // callbacks below refer to the method parameter, which shadows this field, so setup
        // failures go to this call's own listener.
        this.querySkuDetailListener = querySkuDetailListener;
        if (billingClient == null) {
            // Created only once; queryProductSkuDetails shares the same client and builds it the
            // same way if it runs first.
            billingClient = BillingClient.newBuilder(mContext).enablePendingPurchases().setListener(this).build();
        }
        // Setup is asynchronous, so the details query starts only inside this callback once the
        // result code is OK; any other code becomes a single failure callback.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetail(productId, isSubs);
                } else {
                    if (querySkuDetailListener != null){
                        querySkuDetailListener.onQuerySkuFailed();
                    }
                }
                LogUtils.d(TAG, "startConnection,code="+billingResult.getResponseCode());
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Runs whenever the service connection drops, which can happen after results were
                // already delivered, so a listener may get a failure call after a success.
                if (querySkuDetailListener != null){
                    querySkuDetailListener.onQuerySkuFailed();
                }
            }
        });
    }

    /**
     * Does nothing when no query has built a client yet; callers of the single-product query must
     * call this themselves to close the connection.
     */
    public void endConnection(){
        if (billingClient != null){
            billingClient.endConnection();
        }
    }

    /**
     * Wraps the one id in a one-element list and picks SUBS or INAPP from isSubs, so a
     * subscription id queried with isSubs false returns nothing and reports failure.
     */
    private void querySkuDetail(final String productId, final boolean isSubs) {
        List<String> skuList = new ArrayList<>();
        skuList.add(productId);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(isSubs ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        LogUtils.d(TAG, "querySkuDetailsAsync,code=" + billingResult.getResponseCode());
                        // OK with a non-empty list gives one success callback per returned entry;
                        // OK with a null or empty list, or any other code, gives exactly one
                        // failure callback.
                        if (billingResult != null && billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                for (SkuDetails details:skuDetailsList){
                                    if (querySkuDetailListener != null){
                                        // Price is passed in micros as the library reports it, so
                                        // a price of 1.99 arrives as 1990000 alongside its
                                        // currency code.
                                        querySkuDetailListener.onQuerySkuSuccess(details.getOriginalJson(),details.getPriceAmountMicros(),details.getPriceCurrencyCode());
                                    }
                                }
                            }else {
                                if (querySkuDetailListener != null) {
                                    querySkuDetailListener.onQuerySkuFailed();
                                }
                            }
                        } else {
                            if (querySkuDetailListener != null) {
                                querySkuDetailListener.onQuerySkuFailed();
                            }
                        }
                    }
                });
    }

    /**
     * Purchase updates are ignored; this class only queries details and is passed to the builder
     * as its listener.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
    }

    /**
     * Answers through GSCallbackHelper's static hooks rather than a listener, so results from
     * overlapping calls cannot be told apart by the caller.
     */
    public void queryProductSkuDetails(final ArrayList<String> productIdList, final boolean isSubs) {

        // A null or empty list is rejected before any connection is made: it is reported to
        // CollectionApi with code 4015, the fail hook gets -1, and nothing else runs.
        if (productIdList == null || productIdList.isEmpty()) {
            CollectionApi.gPay("", "", "", "", 4015, "product id List is null or empty", -1, "product id List is null or empty");
            GSCallbackHelper.queryProductSkuDetailsFail(-1, "product id List is null or empty");
            return;
        }
        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(mContext).enablePendingPurchases().setListener(this).build();
        }
        LogUtils.d(TAG, "startConnection");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                LogUtils.d(TAG, "Billing Connection finish,code=" + billingResult.getResponseCode());
                // Logged for every setup outcome, success or not, together with how many ids were
                // requested.
                CollectionApi.gPay("", "", "", "", 4012, "google service connect,size is " + productIdList.size(), billingResult.getResponseCode(), billingResult.getDebugMessage());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    querySkuDetail(productIdList, isSubs);
                } else {
                    // The connection is closed before failure is reported, so the client is never
                    // left open after a failed setup.
                    endConnection();
					GSCallbackHelper.queryProductSkuDetailsFail(billingResult.getResponseCode(),billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                LogUtils.d(TAG, "Billing disconnected Connection");
                // A drop at any time ends the connection and reports failure with -1, even if a
                // success callback has already been sent for this request.
                endConnection();
				CollectionApi.gPay("", "", "", "", 4011, "google service disconnect", 4011, "google service disconnect");
                GSCallbackHelper.queryProductSkuDetailsFail(-1,"billing service disconnected");
            }
        });
    }

    /**
     * The ids are copied into a new list for the params, so later changes to the caller's list do
     * not affect the request.
     */
    private void querySkuDetail(final ArrayList<String> productIdList, final boolean isSubs) {
        final ArrayList<String> list = new ArrayList<>(productIdList);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(list).setType(isSubs ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        LogUtils.d(TAG, "onSkuDetailsResponse,code=" + billingResult.getResponseCode());
						LogUtils.d(TAG, "skuDetailsList:" + ((skuDetailsList != null) ? skuDetailsList.size() : "skuDetailsList is null"));

						// Success requires both an OK code and at least one entry; everything else
						// goes to the failure branch.
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0){
							ArrayList<SkuDetailsEntity> productDetailsLists = new ArrayList<>();
							for (SkuDetails details:skuDetailsList) {
								// An entry whose JSON fails to parse into SkuDetailsEntity is
								// logged and dropped while the rest are kept. For example, three
								// returned entries with one unparsable give a success call with
								// two entries and "size is 2". If every entry fails, success is
								// still reported, with an empty list.
								try {
									SkuDetailsEntity productSkuDetailDto = new SkuDetailsEntity(details.getOriginalJson());
									productDetailsLists.add(productSkuDetailDto);
								} catch (JSONException e) {
									LogUtils.e(TAG,"JSONException:"+e.getMessage());

									e.printStackTrace();
								}
							}
                            // The connection is ended before the hook is called, so a handler that
                            // starts another query reconnects from scratch.
                            endConnection();
							CollectionApi.gPay("", "", "", "", 4014, "query_sku_detail_success,size is " + productDetailsLists.size(), billingResult.getResponseCode(), billingResult.getDebugMessage());
                            GSCallbackHelper.queryProductSkuDetailsSuccess(productDetailsLists);

						}else {
                            endConnection();
							CollectionApi.gPay("", "", "", "", 4013, "query_sku_detail_failed", billingResult.getResponseCode(), billingResult.getDebugMessage());
							// An OK code here means the list was null or empty, so the fail hook
							// gets code 0 and the "sku details list is null or empty" message. Any
							// other code is passed through with the library's debug message.
							if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
								GSCallbackHelper.queryProductSkuDetailsFail(0, (skuDetailsList != null && skuDetailsList.size() > 0) ? billingResult.getDebugMessage() : "sku details list is null or empty");
							}else {
								GSCallbackHelper.queryProductSkuDetailsFail(billingResult.getResponseCode(), billingResult.getDebugMessage());
							}
						}
                    }
                });
    }
}
