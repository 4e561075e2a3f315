/*
 * Reads a Google product's id and price from the store's JSON for that product.
 */
package com.gs.android.base.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Google product, read from the JSON that the store gives for it.
 */
public class SkuDetailsEntity {
    private final String productId;
    private final String price;

    public SkuDetailsEntity(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        // getString throws JSONException when productId is missing, so an entity always has an id.
        productId = object.getString("productId");
        // optString gives "" when price is missing. For the test's gem60 JSON, this reads "$0.99".
        price = object.optString("price");
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }
}
