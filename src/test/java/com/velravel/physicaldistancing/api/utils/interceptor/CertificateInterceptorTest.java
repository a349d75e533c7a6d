/*
 * Checks CertificateInterceptor against a local HTTPS MockWebServer. The client trusts the
 * server's self-made certificate, so the handshake always succeeds and any failure comes from the
 * interceptor. Each request makes a new client with the given pinned list and queues one empty 200
 * response for it.
 */
package com.velravel.physicaldistancing.api.utils.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The pinning rule, against a TLS server on loopback.
 */
public class CertificateInterceptorTest {

    /**
     * Built with localhost as its alternative name, so that hostname verification passes for
     * server.url(), which uses that host.
     */
    private final HeldCertificate serverCertificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws IOException {
        // The false argument turns off proxy tunnelling; the server answers TLS directly.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCertificate).build().sslSocketFactory(), false);
        server.start();
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private int get(List<Certificate> pinned) throws IOException {
        HandshakeCertificates trusted = new HandshakeCertificates.Builder().addTrustedCertificate(serverCertificate.certificate()).build();
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager())
                .addNetworkInterceptor(new CertificateInterceptor(pinned))
                .build();
        server.enqueue(new MockResponse());
        return client.newCall(new Request.Builder().url(server.url("/")).build()).execute().code();
    }

    @Test
    public void onlyAPinnedPeerCertificatePassesWhenAnyIsPinned() throws IOException {
        // A null or empty pin list lets every peer through. Once any certificate is pinned, the
        // peer's certificate must be among them; an unrelated certificate makes execute throw an
        // IOException.
        assertEquals(200, get(null));
        assertEquals(200, get(Collections.emptyList()));
        assertEquals(200, get(Collections.singletonList(serverCertificate.certificate())));
        Certificate other = new HeldCertificate.Builder().build().certificate();
        assertThrows(IOException.class, () -> get(Collections.singletonList(other)));
    }
}
