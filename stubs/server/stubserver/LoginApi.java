/*
 * Part of the replacement server (see StubServer): the login chain. The NS server's account lookup, the app
 * server's enterprise lookup, the product server's kernelSessionNew and GetPerInfo, from accounts.json and
 * people.json.
 */
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LoginApi {
    private LoginApi() {
    }

    static void register() {
        StubServer.route("/api/app/getAccountByEnp", LoginApi::accountByEnp);
        StubServer.route("/EnterpriseInfoService/accounts/auth/validateuser", LoginApi::validateUser);
        StubServer.route("/rest/api/kernelSessionNew", LoginApi::kernelSession);
        StubServer.route("/rest/api/hr/PerInfo/GetPerInfo", LoginApi::perInfo);
    }

    private static void accountByEnp(Exchange ex) throws Exception {
        JSONObject enterprise = Data.json("accounts.json").getJSONObject("enterprises").optJSONObject(String.valueOf(ex.param("enp")));
        if (enterprise == null) {
            ex.json(new JSONObject().put("success", false).put("errorMessage", "客户号不存在"));
            return;
        }
        ex.json(new JSONObject().put("success", true).put("data", new JSONObject()
                .put("account", enterprise.getString("account")).put("ocode", enterprise.getString("ocode"))));
    }

    private static void validateUser(Exchange ex) throws Exception {
        String esn = ex.form("esn");
        JSONObject enterprises = Data.json("accounts.json").getJSONObject("enterprises");
        for (Iterator<String> keys = enterprises.keys(); keys.hasNext(); ) {
            JSONObject enterprise = enterprises.getJSONObject(keys.next());
            // The esn is matched against each enterprise's ocode, not its key, and the first match
            // wins.
            if (enterprise.getString("ocode").equals(esn)) {
                ex.json(new JSONObject()
                        .put("enterpriseInfoEntity", new JSONObject()
                                .put("productAdr", enterprise.getString("productAdr"))
                                .put("innerNetcallAdr", enterprise.getJSONObject("netcall").toString()))
                        .put("authInfoEntity", new JSONObject()
                                .put("username", enterprise.getString("name")).put("cellPhoneNumber", "")));
                return;
            }
        }
        ex.json(new JSONObject().put("error", "unknown esn"));
    }

    /** The account and password (Base64, percent-decoded as a query value: a "+" reads as a space) must match a user of accounts.json. */
    private static void kernelSession(Exchange ex) throws Exception {
        String ucode = ex.param("ucode");
        String loginid = ex.param("loginid");
        String password;
        try {
            password = new String(Base64.getDecoder().decode(URLDecoder.decode(String.valueOf(ex.rawParam("pwd")), "UTF-8")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // Bad Base64 leaves password null, which equals no stored password, so the answer is
            // the same as for a wrong password.
            password = null;
        }
        JSONObject user = findUser(ucode, loginid);
        if (user == null || !user.getString("password").equals(password)) {
            ex.json(new JSONObject().put("status", "UnSuccess").put("errmsg", "用户名或密码错误"));
            return;
        }
        // One login opens two sessions for the user: the cookie serves the attachment upload, and
        // the access token serves the other calls checked through Data.session.
        ex.http.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + Data.openCookie(user) + "; Path=/; HttpOnly");
        ex.json(new JSONObject().put("status", "Success")
                .put("accesstoken", Data.openSession(user)).put("refreshtoken", Data.newToken())
                .put("orgid", user.getString("orgid")).put("userid", user.getString("userid"))
                .put("ocode", user.getString("ocode")).put("oname", user.getString("oname")));
    }

    static JSONObject findUser(String ucode, String loginid) throws JSONException {
        JSONArray users = Data.json("accounts.json").getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("ucode").equals(ucode) && user.getString("loginid").equals(loginid)) {
                return user;
            }
        }
        return null;
    }

    private static void perInfo(Exchange ex) throws Exception {
        if (Data.session(ex) == null) {
            ex.json(401, new JSONObject().put("Msg", "令牌无效"));
            return;
        }
        JSONObject person = Data.json("people.json").optJSONObject(String.valueOf(ex.param("userId")));
        if (person == null) {
            ex.json(new JSONObject().put("IsError", true).put("Msg", "人员不存在"));
            return;
        }
        ex.json(new JSONObject().put("IsError", false).put("Data", person));
    }
}
