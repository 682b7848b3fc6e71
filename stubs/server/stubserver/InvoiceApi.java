/*
 * Part of the replacement server (see StubServer): the invoice services. On the product server the base-info
 * lists (attachment/baseinfo/Get), InvoiceDetail and gfi/invoice/Post (attachment upload/delete and invoice
 * save); on the verification server (invoicesync.example / invoice-sync.example, port 8088) GetTrueResult,
 * which looks the invoice up among the issued invoices. Data from invoice.json; uploads and saved invoices are
 * kept in memory.
 */
package stubserver;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class InvoiceApi {
    /** attachment id -> {name, size} */
    private static final Map<String, JSONObject> ATTACHMENTS = new ConcurrentHashMap<>();
    /** attachment id -> file bytes */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /** saved invoice id -> {ocode, guid, main, detail} */
    private static final Map<String, JSONObject> SAVED = new ConcurrentHashMap<>();

    private InvoiceApi() {
    }

    static void register() {
        StubServer.route("/rest/api/attachment/baseinfo/Get", InvoiceApi::baseInfo);
        StubServer.route("/rest/api/InvoiceDetail", InvoiceApi::invoiceDetail);
        StubServer.route("/rest/api/gfi/invoice/Post", InvoiceApi::post);
        StubServer.route("/InvoBillApi/GetTrueResult", InvoiceApi::trueResult);
    }

    private static JSONObject enterprise(JSONObject user) throws JSONException {
        return Data.json("invoice.json").getJSONObject("enterprises").optJSONObject(user.getString("ocode"));
    }

    /** The lists are paged (pagenum from 0, pagesize) and filtered by the search text and the action's own keys. */
    private static void baseInfo(Exchange ex) throws Exception {
        JSONObject user = Data.session(ex);
        if (user == null) {
            ex.json(401, new JSONObject().put("success", "false").put("msg", "令牌无效"));
            return;
        }
        JSONObject enterprise = enterprise(user);
        String action = String.valueOf(ex.param("action"));
        // For defaulttaxno the enterprise must have an "orgs" list; any other action name is
        // itself the key of the list to page, so an unknown action answers "不支持的操作".
        if (enterprise == null || !enterprise.has("defaulttaxno".equals(action) ? "orgs" : action)) {
            ex.json(new JSONObject().put("success", "false").put("msg", "不支持的操作：" + action));
            return;
        }
        if ("defaulttaxno".equals(action)) {
            // 空税号为默认组织（第一个），否则按税号找本企业的组织
            String taxno = ex.param("taxno") == null ? "" : ex.param("taxno");
            JSONArray orgs = enterprise.getJSONArray("orgs");
            JSONArray rows = new JSONArray();
            for (int i = 0; i < orgs.length(); i++) {
                // An empty taxno keeps only the first org; otherwise every org with that tax
                // number is kept, so two orgs sharing one give two rows.
                if (taxno.isEmpty() ? i == 0 : taxno.equals(orgs.getJSONObject(i).getString("taxno"))) {
                    rows.put(orgs.getJSONObject(i));
                }
            }
            ex.json(new JSONObject().put("success", "true").put("type", enterprise.getString("type")).put("rows", rows));
            return;
        }
        String filter = ex.param("filter") == null ? "" : ex.param("filter").toLowerCase();
        String flag = ex.param("flag");
        String taxno = ex.param("taxno");
        String taxrate = ex.param("taxrate");
        JSONArray all = enterprise.getJSONArray(action);
        JSONArray matched = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            if (flag != null && row.has("flag") && !flag.equals(row.getString("flag"))) {
                continue;
            }
            if (taxno != null && !taxno.isEmpty() && row.has("taxno") && !taxno.equals(row.getString("taxno"))) {
                continue;
            }
            // Tax rates compare as numbers, so "0.13" matches "0.130"; a taxrate of "0" turns this
            // filter off.
            if (taxrate != null && row.has("taxrate") && !"0".equals(taxrate)
                    && new BigDecimal(taxrate).compareTo(new BigDecimal(row.getString("taxrate"))) != 0) {
                continue;
            }
            if (!filter.isEmpty() && !contains(row, filter)) {
                continue;
            }
            matched.put(row);
        }
        int pagesize = ex.param("pagesize") == null ? 15 : Integer.parseInt(ex.param("pagesize"));
        int pagenum = ex.param("pagenum") == null || ex.param("pagenum").isEmpty() ? 0 : Integer.parseInt(ex.param("pagenum"));
        JSONArray rows = new JSONArray();
        // Example: pagesize 15 and pagenum 1 give matches 15 to 29, fewer on the last page and
        // none past the end.
        for (int i = pagenum * pagesize; i < Math.min(matched.length(), (pagenum + 1) * pagesize); i++) {
            rows.put(matched.get(i));
        }
        ex.json(new JSONObject().put("success", "true").put("total", matched.length()).put("rows", rows));
    }

    private static boolean contains(JSONObject row, String filter) throws JSONException {
        for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
            if (row.get(keys.next()).toString().toLowerCase().contains(filter)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject issued(String code, String no) throws JSONException {
        JSONArray issued = Data.json("invoice.json").getJSONArray("issued");
        for (int i = 0; i < issued.length(); i++) {
            JSONObject invoice = issued.getJSONObject(i);
            if (invoice.getString("fpdm").equals(code) && invoice.getString("fphm").equals(no)) {
                return invoice;
            }
        }
        return null;
    }

    /** Amounts, tax and both parties of an issued invoice, by code and number. */
    private static void invoiceDetail(Exchange ex) throws Exception {
        if (Data.session(ex) == null) {
            ex.json(401, new JSONObject().put("status", "UnSuccess").put("msg", "令牌无效"));
            return;
        }
        JSONObject invoice = issued(ex.param("invo_code"), ex.param("invo_no"));
        if (invoice == null) {
            ex.json(new JSONObject().put("status", "UnSuccess").put("msg", "发票不存在").put("rst", new JSONArray()));
            return;
        }
        ex.json(new JSONObject().put("status", "Success").put("rst", new JSONArray().put(new JSONObject()
                .put("taxes", invoice.getString("se")).put("havemoney", invoice.getString("hjje"))
                .put("own_comptax", invoice.getString("gfsh")).put("own_compname", invoice.getString("gfmc"))
                .put("sell_comptax", invoice.getString("xfsh")).put("sell_compname", invoice.getString("xfmc")))));
    }

    /**
     * Verification: the company must be known, the invoice issued with this date (yyyy-MM-dd or yyyyMMdd), and
     * the amount before tax (special invoice, type 01) or the check code, whole or its last six digits (others),
     * must agree.
     */
    private static void trueResult(Exchange ex) throws Exception {
        String companyNo = ex.form("companyNo");
        if (companyNo == null || !Data.json("invoice.json").getJSONObject("enterprises").has(companyNo)) {
            ex.json(new JSONObject().put("success", false).put("subMessage", "企业未开通发票查验服务"));
            return;
        }
        JSONObject invoice = issued(ex.form("invoCode"), ex.form("invoNo"));
        String date = ex.form("inDate") == null ? "" : ex.form("inDate").replace("-", "");
        String reason = null;
        if (invoice == null) {
            reason = "查无此票";
        } else if (!invoice.getString("kprq").equals(date)) {
            reason = "开票日期不一致";
        } else if ("01".equals(invoice.getString("fpzl"))) {
            if (!sameAmount(ex.form("Amount"), invoice.getString("je"))) {
                reason = "开票金额不一致";
            }
        } else {
            // the scanner sends the last six digits, the photo flow the whole code read by OCR
            String jym = invoice.getString("jym");
            String checkCode = String.valueOf(ex.form("checkCode"));
            // The check code passes when it equals the whole jym or its last six characters; a jym
            // shorter than six characters makes substring throw.
            if (!(jym.substring(jym.length() - 6).equals(checkCode) || jym.equals(checkCode))) {
                reason = "校验码不一致";
            }
        }
        if (reason != null) {
            ex.json(new JSONObject().put("success", false).put("subMessage", reason));
            return;
        }
        JSONObject data = new JSONObject(invoice.toString());
        data.remove("jym");
        ex.json(new JSONObject().put("success", true).put("data", data));
    }

    private static boolean sameAmount(String a, String b) {
        try {
            return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim())) == 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static void post(Exchange ex) throws Exception {
        if ("savefapiaoattach".equals(ex.param("action"))) {
            saveAttach(ex);
            return;
        }
        JSONObject user = Data.session(ex);
        if (user == null) {
            ex.json(401, new JSONObject().put("status", "error").put("msg", "令牌无效").put("errmsg", "令牌无效"));
            return;
        }
        String action = ex.form("action");
        if ("delattach".equals(action)) {
            String id = String.valueOf(ex.form("id"));
            JSONObject attachment = ATTACHMENTS.get(id);
            if (attachment == null) {
                ex.json(new JSONObject().put("status", "error").put("msg", "附件不存在"));
                return;
            }
            ATTACHMENTS.remove(id);
            FILES.remove(id);
            ex.json(new JSONObject().put("status", "success"));
        } else if ("getfapiao".equals(action)) {
            saveInvoice(ex, user);
        } else {
            ex.json(new JSONObject().put("status", "error").put("msg", "不支持的操作").put("errmsg", "不支持的操作"));
        }
    }

    /** The multipart body's part "file" (the app sends no access token here, only the session cookie). */
    private static void saveAttach(Exchange ex) throws Exception {
        boolean loggedIn = Data.cookieSession(ex) != null;
        Matcher boundary = Pattern.compile("boundary=([^;]+)").matcher(String.valueOf(ex.header("Content-Type")));
        if (!loggedIn || !boundary.find()) {
            ex.json(new JSONObject().put("status", "error").put("msg", loggedIn ? "不是文件上传" : "未登录"));
            return;
        }
        byte[] body = ex.body();
        // ISO-8859-1 maps each byte to one char and back, so the file bytes survive the split on
        // the boundary unchanged; only the part headers are re-read as UTF-8 for the filename.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.group(1).trim();
        for (String part : text.split(Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = new String(part.substring(0, headerEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"file\";\\s*filename=\"([^\"]*)\"").matcher(headers);
            if (!name.find()) {
                continue;
            }
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            byte[] file = content.getBytes(StandardCharsets.ISO_8859_1);
            // An empty file part ends the search and answers "没有文件", even if a later part holds a
            // file.
            if (file.length == 0) {
                break;
            }
            String id = Data.newToken();
            FILES.put(id, file);
            ATTACHMENTS.put(id, new JSONObject().put("name", name.group(1)).put("size", file.length));
            ex.json(new JSONObject().put("status", "success").put("id", id));
            return;
        }
        ex.json(new JSONObject().put("status", "error").put("msg", "没有文件"));
    }

    /** Checks the payload the check form sends, then keeps it. */
    private static void saveInvoice(Exchange ex, JSONObject user) throws Exception {
        String guid = ex.form("guid") == null ? "" : ex.form("guid");
        JSONObject main;
        JSONArray detail;
        try {
            JSONObject json = new JSONObject(String.valueOf(ex.form("json")));
            main = json.getJSONObject("main");
            detail = json.getJSONArray("detail");
        } catch (JSONException e) {
            ex.json(new JSONObject().put("status", "error").put("errmsg", "发票数据格式错误"));
            return;
        }
        String error = null;
        for (String key : new String[]{"invoicecode", "invoiceno", "billdate", "transactor", "inputtype", "year", "invoicemon"}) {
            if (main.optString(key).isEmpty()) {
                error = "缺少" + key;
                break;
            }
        }
        if (error == null && !main.getString("billdate").matches("\\d{4}-\\d{2}-\\d{2}")) {
            error = "开票日期格式错误";
        }
        if (error == null) {
            try {
                BigDecimal amount = new BigDecimal(main.getString("totalamount"));
                BigDecimal tax = new BigDecimal(main.getString("totaltax"));
                // Example: totalamount 100.00 plus totaltax 13.00 must equal totalat 113, compared
                // by value; the detail amounts must then add up to 100.
                if (amount.add(tax).compareTo(new BigDecimal(main.getString("totalat"))) != 0) {
                    error = "金额加税额不等于价税合计";
                } else if (detail.length() > 0) {
                    BigDecimal sum = BigDecimal.ZERO;
                    for (int i = 0; i < detail.length(); i++) {
                        String money = detail.getJSONObject(i).optString("amount");
                        sum = sum.add(money.isEmpty() ? BigDecimal.ZERO : new BigDecimal(money));
                    }
                    if (sum.compareTo(amount) != 0) {
                        error = "明细金额之和不等于金额合计";
                    }
                }
            } catch (RuntimeException | JSONException e) {
                error = "金额格式错误";
            }
        }
        // An empty guid means no attachment; a non-empty one must name an upload still held, not
        // one already removed by delattach.
        if (error == null && !guid.isEmpty() && !ATTACHMENTS.containsKey(guid)) {
            error = "附件不存在";
        }
        if (error != null) {
            ex.json(new JSONObject().put("status", "error").put("errmsg", error));
            return;
        }
        String id = Data.newToken();
        SAVED.put(id, new JSONObject().put("ocode", user.getString("ocode")).put("guid", guid).put("main", main).put("detail", detail));
        ex.json(new JSONObject().put("status", "success").put("id", id));
    }
}
