/*
 * Builds one Retrofit instance for a base URL and hands out ApiRequest service proxies from it.
 * The constructor first assembles an OkHttpClient, then wraps it in Retrofit with a Gson converter
 * and both RxJava call adapters. Building the client loads certificates from a BKS keystore in the
 * raw resources, whose password is read from the pixels of a drawable image through LSB2bit; those
 * certificates are passed to CertificateInterceptor. All of this, including bitmap decoding and
 * keystore loading, runs synchronously in the constructor.
 */
package com.velravel.physicaldistancing.api.generator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.NonNull;

import com.velravel.physicaldistancing.R;
import com.velravel.physicaldistancing.api.ApiRequest;
import com.velravel.physicaldistancing.api.utils.interceptor.CertificateInterceptor;
import com.velravel.physicaldistancing.api.utils.interceptor.HeaderInterceptor;
import com.velravel.physicaldistancing.utils.LSB2bit;
import com.velravel.physicaldistancing.utils.StringsUtils;
import com.google.gson.Gson;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiGenerator {

    private final Retrofit retrofit;

    /**
     * The client is built before Retrofit because the Retrofit builder takes it; a keystore load
     * failure surfaces here as an AssertionError.
     */
    public ApiGenerator(final Context context, final Gson gson, final String baseUrl) {
        retrofit = buildRetrofit(baseUrl, gson, buildHttpClient(context, baseUrl));
    }

    /**
     * Retrofit.create returns a new proxy on every call; getApiRequest does not cache it.
     */
    private <T> T createService(final Class<T> service) {
        return this.retrofit.create(service);
    }

    /**
     * Decodes the whole bitmap into an int array of width times height pixels and passes it
     * through LSB2bit to get the text used as the keystore password. If convertArray runs out of
     * memory, the error is only printed and decodeMessage receives an empty byte array.
     */
    private String readMessageFromImage(final Context context) {
        Bitmap imageBmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_velravel_safe);
        int pixels[] = new int[imageBmp.getWidth() * imageBmp.getHeight()];
        imageBmp.getPixels(pixels,0,imageBmp.getWidth(),0,0,imageBmp.getWidth(),imageBmp.getHeight());
        byte[] image = new byte[0];
        try {
            image = LSB2bit.convertArray(pixels);
        } catch (OutOfMemoryError error){ error.printStackTrace();}
        return LSB2bit.decodeMessage(image,imageBmp.getWidth(),imageBmp.getHeight());
    }


    public ApiRequest getApiRequest() {
        return createService(ApiRequest.class);
    }

    public Retrofit getRetrofit() {
        return this.retrofit;
    }

    /**
     * Both the RxJava 1 and RxJava 2 adapters are registered, so ApiRequest methods may return
     * either library's types; Retrofit tries factories in order and uses the first that accepts a
     * return type.
     */
    @NonNull
    private Retrofit buildRetrofit(@NonNull final String baseUrl, @NonNull final Gson gson, @NonNull final OkHttpClient okHttpClient) {
        return new Retrofit.Builder().baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
                .build();
    }

    /**
     * Certificate checking is a network interceptor, so it runs for each request that actually
     * goes over the network, while HeaderInterceptor is an application interceptor that runs once
     * per call. Connect, read and write each time out after 60 seconds.
     */
    @NonNull
    private OkHttpClient buildHttpClient(@NonNull final Context context, @NonNull final String baseUrl) {
        return new OkHttpClient.Builder()
                .addNetworkInterceptor(new CertificateInterceptor(loadCertificates(context)))
                .connectTimeout(60, TimeUnit.SECONDS)
                .addInterceptor(new HeaderInterceptor(context))
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true).build();
    }

    /**
     * Returns null, not an empty list, when the decoded password is empty, and
     * CertificateInterceptor then receives null. Otherwise every alias in the keystore adds its
     * certificate, in enumeration order. Any failure, such as a wrong password, is rethrown as an
     * AssertionError.
     */
    private List<Certificate> loadCertificates(Context context) {
        String keyStorePassword = readMessageFromImage(context);
        if (StringsUtils.isEmpty(keyStorePassword)) return null;
        List<Certificate> certificates = new ArrayList<>();
        char[] keyStorePasswordBuffer = keyStorePassword.toCharArray();
        try {
            KeyStore keyStore = KeyStore.getInstance("BKS");
            InputStream in = context.getResources().openRawResource(R.raw.mykeystore);
            try {
                keyStore.load(in, keyStorePasswordBuffer);
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    certificates.add(keyStore.getCertificate(aliases.nextElement()));
                }
            } finally { in.close(); }
        } catch (Exception e) { throw new AssertionError(e); }
        return certificates;
    }
}
