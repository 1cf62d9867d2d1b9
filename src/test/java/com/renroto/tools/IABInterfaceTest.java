/*
 * Robolectric tests that run IABInterface's purchase flow against BillingClient, a local
 * ReceiptServer whose request count they read, and the engine, whose calls they read from the
 * "engine" log tag. setUp resets IABInterface's static lists and semaphore by reflection, starts
 * the server, saves its URL, builds MainActivity and loads the gems details. Each test then starts
 * or injects a purchase and calls await, which keeps running the main looper, where BillingClient
 * posts its answers, until the expected engine message appears.
 */
package com.renroto.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.bradaza.tools.Preferences;
import com.renroto.goosebumps.MainActivity;
import com.renroto.goosebumps.asyncPostHttps;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.ReceiptServer;

@RunWith(RobolectricTestRunner.class)
public class IABInterfaceTest {
    private static final String GEMS = "com.renroto.goosebumps.ia.gems1";
    /**
     * A prefix only: the order number comes from a counter that BillingClient.reset() leaves
     * running, so it differs from test to test (order-1 for the first paid flow of a run, order-2
     * for the next), and tests match it with has().
     */
    private static final String SUCCESS = "IABInterface.nativeConsumePurchaseSuccessCallback(" + GEMS + ", order-";
    private static final String FAILED = "IABInterface.nativeConsumePurchaseFailedCallback()";
    private ReceiptServer server = new ReceiptServer();

    @Before
    public void setUp() throws Exception {
        // IABInterface's statics outlive a test: drop what earlier tests left
        BillingClient.reset();
        ((List<?>) field(IABInterface.class, "purchases")).clear();
        // Each leftover pending purchase's timer is cancelled before the list is cleared, since a
        // live timer from an earlier test could go on polling and add to this test's server
        // requests.
        List<IABInterface.PendingPurchase> pending = field(IABInterface.PendingPurchase.class, "pendingPurchases");
        pending.forEach(p -> p.timer.cancel());
        pending.clear();
        Semaphore lock = field(IABInterface.PendingPurchase.class, "semaphore");
        // Draining then releasing leaves exactly one permit, whatever an earlier test left: 0
        // permits becomes 1, and 3 becomes 0 and then 1.
        lock.drainPermits();
        lock.release();

        server.start();
        Preferences.saveInPreferences(Preferences.PREF_SERVER_URL, server.url(), true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Listed before the query below, because reset() emptied the store and
        // queryProductDetailsAsync returns only listed ids; 990000 micros is 0.99 USD.
        BillingClient.listProduct(GEMS, "Gems", 990000, "USD");
        IABInterface.clearProductIds();
        IABInterface.addProductId(GEMS);
        assertTrue(IABInterface.retreivedProductsDetails(new String[0]));
        // The connection and details answers are posted to the main looper, so this idle runs them
        // before any test body starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void productDetailsReachTheEngine() {
        assertTrue(engine().contains("IABInterface.nativeGetProductDetailsCallback([{\"productId\":\"" + GEMS
                + "\",\"type\":\"inapp\",\"title\":\"Gems\",\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\"}])"));
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        IABInterface.purchase(GEMS);
        await(() -> engine().contains(FAILED));
        // With no payNextFlow, launchBillingFlow answers USER_CANCELED with a null list, and no
        // check reaches the server.
        assertEquals(0, server.requests());
    }

    @Test
    public void paidPurchaseIsCheckedConsumedAndReported() throws Exception {
        BillingClient.payNextFlow();
        IABInterface.purchase(GEMS);
        await(() -> has(SUCCESS));
        assertEquals(1, server.requests());
        assertFalse(engine().contains(FAILED));
    }

    @Test
    public void purchaseThatPlayHasNotPaidIsRefusedByTheServer() throws Exception {
        // Lenient org.json text with purchaseState 1 (PURCHASED), but its token was never made by
        // a billing flow, so BillingClient.isPaidPurchase gives false for it; the listener is
        // called directly, skipping launchBillingFlow.
        Purchase forged = new Purchase("{productId:'" + GEMS + "',purchaseToken:forged,orderId:o,purchaseState:1}", "");
        IABInterface.listener_purchase_finished.onPurchasesUpdated(
                new BillingResult(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(forged));
        await(() -> engine().contains(FAILED));
        assertEquals(1, server.requests());
        assertTrue("nothing consumed", ((List<?>) field(IABInterface.class, "purchases")).isEmpty());
    }

    @Test
    public void serverCheckIsTriedThreeTimesWhileUnsuccessful() throws Exception {
        AtomicInteger hits = new AtomicInteger();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] body = "{\"success\":false}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        int[] code = {-1};
        new asyncPostHttps("http://127.0.0.1:" + http.getAddress().getPort() + "/", new JSONObject(),
                (responseCode, response) -> code[0] = responseCode).execute();
        await(() -> code[0] != -1);
        http.stop(0);
        // Every answer reports success false, so three hits means the request was sent three times
        // before the callback ran.
        assertEquals(3, hits.get());
    }

    @Test
    public void pendingPurchaseIsEntitledByThePollOncePaid() throws Exception {
        BillingClient.leaveNextFlowPending();
        IABInterface.purchase(GEMS);
        await(() -> server.requests() == 1); // the tick at 0 s: not paid yet
        assertFalse(has(SUCCESS));
        // completePendingPayments changes the stored state without telling any listener, so only
        // the next poll tick can see the payment, and that tick makes the second server request.
        BillingClient.completePendingPayments();
        await(() -> has(SUCCESS)); // the tick at 10 s
        assertEquals(2, server.requests());
        assertFalse(engine().contains(FAILED));
    }

    @Test
    public void previouslyBoughtProductIsConsumedInTheBackground() throws Exception {
        server.stop(); // paid, but the check can't reach the server: the purchase stays owned
        BillingClient.payNextFlow();
        IABInterface.purchase(GEMS);
        await(() -> engine().contains(FAILED));

        server = new ReceiptServer();
        server.start();
        Preferences.saveInPreferences(Preferences.PREF_SERVER_URL, server.url(), true);
        IABInterface.checkPreviouslyBoughtProducts();
        await(() -> has("IABInterface.nativeConsumeSingleCallback(" + GEMS + ", order-"));
        assertFalse(has(SUCCESS));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        // get(null) reads a static field; because the cast is unchecked, a wrong T fails only
        // where the caller uses the value.
        return (T) f.get(null);
    }

    private static List<String> engine() {
        return ShadowLog.getLogsForTag("engine").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static boolean has(String prefix) {
        return engine().stream().anyMatch(m -> m.startsWith(prefix));
    }

    /** Runs the main looper until done, for at most 20 s (the pending poll ticks every 10 s). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep gives other threads, such as the HTTP requests, time to progress before
            // idle runs what they posted.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
