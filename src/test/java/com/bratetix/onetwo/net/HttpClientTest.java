/*
 * Checks HttpClient against a com.sun.net.httpserver server on a free loopback port. The handler
 * records each request into seen, sets a sid cookie and answers {"api_code":"200"}, or 408 while
 * timeouts is above zero. setUp saves an AppConfig whose U is 7, which the client adds as
 * parameter u. Each test sends through HttpClient.getInstance() with a Result callback, waits on
 * it, then reads what the server saw.
 */
package com.bratetix.onetwo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bratetix.onetwo.application.base.App;
import com.bratetix.onetwo.entity.AppConfig;
import com.bratetix.onetwo.entity.UserInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import lib.okhttp.simple.HttpCallback;
import lib.okhttp.simple.RequestParam;

/**
 * The app's HTTP client against a loopback server: parameters, common headers, the channel
 * parameter "u", transport failures and cookies kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private HttpServer server;
    /**
     * Built from the port the system picked, since the server binds port 0.
     */
    private String base;
    /** What the server saw of each request: "METHOD uri", then headers, then the body. */
    private final BlockingQueue<String[]> seen = new ArrayBlockingQueue<>(10);
    /** How many requests the server answers first with 408, asking the client to send them again. */
    private int timeouts;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            List<String> cookie = exchange.getRequestHeaders().get("Cookie");
            // Index 0 is the method and URI, 1 to 3 the Device, Authorization and ApkVersion
            // headers, 4 the first Cookie value or null, and 5 the body; add throws once 10
            // entries are unread.
            seen.add(new String[]{exchange.getRequestMethod() + " " + exchange.getRequestURI(),
                    exchange.getRequestHeaders().getFirst("Device"),
                    exchange.getRequestHeaders().getFirst("Authorization"),
                    exchange.getRequestHeaders().getFirst("ApkVersion"),
                    cookie == null ? null : cookie.get(0), body});
            exchange.getResponseHeaders().add("Set-Cookie", "sid=s1; Max-Age=3600; Path=/");
            byte[] reply = "{\"api_code\":\"200\"}".getBytes(StandardCharsets.UTF_8);
            // Post-decrement: with timeouts at 1 the first request sees 1 and gets 408, the second
            // sees 0 and gets 200, and the counter then keeps falling below zero.
            exchange.sendResponseHeaders(timeouts-- > 0 ? 408 : 200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        AppConfig config = new AppConfig();
        // U of 7 is expected as u=7 in queries and as a u part in multipart bodies.
        config.U = "7";
        App.getApp().saveAppConfig(config);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Holds one outcome, the body on success or the Throwable on failure; with a capacity of one,
     * a second callback would make add throw.
     */
    private static class Result extends HttpCallback {
        final BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);

        @Override
        public void onSuccess(String body) {
            result.add(body);
        }

        @Override
        public void onFailure(Throwable ex) {
            result.add(ex);
        }

        Object await() throws InterruptedException {
            // Returns null if no callback came within 10 seconds, which the checks then fail.
            return result.poll(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void getAppendsParamsAndChannelAndSendsHeaders() throws Exception {
        UserInfo user = new UserInfo();
        user.token = "tok";
        App.getApp().saveUserInfo(user);
        RequestParam params = new RequestParam();
        params.put("page", "2");
        params.put("q", "a&b c");
        Result result = new Result();
        // The URL ends with ?; the expected URI has the parameters in insertion order,
        // form-encoded with & as %26 and space as +, and u=7 last.
        HttpClient.getInstance().get(base + "w11/list?", params, result);

        assertEquals("{\"api_code\":\"200\"}", result.await());
        String[] request = seen.poll(5, TimeUnit.SECONDS);
        assertEquals("GET /w11/list?page=2&q=a%26b+c&u=7", request[0]);
        assertTrue(request[1].startsWith("android"));
        assertEquals("tok", request[2]);
        assertEquals("1.0", request[3]);
    }

    @Test
    public void postSendsFieldsAsMultipartWithoutAuthorizationWhenSignedOut() throws Exception {
        // Signed out, no Authorization header is expected.
        App.getApp().saveUserInfo(null);
        RequestParam params = new RequestParam();
        params.put("mobile", "13800000000");
        Result result = new Result();
        HttpClient.getInstance().post(base + "w11/users_login?", params, result);

        assertNotNull(result.await());
        String[] request = seen.poll(5, TimeUnit.SECONDS);
        assertEquals("POST /w11/users_login?", request[0]);
        assertEquals(null, request[2]);
        // Each field is a multipart part with its own Content-Length: 11 for the eleven-digit
        // number and 1 for the channel value 7.
        assertTrue(request[5].contains("name=\"mobile\"\r\nContent-Length: 11\r\n\r\n13800000000"));
        assertTrue(request[5].contains("name=\"u\"\r\nContent-Length: 1\r\n\r\n7"));
    }

    @Test
    public void postSentAgainCarriesItsFieldsAgain() throws Exception {
        // One 408 comes first; the client must send again, and the second request's body must
        // still hold the field.
        timeouts = 1;
        RequestParam params = new RequestParam();
        params.put("mobile", "13800000000");
        Result result = new Result();
        HttpClient.getInstance().post(base + "w11/users_login?", params, result);

        assertEquals("{\"api_code\":\"200\"}", result.await());
        // The first seen entry is the 408 attempt and is dropped.
        seen.poll(5, TimeUnit.SECONDS);
        assertTrue(seen.poll(5, TimeUnit.SECONDS)[5].contains("13800000000"));
    }

    @Test
    public void transportErrorReachesOnFailure() throws Exception {
        // The server is stopped before the call, so the connection fails and onFailure must
        // receive an IOException.
        server.stop(0);
        Result result = new Result();
        HttpClient.getInstance().get(base + "w11/config?", null, result);
        assertTrue(result.await() instanceof IOException);
    }

    @Test
    public void cookiesSurviveARestartOfTheClient() throws Exception {
        Result first = new Result();
        // The first reply sets sid=s1 for an hour; seen is then cleared so its next entry is the
        // second request.
        HttpClient.getInstance().get(base + "a?", null, first);
        first.await();
        seen.clear();

        // init rebuilds the client from the app context; the Cookie header of the request after it
        // must still be sid=s1.
        HttpClient.getInstance().init(App.getApp());
        Result second = new Result();
        HttpClient.getInstance().get(base + "b?", null, second);
        second.await();
        assertEquals("sid=s1", seen.poll(5, TimeUnit.SECONDS)[4]);
    }
}
