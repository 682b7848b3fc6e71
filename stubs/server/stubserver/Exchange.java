/*
 * Part of the replacement server (see StubServer): one request and its answer.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class Exchange {
    final HttpExchange http;
    private byte[] body;

    Exchange(HttpExchange http) {
        this.http = http;
    }

    String method() {
        return http.getRequestMethod();
    }

    String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    /** The raw query value, undecoded. */
    String rawParam(String name) {
        return params(http.getRequestURI().getRawQuery(), false).get(name);
    }

    /** A query value, percent-decoded (a "+" stays a "+"). */
    String param(String name) {
        return params(http.getRequestURI().getRawQuery(), true).get(name);
    }

    /** A field of an application/x-www-form-urlencoded body. */
    String form(String name) throws IOException {
        return params(new String(body(), StandardCharsets.UTF_8).replace('+', ' '), true).get(name);
    }

    byte[] body() throws IOException {
        if (body == null) {
            InputStream in = http.getRequestBody();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            body = out.toByteArray();
        }
        return body;
    }

    private static Map<String, String> params(String query, boolean decode) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            if (decode) {
                try {
                    // Each "+" is turned into "%2B" first, so URLDecoder keeps it as a literal
                    // plus rather than its usual space and a Base64 value such as "a+b=" arrives
                    // unchanged; form() turns "+" into spaces itself beforehand.
                    value = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
                } catch (Exception e) {
                    // keep the raw value
                }
            }
            map.put(key, value);
        }
        return map;
    }

    void json(JSONObject json) throws IOException {
        json(200, json);
    }

    void json(int status, JSONObject json) throws IOException {
        send(status, "application/json;charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    void send(int status, String contentType, byte[] bytes) throws IOException {
        http.getResponseHeaders().set("Content-Type", contentType);
        http.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = http.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
