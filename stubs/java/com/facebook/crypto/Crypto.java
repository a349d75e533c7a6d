/*
 * Encrypts and decrypts with the JVM's AES-GCM under the key chain's key, binding each envelope to
 * the entity's name.
 */
package com.facebook.crypto;

import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.exception.CryptoInitializationException;
import com.facebook.crypto.exception.KeyChainException;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Conceal's Crypto (Conceal runs only as native code on a device): AES-GCM under the
 * key chain's key with the entity's name as associated data. The envelope is the 12-byte IV
 * followed by the cipher text and its tag; data opened under another entity fails with an
 * IOException.
 */
public class Crypto {

    private static final int IV_LENGTH = 12;

    private final SharedPrefsBackedKeyChain keyChain;

    /**
     * The native library argument is ignored, whereas Conceal's Crypto needs its native code
     * loaded before it can encrypt.
     */
    public Crypto(SharedPrefsBackedKeyChain keyChain, SystemNativeCryptoLibrary nativeCryptoLibrary) {
        this.keyChain = keyChain;
    }

    public byte[] encrypt(byte[] plainText, Entity entity) throws KeyChainException, CryptoInitializationException, IOException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] cipherText = run(Cipher.ENCRYPT_MODE, iv, plainText, 0, plainText.length, entity);
        byte[] envelope = Arrays.copyOf(iv, IV_LENGTH + cipherText.length);
        System.arraycopy(cipherText, 0, envelope, IV_LENGTH, cipherText.length);
        return envelope;
    }

    public byte[] decrypt(byte[] envelope, Entity entity) throws KeyChainException, CryptoInitializationException, IOException {
        if (envelope.length < IV_LENGTH) {
            throw new IOException("envelope too short");
        }
        return run(Cipher.DECRYPT_MODE, Arrays.copyOf(envelope, IV_LENGTH), envelope, IV_LENGTH, envelope.length - IV_LENGTH, entity);
    }

    private byte[] run(int mode, byte[] iv, byte[] data, int offset, int length, Entity entity) throws KeyChainException, CryptoInitializationException, IOException {
        Cipher cipher;
        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(keyChain.getCipherKey(), "AES"), new GCMParameterSpec(128, iv));
        } catch (GeneralSecurityException e) {
            throw new CryptoInitializationException(e);
        }
        cipher.updateAAD(entity.getBytes());
        try {
            return cipher.doFinal(data, offset, length);
        } catch (GeneralSecurityException e) {
            throw new IOException("data does not open under this entity", e);
        }
    }
}
