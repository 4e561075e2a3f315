// Stand-in for Unity's player activity, which a Unity game's main activity extends: a plain
// activity, as no engine runs here.
package com.unity3d.player;

import android.app.Activity;

/**
 * Unity's class creates and shows the player view in onCreate; this empty body adds nothing to
 * Activity.
 */
public class UnityPlayerActivity extends Activity {
}
