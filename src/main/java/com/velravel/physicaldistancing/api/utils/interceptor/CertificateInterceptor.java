package com.velravel.physicaldistancing.api.utils.interceptor;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;

import okhttp3.Handshake;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Pins the connection to the bundled certificates: a request fails unless the server's chain
 * holds one of them. With none pinned, every connection passes.
 */
public class CertificateInterceptor implements Interceptor {

    private final List<Certificate> certificates;

    public CertificateInterceptor(List<Certificate> certificates) {
        this.certificates = certificates;
    }

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        if (certificates != null && !certificates.isEmpty()) {
            Handshake handshake = chain.connection().handshake();
            if (handshake == null || Collections.disjoint(handshake.peerCertificates(), certificates)) {
                throw new IOException("Certificate pinning failure: no pinned certificate for " + chain.request().url().host());
            }
        }
        return chain.proceed(chain.request());
    }
}
