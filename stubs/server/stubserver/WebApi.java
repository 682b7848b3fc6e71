/*
 * Part of the replacement server (see StubServer): what the module pages reach through the JS bridge. The
 * upload target of uploadFile (multipart; its appInfo and sign fields must name a user of accounts.json and
 * carry a valid signature for an app key of webfiles.json), and the files that openFile downloads: those in
 * stubs/data/webfiles and every uploaded one, each at /rest/files/... (an upload's URL has its name percent-encoded).
 * The upload's answer is gzip-compressed when the request accepts gzip.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

final class WebApi {
    private WebApi() {
    }

    static void register() {
        StubServer.route("/rest/api/file/upload", WebApi::upload);
        File[] shipped = Data.DIR.resolve("webfiles").toFile().listFiles();
        if (shipped != null) {
            for (File file : shipped) {
                serve("/rest/files/" + file.getName(), file.toPath());
            }
        }
    }

    private static void serve(String path, Path file) {
        StubServer.route(path, ex -> {
            String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
            ex.send(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
        });
    }

    private static void upload(Exchange ex) throws Exception {
        if (!"POST".equals(ex.method())) {
            ex.json(405, new JSONObject().put("success", false).put("error", "只接受 POST"));
            return;
        }
        Map<String, String> fields = new HashMap<>();
        Part filePart = null;
        for (Part part : parts(ex)) {
            if (part.fileName != null) {
                filePart = part;
            } else {
                fields.put(part.name, new String(part.content, StandardCharsets.UTF_8));
            }
        }
        if (user(fields.get("appInfo")) == null || !validSign(fields.get("sign"))) {
            ex.json(403, new JSONObject().put("success", false).put("error", "appInfo 或 sign 无效"));
            return;
        }
        if (filePart == null || filePart.fileName.isEmpty() || filePart.fileName.contains("/")) {
            ex.json(400, new JSONObject().put("success", false).put("error", "没有上传文件"));
            return;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        Path dir = Paths.get(System.getProperty("java.io.tmpdir"), Data.json("webfiles.json").getString("uploadDir"), id);
        Files.createDirectories(dir);
        Path stored = Files.write(dir.resolve(filePart.fileName), filePart.content);
        String path = "/rest/files/" + id + "/" + filePart.fileName;
        serve(path, stored);
        byte[] answer = new JSONObject().put("success", true).put("data", new JSONObject()
                .put("id", id).put("fileName", filePart.fileName).put("field", filePart.name)
                .put("size", filePart.content.length).put("url", "http://" + ex.header("Host") + "/rest/files/" + id + "/"
                        + URLEncoder.encode(filePart.fileName, "UTF-8").replace("+", "%20"))).toString().getBytes(StandardCharsets.UTF_8);
        if (String.valueOf(ex.header("Accept-Encoding")).contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(answer);
            }
            ex.http.getResponseHeaders().set("Content-Encoding", "gzip");
            answer = zipped.toByteArray();
        }
        ex.send(200, "application/json;charset=utf-8", answer);
    }

    /** appInfo is Base64 JSON; its DbName ("NG" + ucode) and UserId must name a user of accounts.json. */
    private static JSONObject user(String appInfo) {
        try {
            JSONObject info = new JSONObject(new String(Base64.getDecoder().decode(appInfo), StandardCharsets.UTF_8));
            String ucode = info.getString("DbName").replaceFirst("^NG", "");
            org.json.JSONArray users = Data.json("accounts.json").getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (user.getString("ucode").equals(ucode) && user.getString("userid").equals(info.getString("UserId"))) {
                    return user;
                }
            }
        } catch (Exception e) {
            // not Base64 JSON
        }
        return null;
    }

    /** sign is "md5,base,timestamp,appKey" with md5 = md5(lowercase(base + timestamp + appKey + appSecret)). */
    private static boolean validSign(String sign) throws Exception {
        String[] parts = sign == null ? new String[0] : sign.split(",");
        String secret = parts.length == 4 ? Data.json("webfiles.json").getJSONObject("apps").optString(parts[3], null) : null;
        if (secret == null) {
            return false;
        }
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest((parts[1] + parts[2] + parts[3] + secret).toLowerCase().getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equals(parts[0]);
    }

    private static final class Part {
        String name;
        String fileName;
        byte[] content;
    }

    /** The parts of a multipart/form-data body; none when the body is not multipart. */
    private static Part[] parts(Exchange ex) throws IOException {
        String type = String.valueOf(ex.header("Content-Type"));
        int at = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || at < 0) {
            return new Part[0];
        }
        byte[] body = ex.body();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + type.substring(at + "boundary=".length()).trim();
        java.util.List<Part> parts = new java.util.ArrayList<>();
        int start = text.indexOf(delimiter);
        while (start >= 0) {
            int headersStart = start + delimiter.length() + 2;
            int next = text.indexOf("\r\n" + delimiter, headersStart);
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(Arrays.copyOfRange(body, headersStart, headersEnd), StandardCharsets.UTF_8);
            Part part = new Part();
            part.name = attribute(headers, "name");
            part.fileName = attribute(headers, "filename");
            part.content = Arrays.copyOfRange(body, headersEnd + 4, next);
            parts.add(part);
            start = next + 2;
        }
        return parts.toArray(new Part[0]);
    }

    private static String attribute(String headers, String key) {
        int at = headers.indexOf("; " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 4;
        return headers.substring(from, headers.indexOf('"', from));
    }
}
