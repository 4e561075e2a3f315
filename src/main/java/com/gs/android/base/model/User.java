/*
 * Holds a signed-in user's id, name, access key, expiry and login type; UserModel stores it with
 * Gson.
 */
package com.gs.android.base.model;

/**
 * Gson uses these field names as the stored JSON keys, so renaming a field stops users saved
 * earlier from reading back into it.
 */
public class User {
    private final String uid;
    private final String uName;
    private final String accessKey;
    private final String expireTimes;
    private final int loginType;

    public User(String uid, String uName, String accessKey, String expireTimes, int loginType) {
        this.uid = uid;
        this.uName = uName;
        this.accessKey = accessKey;
        this.expireTimes = expireTimes;
        this.loginType = loginType;
    }

    public String getUid() {
        return uid;
    }

    public String getuName() {
        return uName;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getExpireTimes() {
        return expireTimes;
    }

    public int getLoginType() {
        return loginType;
    }
}
