/*
 * Part of the replacement server (see StubServer): the home tab. The NS server's package list and package
 * detail from packages.json, and the product server's function rights of each user from rights.json.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeApi {
    private HomeApi() {
    }

    static void register() {
        StubServer.route("/api/app/GetPackageList", HomeApi::packageList);
        StubServer.route("/api/app/GetPackageDetail", HomeApi::packageDetail);
        StubServer.route("/rest/api/DMC/UserRightsApi/GetHasRights", HomeApi::hasRights);
    }

    private static void packageList(Exchange ex) throws Exception {
        JSONArray packages = Data.json("packages.json").getJSONArray("packages");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < packages.length(); i++) {
            JSONObject p = packages.getJSONObject(i);
            rows.put(new JSONObject().put("id", p.getString("id")).put("packageName", p.getString("packageName"))
                    .put("brief", p.getString("brief")));
        }
        ex.json(new JSONObject().put("success", true).put("total", rows.length()).put("rows", rows));
    }

    private static void packageDetail(Exchange ex) throws Exception {
        JSONArray packages = Data.json("packages.json").getJSONArray("packages");
        for (int i = 0; i < packages.length(); i++) {
            JSONObject p = packages.getJSONObject(i);
            if (p.getString("id").equals(ex.param("packageId"))) {
                JSONArray detail = new JSONArray();
                JSONArray modules = p.getJSONArray("modules");
                for (int j = 0; j < modules.length(); j++) {
                    detail.put(new JSONObject().put("main", modules.getJSONObject(j)));
                }
                ex.json(new JSONObject().put("success", true).put("data", new JSONObject()
                        .put("main", new JSONObject().put("unitPrice", p.getString("unitPrice")).put("brief", p.getString("brief")))
                        .put("detail", detail)));
                return;
            }
        }
        ex.json(new JSONObject().put("success", false).put("errorMessage", "套餐不存在"));
    }

    /** Each asked key maps to "true" when rights.json grants it to the user, else "false". */
    private static void hasRights(Exchange ex) throws Exception {
        if (Data.session(ex) == null) {
            ex.json(401, new JSONObject().put("Msg", "令牌无效"));
            return;
        }
        JSONArray granted = Data.json("rights.json").optJSONArray(String.valueOf(ex.param("userId")));
        JSONArray keys = new JSONArray(String.valueOf(ex.param("jsonRightKeys")));
        JSONObject answer = new JSONObject();
        for (int i = 0; i < keys.length(); i++) {
            boolean has = false;
            for (int j = 0; granted != null && j < granted.length(); j++) {
                // Keys and grants compare as longs, so a JSON 5 and a "5" both match; a user
                // missing from rights.json gets "false" for every key, while a non-numeric key
                // makes getLong throw once the user has grants.
                has |= granted.getLong(j) == keys.getLong(i);
            }
            answer.put(keys.get(i).toString(), has ? "true" : "false");
        }
        ex.json(answer);
    }
}
