/*
 * Checks the WanartSDK calls that the game makes directly: the quit dialog and its meta-data
 * switch, the package and permission queries, toasts, and permission results passed to Unity. Each
 * test starts from the fresh activity that GameTestCase creates.
 */
package com.calravik.dldl.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Process;
import android.widget.TextView;

import com.jallenia.sdk.WanartSDK;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class BridgeTest extends GameTestCase {

    @Test
    public void gameQuitAsksBeforeEndingTheProcess() {
        WanartSDK.onGameQuit();
        AlertDialog dialog = shownDialog();
        assertEquals("Exit game", shadowOf(dialog).getTitle());
        assertEquals("Do you want to leave the game?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancel is the positive button and Exit the negative one, so only the negative button
        // ends the process.
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Cancel leaves the process alive, and getSDKExit stays false.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(WanartSDK.getSDKExit());

        // The dialog shows again on a second quit, so a cancel does not switch it off.
        WanartSDK.onGameQuit();
        click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void quitDialogMetaDataLeavesTheExitToTheGame() {
        // Setting quitdialog to true in the app's meta-data makes getSDKExit true, and onGameQuit
        // then shows nothing.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putBoolean("quitdialog", true);
        assertTrue(WanartSDK.getSDKExit());
        WanartSDK.onGameQuit();
        assertNull(shownDialog());
    }

    @Test
    public void queriesAndToast() {
        assertEquals("com.calravik.dldl.gp", WanartSDK.getPackageName());
        // The permission state comes back as the text "true" or "false", following whether
        // WRITE_EXTERNAL_STORAGE is granted.
        assertEquals("false", WanartSDK.getIsAgreePermission());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("true", WanartSDK.getIsAgreePermission());

        WanartSDK.showToastMsg("saved");
        // Runs the main looper so the toast from showToastMsg is shown.
        shownDialog();
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void permissionResultReachesUnity() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        activity.onRequestPermissionsResult(1, new String[]{storage}, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(1, new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        // Each result sends one message with code 500. The result follows the storage answer, so a
        // camera denial after storage was granted still reports true.
        assertEquals(java.util.Arrays.asList("{\"result\":false,\"code\":500}", "{\"result\":true,\"code\":500}", "{\"result\":true,\"code\":500}"), unityMessages());
    }
}
