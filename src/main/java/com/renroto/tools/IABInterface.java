/*
 * Wraps the Play Billing client for one-time in-app products and reports outcomes to native code.
 * init builds the listeners and the client, startSetup connects, retreivedProductsDetails loads
 * the product details that purchase needs, and checkPreviouslyBoughtProducts re-checks owned
 * purchases. A completed purchase is verified against a game server by checkPurchaseOnline and
 * then consumed; consume listeners find the purchase again by token in the shared purchases list.
 * Purchases that arrive unverified go to PendingPurchase, whose timers retry verification and
 * consumption every ten seconds under a one-permit semaphore shared with the purchase listener.
 * Results reach native code through callbacks that are posted onto the GL thread.
 */
package com.renroto.tools;

import android.util.Log;

import com.bradaza.tools.BigFatInterface;
import com.bradaza.tools.Misc;
import com.bradaza.tools.Preferences;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.renroto.goosebumps.GameApplication;
import com.renroto.goosebumps.MainActivity;
import com.renroto.goosebumps.asyncPostHttps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

public class IABInterface {

    private static String tag = "IAB";
    private static String iap_prefix = "";
    private static int iap_max_pack_number = 99;
    public static final int IN_APP_REQUEST_CODE = 10001;
    public static String[] inapp_product_ids;
    /**
     * Set true only by a successful setup callback and cleared on disconnect;
     * retreivedProductsDetails and checkPreviouslyBoughtProducts do nothing while it is false.
     */
    public static boolean inapp_interface_ready = false;
    /**
     * Latest successful details result; purchase looks products up here, so it stays null until a
     * details query succeeds.
     */
    private static List<ProductDetails> productDetailsList;
    /**
     * Null until init runs, and reset to null on disconnect so that startSetup builds a fresh
     * client.
     */
    private static BillingClient billingClient;
    /**
     * Purchases handed to consume or consumeOnBackground, or consumed by a pending tracker;
     * consume listeners resolve their token here, and onPurchasesUpdated skips any token already
     * listed.
     */
    private static List<Purchase> purchases = new ArrayList<>();
    public static PurchasesUpdatedListener listener_purchase_finished;
    public static PurchasesResponseListener listener_purchase_response;
    public static ConsumeResponseListener listener_consumed_finished;
    public static ConsumeResponseListener listener_consumed_on_background_finished;
    public static CheckPurchaseOnlineListener listener_server_check_finished;
    public static CheckPurchaseOnlineListener listener_server_check_on_background_finished;
    public static BillingClientStateListener listener_setup_finished;
    public static ProductDetailsResponseListener listener_product_details_response;
    /**
     * Ids collected by addProductId and emptied by clearProductIds; duplicates are kept, and the
     * list is read when retreivedProductsDetails runs.
     */
    static ArrayList<String> productsIdsList = new ArrayList<>();

