// Stand-in for the Google Play Billing library's client: one store in this process, no Play
// Store. It connects, knows only the products a test lists, and answers every billing flow as
// unpaid (USER_CANCELED) unless a test's own call makes the next flow pay or stay pending. It owns
// a purchase from its payment until it is consumed. Every result is posted to the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    // Every purchase made, by token, as last seen. Consumed ones stay: they were paid.
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private static final List<String> consumed = new ArrayList<>();
    private static int nextFlow = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static int orders = 0;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                if (products.containsKey(product.productId)) {
                    found.add(products.get(product.productId));
                }
            }
        }
        post(() -> detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> owned = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : purchases.values()) {
                if (isOwned(purchase.getPurchaseToken())) {
                    owned.add(purchase);
                }
            }
        }
        post(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        String token = params.purchaseToken;
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            if (isOwned(token)) {
                consumed.add(token);
                code = BillingResponseCode.OK;
            }
        }
        BillingResult result = new BillingResult(code, "");
        post(() -> consumeListener.onConsumeResponse(result, token));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        int state;
        Purchase purchase = null;
        synchronized (BillingClient.class) {
            state = nextFlow;
            nextFlow = Purchase.PurchaseState.UNSPECIFIED_STATE;
            if (state != Purchase.PurchaseState.UNSPECIFIED_STATE) {
                ++orders;
                purchase = purchase("token-" + orders, productId, "order-" + orders, state);
                purchases.put(purchase.getPurchaseToken(), purchase);
            }
        }
        if (purchase == null) {
            post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "not paid"), null));
        } else {
            List<Purchase> list = Collections.singletonList(purchase);
            post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), list));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** Test only: the store sells this product. */
    public static synchronized void listProduct(String productId, String title, long priceAmountMicros, String priceCurrencyCode) {
        products.put(productId, new ProductDetails(productId, title, priceAmountMicros, priceCurrencyCode));
    }

    /** Test only: the next billing flow is paid. */
    public static synchronized void payNextFlow() {
        nextFlow = Purchase.PurchaseState.PURCHASED;
    }

    /** Test only: the next billing flow leaves its payment pending. */
    public static synchronized void leaveNextFlowPending() {
        nextFlow = Purchase.PurchaseState.PENDING;
    }

    /** Test only: every pending payment is paid now. No listener is told. */
    public static synchronized void completePendingPayments() {
        for (Purchase p : new ArrayList<>(purchases.values())) {
            if (p.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                purchases.put(p.getPurchaseToken(), purchase(p.getPurchaseToken(), p.getProducts().get(0), p.getOrderId(), Purchase.PurchaseState.PURCHASED));
            }
        }
    }

    /** Test only: no products, no purchases, the next flow unpaid. */
    public static synchronized void reset() {
        products.clear();
        purchases.clear();
        consumed.clear();
        nextFlow = Purchase.PurchaseState.UNSPECIFIED_STATE;
    }

    /** What Play tells a server: is this token a paid purchase of this product (consumed or not)? */
    public static synchronized boolean isPaidPurchase(String token, String productId) {
        Purchase p = purchases.get(token);
        return p != null && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                && p.getProducts().contains(productId);
    }

    private static boolean isOwned(String token) {
        Purchase p = purchases.get(token);
        return p != null && p.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !consumed.contains(token);
    }

    private static Purchase purchase(String token, String productId, String orderId, int state) {
        try {
            JSONObject json = new JSONObject().put("orderId", orderId).put("productId", productId)
                    .put("purchaseToken", token).put("purchaseState", state);
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void post(Runnable result) {
        new Handler(Looper.getMainLooper()).post(result);
    }
}
