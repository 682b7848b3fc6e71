/*
 * Part of the replacement server (see StubServer): the JSON files in stubs/data, and the sessions it issued.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class Data {
    static final Path DIR = Paths.get(System.getProperty("stubserver.data", "stubs/data")).toAbsolutePath();

    /** access token -> the user record it was issued to */
    private static final Map<String, JSONObject> SESSIONS = new ConcurrentHashMap<>();
    /** session cookie value -> the user who logged in */
    private static final Map<String, JSONObject> COOKIES = new ConcurrentHashMap<>();

    private Data() {
    }

    static JSONObject json(String file) {
        try {
            return new JSONObject(new String(Files.readAllBytes(DIR.resolve(file)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stubs/data/" + file + ": " + e.getMessage(), e);
        }
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String openSession(JSONObject user) {
        String token = newToken();
        SESSIONS.put(token, user);
        return token;
    }

    /** Issues the session cookie value of a login. */
    static String openCookie(JSONObject user) {
        String sessionId = newToken();
        COOKIES.put(sessionId, user);
        return sessionId;
    }

    /** The user whose session cookie (ASP.NET_SessionId) the request carries, or null. */
    static JSONObject cookieSession(Exchange exchange) {
        Matcher cookie = Pattern.compile("ASP\\.NET_SessionId=([0-9a-f]+)").matcher(String.valueOf(exchange.header("Cookie")));
        return cookie.find() ? COOKIES.get(cookie.group(1)) : null;
    }

    /** The user whose access token the request carries, or null (the caller answers 401). */
    static JSONObject session(Exchange exchange) {
        String token = exchange.header("Authorization");
        return token == null ? null : SESSIONS.get(token);
    }
}
