/*
 * Tests GalneniaBillingClient, which reports billing events to Unity as messages to the object
 * named at construction, here Shop. Before each test the activity is launched, the client is
 * created and initialised, and the main looper is idled. Here init reports BILLING_UNAVAILABLE, so
 * every later call runs without a connection. shopEvents idles the looper again before filtering
 * the Unity log down to Shop messages, so events posted to the main thread are included.
 */
package com.galnenia.billing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.galnenia.Launch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GalneniaBillingClientTest {
    private GalneniaBillingClient billing;

    @Before
    public void initAsTheGameDoes() {
        Launch.activity(null);
        billing = new GalneniaBillingClient("Shop");
        billing.init(new String[] {"gem_100"}, new String[] {"vip"});
        // Idling lets init's outcome reach Unity before any test reads the log.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> shopEvents() {
        shadowOf(Looper.getMainLooper()).idle();
        return Launch.sentToUnity().stream().filter(m -> m.startsWith("Shop.")).collect(Collectors.toList());
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /** A not yet acknowledged purchase; purchaseState 0 is purchased, 4 pending. */
    private static Purchase purchase(int state, String... products) throws JSONException {
        // Builds a Purchase from its JSON form, with a fixed order id and token; productIds may
        // list several products for one purchase.
        return new Purchase(new JSONObject().put("orderId", "GPA.1").put("purchaseState", state)
                .put("purchaseToken", "token-1").put("acknowledged", false).put("productIds", new JSONArray(products)).toString(), "signature");
    }

    @Test
    public void initWithoutAPlayStoreFails() {
        // BILLING_UNAVAILABLE is 3, the value the next test writes out literally.
        assertEquals(List.of("Shop.onInitFailure(" + BillingResponseCode.BILLING_UNAVAILABLE + ")"), shopEvents());
    }

    @Test
    public void callsWithoutAConnectionReportFailure() throws JSONException {
        // Without a connection, purchase returns false and both lookups return null.
        assertFalse(billing.purchase("gem_100", "inapp", "profile"));
        assertNull(billing.getSkuDetails("gem_100"));
        assertNull(billing.getPurchase("gem_100"));
        billing.queryPurchases();
        billing.consume(purchase(0, "gem_100"));
        billing.acknowledgePurchase(purchase(0, "gem_100"));
        String disconnected = String.valueOf(BillingResponseCode.SERVICE_DISCONNECTED);
        // Two of the calls before consume each report onPurchaseFailure with the disconnected
        // code. consume reports the purchase token instead of a code, while acknowledgePurchase
        // reports the code.
        assertEquals(List.of("Shop.onInitFailure(3)", "Shop.onPurchaseFailure(" + disconnected + ")", "Shop.onPurchaseFailure(" + disconnected + ")",
                "Shop.onConsumeFailure(token-1)", "Shop.onConsumeFailure(" + disconnected + ")"), shopEvents());
    }

    @Test
    public void purchasesArriveThroughTheListener() throws JSONException {
        Purchase bundle = purchase(0, "gem_100", "gem_200");
        // An OK result sends one onPurchase for each product of a purchased item, in list order;
        // the pending purchase (state 4) sends nothing.
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), List.of(bundle, purchase(4, "gem_500")));
        billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        // An OK acknowledgement is reported through onConsume with fixed text, and an error
        // through onConsumeFailure with its code.
        billing.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
        billing.onAcknowledgePurchaseResponse(result(BillingResponseCode.ERROR));
        assertEquals(List.of("Shop.onPurchase(gem_100)", "Shop.onPurchase(gem_200)",
                "Shop.onPurchaseFailure(" + BillingResponseCode.USER_CANCELED + ")",
                "Shop.onConsume(onAcknowledgePurchaseResponse)",
                "Shop.onConsumeFailure(" + BillingResponseCode.ERROR + ")"), shopEvents().subList(1, 6));
        // A purchase is kept under each of its product ids, so the second product finds the same
        // object; pending purchases are not kept.
        assertSame(bundle, billing.getPurchase("gem_200"));
        assertNull(billing.getPurchase("gem_500"));

        billing.dispose();
        // dispose drops the kept purchases.
        assertNull(billing.getPurchase("gem_200"));
    }
}
