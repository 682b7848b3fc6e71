/*
 * Part of the replacement server (see StubServer): the product server's report API. The metope (report
 * category) list, the reports of one metope, the chart pages of one report and the chart pages themselves,
 * from reports.json. Each call needs a session token, as the product server's other calls do.
 */
package stubserver;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReportApi {
    private ReportApi() {
    }

    static void register() {
        StubServer.route("/rest/api/EPM/EPMMetopeApi/GetMetopeList", ReportApi::metopeList);
        StubServer.route("/rest/api/EPM/EPMMetopeApi/GetViewListInMetope", ReportApi::viewList);
        StubServer.route("/rest/api/EPM/EPMMetopeApi/PostAndConfigureBiHtml_Obj", ReportApi::biHtml);
        StubServer.route("/bi/chart.html", ReportApi::chartPage);
    }

    private static boolean refused(Exchange ex) throws Exception {
        if (Data.session(ex) == null) {
            ex.json(401, new JSONObject().put("Msg", "令牌无效"));
            return true;
        }
        return false;
    }

    private static void metopeList(Exchange ex) throws Exception {
        if (refused(ex)) {
            return;
        }
        ex.json(new JSONObject().put("Record", Data.json("reports.json").getJSONObject("metopes")));
    }

    /** An empty metopeId lists every report; an unknown one is refused. */
    private static void viewList(Exchange ex) throws Exception {
        if (refused(ex)) {
            return;
        }
        JSONObject reports = Data.json("reports.json");
        String metopeId = ex.param("metopeId") == null ? "" : ex.param("metopeId");
        if (!metopeId.isEmpty() && !reports.getJSONObject("metopes").has(metopeId)) {
            ex.json(new JSONObject().put("IsError", true).put("Msg", "报表分类不存在"));
            return;
        }
        JSONArray views = reports.getJSONArray("views");
        JSONArray record = new JSONArray();
        for (int i = 0; i < views.length(); i++) {
            if (metopeId.isEmpty() || metopeId.equals(views.getJSONObject(i).getString("MetopeId"))) {
                record.put(views.getJSONObject(i));
            }
        }
        ex.json(new JSONObject().put("IsError", false).put("Record", record));
    }

    /** Form calc_id (the report's RepCode) and calc_type=report: one chart page url per chart of the report. */
    private static void biHtml(Exchange ex) throws Exception {
        if (refused(ex)) {
            return;
        }
        String calcId = ex.form("calc_id");
        JSONArray charts = Data.json("reports.json").getJSONObject("charts").optJSONArray(String.valueOf(calcId));
        if (charts == null || !"report".equals(ex.form("calc_type"))) {
            ex.json(new JSONObject().put("IsError", true).put("Msg", "报表不存在"));
            return;
        }
        JSONArray record = new JSONArray();
        for (int i = 0; i < charts.length(); i++) {
            record.put(new JSONObject().put("htmlurl",
                    "http://" + ex.header("Host") + "/bi/chart.html?calc_id=" + calcId + "&page=" + i));
        }
        ex.json(new JSONObject().put("IsError", false).put("Msg", new JSONObject().put("Record", record)));
    }

    /** One chart as an HTML page: its title and a bar per value. */
    private static void chartPage(Exchange ex) throws Exception {
        JSONArray charts = Data.json("reports.json").getJSONObject("charts").optJSONArray(String.valueOf(ex.param("calc_id")));
        int page;
        try {
            page = Integer.parseInt(String.valueOf(ex.param("page")));
        } catch (NumberFormatException e) {
            page = -1;
        }
        if (charts == null || page < 0 || page >= charts.length()) {
            ex.send(404, "text/plain;charset=utf-8", "no such chart".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JSONObject chart = charts.getJSONObject(page);
        JSONArray labels = chart.getJSONArray("labels");
        JSONArray values = chart.getJSONArray("values");
        double max = 1;
        for (int i = 0; i < values.length(); i++) {
            max = Math.max(max, values.getDouble(i));
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(chart.getString("title")).append("</title></head><body><h3>").append(chart.getString("title"))
                .append("（").append(chart.getString("unit")).append("）</h3>");
        for (int i = 0; i < labels.length(); i++) {
            html.append("<div>").append(labels.getString(i)).append(" <span style=\"display:inline-block;background:#1E88E5;width:")
                    .append(Math.round(values.getDouble(i) * 200 / max)).append("px\">&nbsp;</span> ")
                    .append(values.get(i)).append("</div>");
        }
        ex.send(200, "text/html;charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }
}
