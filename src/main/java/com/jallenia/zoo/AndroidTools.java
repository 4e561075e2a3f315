/*
 * Exits the app by killing its own process.
 */
package com.jallenia.zoo;

import android.os.Process;

public class AndroidTools {

    /**
     * Ends the game's process.
     */
    public static void exitGame() {
        // No activity is finished first.
        Process.killProcess(Process.myPid());
    }
}
