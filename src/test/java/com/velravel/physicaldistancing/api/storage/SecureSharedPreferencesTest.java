/*
 * Checks SecureSharedPreferences over the plain SharedPreferences file of the same name: values of
 * each type round-trip, clear() replaces the key, and a tampered value falls back to the caller's
 * default. With the Crypto stub, values are AES-GCM envelopes encoded in Base64.
 */
package com.velravel.physicaldistancing.api.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureSharedPreferencesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void eachTypeRoundTripsAndANewInstanceFindsTheStoredKey() {
        // No commit or apply follows any put: the test relies on each put reaching storage as it
        // is made.
        new SecureSharedPreferences(context, "store").edit()
                .putBoolean("boolean", true).putInt("int", -7).putLong("long", 1L << 40).putFloat("float", 2.5f).putString("string", "text");
        SecureSharedPreferences sets = new SecureSharedPreferences(context, "sets");
        sets.edit().putStringSet("set", new HashSet<>(Collections.singleton("x")));

        // A separate instance on the same file reads the values, so the key must come from storage
        // rather than from the first instance.
        SecureSharedPreferences reopened = new SecureSharedPreferences(context, "store");
        assertTrue(reopened.getBoolean("boolean", false));
        assertEquals(-7, reopened.getInt("int", 0));
        assertEquals(1L << 40, reopened.getLong("long", 0));
        assertEquals(2.5f, reopened.getFloat("float", 0), 0);
        assertEquals("text", reopened.getString("string", null));
        assertEquals(Collections.singleton("x"), sets.getStringSet("set", null));
        assertEquals("none", reopened.getString("missing", "none"));
    }

    @Test
    public void clearReplacesTheKeyAndUnreadableValuesGiveTheDefault() {
        SharedPreferences raw = context.getSharedPreferences("store", Context.MODE_PRIVATE);
        SecureSharedPreferences prefs = new SecureSharedPreferences(context, "store");
        prefs.edit().putString("string", "text");
        // Snapshot of the stored key names after one write. After clear() and a new write, those
        // names are no longer all present, so stored names depend on the key that clear()
        // replaces.
        Set<String> firstNames = new HashSet<>(raw.getAll().keySet());

        prefs.edit().clear();
        assertEquals("gone", prefs.getString("string", "gone"));
        prefs.edit().putString("string", "again");
        assertFalse(raw.getAll().keySet().containsAll(firstNames));
        assertEquals("again", new SecureSharedPreferences(context, "store").getString("string", null));

        // Flips the lowest bit of each envelope's last byte, which is in the GCM tag. Decryption
        // then fails, and getString gives the default instead of throwing.
        SharedPreferences.Editor tamper = raw.edit();
        for (Map.Entry<String, ?> entry : raw.getAll().entrySet()) {
            byte[] envelope = Base64.decode((String) entry.getValue(), Base64.NO_WRAP);
            envelope[envelope.length - 1] ^= 1;
            tamper.putString(entry.getKey(), Base64.encodeToString(envelope, Base64.NO_WRAP));
        }
        tamper.commit();
        assertEquals("default", prefs.getString("string", "default"));
    }
}
