/*
 * Checks how NetworkHelper.handleError turns a failure into one error reply, read back through the
 * reply's toString as error(code, message).
 */
package com.velravel.physicaldistancing.helper;

import static org.junit.Assert.assertEquals;

import io.flutter.plugin.common.BinaryMessenger;

import java.io.IOException;
import java.net.UnknownHostException;

import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.HttpException;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class NetworkHelperTest {

    private final NetworkHelper helper = new NetworkHelper(RuntimeEnvironment.getApplication());

    private BinaryMessenger.Reply handle(Throwable error) {
        BinaryMessenger.Reply reply = new BinaryMessenger.Reply();
        helper.handleError(error, reply);
        return reply;
    }

    private static HttpException httpError(String body) {
        // A 500 response whose body has no media type; only the body text changes between cases.
        return new HttpException(Response.error(500, ResponseBody.create(null, body)));
    }

    @Test
    public void eachFailureBecomesOneChannelError() {
        // A JSON body gives its code and message, and a missing message gives an empty one. A body
        // that is not JSON falls back to the exception's own message for both code and message. An
        // unknown host gives code 1 and a fixed hint to check the connection. Any other
        // IOException uses its message for both.
        assertEquals("error(E7, Expired)", handle(httpError("{\"code\":\"E7\",\"message\":\"Expired\"}")).toString());
        assertEquals("error(E8, )", handle(httpError("{\"code\":\"E8\"}")).toString());
        assertEquals("error(HTTP 500 Response.error(), HTTP 500 Response.error())", handle(httpError("<html>")).toString());
        assertEquals("error(1, No internet connection. Check your connection and try again.)",
                handle(new UnknownHostException("api.service.example")).toString());
        assertEquals("error(reset, reset)", handle(new IOException("reset")).toString());
    }
}
