package au.lorronia.stub;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's own web service, which can't be had here: an HTTP server on 127.0.0.1 at
 * a free port, started in the same process by the tests and the example.
 * <ul>
 * <li>/echo: answers what it received, {"method", "params"}: the JSON body of a POST or the query
 * of a GET.</li>
 * <li>/upload: a multipart body; keeps the "file" part's bytes under its file name and answers
 * {"params", "name", "size"}.</li>
 * <li>/files/NAME: serves the bytes kept under NAME, with a Content-Length.</li>
 * <li>/routes: a JSON body with "origen" and "destino" as [latitude, longitude]; answers one route
 * with both points and their great-circle distance in metres ("distancia"), or {"message"} when a
 * point is missing.</li>
 * </ul>
 * Any other path answers 404.
 */
public class WebServiceStub {

    private static final double EARTH_RADIUS = 6371000;

    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    public WebServiceStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/echo", exchange -> {
            Map<String, Object> reply = new HashMap<>();
            reply.put("method", exchange.getRequestMethod());
            reply.put("params", "GET".equals(exchange.getRequestMethod())
                    ? Query(exchange.getRequestURI().getRawQuery()) : Json(Body(exchange)));
            Answer(exchange, 200, gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/upload", this::Upload);
        server.createContext("/files/", exchange -> {
            byte[] data = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
            Answer(exchange, data == null ? 404 : 200, data == null ? new byte[0] : data);
        });
        server.createContext("/routes", this::Routes);
        server.start();
    }

    public String _Url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void _Stop() {
        server.stop(0);
    }

    private void Upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String delimiter = "\r\n--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 maps each byte to one char, so the file part converts back to the same bytes.
        String body = "\r\n" + new String(Body(exchange), StandardCharsets.ISO_8859_1);
        Map<String, Object> reply = new HashMap<>();
        for (String part : body.split(java.util.regex.Pattern.quote(delimiter))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (!part.startsWith("\r\n") || headersEnd < 0) continue; // the preamble and the closing "--"
            String headers = part.substring(0, headersEnd);
            byte[] content = part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"params\"")) {
                reply.put("params", Json(content));
            } else if (headers.contains("name=\"file\"")) {
                int start = headers.indexOf("filename=\"") + 10;
                String name = headers.substring(start, headers.indexOf('"', start));
                files.put(name, content);
                reply.put("name", name);
                reply.put("size", content.length);
            }
        }
        Answer(exchange, 200, gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private void Routes(HttpExchange exchange) throws IOException {
        Map<?, ?> request = (Map<?, ?>) Json(Body(exchange));
        List<?> from = request == null ? null : (List<?>) request.get("origen");
        List<?> to = request == null ? null : (List<?>) request.get("destino");
        Object reply;
        if (from == null || to == null) {
            reply = Collections.singletonMap("message", "origen and destino are required");
        } else {
            double lat1 = Math.toRadians((Double) from.get(0)), lat2 = Math.toRadians((Double) to.get(0));
            double dLat = lat2 - lat1, dLng = Math.toRadians((Double) to.get(1) - (Double) from.get(1));
            double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
            Map<String, Object> route = new HashMap<>();
            route.put("origen", from);
            route.put("destino", to);
            route.put("distancia", 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a)));
            reply = Collections.singletonList(route);
        }
        Answer(exchange, 200, gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private Object Json(byte[] body) {
        return body.length == 0 ? null : gson.fromJson(new String(body, StandardCharsets.UTF_8), Object.class);
    }

    private static Map<String, String> Query(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static byte[] Body(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    private static void Answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
