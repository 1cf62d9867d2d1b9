/*
 * Reports completed Google Play purchases to Leanplum unless tracking is off, COPPA applies under
 * the age gate, or isThirdkind is true. logPurchaseSuccessInfo first tries the name and price
 * supplied by native code. Only when that gives fewer than two values does it search the
 * ProductDetails list on the UI thread. Both paths end in lp_purchase.
 */
package com.renroto.tools;

import com.bradaza.tools.BigFatInterface;
import com.bradaza.tools.Misc;
import com.bradaza.tools.Preferences;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.leanplum.Leanplum;

import java.util.List;

public class PurchaseTracking {
    static public void logPurchaseSuccessInfo(final Purchase purchase, final List<ProductDetails> productDetailsList) {
        if (!BigFatInterface.willTrackPurchases()) {
            return;
        }

        // True means the purchase was logged or deliberately skipped for COPPA; false means the
        // native lookup lacked data.
        if (trackPurchase(purchase)) {
            return;
        }

        // Only the first product of a purchase is matched.
        final String purchaseProductId = purchase.getProducts().get(0);

        Misc.ACTIVITY_CONTEXT.runOnUiThread(() -> {
            for (ProductDetails productDetails : productDetailsList) {
                // Stops at the first matching product; if none matches, nothing is logged.
                if (productDetails.getProductId().compareTo(purchaseProductId) == 0) {
                    trackPurchase(purchase, productDetails);
                    return;
                }
            }
        });
    }

    static public boolean trackPurchase(final Purchase purchase) {

        if (Preferences.inPreferences(Preferences.PREF_AGEGATE) && Preferences.isCoppaEnabled()) {
            return true;
        }

        final String productId = purchase.getProducts().get(0);
        final String[] localizedInAppPurchases = BigFatInterface.nativeGetInAppPurchase(productId);

        // The array must hold at least a name at index 0 and a decimal price string at index 1.
        if (localizedInAppPurchases.length < 2) {
            return false;
        }

        final String name = localizedInAppPurchases[0];
        final int microsInCurrency = 1000000;
        // For example, "2.5" gives 2.5 × 1000000 = 2500000 micros. A string that is not a number
        // throws NumberFormatException.
        final long priceAmountMicros = ( long ) Math.floor(Double.parseDouble(localizedInAppPurchases[1]) * microsInCurrency);
        // The native price is always reported as USD, whatever the store currency is.
        final String priceCurrencyCode = "USD";
        lp_purchase(purchase, name, priceAmountMicros, priceCurrencyCode);

        return true;
    }

    static public void trackPurchase(final Purchase purchase, final ProductDetails productDetails) {
        if (Preferences.inPreferences(Preferences.PREF_AGEGATE) && Preferences.isCoppaEnabled()) {
            return;
        }

        final ProductDetails.OneTimePurchaseOfferDetails purchaseDetails = productDetails.getOneTimePurchaseOfferDetails();
        final String name = productDetails.getTitle();
        // The price and currency come from the one-time offer, already in micros.
        final long priceAmountMicros = purchaseDetails.getPriceAmountMicros();
        final String priceCurrencyCode = purchaseDetails.getPriceCurrencyCode();
        lp_purchase(purchase, name, priceAmountMicros, priceCurrencyCode);
    }

    static public void lp_purchase(final Purchase purchase, String name, long priceAmountMicros, String priceCurrencyCode) {
        // When isThirdkind is true, no purchase reaches Leanplum on either path.
        if (BigFatInterface.isThirdkind()) {
            return;
        }

        Leanplum.trackGooglePlayPurchase(name, priceAmountMicros, priceCurrencyCode, purchase.getOriginalJson(), purchase.getSignature());
    }
}
