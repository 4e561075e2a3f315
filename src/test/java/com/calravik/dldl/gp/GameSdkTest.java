/*
 * Checks the SDK's wider flows. These are the terms dialog at first init, the analytics events
 * chosen by the type of a role record, and role reports reaching the server with the user's key.
 * They also cover a stable device id, unfinished purchases retried across resume and pause, and
 * the service and agreement pages opened in the browser. Analytics and Unity messages are read
 * back from the log; server effects are read from the GsServer's users and roles.
 */
package com.calravik.dldl.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.gs.android.GameSDK;
import com.gs.android.base.GSCallbackHelper;
import com.gs.android.base.model.User;
import com.gs.android.base.model.UserModel;
import com.jallenia.sdk.WanartSDK;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

public class GameSdkTest extends GameTestCase {

    @Test
    public void gameTermsAreAskedOnceAndOpenIsTracked() throws Exception {
        WanartSDK.sdkInit();
        // Declining the terms reports code 1 and brings up the exit dialog. The open events are
        // still logged, with empty uid and username since nobody is signed in.
        click(shownDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("{\"result\":\"\",\"code\":1}", unityMessages().get(0));
        assertEquals("Exit game", shadowOf(shownDialog()).getTitle());
        assertTrue(events().contains("G_open {uid=, username=}"));
        assertTrue(events().contains("af_open {uid=, username=}"));

        // After one agree, a new MainActivity and a second sdkInit show no terms dialog. Both
        // inits report code 0, hence the count of 2.
        initSdk();
        Robolectric.buildActivity(MainActivity.class).create();
        shownDialog().dismiss();
        WanartSDK.sdkInit();
        assertFalse(shownDialog().isShowing());
        assertEquals(2, unityMessages().stream().filter("{\"result\":\"\",\"code\":0}"::equals).count());
    }

    /** Analytics events as the Firebase and AppsFlyer stand-ins logged them. */
    private static List<String> events() {
        List<String> events = new ArrayList<>();
        // Log lines keep their order, so a count taken before a call marks where that call's
        // events begin.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("FirebaseAnalytics") || item.tag.equals("AppsFlyer")) {
                events.add(item.msg);
            }
        }
        return events;
    }

    /**
     * Sends a role record for role r1 Tang on server s1 plus the given fields. It returns only the
     * names of the events this call caused, each taken as the text before the first space, e.g.
     * "af_login {uid=...}" gives "af_login".
     */
    private static List<String> recordRole(String fields) {
        int before = events().size();
        WanartSDK.recordUserRole("{\"roleId\":\"r1\",\"roleName\":\"Tang\",\"serverId\":\"s1\",\"serverName\":\"S1\",\"time\":\"1\",\"diamond\":\"0\"," + fields + "}");
        // Runs the main looper so events posted by recordUserRole are logged before counting.
        shownDialog();
        List<String> names = new ArrayList<>();
        for (String event : events().subList(before, events().size())) {
            names.add(event.substring(0, event.indexOf(' ')));
        }
        return names;
    }

    @Test
    public void roleEventsAreTrackedByType() throws Exception {
        initSdk();
        // Type 1 is login. A payamount of 199 adds neither pay event, while 5000 adds both the
        // pay200 and pay5000 events.
        assertEquals(List.of("G_login", "af_login"), recordRole("\"type\":\"1\",\"payamount\":\"199\""));
        assertEquals(List.of("G_login", "af_login", "G_login_pay200", "af_login_pay200", "G_login_pay5000", "af_login_pay5000"),
                recordRole("\"type\":\"1\",\"payamount\":\"5000\""));
        assertEquals(List.of("G_complete_registration", "af_complete_registration"), recordRole("\"type\":\"2\""));
        // Type 3 logs no event, though it still reaches the server, as the next test shows.
        assertEquals(List.of(), recordRole("\"type\":\"3\""));
        // Type 4: levels 10 and 40 give their own event instead of level_up, 2 and 15 give
        // level_up, and 7 gives nothing.
        assertEquals(List.of("G_level_up", "af_level_up"), recordRole("\"type\":\"4\",\"level\":\"2\",\"afterlevel\":\"3\""));
        assertEquals(List.of("G_level_10", "af_level_10"), recordRole("\"type\":\"4\",\"level\":\"10\",\"afterlevel\":\"11\""));
        assertEquals(List.of("G_level_up", "af_level_up"), recordRole("\"type\":\"4\",\"level\":\"15\",\"afterlevel\":\"16\""));
        assertEquals(List.of("G_level_40", "af_level_40"), recordRole("\"type\":\"4\",\"level\":\"40\",\"afterlevel\":\"41\""));
        assertEquals(List.of(), recordRole("\"type\":\"4\",\"level\":\"7\",\"afterlevel\":\"8\""));
        assertEquals(List.of("G_buy", "af_buy"), recordRole("\"type\":\"6\",\"itemid\":\"i1\",\"payamount\":\"30\""));
        // The parameters are the record's own fields plus uid and username from the role id and
        // name, listed alphabetically.
        assertTrue(events().contains("af_buy {itemid=i1, payamount=30, uid=r1, username=Tang}"));
        assertEquals(List.of("G_shop_purchase", "af_shop_purchase"), recordRole("\"type\":\"7\",\"itemid\":\"i1\",\"payamount\":\"30\""));
        assertEquals(List.of("G_first_purchase", "af_first_purchase"), recordRole("\"type\":\"8\",\"itemid\":\"i1\",\"payamount\":\"30\""));
        assertEquals(List.of("G_gacha10", "af_gacha10"), recordRole("\"type\":\"9\""));
        assertEquals(List.of("G_gacha", "af_gacha"), recordRole("\"type\":\"10\",\"ssrnum\":\"1\",\"gachanum\":\"10\",\"gachaid\":\"g1\",\"gachaamount\":\"300\""));
        assertTrue(events().contains("af_gacha {gachaamount=300, gachaid=g1, gachanum=10, ssrnum=1, uid=r1, username=Tang}"));
        assertEquals(List.of("G_tutorial_completion", "af_tutorial_completion"), recordRole("\"type\":\"12\""));
        // Type 13: chapter 2 logs chapter_1 and 4 logs chapter_3, while 3 logs nothing.
        assertEquals(List.of("G_chapter_1", "af_chapter_1"), recordRole("\"type\":\"13\",\"chapter\":\"2\""));
        assertEquals(List.of(), recordRole("\"type\":\"13\",\"chapter\":\"3\""));
        assertEquals(List.of("G_chapter_3", "af_chapter_3"), recordRole("\"type\":\"13\",\"chapter\":\"4\""));
        // Type 5 logs no event.
        assertEquals(List.of(), recordRole("\"type\":\"5\""));
    }

    @Test
    public void rolesReachTheServerWithTheUsersKey() throws Exception {
        initSdk();
        // A signed-in user whose key the server knows, so the role reports are accepted.
        User user = new User("u1", "Tang", "key1", "0", 3);
        UserModel.getInstance().setUser(user);
        server.users.put("key1", new java.util.HashMap<>());
        recordRole("\"type\":\"1\",\"payamount\":\"0\"");
        recordRole("\"type\":\"2\"");
        recordRole("\"type\":\"3\"");
        // Reports go out in the background, so the test waits for all three and sorts them before
        // comparing: the three types give one create and two zone reports.
        waitFor(() -> server.roles.size() == 3);
        List<String> roles = new ArrayList<>();
        for (java.util.Map<String, String> role : server.roles) {
            roles.add(role.get("action") + " " + role.get("role_id") + " " + role.get("server_id") + " " + role.get("access_key"));
        }
        roles.sort(null);
        assertEquals(List.of("create r1 s1 key1", "zone r1 s1 key1", "zone r1 s1 key1"), roles);

        // Once the server no longer knows the key, the next report is refused, and the SDK signs
        // out and sends code 30.
        server.users.clear();
        recordRole("\"type\":\"3\"");
        waitForUnity("{\"result\":\"\",\"code\":30}");
        assertFalse(GameSDK.getInstance().isLogin());
    }

    @Test
    public void deviceIdStaysTheSame() throws Exception {
        initSdk();
        // The uuid survives a repeated call, a new activity passed to Init, and another sdkInit.
        String uuid = WanartSDK.getUuid();
        assertNotNull(uuid);
        assertEquals(uuid, WanartSDK.getUuid());
        WanartSDK.Init(Robolectric.buildActivity(MainActivity.class).create().get());
        WanartSDK.sdkInit();
        assertEquals(uuid, WanartSDK.getUuid());
    }

    @Test
    public void resumeRetriesUnfinishedPurchasesAndPauseEndsTheConnection() throws Exception {
        // An unfinished INAPP purchase carrying account id u1 and profile id GS1, as
        // GooglePayHelper sets them.
        BillingClient.purchases.get(BillingClient.SkuType.INAPP).add(new Purchase(
                "{\"orderId\":\"GPA.1\",\"productId\":\"gem\",\"purchaseToken\":\"t1\",\"obfuscatedAccountId\":\"u1\",\"obfuscatedProfileId\":\"GS1\"}", "sig"));
        // Resuming alone, without initSdk, connects billing and finishes the purchase, which
        // empties the list.
        controller.start().resume();
        waitFor(() -> BillingClient.purchases.get(BillingClient.SkuType.INAPP).isEmpty());
        // One connection is open while resumed; pause closes it, the next resume opens one again,
        // and destroy leaves none.
        assertEquals(1, BillingClient.connections);
        controller.pause();
        assertEquals(0, BillingClient.connections);
        controller.resume();
        waitFor(() -> BillingClient.connections == 1);
        controller.pause().stop().destroy();
        assertEquals(0, BillingClient.connections);
    }

    @Test
    public void pagesOpenInTheBrowser() throws Exception {
        initSdk();
        // Before sign-in the service page has no uid or server_id, even though a server id is
        // passed.
        WanartSDK.sdkShowKF("{\"serverId\":\"s1\"}");
        shownDialog();
        Uri page = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("/service", page.getPath());
        assertNull(page.getQueryParameter("uid"));
        assertNull(page.getQueryParameter("server_id"));

        User user = new User("u1", "Tang", "key1", "0", 3);
        UserModel.getInstance().setUser(user);
        // After login success the same call adds uid, name and the given server id.
        GSCallbackHelper.onLoginSuccess(user);
        WanartSDK.sdkShowKF("{\"serverId\":\"s1\"}");
        shownDialog();
        page = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("u1 Tang s1", page.getQueryParameter("uid") + " " + page.getQueryParameter("name") + " " + page.getQueryParameter("server_id"));

        // The protocol page is /agreement with type=1.
        WanartSDK.showProtocol();
        shownDialog();
        page = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("/agreement", page.getPath());
        assertEquals("1", page.getQueryParameter("type"));
    }
}
