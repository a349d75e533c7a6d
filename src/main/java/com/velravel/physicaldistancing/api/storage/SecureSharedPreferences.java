/*
 * Implements SharedPreferences over an ordinary preferences file, storing each entry under
 * cryptor.hashPrefKey(key) with its value as cryptor-encrypted Base64 text. Getters fetch the
 * hashed entry, decrypt it to bytes and convert it back with ByteArrayUtils or String decoding.
 * The nested Editor turns values into bytes, encrypts them and writes through a delegate editor of
 * the same file. The ConcealCryptor made by the two-argument constructor keeps its own key entry
 * in that file and saves it on the first successful write. Because names are hashed, getAll cannot
 * map entries back and throws instead.
 */
package com.velravel.physicaldistancing.api.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velravel.physicaldistancing.api.utils.ByteArrayUtils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Drop-in replacement for SharedPreferences with underlying encryption of both
 * the key and value.
 *
 */
public class SecureSharedPreferences implements SharedPreferences {

    private SharedPreferences prefs;
    private Cryptor cryptor;

    public SecureSharedPreferences(Context context) {
        this(context, "SecureSharedPreferences");
    }

    public SecureSharedPreferences(Context context, String preferencesFileName) {
        // The encryption key is stored in this same file, next to the hashed entries.
        prefs = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        // The cryptor reads the whole file at construction to find its key, so prefs must be
        // opened before it is created.
        cryptor = new ConcealCryptor(context, prefs);
    }

    /**
     * Uses the given cryptor as-is; this file and any storage the cryptor uses need not be the
     * same.
     */
    public SecureSharedPreferences(Context context, String preferencesFileName, Cryptor cryptor) {
        prefs = context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
        this.cryptor = cryptor;
    }

    @Override
    public boolean contains(String key) {
        String encryptedKey = cryptor.hashPrefKey(key);
        // A null hash counts as absent instead of being passed to prefs.
        return (encryptedKey != null ? prefs.contains(encryptedKey) : false);
    }

    /**
     * Returns null when the entry is missing or fails to decrypt, and each typed getter then falls
     * back to its default.
     */
    private byte[] getDecryptedBytes(String key) {
        String encryptedKey = cryptor.hashPrefKey(key);
        String encryptedValue = prefs.getString(encryptedKey, null);
        byte[] value = null;
        if (encryptedValue != null) {
            value = cryptor.decryptToByteArray(encryptedValue);
        }
        return value;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        byte[] byteValue = getDecryptedBytes(key);
        // Booleans are the single byte written by putBoolean, so only index 0 is read, and any
        // non-zero byte means true.
        return (byteValue != null ? byteValue[0] != 0 : defaultValue);
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        byte[] byteValue = getDecryptedBytes(key);
        // The bytes are read in the layout of the matching ByteArrayUtils put conversion; reading
        // an entry as a different type is not checked.
        return (byteValue != null ? ByteArrayUtils.byteArrayToFloat(byteValue) : defaultValue);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        byte[] byteValue = getDecryptedBytes(key);
        return (byteValue != null ? ByteArrayUtils.byteArrayToInt(byteValue) : defaultValue);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        byte[] byteValue = getDecryptedBytes(key);
        return (byteValue != null ? ByteArrayUtils.byteArrayToLong(byteValue) : defaultValue);
    }

    @Override
    @Nullable
    public String getString(String key, String defaultValue) {
        byte[] byteValue = getDecryptedBytes(key);
        // Bytes are decoded with the platform default charset, the same one value.getBytes() uses
        // in putString.
        return (byteValue != null ? new String(byteValue) : defaultValue);
    }

