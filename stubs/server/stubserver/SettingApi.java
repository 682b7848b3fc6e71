/*
 * Part of the replacement server (see StubServer): what the settings screens call. The NS server's newest-version
 * check, the download site's pages, packages (apps.json; a package is a zip that names its app and version,
 * standing in for the real APK) and newest package of an app (the mobile-services update check asks it for
 * com.huawei.hwid), and the netcall server's setdevicetoken, which records the device registration
 * of "<loginid>_<ucode>" (the logout sends placeholder values to reset it).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

public final class SettingApi {
    /** The last registration each user sent, kept JVM-wide (the sandbox may load this class more than once). */
    public static final String DEVICE_TOKEN = "stubserver.devicetoken.";

    private SettingApi() {
    }

    static void register() {
        StubServer.route("/api/app/getNewestVersion", SettingApi::newestVersion);
        StubServer.route("/app/download", SettingApi::download);
        StubServer.route("/app/latest", SettingApi::latest);
        JSONObject apps = Data.json("apps.json");
        for (Iterator<String> keys = apps.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            StubServer.route(apps.optJSONObject(key).optString("page"), ex -> page(ex, key));
        }
        StubServer.route("/netcall/plugins/uiauthentication/setdevicetoken", SettingApi::setDeviceToken);
    }

    private static JSONObject app(String field, String value) {
        JSONObject apps = Data.json("apps.json");
        for (Iterator<String> keys = apps.keys(); keys.hasNext(); ) {
            JSONObject app = apps.optJSONObject(keys.next());
            if (app.optString(field).equals(value)) {
                return app;
            }
        }
        return null;
    }

    private static String downloadUrl(JSONObject app) {
        return "http://downloads.example:8096/app/download?file=" + app.optString("file");
    }

    /** The newest version of this app for the platform asked for. */
    private static void newestVersion(Exchange ex) throws Exception {
        JSONObject app = app("package", "com.talvoria.mi8");
        if (!String.valueOf(ex.param("platform")).equals(app.getString("platform"))) {
            ex.json(new JSONObject().put("success", false).put("errorMessage", "该平台没有发布版本"));
            return;
        }
        ex.json(new JSONObject().put("success", true).put("data", new JSONObject()
                .put("versionCode", app.getInt("versionCode")).put("versionName", app.getString("versionName"))
                .put("note", app.getString("note")).put("url", downloadUrl(app))));
    }

    private static void download(Exchange ex) throws Exception {
        JSONObject app = app("file", String.valueOf(ex.param("file")));
        if (app == null) {
            ex.send(404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ex.send(200, "application/vnd.android.package-archive", packageBytes(app));
    }

    /** The newest package of the app asked for: its version code, download URL and size. */
    private static void latest(Exchange ex) throws Exception {
        JSONObject app = app("package", String.valueOf(ex.param("package")));
        if (app == null) {
            ex.json(404, new JSONObject().put("success", false).put("errorMessage", "没有该应用"));
            return;
        }
        ex.json(new JSONObject().put("success", true).put("versionCode", app.getInt("versionCode"))
                .put("url", downloadUrl(app)).put("size", packageBytes(app).length));
    }

    private static byte[] packageBytes(JSONObject app) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("package.txt"));
            zip.write(("package=" + app.getString("package") + "\nversionCode=" + app.getInt("versionCode")
                    + "\nversionName=" + app.getString("versionName") + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** An app's download page: its name, version, notes and the package link. */
    private static void page(Exchange ex, String key) throws Exception {
        JSONObject app = Data.json("apps.json").getJSONObject(key);
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + app.getString("name")
                + " 下载</title></head><body><h2>" + app.getString("name") + " " + app.getString("versionName")
                + "</h2><p>" + app.getString("note") + "</p><a href=\"" + downloadUrl(app) + "\">下载安装包</a></body></html>";
        ex.send(200, "text/html;charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** username is "<loginid>_<ucode>" of a known user; the values are recorded as sent. */
    private static void setDeviceToken(Exchange ex) throws Exception {
        String username = String.valueOf(ex.param("username"));
        int sep = username.lastIndexOf('_');
        if (sep < 0 || LoginApi.findUser(username.substring(sep + 1), username.substring(0, sep)) == null) {
            ex.json(new JSONObject().put("success", false).put("msg", "用户不存在"));
            return;
        }
        JSONObject registration = new JSONObject();
        for (String key : new String[]{"uuid", "devicetoken", "registrationid", "channelid"}) {
            registration.put(key, ex.param(key) == null ? "" : ex.param(key));
        }
        System.setProperty(DEVICE_TOKEN + username, registration.toString());
        ex.json(new JSONObject().put("success", true));
    }
}
