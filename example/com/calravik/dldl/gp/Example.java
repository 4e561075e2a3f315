/*
 * Runs the game bridge from start to quit in the order a game would. Each WanartSDK call is
 * followed by the player's answer to the screen it raised, and then step prints the messages Unity
 * received since the previous step. Every step shares one activity and the preferences it writes,
 * so later steps rely on earlier ones; for example, the role report needs the guest sign-in made
 * before it.
 */
package com.calravik.dldl.gp;

import android.content.DialogInterface;
import android.view.ViewGroup;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.gs.android.menu.LoginMenuActivity;
import com.jallenia.sdk.WanartSDK;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Unity's part: starts the game with the GS server stand-in, calls the bridge as the game's
 * scripts do, answers the screens as a player would, and prints what Unity receives.
 * Run: mvn -B -ntp -q test -Dtest=Example -Dsurefire.failIfNoSpecifiedTests=false
 */
public class Example extends GameTestCase {
    /**
     * Count of Unity messages already printed, so each step prints only the ones added after it.
     */
    private int printed;

    private void step(String call) throws InterruptedException {
        // Pauses 300 ms so requests running on NetworkUtil's thread pool can finish before the
        // messages are read.
        Thread.sleep(300);
        waitFor(() -> true);
        System.out.println("> " + call);
        // subList(printed, size) is the slice added since the last step: with 2 printed and 5
        // present, it prints messages 3 to 5.
        for (String message : unityMessages().subList(printed, unityMessages().size())) {
            System.out.println("  Unity got " + message);
        }
        printed = unityMessages().size();
    }

    @Test
    public void play() throws Exception {
        // Registers the gem60 product with the billing classes before start, so the later
        // productsRequest and pay calls can find it.
        BillingClient.products.add(new SkuDetails("{\"productId\":\"gem60\",\"type\":\"inapp\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}"));
        controller.start().resume();

        WanartSDK.sdkInit();
        // Preferences start empty in a test, so showGameTerms shows its dialog. The positive
        // button is agree, which saves the flag and reports success.
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        step("sdkInit, terms agreed");

        WanartSDK.sdkLogin();
        shownDialog();
        // Router starts the login menu from the application context, so the intent is recorded on
        // the application's shadow, not the activity's. Robolectric does not launch it, so it is
        // built and set up here from that intent.
        LoginMenuActivity loginMenu = Robolectric.buildActivity(LoginMenuActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        ((ViewGroup) loginMenu.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Blocks until the login menu finishes, which marks the end of the guest sign-in.
        waitFor(loginMenu::isFinishing);
        step("sdkLogin, signed in as guest");

        WanartSDK.recordUserRole("{\"type\":\"1\",\"roleId\":\"r1\",\"roleName\":\"Tang\",\"serverId\":\"s1\",\"serverName\":\"S1\",\"time\":\"1\",\"diamond\":\"0\",\"payamount\":\"300\"}");
        step("recordUserRole type 1");
        System.out.println("  the GS server holds the role " + server.roles);

        WanartSDK.productsRequest("[\"gem60\"]");
        step("productsRequest");

        WanartSDK.pay("{\"serverId\":\"s1\",\"serverName\":\"S1\",\"roleId\":\"r1\",\"roleName\":\"Tang\",\"level\":\"3\",\"vip\":\"0\",\"chanelProductIdAndroid\":\"gem60\","
                + "\"money\":\"6\",\"productName\":\"60 gems\",\"productDesc\":\"\",\"extension\":\"ext1\",\"payNotifyUrl\":\"http://game/notify\",\"diamond\":\"60\"}");
        step("pay gem60 (the billing stand-in answers unpaid)");

        WanartSDK.showAccountCenter("{\"serverId\":\"s1\"}");
        // The account center is dismissed without pressing switch account, so the user stays
        // signed in for the pages and the logout that follow.
        shownDialog().dismiss();
        WanartSDK.sdkShowKF("{\"serverId\":\"s1\"}");
        WanartSDK.showProtocol();
        step("showAccountCenter, sdkShowKF, showProtocol");
        // Each getNextStartedActivity call takes the next intent started on the activity, so these
        // two lines print the pages opened by sdkShowKF and showProtocol, in that order.
        System.out.println("  browser opened " + shadowOf(activity).getNextStartedActivity().getData());
        System.out.println("  browser opened " + shadowOf(activity).getNextStartedActivity().getData());

        WanartSDK.sdkLogout();
        step("sdkLogout");

        WanartSDK.onGameQuit();
        click(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        step("onGameQuit, stayed in the game");
    }
}