    @Override
    @Nullable
    public Set<String> getStringSet(String key, Set<String> defaultValues) {
        String encryptedKey = cryptor.hashPrefKey(key);
        // Each element of the set was encrypted separately by putStringSet, so each is decrypted
        // on its own.
        final Set<String> encryptedStringSet = prefs.getStringSet(encryptedKey, null);
        final Set<String> returnValues;
        if (encryptedStringSet != null) {
            returnValues = new HashSet<String>();
            for (String encryptedValue: encryptedStringSet) {
                String value = cryptor.decryptString(encryptedValue, null);
                if (value == null) {
                    // One element that fails to decrypt discards the whole set and returns
                    // defaultValues, so callers never see a partial set.
                    return defaultValues;
                }
                returnValues.add(value);
            }
        } else {
            returnValues = defaultValues;
        }
        return returnValues;
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        // Listeners are attached to the underlying file, so the key they receive is the hashed
        // name, not the caller's key.
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    @Override
    public Map<String, ?> getAll() {
        throw new UnsupportedOperationException();
    }

    private SharedPreferences getPrefs() {
        return prefs;
    }

    private Cryptor getCryptor() {
        return cryptor;
    }

    /**
     * Returns an editor that is backed by the context that created this
     * instance of SharedPreferences. The returned instance uses auto-commit
     * mode, so it is the same as calling edit(true).
     */
    @Override
    public Editor edit() {
        return new Editor();
    }

    /**
     * Constructs an editor for modifying the SharedPreferences object.
     *
     * @param autoCommitChanges true means when a change is made to the
     *                          editor it will persist that change to the
     *                          SharedPreferences instance. All change
     *                          calls to the editor are written as a batched operation
     *                          when autoCommitChanges is false; in this mode it is
     *                          necessary to call commit to persist changes - similar
     *                          to directly calling commit method without
     *                          constructing an editor.
     */
    public Editor edit(boolean autoCommitChanges) {
        return new Editor(autoCommitChanges);
    }

    public class Editor implements SharedPreferences.Editor {

        /**
         * All writes and removals go through this one editor of the underlying file; with
         * autoCommit off they build up until commit or apply.
         */
        private SharedPreferences.Editor delegate;
        private boolean autoCommit;

        public Editor() {
            this(true);
        }

        public Editor(boolean autoCommit) {
            delegate = getPrefs().edit();
            this.autoCommit = autoCommit;
        }

        @NonNull
        private SharedPreferences.Editor putEncryptedBytes(String key, byte[] newValue) {
            String keyHash = getCryptor().hashPrefKey(key);
            if (keyHash == null) {
                return this;
            }
            String value = getCryptor().encryptFromByteArray(newValue);
            if (value != null) {
                getCryptor().saveEncryptionKey();
                delegate.putString(keyHash, value);
                if (autoCommit) delegate.commit();
            }

            return this;
        }

        /**
         * Commits all changes applied to editor.
         */
        @Override
        public boolean commit() {
            return delegate.commit();
        }

        @Override
        public void apply() {
            delegate.apply();
        }

        @Override
        public SharedPreferences.Editor clear() {
            delegate.clear();
            delegate.commit();
            getCryptor().reset();
            return this;
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            // Stored as one byte, 1 for true and 0 for false, which getBoolean tests at index 0.
            byte[] data = new byte[1];
            data[0] = (byte)(value ? 1 : 0);
            return putEncryptedBytes(key, data);
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            return putEncryptedBytes(key, ByteArrayUtils.float2ByteArray(value));
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            return putEncryptedBytes(key, ByteArrayUtils.intToByteArray(value));
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            return putEncryptedBytes(key, ByteArrayUtils.long2ByteArray(value));
        }

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            // Unlike putStringSet, a null value does not remove the entry: the call does nothing
            // and the old value stays.
            if (value != null) {
                return putEncryptedBytes(key, value.getBytes());
            } else {
                return this;
            }
        }

        @Override
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            String encryptedKey = getCryptor().hashPrefKey(key);
            if (encryptedKey == null) {
                return this;
            }
            if (values != null) {
                Set<String> encryptedValues = new HashSet<String>();
                // If any element fails to encrypt, the method returns before writing, so the
                // stored set is left unchanged.
                for (String s : values) {
                    String value = getCryptor().encryptString(s);
                    if (value != null) {
                        encryptedValues.add(value);
                    } else {
                        return this;
                    }
                }
                getCryptor().saveEncryptionKey();
                delegate.putStringSet(encryptedKey, encryptedValues);
                if (autoCommit) delegate.commit();
            } else {
                // A null set removes the entry.
                delegate.remove(encryptedKey);
                if (autoCommit) delegate.commit();
            }
            return this;
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            String encryptedKey = getCryptor().hashPrefKey(key);
            if (encryptedKey == null) {
                return this;
            }
            delegate.remove(encryptedKey);
            if (autoCommit) delegate.commit();
            return this;
        }

        public boolean isAutoCommit() {
            return autoCommit;
        }

        /**
         * Affects later calls only; writes already queued with autoCommit off still need commit or
         * apply.
         */
        public void setAutoCommit(boolean autoCommit) {
            this.autoCommit = autoCommit;
        }
    }

}
