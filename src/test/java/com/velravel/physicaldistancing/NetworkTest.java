/*
 * Drives the network channel through Harness against a backend started on this machine, checking
 * reply bodies, request headers and the session token. The backend's authority is trusted once for
 * the class. Each test starts a fresh backend and harness, then stops the backend and clears the
 * app's singletons through Harness.endProcess, so no singleton state carries into the next test.
 */
package com.velravel.physicaldistancing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.BackendStandIn;

import com.google.gson.Gson;
import com.velravel.physicaldistancing.model.RequestModel;
import com.velravel.physicaldistancing.model.enums.Environment;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.List;
import java.util.Locale;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The network channel against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {

    /**
     * Every request goes to this one path and only the request type and body vary, so successive
     * replies within a test show the backend's stored state changing.
     */
    private static final String BATCH_URL = Environment.PRODUCTION.getBaseUrl() + "me/exposures/batch";

    private BackendStandIn backend;
    private Harness harness;

    @BeforeClass
    public static void trustBackend() throws Exception {
        BackendStandIn.trustAuthority();
    }

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        harness = new Harness();
    }

    @After
    public void tearDown() throws Exception {
        backend.stop();
        // Runs after the backend stops, so singletons built around this test's session and client
        // are dropped before the next test builds its own.
        Harness.endProcess();
    }

    /**
     * Wraps the type, URL and body in the JSON RequestModel that the channel's handle method
     * takes. Harness.call then idles the main looper until the reply, which comes back from an IO
     * thread, has arrived.
     */
    private BinaryMessenger.Reply handle(String requestType, String body) throws InterruptedException {
        RequestModel request = new RequestModel();
        request.setRequestType(requestType);
        request.setUrl(BATCH_URL);
        request.setBody(body);
        return harness.call("network", "handle", new Gson().toJson(request));
    }

    /**
     * The backend records requests in arrival order, so the last entry belongs to the most recent
     * handle call.
     */
    private RecordedRequest lastReceived() {
        List<RecordedRequest> received = backend.getReceived();
        return received.get(received.size() - 1);
    }

    @Test
    public void restBridgeRepliesWithEachRequestTypesBody() throws Exception {
        // A token is saved first; the second test shows that without one the backend answers 401.
        harness.call("network", "saveToken", "token-a");

        // The expected replies follow one stored list: a POST with a body stores it, and a
        // bodiless POST or GET returns it. A bodiless PUT gives [], a PUT with a body gives that
        // body back, DELETE replies with an empty string, and a GET after it gives [].
        assertEquals("[{\"rssi\":-60}]", handle("POST", "[{\"rssi\":-60}]").value);
        assertEquals("[{\"rssi\":-60}]", handle("POST", null).value);
        assertEquals("[{\"rssi\":-60}]", handle("GET", null).value);
        assertEquals("[]", handle("PUT", null).value);
        assertEquals("[{\"rssi\":-70}]", handle("PUT", "[{\"rssi\":-70}]").value);
        assertEquals("", handle("DELETE", null).value);
        assertEquals("[]", handle("GET", null).value);

        RecordedRequest get = lastReceived();
        assertEquals("application/json", get.getHeader("Content-Type"));
        assertEquals(Locale.getDefault().getLanguage(), get.getHeader("Accept-Language"));
        // Only the prefix is fixed; the Android version and anything after it vary with the
        // runtime.
        assertTrue(get.getHeader("User-Agent"), get.getHeader("User-Agent").startsWith("Distance Tracker/1.0.0+1 (Android/"));
    }

    @Test
    public void sessionTokenIsStoredEncryptedSentAndCleared() throws Exception {
        assertEquals("", harness.call("network", "saveToken", "token-b").value);
        assertEquals("success", handle("GET", null).kind);
        assertEquals("token-b", lastReceived().getHeader("X-Backend-Token"));
        // Fails if the token appears as plain text in any key or value of the Session preferences
        // file.
        assertFalse(harness.app.getSharedPreferences("Session", Context.MODE_PRIVATE).getAll().toString().contains("token-b"));

        assertEquals("", harness.call("network", "clearToken", null).value);
        BinaryMessenger.Reply reply = handle("GET", null);
        // After clearToken the header is still sent, but empty, and the backend's 401 reaches Dart
        // as a channel error whose code is the HTTP status.
        assertEquals("", lastReceived().getHeader("X-Backend-Token"));
        assertEquals("error", reply.kind);
        assertEquals("401", reply.errorCode);
        assertEquals("No session token", reply.errorMessage);
    }
}
