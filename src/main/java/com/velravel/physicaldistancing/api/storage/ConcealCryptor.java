/*
 * Encrypts and decrypts preference values with Conceal, using one Base64 text key kept in the same
 * SharedPreferences file it protects. At construction it scans the stored entries for one that
 * decrypts under an Entity named after that entry's own key; the plaintext of that entry becomes
 * the data key. If none decrypts, a new key and entry name are generated but not yet written.
 * Values are encrypted under an Entity of the data key and Base64-encoded without line breaks.
 * saveEncryptionKey persists the key on first use, and reset drops the current key and repeats the
 * lookup.
 */
package com.velravel.physicaldistancing.api.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velravel.physicaldistancing.api.utils.HashUtils;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.KeyGenerator;

/**
 * Implementation of {@link Cryptor} using the Conceal library.
 */
public class ConcealCryptor implements Cryptor {

    private Crypto crypto;

    private SharedPreferences prefs;
    private String encryptionKey;
    private String keyPrefName;
    /**
     * False until the key has been committed to prefs; saveEncryptionKey checks it so that the key
     * entry is written only once.
     */
    private boolean keyStored;
    private Entity entity;
    /**
     * First character of keyPrefName. hashPrefKey appends it, so the hashed preference names
     * depend on the current key entry.
     */
    private String keyPrefix;

    public ConcealCryptor(Context context, SharedPreferences prefs) {
        this.prefs = prefs;
        crypto = new Crypto(new SharedPrefsBackedKeyChain(context), new SystemNativeCryptoLibrary());
        this.encryptionKey = loadEncryptionKey();
        this.entity = new Entity(encryptionKey);
    }


    @Nullable
    @Override
    public byte[] decryptToByteArray(String base64Envelope) {
        return decryptFromBase64(base64Envelope, entity);
    }

    @Nullable
    @Override
    public String encryptFromByteArray(byte[] bytes) {
        return encryptToBase64(bytes, entity);
    }

    @Nullable
    @Override
    public String hashPrefKey(String preferenceKey) {
        // Example: if keyPrefName starts with 'f', "backend_token" is hashed as
        // sha256("backend_tokenf"). After reset picks a new entry name, hashes made earlier no
        // longer match.
        return HashUtils.sha256(preferenceKey + keyPrefix);
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public void saveEncryptionKey() {
        if (keyStored) {
            return;
        }
        // The key is encrypted under an Entity of its own pref name, which is the Entity
        // loadEncryptionKey tries for each entry. The commit is synchronous and separate from any
        // caller's editor batch.
        String encryptedKey = encryptToBase64(encryptionKey.getBytes(), new Entity(keyPrefName));
        if (encryptedKey != null) {
            prefs.edit().putString(keyPrefName, encryptedKey).commit();
            keyStored = true;
        }
    }

    /**
     * @return generates a random key
     */
    @NonNull
    public static String generateKey() {
        String encryptionKey;

        try {
            SecureRandom rand = new SecureRandom();

            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            // A 256-bit key is 32 bytes, which Base64 NO_WRAP turns into a 44-character string.
            keyGenerator.init(256, rand);
            byte[] key = keyGenerator.generateKey().getEncoded();
            encryptionKey = Base64.encodeToString(key, Base64.NO_WRAP);
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Used only if the platform lacks AES; every such device then gets the same literal
            // key.
            encryptionKey = "<>?';}{P}{_)(*&^%^%#@!~!@#$%^&*(";
        }
        return encryptionKey;
    }

    private String loadEncryptionKey() {
        Map<String, ?> prefsMap = prefs.getAll();
        // Data entries are encrypted under the data key, not under their own name, so normally
        // only the key entry decrypts here and the loop stops at it.
        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            Entity entryKeyEntity = new Entity(entry.getKey());
            byte[] plainText = decryptFromBase64(entry.getValue().toString(), entryKeyEntity);
            if (plainText != null) {
                encryptionKey = new String(plainText);
                keyPrefName = entry.getKey();
                keyStored = true;
                break;
            }
        }

        if (encryptionKey == null) {
            encryptionKey = generateKey();
            // The entry name is the hash of a second, separate random key, so it does not reveal
            // the data key.
            keyPrefName = hashPrefKey(generateKey());
            keyStored = false;
        }

        keyPrefix = keyPrefName != null ? keyPrefName.substring(0, 1) : "";

        return encryptionKey;
    }

    @Override
    @Nullable
    public String encryptString(String value) {
        return value == null ? null : encryptFromByteArray(value.getBytes());
    }

    @Override
    @Nullable
    public String decryptString(String encrypted, String defaultValue) {
        byte[] plainText = decryptToByteArray(encrypted);
        return (plainText != null) ? new String(plainText) : defaultValue;
    }

    @Nullable
    private byte[] decryptFromBase64(String base64Envelope, Entity entity) {
        // Null input and the caught Conceal exceptions both give null, which callers treat as no
        // value.
        if (base64Envelope == null) {
            return null;
        }
        byte[] plainText = null;
        byte[] envelope = Base64.decode(base64Envelope, Base64.NO_WRAP);
        if (envelope != null) {
            try {
                plainText = crypto.decrypt(envelope, entity);
            } catch (KeyChainException e) {
                e.printStackTrace();
            } catch (CryptoInitializationException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return plainText;
    }

    @Nullable
    private String encryptToBase64(byte[] plainText, Entity entity) {
        if (plainText == null) {
            return null;
        }

        byte[] envelope = null;
        try {
            envelope = crypto.encrypt(plainText, entity);
        } catch (KeyChainException e) {
            e.printStackTrace();
        } catch (CryptoInitializationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (envelope != null) {
            return Base64.encodeToString(envelope, Base64.NO_WRAP);
        } else {
            return null;
        }
    }

    @Override
    public void reset() {
        // encryptionKey must be cleared first, because loadEncryptionKey generates a new key only
        // when no stored key decrypts and the field is still null.
        this.encryptionKey = null;
        this.keyPrefName = "";
        this.keyStored = false;
        this.keyPrefix = "";
        this.encryptionKey = loadEncryptionKey();
        this.entity = new Entity(encryptionKey);
    }
}
