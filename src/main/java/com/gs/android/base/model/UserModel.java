package com.gs.android.base.model;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.gs.android.base.config.GameModel;

/**
 * The signed-in user, remembered on this device across starts until logout.
 */
public class UserModel {
    private static final UserModel instance = new UserModel();
    private User user;

    public static UserModel getInstance() {
        return instance;
    }

    /**
     * Loads lazily: the first call reads the saved JSON, and later calls return the cached user.
     */
    public synchronized User getUser() {
        if (user == null) {
            // With nothing saved, the string is null and Gson returns null, so every later call
            // tries the file again.
            user = new Gson().fromJson(preferences().getString("user", null), User.class);
        }
        return user;
    }

    public synchronized void setUser(User user) {
        this.user = user;
        // Memory and storage are updated together, so a restart gives back the same user.
        preferences().edit().putString("user", new Gson().toJson(user)).apply();
    }

    public synchronized void logout() {
        // Both are cleared, so getUser does not reload the old user from storage.
        user = null;
        preferences().edit().remove("user").apply();
    }

    private SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE; this needs GameModel.init to have run first.
        return GameModel.getApplicationContext().getSharedPreferences("gs_user", 0);
    }
}
