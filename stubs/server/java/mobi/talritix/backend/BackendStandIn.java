/*
 * Stand-in for the app's backend server, which can't be reached from here. It serves
 * /get/v2/<endpoint>/<token>/<uId>/android on 127.0.0.1: it checks the HS512 token with the key
 * uId + secret (the secret of the jwt_encoder stand-in), refuses a bad or expired one, and composes
 * each answer from the token's payload. The banner names an image that it serves itself.
 */
package mobi.talritix.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class BackendStandIn {

    public static final String SECRET = "development-secret";

    private final String secret;
    private final AtomicInteger requestCount = new AtomicInteger();
    private HttpServer server;

    public BackendStandIn() {
        this(SECRET);
    }

    public BackendStandIn(String secret) {
        this.secret = secret;
    }

    /** Starts on a free port and gives the base address. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/get/v2/", this::answer);
        server.createContext("/banner.png", this::bannerImage);
        server.start();
        return getBaseUrl();
    }

    public void stop() {
        server.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The API requests answered or refused so far. */
    public int getRequestCount() {
        return requestCount.get();
    }

    private void answer(HttpExchange exchange) throws IOException {
        requestCount.incrementAndGet();
        // "", "get", "v2", endpoint, token, uId, "android"
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length != 7 || !parts[6].equals("android")) {
            send(exchange, 404, "application/json", "{\"status\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String content;
        try {
            String subject = Jwts.parser()
                    .setSigningKey((parts[5] + secret).getBytes(StandardCharsets.UTF_8))
                    .parseClaimsJws(parts[4]).getBody().getSubject();
            content = compose(parts[3], new JSONObject(subject));
        } catch (JwtException | JSONException | IllegalArgumentException e) {
            send(exchange, 401, "application/json", "{\"status\":\"refused\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (content == null) {
            send(exchange, 404, "application/json", "{\"status\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            String body = new JSONObject().put("status", "ok").put("content", content).toString();
            send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private String compose(String endpoint, JSONObject payload) throws JSONException {
        String language = payload.getString("language");
        switch (endpoint) {
            case "daily_horoscope":
                return String.format("Daily horoscope for sign %d, day %d of %d (%s).",
                        payload.getInt("sign"), payload.getInt("day"), payload.getInt("year"), language);
            case "weekly_love_horoscope":
                return String.format("Weekly love horoscope for sign %d, week %d of %d, %s (%s).",
                        payload.getInt("sign"), payload.getInt("week"), payload.getInt("year"),
                        payload.getInt("relationship") == 1 ? "in a relationship" : "single", language);
            case "weekly_special":
                return String.format("Weekly special for sign %d, week %d of %d (%s).",
                        payload.getInt("sign"), payload.getInt("week"), payload.getInt("year"), language);
            case "daily_prediction":
                return String.format("Daily prediction for %s (%s).", payload.getString("timezone_name"), language);
            case "banner":
                return new JSONObject()
                        .put("url", getBaseUrl() + "/offer?language=" + language)
                        .put("imageUrl", getBaseUrl() + "/banner.png")
                        .toString();
            default:
                return null;
        }
    }

    private void bannerImage(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(320, 50, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xE0A020));
        graphics.fillRect(0, 0, 320, 50);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
