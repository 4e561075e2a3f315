/*
 * Holds two SDK-wide values: the application context, set by init from any context, and the
 * platform fixed by the build flavor when the class loads.
 */
package com.gs.android.base.config;

import android.content.Context;

import com.calravik.dldl.gp.BuildConfig;

/**
 * What the SDK knows of the game: its application context, set by GameSDK.init, and the platform
 * that the app's build flavor names.
 */
public class GameModel {
    /**
     * Null until init runs; UserModel and GameSDK.getUDID read it.
     */
    private static Context applicationContext;
    /**
     * Built once from BuildConfig.FLAVOR, so it cannot change while the app runs.
     */
    private static final Platform currentPlatform = new Platform(BuildConfig.FLAVOR);

    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static Platform getCurrentPlatform() {
        return currentPlatform;
    }

    public static class Platform {
        private final String name;

        Platform(String name) {
            this.name = name;
        }

        public boolean is0914PlatForm() {
            // True only when the flavor is exactly "0914"; the string comes first so a null flavor
            // gives false.
            return "0914".equals(name);
        }
    }
}
