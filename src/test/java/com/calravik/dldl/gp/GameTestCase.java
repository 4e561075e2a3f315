/*
 * Gives each test the game as it starts, and supplies helpers for driving it. Before each test a
 * new GsServer starts with all three Host fields pointed at it, billing state is reset, a
 * MainActivity is created and any user is cleared; the server stops after the test. The helpers
 * run the main looper so that posted work finishes, wait up to a time limit for a condition, read
 * Unity messages from the log, and drive AlertDialogs.
 */
package com.calravik.dldl.gp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.gs.android.base.config.GameModel;
import com.gs.android.base.model.UserModel;
import com.gs.android.base.net.Host;
import com.gs.server.GsServer;
import com.jallenia.sdk.WanartSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The game as it starts: the main activity created, the GS server stand-in running with Host
 * pointed at it, the billing stand-in empty and nobody signed in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {
    protected GsServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startGame() throws Exception {
        server = new GsServer();
        // All three hosts point at one server, so login, pay and web pages all reach it.
        Host.apiHost = Host.payHost = Host.webHost = server.start();
        // BillingClient keeps purchases and connections in static fields, so they would carry over
        // between tests without this reset.
        BillingClient.reset();
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        GameModel.init(activity);
        // UserModel is a shared instance, so a user from an earlier test is cleared here.
        UserModel.getInstance().logout();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, where the SDK's answers arrive, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds and fails with "timed out". Between checks it sleeps 10 ms and
        // runs the looper again, because replies can need real time before they are posted.
        long end = System.currentTimeMillis() + 10000;
        // Runs the looper once before the first check, so a result already posted counts without
        // any sleep.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What Unity's SDKManager.OnSDKActionResult received, oldest first. */
    protected static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            // Only the text after the prefix is kept, so tests compare plain JSON such as
            // {"result":"","code":0}.
            messages.add(item.msg.replace("SDKManager.OnSDKActionResult: ", ""));
        }
        return messages;
    }

    protected static void waitForUnity(String message) throws InterruptedException {
        waitFor(() -> unityMessages().contains(message));
    }

    protected static AlertDialog shownDialog() {
        // Idles first so that a dialog posted to the main thread exists; gives null when no dialog
        // was shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static void click(AlertDialog dialog, int button) {
        // Clicks the button, then runs the looper so the work the click posted is done.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** sdkInit with the game terms agreed. */
    protected static void initSdk() throws InterruptedException {
        WanartSDK.sdkInit();
        // The positive button agrees to the terms; then it waits for init's code 0.
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        waitForUnity("{\"result\":\"\",\"code\":0}");
    }
}
