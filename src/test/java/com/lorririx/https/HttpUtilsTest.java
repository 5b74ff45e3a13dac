/*
 * Exercises HttpUtils.httpGet against a local JDK HttpServer and against a closed port. The first
 * test's handler answers 200 with JSON only when the Authorization header holds the expected Basic
 * credentials, and 401 with an HTML body otherwise. This checks that the password argument becomes
 * that header and that an error response still returns its body. The second test checks that the
 * two-argument overload returns null when the connection is refused, while the overload with a
 * timeout throws an IOException.
 */
package com.lorririx.https;

import static org.junit.Assert.*;

import com.lorririx.entity.HttpResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    @Test
    public void getSendsBasicAuthAsAdminAndKeepsTheErrorPage() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back through getAddress when the
        // URL is built, so runs never fight over a fixed port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cgi-bin/sys.cgi", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // "YWRtaW46MTIzNDU2Nzg=" is admin:12345678
                boolean ok = "Basic YWRtaW46MTIzNDU2Nzg=".equals(exchange.getRequestHeaders().getFirst("Authorization"));
                byte[] body = (ok ? "{\"wifi_mode\":1}" : "<html>401</html>").getBytes("UTF-8");
                // The real body length is sent as the content length, so the client can read the
                // whole error page and not just the status.
                exchange.sendResponseHeaders(ok ? 200 : 401, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cgi-bin/sys.cgi";
        try {
            HttpResponse good = HttpUtils.httpGet(url, "12345678");
            assertEquals(200, good.getResponseCode());
            assertEquals("{\"wifi_mode\":1}", good.getResponseBody());
            // A 401 with a 3000 ms timeout must still come back as a response object and not
            // throw, unlike the refused connection in the next test.
            HttpResponse bad = HttpUtils.httpGet(url, "wrong", 3000);
            assertEquals(401, bad.getResponseCode());
            assertTrue(bad.getResponseBody().contains("<html>"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unreachableCameraGivesNullOrThrowsWithTimeout() throws Exception {
        // Binding to port 0 and then closing the socket leaves a port that was just free, so
        // connecting to it is refused at once instead of hanging.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String url = "http://127.0.0.1:" + socket.getLocalPort() + "/cgi-bin/sys.cgi";
        socket.close(); // nothing listens on the port any more
        assertNull(HttpUtils.httpGet(url, "12345678"));
        try {
            HttpUtils.httpGet(url, "12345678", 2000);
            fail();
        } catch (IOException expected) {
        }
    }
}
