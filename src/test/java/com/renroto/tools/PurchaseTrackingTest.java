/*
 * Checks PurchaseTracking.trackPurchase on a paid gems purchase: it must return true, counting the
 * purchase as handled, when the saved age gate is "12", and false when no age is saved.
 */
package com.renroto.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.Purchase;
import com.bradaza.tools.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTrackingTest {
    private static Purchase gems() throws Exception {
        // Lenient JSON for a PURCHASED gems purchase (state 1) with no order id.
        return new Purchase("{productId:'com.renroto.goosebumps.ia.gems1',purchaseToken:t,purchaseState:1}", "");
    }

    @Test
    public void coppaPurchaseCountsAsHandledWithoutTracking() throws Exception {
        Preferences.saveInPreferences(Preferences.PREF_AGEGATE, "12", true);
        assertTrue(PurchaseTracking.trackPurchase(gems()));
    }

    @Test
    public void purchaseWithoutEnginePriceIsLeftToTheFallback() throws Exception {
        assertFalse(PurchaseTracking.trackPurchase(gems()));
    }
}
