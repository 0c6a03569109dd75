/*
 * Stand-in for the portal's SendOTP.aspx (http://portal.example/), a server that can't be had here.
 * The tests start it on a loopback port and point the JVM's HTTP proxy at it, so the app's own URL
 * reaches it unchanged. For a mobile number of 10 to 15 digits it makes a fresh 6-digit code and
 * answers "OTP Generated" with it, as the portal does before it texts the code; else "invalid".
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class SendOTP {
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();

    public SendOTP() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/SendOTP.aspx", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String mobile = query != null && query.startsWith("mobile=") ? query.substring(7) : "";
        String reply = mobile.matches("\\d{10,15}")
                ? "OTP Generated: " + String.format("%06d", random.nextInt(1000000))
                : "invalid";
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
