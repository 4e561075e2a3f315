/*
 * Reads and writes small device values in the private preferences file gs_simple_data: the last
 * login type, whether the game terms were agreed, and the device id. Every instance opens the same
 * file, so short-lived instances made per call see the same values.
 */
package com.gs.android.base.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Small values that the SDK keeps on this device.
 */
public class SimpleDataModel {
    private final SharedPreferences preferences;

    public SimpleDataModel(Context context) {
        preferences = context.getSharedPreferences("gs_simple_data", Context.MODE_PRIVATE);
    }

    public void saveLastLoginType(String loginType) {
        preferences.edit().putString("last_login_type", loginType).apply();
    }

    public boolean isGameTermsAgreed() {
        // False on a fresh install, so the terms dialog shows once.
        return preferences.getBoolean("game_terms_agreed", false);
    }

    public void saveGameTermsAgreed() {
        // apply writes in the background, but the in-memory value changes at once, so the next
        // read already sees true.
        preferences.edit().putBoolean("game_terms_agreed", true).apply();
    }

    /**
     * The device id, made once and then kept.
     */
    public synchronized String getUdid() {
        // synchronized covers reads and writes made through this one instance.
        String udid = preferences.getString("udid", null);
        if (udid == null) {
            // A random UUID is made only when none is stored, and the same id is returned
            // afterwards.
            udid = UUID.randomUUID().toString();
            preferences.edit().putString("udid", udid).apply();
        }
        return udid;
    }
}
