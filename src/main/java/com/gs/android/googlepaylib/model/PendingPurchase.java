/*
 * Holds what a later server check needs: the Google order id, the purchase JSON, its signature,
 * the GS order number and the product id. Only the order id can be read back; the other fields are
 * set here and reach storage through Gson.
 */
package com.gs.android.googlepaylib.model;

/**
 * A Google purchase not yet verified by the GS server.
 */
public class PendingPurchase {
    /**
     * The key under which GooglePendingPurchasePreference keeps this record.
     */
    private String googleOrderId;
    private String googleData;
    private String googleSign;
    private String bsOrderNo;
    private String productId;

    public String getGoogleOrderId() {
        return googleOrderId;
    }

    public void setGoogleOrderId(String googleOrderId) {
        this.googleOrderId = googleOrderId;
    }

    public void setGoogleData(String googleData) {
        this.googleData = googleData;
    }

    public void setGoogleSign(String googleSign) {
        this.googleSign = googleSign;
    }

    public void setBsOrderNo(String bsOrderNo) {
        this.bsOrderNo = bsOrderNo;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
