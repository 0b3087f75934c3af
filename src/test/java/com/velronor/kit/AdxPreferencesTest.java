/*
 * Puts a number, a bool and a null string into AdxPreferences and reads them back. Each key keeps
 * the type it was stored with: reading the bool key as a number returns the default 7. A null
 * string still counts as a string and reads back as null, not as the default.
 */
package com.velronor.kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdxPreferencesTest {
    @Test
    public void storesTypedValuesAndTellsTheirTypesApart() {
        AdxPreferences prefs = AdxPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.putNumber("n", 3);
        prefs.putBool("b", true);
        prefs.putString("s", null);

        // The number was put as the int 3 and comes back as the double 3.0.
        assertEquals(3.0, prefs.getNumber("n", -1), 0);
        assertTrue(prefs.isNumber("n") && !prefs.isBool("n"));
        assertTrue(prefs.getBool("b", false));
        assertEquals(7.0, prefs.getNumber("b", 7), 0);
        assertTrue(prefs.isString("s"));
        assertNull(prefs.getString("s", "default"));
        assertEquals("default", prefs.getString("missing", "default"));

        prefs.delete("n");
        assertFalse(prefs.contains("n"));
    }
}
