// Stand-in for the Google Play Billing library: a one-time product the store sells.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetails {
    private final String productId;
    private final String title;
    private final OneTimePurchaseOfferDetails offer;

    ProductDetails(String productId, String title, long priceAmountMicros, String priceCurrencyCode) {
        this.productId = productId;
        this.title = title;
        this.offer = new OneTimePurchaseOfferDetails(priceAmountMicros, priceCurrencyCode);
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offer;
    }

    /** The product as JSON text. */
    @Override
    public String toString() {
        // Gives the product as bare JSON of five fields; the billing library's
        // ProductDetails.toString instead wraps its JSON text and parsed fields in a labelled
        // ProductDetails{...} form.
        try {
            return new JSONObject().put("productId", productId).put("type", BillingClient.ProductType.INAPP)
                    .put("title", title).put("priceAmountMicros", offer.priceAmountMicros)
                    .put("priceCurrencyCode", offer.priceCurrencyCode).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class OneTimePurchaseOfferDetails {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(long priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }
}
