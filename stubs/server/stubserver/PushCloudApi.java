/*
 * Part of the replacement server (see StubServer): the push cloud at https://api.example/ngpush/mobile/... (TLS).
 * It issues one push id per install (package name + device id) and answers it as plain text, keeps what each
 * install told it (environment, vendor ids, auto-launch status) and the message ids acked. What it got is
 * written as JSON under target/pushcloud (one file per install, and acks.json), so a run can read it.
 */
package stubserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PushCloudApi {
    static final Path DIR = Paths.get(System.getProperty("stubserver.pushcloud", "target/pushcloud")).toAbsolutePath();

    private PushCloudApi() {
    }

    static void register() {
        StubServer.route("/ngpush/mobile/environment", PushCloudApi::environment);
        StubServer.route("/ngpush/mobile/device", PushCloudApi::device);
        StubServer.route("/ngpush/mobile/ack", PushCloudApi::ack);
        StubServer.route("/ngpush/mobile/environment/autolaunch", PushCloudApi::autoLaunch);
        try {
            Files.createDirectories(DIR);
            try (DirectoryStream<Path> files = Files.newDirectoryStream(DIR)) {
                for (Path file : files) {
                    Files.delete(file);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject body(Exchange ex) throws IOException, JSONException {
        return new JSONObject(new String(ex.body(), StandardCharsets.UTF_8));
    }

    /** The install's file: its push id and every request it sent, by kind. */
    private static Path installFile(JSONObject body) throws JSONException {
        String name = body.getString("packageName") + "_" + body.optString("deviceId");
        return DIR.resolve(name.replaceAll("[^A-Za-z0-9._-]", "_") + ".json");
    }

    private static JSONObject read(Path file) throws IOException, JSONException {
        return Files.exists(file) ? new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)) : new JSONObject();
    }

    private static void write(Path file, JSONObject json) throws IOException, JSONException {
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, json.toString(1).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Records the request under its kind and answers the install's push id (issued on its first request). */
    private static void record(Exchange ex, JSONObject body, String kind) throws IOException, JSONException {
        Path file = installFile(body);
        JSONObject install = read(file);
        if (!install.has("pushId")) {
            install.put("pushId", UUID.randomUUID().toString().replace("-", ""));
        }
        add(install, kind, body);
        write(file, install);
        ex.send(200, "text/plain;charset=utf-8", install.getString("pushId").getBytes(StandardCharsets.UTF_8));
    }

    private static void add(JSONObject install, String kind, JSONObject body) throws JSONException {
        if (!install.has(kind)) {
            install.put(kind, new JSONArray());
        }
        install.getJSONArray(kind).put(body);
    }

    private static synchronized void environment(Exchange ex) throws Exception {
        JSONObject body = body(ex);
        if (body.optString("packageName").isEmpty()) {
            ex.send(400, "text/plain;charset=utf-8", "packageName missing".getBytes(StandardCharsets.UTF_8));
            return;
        }
        record(ex, body, "environment");
    }

    /** A device is registered with its vendor ids; the JPush and Baidu ids are required, Huawei and Mi may be "". */
    private static synchronized void device(Exchange ex) throws Exception {
        JSONObject body = body(ex);
        if (body.optString("packageName").isEmpty() || body.optString("jpushId").isEmpty() || body.optString("baiduId").isEmpty()
                || !body.has("huaweiId") || !body.has("miId")) {
            ex.send(400, "text/plain;charset=utf-8", "vendor ids missing".getBytes(StandardCharsets.UTF_8));
            return;
        }
        record(ex, body, "device");
    }

    /** The status of an issued push id; an unknown push id is refused. */
    private static synchronized void autoLaunch(Exchange ex) throws Exception {
        JSONObject body = body(ex);
        String status = body.optString("autoLaunch");
        if (!"ON".equals(status) && !"OFF".equals(status)) {
            ex.send(400, "text/plain;charset=utf-8", "autoLaunch must be ON or OFF".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String pushId = body.optString("pushId");
        try (DirectoryStream<Path> files = Files.newDirectoryStream(DIR, "*.json")) {
            for (Path file : files) {
                JSONObject install = read(file);
                if (!pushId.isEmpty() && pushId.equals(install.optString("pushId"))) {
                    install.put("autoLaunch", status);
                    add(install, "autolaunch", body);
                    write(file, install);
                    ex.send(200, "text/plain;charset=utf-8", status.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        }
        ex.send(404, "text/plain;charset=utf-8", "unknown push id".getBytes(StandardCharsets.UTF_8));
    }

    /** Counts the acks of each message id. */
    private static synchronized void ack(Exchange ex) throws Exception {
        String messageId = body(ex).optString("messageId");
        if (messageId.isEmpty()) {
            ex.send(400, "text/plain;charset=utf-8", "messageId missing".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = DIR.resolve("acks.json");
        JSONObject acks = read(file);
        acks.put(messageId, acks.optInt(messageId) + 1);
        write(file, acks);
        ex.send(200, "text/plain;charset=utf-8", messageId.getBytes(StandardCharsets.UTF_8));
    }
}
