/*
 * Connects the Unity player activity to the SDK bridge by forwarding each lifecycle and permission
 * event to WanartSDK after or before the player's own handling.
 */
package com.calravik.dldl.gp;

import android.os.Bundle;

import com.jallenia.sdk.WanartSDK;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's main activity: Unity's player, with the SDK bridge joined to its lifecycle.
 */
public class MainActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the player exists before the bridge is set up with this
        // activity.
        WanartSDK.Init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WanartSDK.OnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        WanartSDK.OnPause();
    }

    @Override
    protected void onDestroy() {
        // The bridge is torn down before super.onDestroy, while the activity is still alive.
        WanartSDK.OnDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        WanartSDK.OnRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
