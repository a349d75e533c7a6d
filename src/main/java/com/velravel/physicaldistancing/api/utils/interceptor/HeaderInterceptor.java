/*
 * Builds the user agent once, at construction, from the package version and Build fields. On each
 * request it copies the request with four headers set and passes the copy down the chain. The
 * token is read from SessionSharedPreferences on every request, so saveToken and clearToken affect
 * the next request without a new client.
 */
package com.velravel.physicaldistancing.api.utils.interceptor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.velravel.physicaldistancing.api.storage.SessionSharedPreferences;
import com.velravel.physicaldistancing.utils.Constants;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sets the headers HeaderModel names on every request: content type, the stored backend token,
 * the device language and the app's user agent.
 */
public class HeaderInterceptor implements Interceptor {

    private final Context context;
    private final String userAgent;

    public HeaderInterceptor(Context context) {
        this.context = context;
        this.userAgent = readUserAgent();
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        // header() replaces any value the request already has under the same name instead of
        // adding a second one.
        return chain.proceed(chain.request().newBuilder()
                .header("Content-Type", "application/json")
                .header("X-Backend-Token", SessionSharedPreferences.getInstance(context).getBackendToken())
                .header("Accept-Language", Locale.getDefault().getLanguage())
                .header("User-Agent", userAgent)
                .build());
    }

    private String readUserAgent() {
        // These defaults, an empty name and code 0, go into the user agent when the package lookup
        // fails.
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The format gets version name, version code, Android release, manufacturer and model, in
        // that order.
        return String.format(Constants.USER_AGENT_FORMAT, versionName, versionCode, Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL);
    }
}
