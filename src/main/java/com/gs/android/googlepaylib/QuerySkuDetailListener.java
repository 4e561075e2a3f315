/*
 * The result of a product lookup: the details JSON with price and currency, or a bare failure.
 */
package com.gs.android.googlepaylib;

public interface QuerySkuDetailListener {

    /**
     * priceMicros is the price in millionths of the currency's unit.
     */
    void onQuerySkuSuccess(String json, long priceMicros, String currency);

    void onQuerySkuFailed();
}
