/*
 * Stores each PendingPurchase as Gson JSON in a private preferences file, keyed by its Google
 * order id.
 */
package com.gs.android.googlepaylib.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * The pending purchases kept on this device, by Google order id.
 */
public class GooglePendingPurchasePreference {
    private final SharedPreferences preferences;

    public GooglePendingPurchasePreference(Context context) {
        preferences = context.getSharedPreferences("gs_pending_purchase", Context.MODE_PRIVATE);
    }

    public void savePendingPurchase(PendingPurchase pendingPurchase) {
        // commit writes at once; saving again under the same order id replaces the earlier record.
        preferences.edit().putString(pendingPurchase.getGoogleOrderId(), new Gson().toJson(pendingPurchase)).commit();
    }

    public void removePendingPurchase(PendingPurchase pendingPurchase) {
        // Only the key is read, so any object with the same order id removes the record.
        preferences.edit().remove(pendingPurchase.getGoogleOrderId()).commit();
    }
}
