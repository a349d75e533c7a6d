/*
 * Turns a string into a fixed-length hex SHA-256 fingerprint.
 */
package com.velravel.physicaldistancing.api.utils;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils {

    /**
     * Lower-case hex of the string's SHA-256, or null when the digest is unavailable.
     */
    @Nullable
    public static String sha256(String value) {
        try {
            // The string is hashed as UTF-8, and a null value throws NullPointerException here.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // %02x pads each byte to two digits and prints negative bytes as unsigned (-1 as
                // ff), so the result has 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }
}
