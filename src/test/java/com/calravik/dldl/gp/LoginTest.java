/*
 * Walks sign-in and sign-out through the real screens. It covers the login menu's guest button,
 * the welcome screen for a remembered user with its timed sign-in and switch button, and a refused
 * sign-in. It also covers logout from the bridge and the account center dialog. Screens are built
 * with Robolectric from the intents the SDK starts, and results are read from Unity messages and
 * GameSDK.isLogin.
 */
package com.calravik.dldl.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gs.android.GameSDK;
import com.gs.android.base.GSCallbackHelper;
import com.gs.android.base.model.User;
import com.gs.android.menu.LoginMenuActivity;
import com.gs.android.menu.WelcomeActivity;
import com.jallenia.sdk.WanartSDK;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

public class LoginTest extends GameTestCase {

    /** sdkLogin with nobody remembered: the login menu opens, and its guest sign-in is pressed. */
    private LoginMenuActivity openLoginMenu() {
        WanartSDK.sdkLogin();
        shownDialog();
        // sdkLogin starts the menu as a new activity, found among the application's started
        // intents.
        Intent menu = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginMenuActivity.class.getName(), menu.getComponent().getClassName());
        LoginMenuActivity loginMenu = Robolectric.buildActivity(LoginMenuActivity.class, menu).setup().get();
        ((ViewGroup) loginMenu.findViewById(android.R.id.content)).getChildAt(0).performClick();
        return loginMenu;
    }

    private void signIn() throws Exception {
        LoginMenuActivity loginMenu = openLoginMenu();
        // The menu finishes only after a successful sign-in, so this waits for the server's reply.
        waitFor(loginMenu::isFinishing);
    }

    @Test
    public void firstLoginSignsInAtTheMenu() throws Exception {
        initSdk();
        signIn();
        // The server holds exactly one key after the sign-in, and that key is reported to Unity as
        // Token.
        String token = server.users.keySet().iterator().next();
        // The first guest gets id 100000 and name guest100000. A guest sign-in reports tourType 1
        // and LoginType 3, while the login type 1 user in the next step reports tourType 0.
        assertEquals("{\"code\":10,\"tourType\":\"1\",\"UserId\":\"100000\",\"Token\":\"" + token + "\",\"LoginType\":\"3\",\"ChannelID\":\"1\"}",
                unityMessages().get(unityMessages().size() - 1));
        assertEquals("100000", WanartSDK.getUserId());
        assertEquals("guest100000", WanartSDK.getUserName());
        assertTrue(GameSDK.getInstance().isLogin());
        GSCallbackHelper.onLoginSuccess(new User("u2", "other", "key2", "0", 1));
        assertTrue(unityMessages().get(unityMessages().size() - 1).contains("\"tourType\":\"0\""));
    }

    /** A signed-in user's second sdkLogin opens the welcome screen. */
    private WelcomeActivity welcomeBack() throws Exception {
        initSdk();
        signIn();
        // With a user already signed in, sdkLogin opens WelcomeActivity instead of the menu.
        WanartSDK.sdkLogin();
        shownDialog();
        return Robolectric.buildActivity(WelcomeActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void rememberedUserIsWelcomedBack() throws Exception {
        WelcomeActivity screen = welcomeBack();
        int before = unityMessages().size();
        assertEquals("guest100000,welcome back", ((TextView) screen.findViewById(R.id.tv_gs_wel_name)).getText().toString());
        // Back is ignored on the welcome screen.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        // The screen signs in by itself: nothing is sent at 2900 ms, and at 3000 ms it closes and
        // sends one code 10 message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(before, unityMessages().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(screen.isFinishing());
        assertEquals(before + 1, unityMessages().size());
        assertTrue(unityMessages().get(before).contains("\"code\":10"));
        // The sign-in stores login type 3 in gs_simple_data as last_login_type.
        assertEquals("3", screen.getSharedPreferences("gs_simple_data", 0).getString("last_login_type", null));
    }

    @Test
    public void switchAccountOnTheWelcomeScreenOpensTheMenu() throws Exception {
        WelcomeActivity screen = welcomeBack();
        int before = unityMessages().size();
        // Switch closes the welcome screen and opens the menu, and no login message follows even
        // after 5 seconds.
        screen.findViewById(R.id.btn_gs_wel_switch).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(LoginMenuActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(before, unityMessages().size());
    }

    @Test
    public void refusedSignInReachesTheGame() throws Exception {
        initSdk();
        // The server refuses the guest login with this code.
        server.refuseLoginCode = 7;
        LoginMenuActivity loginMenu = openLoginMenu();
        // Code 7 is logged as a failed login while the menu stays open and the process lives; code
        // 4 ends the process.
        waitFor(() -> ShadowLog.getLogsForTag("Unity").stream().anyMatch(item -> item.msg.equals("SDK Login Failed. ErrorCode:7")));
        assertFalse(loginMenu.isFinishing());
        assertFalse(GameSDK.getInstance().isLogin());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        server.refuseLoginCode = 4;
        openLoginMenu();
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void logoutSignsOut() throws Exception {
        initSdk();
        signIn();
        // sdkLogout signs out and sends code 30.
        WanartSDK.sdkLogout();
        waitForUnity("{\"result\":\"\",\"code\":30}");
        assertFalse(GameSDK.getInstance().isLogin());
        signIn();
        int before = unityMessages().size();
        // logout also signs out and sends exactly one message.
        WanartSDK.logout();
        waitFor(() -> unityMessages().size() == before + 1);
        assertFalse(GameSDK.getInstance().isLogin());
    }

    @Test
    public void accountCenterShowsTheUserAndSwitchesAccount() throws Exception {
        initSdk();
        // Before sign-in the account center shows an empty account and server.
        WanartSDK.showAccountCenter("{\"serverId\":\"s1\"}");
        assertEquals("Account: \nServer: ", ((TextView) shownDialog().findViewById(android.R.id.message)).getText().toString());
        shownDialog().dismiss();
        signIn();
        WanartSDK.showAccountCenter("{\"serverId\":\"s1\"}");
        AlertDialog center = shownDialog();
        // After sign-in it shows the user name and the server id that was passed.
        assertEquals("Account: guest100000\nServer: s1", ((TextView) center.findViewById(android.R.id.message)).getText().toString());
        // The positive button switches account: code 30 reaches Unity and the user is signed out.
        click(center, DialogInterface.BUTTON_POSITIVE);
        assertEquals("{\"result\":\"\",\"code\":30}", unityMessages().get(unityMessages().size() - 1));
        assertFalse(GameSDK.getInstance().isLogin());
    }
}
