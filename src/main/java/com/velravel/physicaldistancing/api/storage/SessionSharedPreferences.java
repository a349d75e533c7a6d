/*
 * A lazily created singleton that keeps the backend token in an encrypted SecureSharedPreferences
 * file named "Session".
 */
package com.velravel.physicaldistancing.api.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public final class SessionSharedPreferences {

    private SessionSharedPreferences(final Context context) {
        this.prefs = new SecureSharedPreferences(context, "Session");
    }

    private static SessionSharedPreferences instance;

    public static SessionSharedPreferences getInstance(final Context context) {
        // Only the first caller's context is used; contexts passed on later calls are ignored.
        if (instance == null) {
            instance = new SessionSharedPreferences(context);
        }
        return instance;
    }

    private SharedPreferences prefs;

    public void save(String token) {
        putBackendToken(token);
    }

    public String getBackendToken() {
        // Returns an empty string when no token is stored or the stored one cannot be decrypted.
        return prefs.getString("backend_token", "");
    }

    @SuppressLint("CommitPrefEdits")
    public void putBackendToken(String token) {
        // edit() returns an auto-commit editor, so putString writes at once without a commit call;
        // a null token leaves the old one in place.
        prefs.edit().putString("backend_token", token);

    }

    @SuppressLint("CommitPrefEdits")
    public void clear() {
        // Clears the whole Session file and makes the cryptor generate a new key.
        prefs.edit().clear();
    }
}
