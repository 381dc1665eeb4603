// Stand-in for the Google Directions web service, kept small: only what Route and DirectionsJSONParser use.
// GET <any path>?origin=lat,lng&destination=lat,lng answers one route of four straight steps from the origin
// to the destination, each step's points in the encoded polyline format; a missing or unreadable origin or
// destination answers INVALID_REQUEST with no routes.
// Start: java stubs/directions/DirectionsServer.java [port]   (127.0.0.1 only; prints the address for the setting)
package directions;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class DirectionsServer {
    static final int STEPS = 4;

    public static void main(String[] args) throws Exception {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8765));
    }

    /** Serves on 127.0.0.1 (port 0 picks a free one) and returns the address to put in the "directions" setting. */
    public static String start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/maps/api/directions/json";
    }

    static String answer(String query) {
        double[] from = null, to = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("origin")) from = point(kv[1]);
            if (kv.length == 2 && kv[0].equals("destination")) to = point(kv[1]);
        }
        if (from == null || to == null)
            return "{\"status\":\"INVALID_REQUEST\",\"routes\":[]}";
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < STEPS; i++) {
            double[] a = between(from, to, i), b = between(from, to, i + 1);
            steps.append(i > 0 ? "," : "").append("{\"start_location\":").append(location(a))
                    .append(",\"end_location\":").append(location(b))
                    .append(",\"polyline\":{\"points\":\"").append(encode(a, b).replace("\\", "\\\\")).append("\"}}");
        }
        return "{\"status\":\"OK\",\"routes\":[{\"summary\":\"stand-in\",\"legs\":[{\"start_location\":" + location(from)
                + ",\"end_location\":" + location(to) + ",\"steps\":[" + steps + "]}]}]}";
    }

    /** "lat,lng" in degrees, or null when it is not one. */
    static double[] point(String s) {
        String[] p = URLDecoder.decode(s, StandardCharsets.UTF_8).split(",");
        try {
            double lat = Double.parseDouble(p[0].trim()), lng = Double.parseDouble(p[1].trim());
            return p.length == 2 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180 ? new double[]{lat, lng} : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static double[] between(double[] from, double[] to, int i) {
        return new double[]{from[0] + (to[0] - from[0]) * i / STEPS, from[1] + (to[1] - from[1]) * i / STEPS};
    }

    static String location(double[] p) {
        return "{\"lat\":" + p[0] + ",\"lng\":" + p[1] + "}";
    }

    /** Encoded polyline format: each value's change in 1e-5 degrees, zigzag-signed, in 5-bit chunks plus 63, 0x20 for more. */
    static String encode(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long last0 = 0, last1 = 0;
        for (double[] p : points) {
            long v0 = Math.round(p[0] * 1e5), v1 = Math.round(p[1] * 1e5);
            chunks(sb, v0 - last0);
            chunks(sb, v1 - last1);
            last0 = v0;
            last1 = v1;
        }
        return sb.toString();
    }

    static void chunks(StringBuilder sb, long delta) {
        long v = delta < 0 ? ~(delta << 1) : delta << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
