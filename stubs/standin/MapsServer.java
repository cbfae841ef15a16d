package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Google Maps web services (servers that cannot be had here): a small HTTP server
 * on loopback. Distance Matrix answers a duration computed from the great-circle distance between
 * the two points and a speed for the mode; Static Maps answers a plain image of the asked size.
 * The app reaches it when the system property "dare2doze.maps" holds baseUrl().
 */
public class MapsServer {
    private static final double EARTH_RADIUS_M = 6371000;
    private static final Map<String, Double> SPEED_M_PER_S = Map.of("walking", 1.4, "driving", 13.9, "transit", 22.2);

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public MapsServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/maps/api/distancematrix/json", e -> answer(e, "application/json", distanceMatrix(query(e))));
        server.createContext("/maps/api/staticmap", e -> answer(e, "image/png", staticMap(query(e))));
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The path and query of every request so far. */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, String> query(HttpExchange e) {
        requests.add(e.getRequestURI().toString());
        Map<String, String> q = new HashMap<>();
        String raw = e.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void answer(HttpExchange e, String type, byte[] body) throws IOException {
        e.getResponseHeaders().set("Content-Type", type);
        e.sendResponseHeaders(body == null ? 400 : 200, body == null ? -1 : body.length);
        try (OutputStream out = e.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }

    /** "lat,lng" in degrees, or null when unreadable. */
    private static double[] point(String text) {
        String[] parts = text == null ? new String[0] : text.split(",");
        try {
            double lat = Double.parseDouble(parts[0]), lng = Double.parseDouble(parts[1]);
            return parts.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (RuntimeException notAPoint) {
            return null;
        }
    }

    private static byte[] distanceMatrix(Map<String, String> q) {
        // Only one origin and one destination given as lat,lng are read, and no key is checked;
        // several points joined by | or a written address give INVALID_REQUEST here, though the
        // real service accepts both.
        double[] from = point(q.get("origins")), to = point(q.get("destinations"));
        // An unknown mode such as bicycling, which the real service supports, also gives
        // INVALID_REQUEST here.
        Double speed = SPEED_M_PER_S.get(q.getOrDefault("mode", "driving"));
        if (from == null || to == null || speed == null) {
            return "{\"status\":\"INVALID_REQUEST\",\"rows\":[]}".getBytes(StandardCharsets.UTF_8);
        }
        double dLat = Math.toRadians(to[0] - from[0]), dLng = Math.toRadians(to[1] - from[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLng / 2), 2);
        // Straight-line distance rather than the real service's route: one degree of latitude
        // apart gives 111195 m, and by driving 111195 / 13.9 rounds to 8000 s.
        long metres = Math.round(2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h)));
        return String.format(Locale.ROOT, "{\"status\":\"OK\",\"rows\":[{\"elements\":[{\"status\":\"OK\","
                        + "\"distance\":{\"value\":%d},\"duration\":{\"value\":%d}}]}]}",
                metres, Math.round(metres / speed)).getBytes(StandardCharsets.UTF_8);
    }

    /** A plain light-grey image of size=WxH (at most 640 each way, as the real service allows). */
    private static byte[] staticMap(Map<String, String> q) throws IOException {
        String[] size = q.getOrDefault("size", "").split("x");
        int w, h;
        try {
            w = Integer.parseInt(size[0]);
            h = Integer.parseInt(size[1]);
        } catch (RuntimeException notASize) {
            return null;
        }
        if (w < 1 || h < 1 || w > 640 || h > 640) {
            return null;
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(0xE0E0E0));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
