package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stand-in for the app's REST backend (a server that can't be had here). It serves HTTPS on
 * loopback as the production host, reached through the JVM's https proxy and trust-store settings,
 * which start() sets: the app's code and URL stay as they are.
 *
 * It keeps the exposure batches of /me/exposures/batch per X-Backend-Token: POST adds the JSON
 * array's items, GET lists them, PUT replaces them, DELETE empties them. A request without a token
 * gets 401, any other path 404, and a body that is not a JSON array 400, each with an ErrorModel
 * JSON body (code, message, timestamp).
 */
public final class BackendStandIn extends Dispatcher {

    public static final String HOST = "api.service.example";
    private static final String BATCH_PATH = "/me/exposures/batch";

    /**
     * One authority a JVM: the default trust store is read once, so every server is signed by it.
     */
    private static HeldCertificate authority;

    private final MockWebServer server = new MockWebServer();
    private final Map<String, JsonArray> batchesByToken = new HashMap<>();
    private final List<RecordedRequest> received = new ArrayList<>();
    private final Gson gson = new Gson();

    /**
     * Makes the JVM trust the stand-in's authority. An HTTP client reads the trust store when it is
     * built, so this comes before the app starts; start() calls it too.
     */
    public static synchronized void trustAuthority() throws Exception {
        if (authority == null) {
            authority = new HeldCertificate.Builder().certificateAuthority(0).build();
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("backend-stand-in", authority.certificate());
            File file = File.createTempFile("backend-stand-in", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                trustStore.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
    }

    /**
     * Starts a stand-in with empty storage and points the JVM's https proxy at it.
     */
    public static synchronized BackendStandIn start() throws Exception {
        trustAuthority();
        HeldCertificate serverCertificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName(HOST)
                .signedBy(authority)
                .build();
        HandshakeCertificates certificates = new HandshakeCertificates.Builder()
                .heldCertificate(serverCertificate, authority.certificate())
                .build();
        BackendStandIn standIn = new BackendStandIn();
        standIn.server.useHttps(certificates.sslSocketFactory(), true);
        standIn.server.setDispatcher(standIn);
        standIn.server.start();
        System.setProperty("https.proxyHost", standIn.server.getHostName());
        System.setProperty("https.proxyPort", String.valueOf(standIn.server.getPort()));
        return standIn;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /**
     * Each request received, in order, CONNECT tunnels aside.
     */
    public synchronized List<RecordedRequest> getReceived() {
        return new ArrayList<>(received);
    }

    public static String describe(RecordedRequest request) {
        String body = request.getBody().clone().readUtf8();
        return request.getMethod() + " " + request.getPath() + " token=" + request.getHeader("X-Backend-Token") + (body.isEmpty() ? "" : " " + body);
    }

    /**
     * Tells the server how each tunnel ends: a CONNECT is answered, then TLS starts.
     */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }
        String path = request.getPath();
        String token = request.getHeader("X-Backend-Token");
        String body = request.getBody().clone().readUtf8();
        received.add(request);

        if (token == null || token.trim().isEmpty()) {
            return error(401, "No session token");
        }
        if (!BATCH_PATH.equals(path)) {
            return error(404, "Not found: " + path);
        }
        JsonArray sent;
        try {
            sent = body.isEmpty() ? new JsonArray() : new JsonParser().parse(body).getAsJsonArray();
        } catch (RuntimeException e) {
            return error(400, "The body is not a JSON array");
        }
        JsonArray batches = batchesByToken.computeIfAbsent(token, t -> new JsonArray());
        switch (request.getMethod()) {
            case "GET":
                break;
            case "POST":
                batches.addAll(sent);
                break;
            case "PUT":
                batchesByToken.put(token, sent);
                batches = sent;
                break;
            case "DELETE":
                batchesByToken.remove(token);
                return new MockResponse().setResponseCode(204);
            default:
                return error(405, "Method not allowed: " + request.getMethod());
        }
        return new MockResponse().setBody(gson.toJson(batches));
    }

    private MockResponse error(int code, String message) {
        Map<String, String> error = new LinkedHashMap<>();
        error.put("code", String.valueOf(code));
        error.put("message", message);
        error.put("timestamp", Instant.now().toString());
        return new MockResponse().setResponseCode(code).setBody(gson.toJson(error));
    }
}