    /**
     * Builds every listener and the client once; a second call is ignored while a client exists,
     * but after a disconnect has nulled the client it rebuilds them all.
     */
    public static void init() {
        if (IABInterface.billingClient != null) {
            BigFatInterface.crashlyticsLog("[IABInterface] already initialized");
            return;
        }

        IABInterface.iap_prefix = Misc.bundleId + ".ia.";

        // Used by checkPreviouslyBoughtProducts. Only the first purchase found in the PURCHASED
        // state is sent for verification per query, because the loop breaks after it; a successful
        // check then consumes it on the background path.
        IABInterface.listener_purchase_response = new PurchasesResponseListener() {

            @Override
            public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    BigFatInterface.crashlyticsLog("[PurchaseResponse] bad response code: " + billingResult.getResponseCode());
                    return;
                }
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        IABInterface.checkPurchaseOnline(purchase, listener_server_check_on_background_finished);
                        break;
                    }
                }
            }
        };

        // On success stores the details for purchase and passes each product's toString text, in
        // result order, to native code; on error nothing is stored and native code gets no
        // callback.
        IABInterface.listener_product_details_response = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                Log.d(IABInterface.tag, "[ProductDetailsResponseListener][onProductDetailsResponse] response code: " + billingResult.getResponseCode());
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.d(IABInterface.tag, "[ProductDetailsResponseListener][onProductDetailsResponse] ERROR");
                } else {
                    Log.d(IABInterface.tag, "[ProductDetailsResponseListener][onProductDetailsResponse] SUCCESS");
                    IABInterface.productDetailsList = productDetailsList;
                    String[] productInfos = new String[productDetailsList.size()];
                    int idx = 0;
                    for (ProductDetails it : productDetailsList) {
                        productInfos[idx] = it.toString();
                        idx++;
                    }

                    IABInterface.getProductDetailsCallback(productInfos);
                }
            }
        };

        // Completes the background path. The token is resolved through getPurchase, which finds
        // the purchase because consumeOnBackground added it before consuming; only the first
        // product id is reported.
        IABInterface.listener_consumed_on_background_finished = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Purchase purchase = getPurchase(purchaseToken);

                String productId = purchase.getProducts().get(0);

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    Log.d(IABInterface.tag, "ConsumeResponseListener][onConsumeResponse] SUCCESS: " + productId + " - " + purchaseToken);

                    IABInterface.consumeSingleCallback(productId, purchase.getOrderId());
                } else {
                    Log.d(IABInterface.tag, "[ConsumeResponseListener][onConsumeResponse] ERROR: " + productId + " - " + purchaseToken);
                    consumePurchaseFailedCallback();
                }
            }
        };

        // Completes the interactive path started by listener_server_check_finished; it differs
        // from the background listener only in which native success callback it calls.
        IABInterface.listener_consumed_finished = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                Purchase purchase = getPurchase(purchaseToken);

                String productId = purchase.getProducts().get(0);
                String orderId = purchase.getOrderId();

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    Log.d(tag, "[onConsumeResponse] - listener_consumed_finished : " + productId + " - " + orderId);

                    consumePurchaseSuccessCallback(productId, orderId);
                } else {
                    Log.e(tag, "[onConsumeResponse] listener_consumed_finished ERROR " + productId + " - " + orderId);

                    consumePurchaseFailedCallback();
                }
            }
        };

        // Runs after a restore check; a failed check is only logged, so native code hears nothing
        // about it.
        listener_server_check_on_background_finished = new CheckPurchaseOnlineListener() {
            @Override
            public void onCheckEnd(Purchase purchase, boolean success, boolean consumed) {
                if (success) {
                    consumeOnBackground(purchase);
                } else {
                    Log.e(tag, "[onCheckEnd] listener_server_check_on_background_finished - ON QUERY PURCHASES FINISHED : ERROR");
                }
            }
        };

        // Runs after verifying a purchase that just finished in the billing flow; consumption is
        // started before the tracking log, and a failed check reports failure to native code.
        listener_server_check_finished = new CheckPurchaseOnlineListener() {
            @Override
            public void onCheckEnd(Purchase purchase, boolean success, boolean consumed) {
                if (success) {
                    consume(purchase);
                    PurchaseTracking.logPurchaseSuccessInfo(purchase, productDetailsList);
                } else {
                    consumePurchaseFailedCallback();
                }
            }
        };

        // Receives billing-flow results. The permit is held for the whole pass, so this blocks
        // while a tracker tick holds it, which can span that tracker's server check and consume.
        IABInterface.listener_purchase_finished = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                PendingPurchase.lock();
                Log.d(tag, "[onPurchasesUpdated] PURCHASE FINISHED");

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && list != null) {
                    for (Purchase purchase : list) {
                        // A purchase is verified here only if it is PURCHASED and its token is not
                        // yet in purchases; anything else, including PENDING purchases and tokens
                        // already listed, is handed to a new tracker.
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                && getPurchase(purchase.getPurchaseToken()) == null) {
                            // Skipped when a tracker already entitled this token.
                            // setPurchaseAsBeingEntitled only marks an existing tracker, so a
                            // tracker created for an earlier PENDING state of the same token stops
                            // on its next tick instead of verifying again.
                            if (!PendingPurchase.purchaseIsBeingEntitled(purchase.getPurchaseToken())) {
                                Log.d(tag, "[onPurchasesUpdated] purchased : " + purchase.getProducts().get(0));
                                PendingPurchase.setPurchaseAsBeingEntitled(purchase.getPurchaseToken());
                                checkPurchaseOnline(purchase, listener_server_check_finished);
                            }
                        } else {
                            PendingPurchase.add(purchase);
                        }
                    }
                } else {
                    // A non-OK code, or OK with a null list, counts as failure; a user cancelling
                    // the flow lands here too.
                    Log.e(tag, "[onPurchasesUpdated] error purchasing");
                    consumePurchaseFailedCallback();
                }

                PendingPurchase.unlock();
            }
        };

        // The ready flag changes only in this listener; startConnection returns before it runs, so
        // readiness must be checked later rather than right after startSetup.
        IABInterface.listener_setup_finished = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    BigFatInterface.crashlyticsLog("[java] IAB Problem setting up In-app Billing : " + billingResult.getDebugMessage());
                } else {
                    BigFatInterface.crashlyticsLog("[java] IAB : IABInterface is ready");
                    IABInterface.inapp_interface_ready = true;
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                BigFatInterface.crashlyticsLog("Billing client disconnected");
                // Nulling the client makes the next startSetup call init again, which builds a new
                // client and new listeners.
                IABInterface.billingClient = null;
                IABInterface.inapp_interface_ready = false;
            }
        };

        // enablePendingPurchases lets purchases arrive in the PENDING state, which
        // onPurchasesUpdated hands to PendingPurchase.
        IABInterface.billingClient = BillingClient.newBuilder(GameApplication.APP_CONTEXT)
                .setListener(IABInterface.listener_purchase_finished)
                .enablePendingPurchases()
                .build();
    }

    /**
     * Builds and connects; init on its own never connects.
     */
    public static void initInAppBilling() {
        BigFatInterface.crashlyticsLog("[IABInterface][initInAppBilling]");

        init();
        startSetup();
    }

    /**
     * Linear search of purchases by token; returns null when the token was never added.
     */
    private static Purchase getPurchase(String purchase_token) {
        for (Purchase p : purchases) {
            if (p.getPurchaseToken().compareTo(purchase_token) == 0) {
                return p;
            }
        }

        return null;
    }

    /**
     * Does nothing while ready. Otherwise it connects, first rebuilding the client if a disconnect
     * cleared it; readiness arrives later in listener_setup_finished.
     */
    public static void startSetup() {
        BigFatInterface.crashlyticsLog("start setup called, is ready? " + isInAppInterfaceReady());
        if (!isInAppInterfaceReady()) {
            if (IABInterface.billingClient == null) {
                IABInterface.init();
            }
            IABInterface.billingClient.startConnection(IABInterface.listener_setup_finished);
        }
    }

    public static void clearProductIds() {
        IABInterface.productsIdsList.clear();
    }

    public static void addProductId(String id) {
        IABInterface.productsIdsList.add(id);
    }

    /**
     * Returns true once the query is scheduled, not when details arrive; results come
     * asynchronously through listener_product_details_response. It returns false before setup
     * finishes. Example: ids A and B added beforehand give one query for two INAPP products.
     */
    public static boolean retreivedProductsDetails(String[] ids) {
        Log.d(IABInterface.tag, "[retreivedProductsDetails]");
        if (IABInterface.billingClient == null || isInAppInterfaceReady() == false) {
            return false;
        }

        // Taken before the query is built, so it records exactly the ids this call requests.
        IABInterface.inapp_product_ids = productsIdsList.toArray(new String[productsIdsList.size()]);

        ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>(IABInterface.productsIdsList.size());
        for (String id : IABInterface.productsIdsList) {
            QueryProductDetailsParams.Product.Builder product = QueryProductDetailsParams.Product.newBuilder();
            product.setProductId(id)
                    .setProductType(BillingClient.ProductType.INAPP);
            products.add(product.build());
        }

        // Params are built on the calling thread but the query starts on the UI thread, where the
        // client is checked again because a disconnect may have cleared it in between.
        Misc.ACTIVITY_CONTEXT.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (IABInterface.billingClient == null) {
                    BigFatInterface.crashlyticsLog("Couldn't retrieve product details. BillingClient was null");
                    return;
                }

                QueryProductDetailsParams.Builder queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder();

                queryProductDetailsParams.setProductList(products);

                billingClient.queryProductDetailsAsync(queryProductDetailsParams.build(),
                        IABInterface.listener_product_details_response);
            }
        });

        return true;
    }

    /**
     * Re-checks owned INAPP purchases, such as ones not yet consumed from an earlier session;
     * results go to listener_purchase_response.
     */
    public static void checkPreviouslyBoughtProducts() {
        Log.d(IABInterface.tag, "[checkPreviouslyBoughtProducts] check pending purchases");
        if (isInAppInterfaceReady() == false) {
            return;
        }

        Misc.ACTIVITY_CONTEXT.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (IABInterface.billingClient == null) {
                    BigFatInterface.crashlyticsLog("Couldn't check previously bought products. BillingClient was null");
                    return;
                }
                QueryPurchasesParams.Builder queryPurchasesParams = QueryPurchasesParams.newBuilder();
                queryPurchasesParams.setProductType(BillingClient.ProductType.INAPP);

                billingClient.queryPurchasesAsync(queryPurchasesParams.build(),
                        IABInterface.listener_purchase_response);
            }
        });
    }

    /**
     * The purchase is added before consumeAsync because the consume listener looks it up by token;
     * without the add that lookup would find nothing.
     */
    private static void consumeOnBackground(Purchase p) {
        Log.d(tag, "[consumeOnBackground] consume single purchase");
        IABInterface.purchases.add(p);

        if (IABInterface.billingClient == null) {
            BigFatInterface.crashlyticsLog("Couldn't consume purchase on background. BillingClient was null");
            consumePurchaseFailedCallback();
            return;
        }

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(p.getPurchaseToken())
                        .build();

        IABInterface.billingClient.consumeAsync(consumeParams, IABInterface.listener_consumed_on_background_finished);
    }

    /**
     * Same ordering as consumeOnBackground; only the listener differs, so success reaches
     * nativeConsumePurchaseSuccessCallback.
     */
    private static void consume(Purchase p) {
        Log.d(tag, "[consume] - single purchase");
        IABInterface.purchases.add(p);

        if (IABInterface.billingClient == null) {
            BigFatInterface.crashlyticsLog("Couldn't consume purchase. BillingClient was null");
            consumePurchaseFailedCallback();
            return;
        }

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(p.getPurchaseToken())
                        .build();

        IABInterface.billingClient.consumeAsync(consumeParams, IABInterface.listener_consumed_finished);
    }

    /**
     * Opens the billing UI on the UI thread for a product whose details retreivedProductsDetails
     * already loaded; a missing list, an unknown id or a null client each report failure to native
     * code.
     */
    public static void purchase(String product_id) {
        Log.e(tag, "[purchase] product id: " + product_id);


        Misc.ACTIVITY_CONTEXT.runOnUiThread(new Runnable() {
            public void run() {

                ProductDetails details = null;
                if (productDetailsList != null) {
                    for (ProductDetails detail : productDetailsList) {
                        if (detail.getProductId().compareTo(product_id) == 0) {
                            details = detail;
                            break;
                        }
                    }

                    if (details != null) {
                        if (billingClient == null) {
                            BigFatInterface.crashlyticsLog("Couldn't purchase. BillingClient was null");
                            consumePurchaseFailedCallback();
                            return;
                        }
                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                        BillingFlowParams.ProductDetailsParams.Builder productDetailsParams =
                                BillingFlowParams.ProductDetailsParams.newBuilder();

                        productDetailsParams.setProductDetails(details);
                        productDetailsParamsList.add(productDetailsParams.build());
                        BillingFlowParams billingFlowParams =
                                BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productDetailsParamsList)
                                        .build();

                        // The returned code is only logged; the purchase outcome arrives through
                        // listener_purchase_finished.
                        BillingResult billingResult = billingClient.launchBillingFlow(Misc.ACTIVITY_CONTEXT, billingFlowParams);
                        Log.d("[IAB]", "[java] IAB - purchase responseCode = " + billingResult.getResponseCode());
                    } else {
                        BigFatInterface.crashlyticsLog("[IABInterface] purchase " + product_id + "not found");
                        consumePurchaseFailedCallback();
                    }
                } else {
                    BigFatInterface.crashlyticsLog("Couldn't purchase. skuDetailsList was null");
                    consumePurchaseFailedCallback();
                }
            }
        });
    }

    public static boolean isInAppInterfaceReady() {
        return inapp_interface_ready;
    }

    /**
     * These callbacks cast Misc.ACTIVITY_CONTEXT to MainActivity when called, so it must be one,
     * and they run the native method on the GL thread.
     */
    public static void getProductDetailsCallback(final String[] product_infos) {
        ((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            public void run() {
                IABInterface.nativeGetProductDetailsCallback(product_infos);
            }
        });
    }

    public static void consumeEmptyCallback() {
        ((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            public void run() {
                IABInterface.nativeConsumeEmptyCallback();
            }
        });
    }

    public static void consumeSingleCallback(final String product_id, final String order_id) {
        ((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            public void run() {
                IABInterface.nativeConsumeSingleCallback(product_id, order_id);
            }
        });
    }

    public static void consumeMultipleCallback(final String[] product_ids, final String[] order_ids) {
        ((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            public void run() {
                IABInterface.nativeConsumeMultipleCallback(product_ids, order_ids);
            }
        });
    }

    public static void consumePurchaseSuccessCallback(final String product_id, final String order_id) {
        ((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            public void run() {
                IABInterface.nativeConsumePurchaseSuccessCallback(product_id, order_id);
            }
        });
    }

    /**
     * Reached from many failure points, from a null client to a failed check or consume; it
     * carries no detail of which step failed.
     */
    public static void consumePurchaseFailedCallback() {
        Log.d(tag, "[consumePurchaseFailedCallback] ");
        ((MainActivity) Misc.ACTIVITY_CONTEXT).runOnGLThread(new Runnable() {
            public void run() {
                Log.d(tag, "[consumePurchaseFailedCallback][run] calling nativeConsumePurchaseFailedCallback");
                IABInterface.nativeConsumePurchaseFailedCallback();
            }
        });
    }

    /**
     * Posts productId, token and packageName as JSON to the verify endpoint and passes the verdict
     * to the listener. Without an activity context it returns without calling the listener at all,
     * so callers that wait on the listener must check the context first.
     */
    private static void checkPurchaseOnline(Purchase purchase, CheckPurchaseOnlineListener listener) {
        if (Misc.ACTIVITY_CONTEXT == null) return;

        String token = purchase.getPurchaseToken();
        // Only the first product id is sent.
        String item = purchase.getProducts().get(0);
        String packageName = Misc.ACTIVITY_CONTEXT.getPackageName();

        JSONObject postData = new JSONObject();

        try {
            postData.put("productId", item);
            postData.put("token", token);
            postData.put("packageName", packageName);

            // A server URL stored in preferences overrides the built-in default.
            String server = Preferences.inPreferences(Preferences.PREF_SERVER_URL) ?
                    Preferences.getFromPreferences(Preferences.PREF_SERVER_URL) : "https://game-api.example";
            new asyncPostHttps(server + "/api/iap/google_verify",
                    postData, (responseCode, response) -> {
                // Flags start false, so a null response or a missing key leaves the remaining
                // flags false. Example: code 200 with success true and verified false gives a
                // failed check, and any code other than 200 fails whatever the body says.
                boolean success = false;
                boolean verified = false;
                boolean consumed = false;

                if (response != null) {
                    try {
                        success = response.getBoolean("success");
                        verified = response.getBoolean("verified");
                        consumed = response.getBoolean("consumed");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                listener.onCheckEnd(purchase, responseCode == 200 && success && verified, consumed);
            }).execute();
        } catch (JSONException e) {
            // If building the body throws, the listener still hears a failed check, so the
            // caller's flow still ends.
            e.printStackTrace();
            listener.onCheckEnd(purchase, false, false);
        }
    }

    interface CheckPurchaseOnlineListener {
        /**
         * success is true only for a 200 response with both success and verified set; consumed
         * carries the server's own field.
         */
        void onCheckEnd(Purchase purchase, boolean success, boolean consumed);
    }

    /**
     * Tracks a purchase that was not verified when it arrived and retries until it is entitled.
     * The static list and semaphore are shared by all trackers and by listener_purchase_finished.
     */
    static class PendingPurchase {
        /**
         * One permit: held by onPurchasesUpdated for its whole pass, and by a timer tick from its
         * start until its server check and consume callbacks finish.
         */
        private static final Semaphore semaphore = new Semaphore(1);
        private static final List<PendingPurchase> pendingPurchases = new ArrayList<>();
        private static int lockAttempts = 3;
        Purchase purchase = null;
        Timer timer = null;

        /**
         * Set once a tracker consumes the token or onPurchasesUpdated claims it; the next tick
         * then cancels the timer.
         */
        boolean isBeingEntitled = false;

        public static void setPurchaseAsBeingEntitled(String token) {
            PendingPurchase pi = get(token);
            if (pi != null) {
                pi.isBeingEntitled = true;
            }
        }

        public static boolean purchaseIsBeingEntitled(String token) {
            PendingPurchase pi = get(token);
            return pi != null && pi.isBeingEntitled;
        }

        /**
         * Linear search by token; several trackers can hold the same token, and only the first is
         * returned.
         */
        private static PendingPurchase get(String token) {
            for (PendingPurchase p : pendingPurchases) {
                if (p.purchase.getPurchaseToken().compareTo(token) == 0) {
                    return p;
                }
            }

            return null;
        }

        private static void add(Purchase purchase) {
            PendingPurchase pendingPurchase = new PendingPurchase();
            pendingPurchase.purchase = purchase;
            pendingPurchase.timer = new Timer();
            pendingPurchases.add(pendingPurchase);
            pendingPurchase.startTracking();
        }

        /**
         * An interrupt while waiting is retried up to three times; after the third the method
         * returns without having taken the permit. The counter goes back to 3 at the end of each
         * call.
         */
        private static void lock() {
            if (lockAttempts == 0) {
                BigFatInterface.crashlyticsLog("[IABInterface] thread was interrupted mid-lock thrice. The user may see an 'oops' popup after a successful purchase.");
            } else {
                try {
                    semaphore.acquire();
                } catch (InterruptedException e) {
                    BigFatInterface.crashlyticsLog("[IABInterface] thread was interrupted mid-lock. This should never happen.");
                    --lockAttempts;
                    lock();
                }
            }

            lockAttempts = 3;
        }

        private static void unlock() {
            semaphore.release();
        }

        // Tries to consume the purchase every 10 seconds until it is entitled or fails.
        private void startTracking() {
            // The first tick runs at once, then every 10000 ms on the Timer's own thread, which
            // blocks while waiting for the permit.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    PendingPurchase.lock();

                    if (!purchaseIsBeingEntitled(purchase.getPurchaseToken())) {
                        // checkPurchaseOnline returns without calling back when there is no
                        // activity context, so the permit has to be released here or it would
                        // never be.
                        if (Misc.ACTIVITY_CONTEXT == null) {
                            PendingPurchase.unlock();
                            return;
                        }
                        checkPurchaseOnline(purchase, (p, success, consumed) -> {
                            if (!success || billingClient == null) {
                                // not confirmed yet, the timer tries again
                                PendingPurchase.unlock();
                                return;
                            }
                            ConsumeParams consumeParams =
                                    ConsumeParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build();
                            // The permit is released only inside this callback, after the consume
                            // result, so onPurchasesUpdated cannot run meanwhile.
                            billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
                                String productId = purchase.getProducts().get(0);
                                String orderId = purchase.getOrderId();

                                switch (billingResult.getResponseCode()) {
                                    case BillingClient.BillingResponseCode.OK:
                                        // Marking the token stops this timer on its next tick, and
                                        // adding to purchases makes onPurchasesUpdated skip the
                                        // token later.
                                        setPurchaseAsBeingEntitled(purchaseToken);
                                        purchases.add(purchase);
                                        consumePurchaseSuccessCallback(productId, orderId);
                                        break;
                                    case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                                        // ignored, the timer tries again
                                        break;
                                    // Any other code reports failure and stops tracking for good.
                                    default:
                                        consumePurchaseFailedCallback();
                                        timer.cancel();
                                        break;
                                }
                                PendingPurchase.unlock();
                            });
                        });
                    } else {
                        // Token already claimed elsewhere, so tracking stops.
                        timer.cancel();
                        PendingPurchase.unlock();
                    }
                }
            }, 0, 10000);
        }
    }

    /**
     * Implemented in native code; the Java callbacks above invoke them on the GL thread.
     */
    public static native void nativeGetProductDetailsCallback(String[] product_infos);
    public static native void nativeConsumeEmptyCallback();
    public static native void nativeConsumeSingleCallback(String product_id, String order_id);
    public static native void nativeConsumeMultipleCallback(String[] product_ids, String[] order_ids);
    public static native void nativeConsumePurchaseSuccessCallback(String product_id, String order_id);
    public static native void nativeConsumePurchaseFailedCallback();
}
