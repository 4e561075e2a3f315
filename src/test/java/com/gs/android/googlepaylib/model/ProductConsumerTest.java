/*
 * Tests ProductConsumer.scheduleConsume against purchases left in the stub billing client. The
 * purchases vary in signature, account id, type and acknowledged flag. The expected events show
 * each purchase verified with the server, then in-app ones consumed and subscriptions
 * acknowledged, with each step recorded as a server event. The gs_pending_purchase preferences
 * keep a purchase whose verification failed and drop it once verified. The second half points
 * Host.payHost at a server that has stopped, to show that a purchase which cannot be verified
 * stays pending.
 */
package com.gs.android.googlepaylib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.calravik.dldl.gp.GameTestCase;
import com.gs.android.base.model.User;
import com.gs.android.base.model.UserModel;
import com.gs.android.base.net.Host;
import com.gs.server.GsServer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ProductConsumerTest extends GameTestCase {

    private static Purchase purchase(String orderId, String ids, String signature) throws Exception {
        // Builds the purchase JSON: the purchase token is "t" followed by the order id, and ids is
        // a fragment that starts with a comma and is spliced in before the closing brace.
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"gem\",\"purchaseToken\":\"t" + orderId + "\"" + ids + "}", signature);
    }

    /** The server's events as "google order id: code message". */
    private List<String> events() {
        List<String> events = new ArrayList<>();
        // Copies under the list's own lock, because waitFor calls this repeatedly while
        // ProductConsumer may still be adding events.
        synchronized (server.events) {
            for (Map<String, String> event : server.events) {
                events.add(event.get("google_order_id") + ": " + event.get("code") + " " + event.get("message"));
            }
        }
        return events;
    }

    @Test
    public void unfinishedPurchasesAreConsumedAcknowledgedAndVerified() throws Exception {
        UserModel.getInstance().setUser(new User("u1", "Tang", "key1", "0", 3));
        // The account id u1 matches the signed-in user. The profile id GS1 comes back as bsOrderNo
        // in GPA.2's pending entry.
        String ids = ",\"obfuscatedAccountId\":\"u1\",\"obfuscatedProfileId\":\"GS1\"";
        List<Purchase> inApp = BillingClient.purchases.get(BillingClient.SkuType.INAPP);
        List<Purchase> subs = BillingClient.purchases.get(BillingClient.SkuType.SUBS);
        inApp.add(purchase("GPA.1", ids, "sig"));
        // An empty signature makes verification fail (5011), yet the expected events show GPA.2 is
        // still consumed.
        inApp.add(purchase("GPA.2", ids, ""));
        // This purchase has no account id. It gets no events and is the only purchase left in the
        // in-app list afterwards.
        inApp.add(purchase("GPA.3", ",\"obfuscatedProfileId\":\"GS1\"", "sig"));
        subs.add(purchase("GPA.4", ids, "sig"));
        // Already acknowledged, so GPA.5 gets no events at all.
        subs.add(purchase("GPA.5", ids + ",\"acknowledged\":true", "sig"));
        SharedPreferences pending = activity.getSharedPreferences("gs_pending_purchase", 0);

        new ProductConsumer(activity).scheduleConsume();
        // scheduleConsume finishes in the background, so this waits for all six events and for
        // both verified purchases to leave the pending preferences.
        waitFor(() -> events().size() == 6 && !pending.contains("GPA.1") && !pending.contains("GPA.4"));
        List<String> events = events();
        // Events may arrive in any order across purchases, so they are sorted before comparing.
        events.sort(null);
        assertEquals(List.of("GPA.1: 5010 verify_retry_succeed", "GPA.1: 6010 consume_retry_succeed", "GPA.2: 5011 verify_retry_failed",
                "GPA.2: 6010 consume_retry_succeed", "GPA.4: 5010 verify_retry_succeed", "GPA.4: 6010 acknowledge_retry_succeed"), events);
        assertTrue(pending.getString("GPA.2", "").contains("\"bsOrderNo\":\"GS1\""));
        // Only GPA.2 is left pending, stored with its order number.
        assertEquals(1, pending.getAll().size());
        assertEquals(List.of("GPA.3"), List.of(inApp.get(0).getOrderId()));
        assertTrue(subs.get(0).isAcknowledged());

        GsServer stopped = new GsServer();
        // The server is started and stopped at once, leaving payHost at an address where nothing
        // answers, so verifying GPA.6 fails with 5012.
        Host.payHost = stopped.start();
        stopped.stop();
        inApp.add(purchase("GPA.6", ids, "sig"));
        new ProductConsumer(activity).scheduleConsume();
        waitFor(() -> events().stream().anyMatch(event -> event.startsWith("GPA.6: 5012")));
        assertTrue(pending.contains("GPA.6"));
        // GPA.1 was verified earlier and is not added back to the pending preferences by the
        // second run.
        assertFalse(pending.contains("GPA.1"));
    }
}
