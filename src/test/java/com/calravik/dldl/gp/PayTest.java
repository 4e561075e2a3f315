/*
 * Tests WanartSDK.pay against the stub billing client and the server held in GameTestCase's server
 * field. Each test checks the code sent to Unity and the order that the server recorded.
 * signedInWithProduct prepares three things: a signed-in user, a server entry under that user's
 * key, and one registered product. Each test then decides whether the next billing flow is paid,
 * or removes one of those three things so that a step fails. Only level and money change between
 * calls, through the two %s slots of PAY.
 */
package com.calravik.dldl.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.gs.android.base.model.User;
import com.gs.android.base.model.UserModel;
import com.jallenia.sdk.WanartSDK;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class PayTest extends GameTestCase {
    /**
     * The first %s is level and the second is money, so String.format(PAY, "3", "6") gives level
     * "3" and money "6". chanelProductIdAndroid must name a product registered in
     * BillingClient.products.
     */
    private static final String PAY = "{\"serverId\":\"s1\",\"serverName\":\"S1\",\"roleId\":\"r1\",\"roleName\":\"Tang\",\"level\":\"%s\",\"vip\":\"0\","
            + "\"chanelProductIdAndroid\":\"gem60\",\"money\":\"%s\",\"productName\":\"60 gems\",\"productDesc\":\"\",\"extension\":\"ext1\","
            + "\"payNotifyUrl\":\"http://game/notify\",\"diamond\":\"60\"}";

    private void signedInWithProduct() throws Exception {
        initSdk();
        UserModel.getInstance().setUser(new User("u1", "Tang", "key1", "0", 3));
        // key1 is the key passed to the User above. Clearing server.users, as
        // failedOrderOrUnknownProductFails does, makes the pay call end with code 101 and no order
        // recorded.
        server.users.put("key1", new HashMap<>());
        // This registers gem60, the product PAY asks for. Without it, a paid flow still ends in
        // code 101, as the second half of failedOrderOrUnknownProductFails shows.
        BillingClient.products.add(new SkuDetails("{\"productId\":\"gem60\",\"type\":\"inapp\",\"price\":\"$0.99\"}"));
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        signedInWithProduct();
        // There is no payNextFlow call, so the stub cancels the purchase flow. The assertions
        // below show the server order GS1 was created anyway, carrying the fields taken from PAY.
        WanartSDK.pay(String.format(PAY, "3", "6"));
        waitForUnity("{\"code\":101}");
        Map<String, String> order = server.orders.get("GS1");
        assertEquals("ext1", order.get("extension"));
        assertEquals("gem60", order.get("product_id"));
        assertEquals("ext1_100_s1", order.get("extra"));
        assertEquals("http://game/notify", order.get("notify_url"));
    }

    @Test
    public void paidPurchaseIsVerifiedAndConsumed() throws Exception {
        signedInWithProduct();
        BillingClient.payNextFlow();
        WanartSDK.pay(String.format(PAY, "3", "6"));
        waitForUnity("{\"code\":100}");
        // The stub's consumeAsync removes the purchase from the in-app list, so an empty list
        // shows the purchase was consumed after code 100.
        assertTrue(BillingClient.purchases.get(BillingClient.SkuType.INAPP).isEmpty());
    }

    @Test
    public void failedOrderOrUnknownProductFails() throws Exception {
        signedInWithProduct();
        server.users.clear();
        WanartSDK.pay(String.format(PAY, "3", "6"));
        waitForUnity("{\"code\":101}");
        assertTrue(server.orders.isEmpty());

        server.users.put("key1", new HashMap<>());
        BillingClient.products.clear();
        BillingClient.payNextFlow();
        WanartSDK.pay(String.format(PAY, "3", "6"));
        // The first attempt already left a code 101 message, so this waits on the message count
        // and then checks the third message.
        waitFor(() -> unityMessages().size() == 3);
        assertEquals("{\"code\":101}", unityMessages().get(2));
    }

    @Test
    public void nonNumericLevelOrMoneyThrows() throws Exception {
        signedInWithProduct();
        // A level or money that is not a number throws out of pay on the calling thread, and no
        // order reaches the server, as the last assertion checks.
        assertThrows(NumberFormatException.class, () -> WanartSDK.pay(String.format(PAY, "three", "6")));
        assertThrows(NumberFormatException.class, () -> WanartSDK.pay(String.format(PAY, "3", "six")));
        assertTrue(server.orders.isEmpty());
    }
}
