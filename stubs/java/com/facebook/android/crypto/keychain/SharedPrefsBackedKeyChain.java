package com.facebook.android.crypto.keychain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.facebook.crypto.exception.KeyChainException;

import java.security.SecureRandom;

/**
 * Stand-in for Conceal's key chain (Conceal runs only as native code on a device): a random
 * 256-bit AES key, made once and kept in its own SharedPreferences file.
 */
public class SharedPrefsBackedKeyChain {

    private final SharedPreferences prefs;

    public SharedPrefsBackedKeyChain(Context context) {
        this.prefs = context.getSharedPreferences("crypto", Context.MODE_PRIVATE);
    }

    public synchronized byte[] getCipherKey() throws KeyChainException {
        String stored = prefs.getString("cipher_key", null);
        if (stored != null) {
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        if (!prefs.edit().putString("cipher_key", Base64.encodeToString(key, Base64.NO_WRAP)).commit()) {
            throw new KeyChainException("the key could not be stored", null);
        }
        return key;
    }
}
