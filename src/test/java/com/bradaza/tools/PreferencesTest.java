/*
 * Checks the string store in Preferences: missing keys read as empty, saving with false keeps an
 * existing value while true replaces it, removal, and the age value behind isCoppaEnabled.
 */
package com.bradaza.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void saveKeepsOrReplacesGetContainsRemove() {
        assertEquals("", Preferences.getFromPreferences("k"));
        assertFalse(Preferences.inPreferences("k"));

        // With false the second save leaves the first value, so a stays until the save with true.
        Preferences.saveInPreferences("k", "a", false);
        Preferences.saveInPreferences("k", "b", false);
        assertEquals("a", Preferences.getFromPreferences("k"));
        Preferences.saveInPreferences("k", "c", true);
        assertEquals("c", Preferences.getFromPreferences("k"));
        assertTrue(Preferences.inPreferences("k"));

        Preferences.removeFromPreferences("k");
        assertFalse(Preferences.inPreferences("k"));
        // A removed key reads as empty, the same as one never set.
        assertEquals("", Preferences.getFromPreferences("k"));
    }

    @Test
    public void coppaOnlyForANumericAgeUpTo12() {
        assertFalse(Preferences.isCoppaEnabled());
        // 12 turns it on; 13 and the non-numeric twelve both turn it off.
        Preferences.saveInPreferences(Preferences.PREF_AGEGATE, "12", true);
        assertTrue(Preferences.isCoppaEnabled());
        Preferences.saveInPreferences(Preferences.PREF_AGEGATE, "13", true);
        assertFalse(Preferences.isCoppaEnabled());
        Preferences.saveInPreferences(Preferences.PREF_AGEGATE, "twelve", true);
        assertFalse(Preferences.isCoppaEnabled());
    }
}
