/*
 * Part of the replacement server (see StubServer): what the messages tab and the contacts ask for. The NS
 * server's banners (getBanners, the banner images and pages), the product server's news/notice lists
 * (InformList) and their thumbnails, the organisation tree (GetAppOrg), and the attachment upload of a
 * scanned session (attachupload Get actions and the multipart Post), from banners.json, informs.json,
 * orgs.json, people.json and attach.json. Uploaded files are stored under the folder named by the system
 * property stubserver.uploads: one folder per session, "completed" written when the app finishes it.
 */
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessageApi {
    private static final String ATTACH = "/rest/API/attachment/attachupload/";

    private MessageApi() {
    }

    static void register() {
        StubServer.route("/api/app/getBanners", MessageApi::banners);
        StubServer.route("/api/app/bannerPage", MessageApi::bannerPage);
        images("banners", "/api/app/banner/");
        images("upload", "/rest/upload/");
        StubServer.route("/rest/api/oa/InformList/get", MessageApi::informList);
        StubServer.route("/rest/api/hr/PerInfo/GetAppOrg", MessageApi::appOrg);
        StubServer.route(ATTACH + "Get", MessageApi::attachGet);
        StubServer.route(ATTACH + "Post", MessageApi::attachPost);
        if (System.getProperty("stubserver.uploads") == null) {
            try {
                System.setProperty("stubserver.uploads", Files.createTempDirectory("stub-uploads").toString());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Each PNG in stubs/data/folder is served under prefix + its file name. */
    private static void images(String folder, String prefix) {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(Data.DIR.resolve(folder), "*.png")) {
            for (Path file : files) {
                StubServer.route(prefix + file.getFileName(), ex -> ex.send(200, "image/png", Files.readAllBytes(file)));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The banners for everyone, plus those of the enterprise enpNo names. */
    private static void banners(Exchange ex) throws Exception {
        String enpNo = String.valueOf(ex.param("enpNo"));
        JSONArray all = Data.json("banners.json").getJSONArray("rows");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject banner = all.getJSONObject(i);
            if (banner.getString("enpNo").isEmpty() || banner.getString("enpNo").equals(enpNo)) {
                rows.put(new JSONObject().put("imageUrl", banner.getString("imageUrl")).put("jumpUrl", banner.getString("jumpUrl")));
            }
        }
        ex.json(new JSONObject().put("success", true).put("rows", rows));
    }

    private static void bannerPage(Exchange ex) throws Exception {
        JSONArray all = Data.json("banners.json").getJSONArray("rows");
        for (int i = 0; i < all.length(); i++) {
            JSONObject banner = all.getJSONObject(i);
            if (banner.getString("jumpUrl").endsWith("?id=" + ex.param("id"))) {
                String title = banner.getString("title");
                ex.send(200, "text/html;charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h1>" + title
                        + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        ex.send(404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
    }

    /** The session user's enterprise list of the given ctype, newest first as stored, paged by start and pagesize. */
    private static void informList(Exchange ex) throws Exception {
        JSONObject user = Data.session(ex);
        if (user == null) {
            ex.json(401, new JSONObject().put("Msg", "令牌无效"));
            return;
        }
        JSONObject lists = Data.json("informs.json").optJSONObject(user.getString("ucode"));
        JSONArray list = lists == null ? null : lists.optJSONArray(String.valueOf(ex.param("ctype")));
        if (list == null) {
            ex.json(new JSONObject().put("Content", new JSONArray()).put("TotalCount", 0));
            return;
        }
        int start = Integer.parseInt(ex.param("start"));
        int size = Integer.parseInt(ex.param("pagesize"));
        JSONArray page = new JSONArray();
        for (int i = start; i < list.length() && i < start + size; i++) {
            page.put(list.getJSONObject(i));
        }
        ex.json(new JSONObject().put("Content", page).put("TotalCount", list.length()));
    }

    /** The child organisations and then the people of one organisation ("root": the top of the user's enterprise). */
    private static void appOrg(Exchange ex) throws Exception {
        JSONObject user = Data.session(ex);
        if (user == null) {
            ex.json(401, new JSONObject().put("Msg", "令牌无效"));
            return;
        }
        String orgId = String.valueOf(ex.param("orgId"));
        String ucode = user.getString("ucode");
        JSONObject orgs = Data.json("orgs.json");
        JSONObject org = orgs.optJSONObject(orgId);
        if (!"root".equals(orgId) && (org == null || !org.getString("ucode").equals(ucode))) {
            ex.json(new JSONObject().put("IsError", true).put("Msg", "组织不存在").put("Data", new JSONArray()));
            return;
        }
        JSONArray data = new JSONArray();
        for (Iterator<String> ids = orgs.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject child = orgs.getJSONObject(id);
            if (child.getString("parent").equals(orgId) && child.getString("ucode").equals(ucode)) {
                data.put(new JSONObject().put("isOrg", true).put("data", new JSONObject().put("orgId", id).put("orgName", child.getString("name"))));
            }
        }
        JSONArray people = org == null ? new JSONArray() : org.getJSONArray("people");
        JSONObject persons = Data.json("people.json");
        for (int i = 0; i < people.length(); i++) {
            JSONObject person = persons.getJSONObject(people.getString(i));
            data.put(new JSONObject().put("isOrg", false).put("data", new JSONObject().put("perId", people.getString(i))
                    .put("perName", person.getString("Cname")).put("perMobile", person.getString("Mobile"))));
        }
        ex.json(new JSONObject().put("IsError", false).put("Data", data));
    }

    /** The session of attach.json the request names, when ucode and logid are its own; else null. */
    private static JSONObject attachSession(Exchange ex) throws Exception {
        JSONObject session = Data.json("attach.json").getJSONObject("sessions").optJSONObject(String.valueOf(ex.param("asr_session_guid")));
        if (session == null || !session.getString("ucode").equals(ex.param("ucode")) || !session.getString("logid").equals(ex.param("logid"))) {
            return null;
        }
        return session;
    }

    private static Path sessionDir(Exchange ex) {
        String guid = ex.param("asr_session_guid").replaceAll("[^A-Za-z0-9-]", "");
        return Paths.get(System.getProperty("stubserver.uploads"), guid);
    }

    private static void attachGet(Exchange ex) throws Exception {
        if (Data.session(ex) == null) {
            ex.json(401, new JSONObject().put("Msg", "令牌无效"));
            return;
        }
        if (attachSession(ex) == null) {
            ex.json(new JSONObject().put("success", false).put("error", "上传会话不存在"));
            return;
        }
        Path dir = sessionDir(ex);
        if (Files.exists(dir.resolve("completed"))) {
            ex.json(new JSONObject().put("success", false).put("error", "上传已完成，请重新扫码"));
            return;
        }
        String action = String.valueOf(ex.param("action"));
        switch (action) {
            case "appconnected":
            case "attachuploadcheck":
                Files.createDirectories(dir);
                ex.json(new JSONObject().put("success", true));
                break;
            case "attachuploadcompleted":
                Files.createDirectories(dir);
                List<String> names = new ArrayList<>();
                for (File file : dir.toFile().listFiles()) {
                    names.add(file.getName());
                }
                Files.write(dir.resolve("completed"), String.join("\n", names).getBytes(StandardCharsets.UTF_8));
                ex.json(new JSONObject().put("success", true).put("count", names.size()));
                break;
            default:
                ex.json(new JSONObject().put("success", false).put("error", "未知操作 " + action));
        }
    }

    /** Stores the "file" part of the multipart body as <id>_<filename> and answers the id. */
    private static void attachPost(Exchange ex) throws Exception {
        Path dir = sessionDir(ex);
        if (attachSession(ex) == null || Files.exists(dir.resolve("completed"))) {
            ex.json(403, new JSONObject().put("success", false).put("error", "上传会话不存在或已结束"));
            return;
        }
        String type = String.valueOf(ex.header("Content-Type"));
        int at = type.indexOf("boundary=");
        byte[] body = ex.body();
        // ISO-8859-1 keeps one char per byte, so indexes in the text are indexes in the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + (at < 0 ? "" : type.substring(at + 9).trim());
        int part = text.indexOf(delimiter + "\r\nContent-Disposition: form-data; name=\"file\"");
        int start = part < 0 ? -1 : text.indexOf("\r\n\r\n", part);
        int end = start < 0 ? -1 : text.indexOf("\r\n" + delimiter, start + 4);
        if (at < 0 || end < 0) {
            ex.json(400, new JSONObject().put("success", false).put("error", "没有文件"));
            return;
        }
        String id = Data.newToken();
        String name = String.valueOf(ex.param("filename")).replaceAll("[/\\\\]", "_");
        Files.createDirectories(dir);
        Files.write(dir.resolve(id + "_" + name), java.util.Arrays.copyOfRange(body, start + 4, end));
        ex.json(new JSONObject().put("success", true).put("id", id).put("filename", name));
    }
}
