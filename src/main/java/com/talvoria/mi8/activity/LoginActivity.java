/*
 * Signs a user in through a chain of three requests, then a profile request, and finally opens the
 * main tab screen. A login click on the password tab, or a stored auto-login flag, starts
 * getAccountByEnp. Its callback calls getServerByEsn, whose callback calls loginServer, which on a
 * "Success" status queues the profile request and moves to MainTabActivity. The fields
 * customString, usernameString, passwordString and ucode carry values between these steps, so each
 * must be set before the step that reads it. Toasts go through a Handler so the HttpUtil callbacks
 * can show them, while results land in shared preferences, Mi8AppInfo, Server and a DAO table.
 */
package com.talvoria.mi8.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.talvoria.mi8.R;
import com.talvoria.mi8.database.DAO;
import com.talvoria.mi8.fragment.PhoneLoginFragment;
import com.talvoria.mi8.fragment.PwLoginFragment;
import com.talvoria.mi8.model.Mi8AppInfo;
import com.talvoria.mi8.server.Server;
import com.talvoria.mi8.utils.HttpUtil;
import com.talvoria.mi8.utils.SharedPreferencesUtils;
import com.talvoria.mi8.utils.StatusBarUtil;
import com.talvoria.mi8.utils.StringUtil;
import com.talvoria.mi8.utils.UrlUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Created anew by every showWaiting call; dismissWaiting cancels whichever dialog was created
     * last.
     */
    private ProgressDialog progressDialog;
    private CommonTabLayout commonTabLayout;
    /**
     * Fragment order here matches the tab order in mTabEntities: index 0 is phone login and index
     * 1 is password login, and onClick relies on these indices.
     */
    private ArrayList<Fragment> mFragments;
    private PhoneLoginFragment phoneLoginFragment;
    private PwLoginFragment pwLoginFragment;
    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();


    /**
     * Customer code, account and password of the current attempt. They are filled from shared
     * preferences in onCreate, overwritten from the password fragment on a click, and read later
     * by the network callbacks.
     */
    private String customString;
    private String usernameString;
    private String passwordString;

    /**
     * Account code returned by getAccountByEnp; loginServer puts it into the session URL and the
     * stored profile, so it must be set before that step runs.
     */
    private String ucode;

    public static final int SHOW_MSG = 1;
    /**
     * A no-argument Handler binds to the looper of the thread constructing the activity, so
     * showMsg can be called from network callbacks while the toast appears on that thread;
     * messages with any other what are ignored.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            if(msg.what == SHOW_MSG){
                String showStr = (String) msg.obj;
                Toast.makeText(LoginActivity.this,showStr,Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        StatusBarUtil.setStatusBarFullTransparent(this,false);

        commonTabLayout = (CommonTabLayout)findViewById(R.id.login_tablayout);

        mFragments = new ArrayList<>();
        phoneLoginFragment = new PhoneLoginFragment();
        pwLoginFragment = new PwLoginFragment();
        mFragments.add(phoneLoginFragment);
        mFragments.add(pwLoginFragment);

        mTabEntities.add(new TabEntity("手机号登录",0,0));
        mTabEntities.add(new TabEntity("密码登录",0,0));

        // The fragments are passed with the frame layout id so the tab layout swaps the shown
        // fragment when a tab is picked.
        commonTabLayout.setTabData(mTabEntities,this,R.id.login_framelayout,mFragments);

        // Index 1 is the password tab, so the screen opens on password login.
        commonTabLayout.setCurrentTab(1);

        findViewById(R.id.login_btn).setOnClickListener(this);
        findViewById(R.id.login_register).setOnClickListener(this);

        // Empty strings are the defaults on a first run, so the fragment fields then start blank.
        customString = SharedPreferencesUtils.getInstance().getValue(LoginActivity.this,"custom","");
        usernameString = SharedPreferencesUtils.getInstance().getValue(LoginActivity.this,"username","");
        passwordString = SharedPreferencesUtils.getInstance().getValue(LoginActivity.this,"password","");
        pwLoginFragment.fillTextField(customString,usernameString);
        // With auto-login on, the stored password in passwordString is used without any click, and
        // the chain starts at once with the stored customer code.
        Boolean isAutoLogin = SharedPreferencesUtils.getInstance().getValue(LoginActivity.this,"autoLogin",false);
        if(isAutoLogin) {
            getAccountByEnp(customString);
        }
    }

    /**
     * Tab descriptor for CommonTabLayout; both tabs here pass 0 for the two icons.
     */
    public static class TabEntity implements CustomTabEntity {
        public String title;
        public int selectedIcon;
        public int unSelectedIcon;

        public TabEntity(String title, int selectedIcon, int unSelectedIcon) {
            this.title = title;
            this.selectedIcon = selectedIcon;
            this.unSelectedIcon = unSelectedIcon;
        }

        @Override
        public String getTabTitle() {
            return title;
        }

        @Override
        public int getTabSelectedIcon() {
            return selectedIcon;
        }

        @Override
        public int getTabUnselectedIcon() {
            return unSelectedIcon;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.login_btn:
                // Only the password tab at index 1 starts a login; the customer code read from the
                // fragment is passed on and becomes customString in getAccountByEnp.
                if(commonTabLayout.getCurrentTab() == 0) {

                }else if(commonTabLayout.getCurrentTab() == 1) {
                    if(validatePwData()) {
                        // Account and password are copied into fields before the request because
                        // loginServer, several callbacks later, reads them from there.
                        usernameString = pwLoginFragment.getUsernameString();
                        passwordString = pwLoginFragment.getPwString();
                        getAccountByEnp(pwLoginFragment.getCustomString());
                    }
                    else
                        return;
                }
                break;
            case R.id.login_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            default:break;
        }
    }

    /**
     * First step: looks up the account for a customer code. On success it stores ucode and esn,
     * builds a body with esn and devicecode, and hands it to getServerByEsn. When the success flag
     * is false it shows the server's errorMessage; on bad JSON or a network failure it closes the
     * dialog with a network-error toast.
     */
    private void getAccountByEnp(String enp){

        // Stored so the DAO calls in loginServer key the saved profile by the code actually used.
        customString = enp;

        // The dialog stays up across all later requests; the failure paths and the final profile
        // request close it.
        showWaiting();

        okhttp3.Callback callback = new okhttp3.Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                dismissWaiting();
                showMsg("网络异常，请重试");
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                final String responseText = response.body().string();
                try {
                    JSONObject resJSON = new JSONObject(responseText);
                    if(resJSON.getBoolean("success")){
                        JSONObject dataJSON = resJSON.getJSONObject("data");
                        JSONObject esnJSON = new JSONObject();
                        // ocode is read three times below and written to preferences, Mi8AppInfo
                        // and the next request body.
                        ucode = dataJSON.getString("account");
                        SharedPreferencesUtils.getInstance().setValue(LoginActivity.this,"ucode",ucode);
                        SharedPreferencesUtils.getInstance().setValue(LoginActivity.this,"esn",dataJSON.getString("ocode"));
                        Mi8AppInfo.setEsn(dataJSON.getString("ocode"));
                        esnJSON.put("esn",dataJSON.getString("ocode"));
                        esnJSON.put("devicecode","1234567890");
                        getServerByEsn(esnJSON);
                    }else{
                        dismissWaiting();
                        showMsg(resJSON.getString("errorMessage"));
                        return;
                    }
                }catch (JSONException e){
                    dismissWaiting();
                    showMsg("网络异常，请重试");
                    e.printStackTrace();
                }
            }
        };
        // customString goes into the query string as it is, without URL encoding.
        HttpUtil.sendGetRequest(UrlUtil.getNSServer()+"app/getAccountByEnp?enp="+customString,callback);
    }

    /**
     * Second step: posts the esn body and reads enterprise data. The reply must hold
     * enterpriseInfoEntity, while authInfoEntity is optional.
     */
    private void getServerByEsn(final JSONObject esnJSON){

        okhttp3.Callback callback = new okhttp3.Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                dismissWaiting();
                showMsg("网络异常，请重试");
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                final String responseText = response.body().string();
                try {
                    JSONObject resJSON = new JSONObject(responseText);
                    if(resJSON.has("enterpriseInfoEntity")){
                        JSONObject enterpriseJSON = resJSON.getJSONObject("enterpriseInfoEntity");
                        JSONObject authJSON;
                        if(resJSON.has("authInfoEntity")){
                            authJSON = resJSON.getJSONObject("authInfoEntity");
                        }else{
                            // The fallback gives an empty username, so Mi8AppInfo's name starts
                            // empty until the profile request in loginServer sets it from Cname.
                            authJSON = new JSONObject("{\"username\": \"\",\"cellPhoneNumber\":\"\"}");
                        }
                        JSONObject netcallInfo = new JSONObject(enterpriseJSON.getString("innerNetcallAdr"));
                        String netcallServer = netcallInfo.getString("url") + ":" +
                                netcallInfo.getString("pluginport") + "/" + "netcall";
                        // productAdr is saved under "address"; loginServer later reads this key
                        // back to build the profile URL.
                        SharedPreferencesUtils.getInstance().setValue(LoginActivity.this,"address",enterpriseJSON.getString("productAdr"));
                        SharedPreferencesUtils.getInstance().setValue(LoginActivity.this,"netcallAdr",netcallServer);
                        Mi8AppInfo.setNetcallServer(netcallServer);
                        loginServer(enterpriseJSON.getString("productAdr"),authJSON);
                    }else{
                        dismissWaiting();
                        showMsg("网络异常，请重试");
                        return;
                    }
                }catch (JSONException e){
                    // A malformed reply here closes the dialog without a toast.
                    e.printStackTrace();
                    dismissWaiting();
                }
            }
        };
        HttpUtil.sendPostRequest("http://appserver.example/EnterpriseInfoService/accounts/auth/validateuser",esnJSON,callback);
    }

    /**
     * Third step: opens a session on the product server, the productAdr from getServerByEsn, using
     * ucode, the account and the encoded password, then records tokens and user data.
     */
    private void loginServer(final String server, final JSONObject authJSON){

        // If UTF-8 encoding throws, the raw password is sent instead.
        String pwTem = passwordString;
        try {
            // Base64 的 "+" "/" "=" 在查询串中须百分号编码
            pwTem = URLEncoder.encode(Base64.encodeToString(passwordString.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        okhttp3.Callback callback = new okhttp3.Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                dismissWaiting();
                showMsg("网络异常，请重试");
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                String responseText = response.body().string();
                try {
                    // Wrapper saved in the DAO, shaped as isSuccess true plus userInfo holding the
                    // session reply with the fields added below.
                    JSONObject userInfoGet = new JSONObject();
                    userInfoGet.put("isSuccess",true);
                    JSONObject dataJSON = new JSONObject(responseText);
                    // On "UnSuccess" the dialog closes and errmsg is shown; toNextActivity runs
                    // only when status is exactly "Success".
                    if (dataJSON.has("status")) {
                        if ("UnSuccess".equals(dataJSON.getString("status"))) {
                            dismissWaiting();
                            showMsg(dataJSON.getString("errmsg"));
                        }
                    }

                    // Each getString here throws JSONException if its key is missing, which ends
                    // in the catch that closes the dialog.
                    Server.setAccesstoken(dataJSON.getString("accesstoken"));
                    Server.setRefreshtoken(dataJSON.getString("refreshtoken"));
                    Mi8AppInfo.setAccesstoken(dataJSON.getString("accesstoken"));
                    Mi8AppInfo.setRefreshtoken(dataJSON.getString("refreshtoken"));
                    Mi8AppInfo.setLogid(usernameString);
                    Mi8AppInfo.setServer(server);
                    Mi8AppInfo.setSqlName(ucode);
                    Mi8AppInfo.setName(authJSON.getString("username"));
                    Mi8AppInfo.setOrgId(dataJSON.getString("orgid"));
                    Mi8AppInfo.setUserId(dataJSON.getString("userid"));
                    Mi8AppInfo.setOcode(dataJSON.getString("ocode"));
                    Mi8AppInfo.setOname(dataJSON.getString("oname"));
                    Mi8AppInfo.setAppKey("YOUR_APP_KEY");
                    Mi8AppInfo.setAppSecret("YOUR_APP_SECRET");

                    // These additions make the stored userInfo carry the login id, product,
                    // server, sqlName and camel-case copies of orgid and userid.
                    dataJSON.put("logid",usernameString);
                    dataJSON.put("product","mi8");
                    dataJSON.put("server",server);
                    dataJSON.put("sqlName",ucode);
                    dataJSON.put("name",authJSON.getString("username"));
                    dataJSON.put("orgId",dataJSON.getString("orgid"));
                    dataJSON.put("userId",dataJSON.getString("userid"));
                    String timestamp = "" + System.currentTimeMillis();
                    String strTem = server + "/" + "mi8" + "/" + timestamp + "YOUR_APP_KEY" + "YOUR_APP_SECRET";
                    String signTem = StringUtil.md5(strTem.toLowerCase());

                    JSONObject appInfo = new JSONObject();
                    // DbName is "NG" prefixed to ucode. The empty fields are sent empty, and the
                    // whole object is stored Base64-encoded with NO_WRAP in both dataJSON and
                    // Mi8AppInfo.
                    appInfo.put("DbName", "NG" + ucode);
                    appInfo.put("OrgId", dataJSON.getString("orgid"));
                    appInfo.put("OCode", "");
                    appInfo.put("OrgName", "");
                    appInfo.put("UserId", dataJSON.getString("userid"));
                    appInfo.put("UserKey", "");
                    appInfo.put("UserName", "");
                    appInfo.put("TokenKey", "");
                    appInfo.put("AppKey", "YOUR_APP_KEY");
                    appInfo.put("AppSecret", "YOUR_APP_SECRET");
                    appInfo.put("DbServerName", "");
                    appInfo.put("SessionKey", "");
                    dataJSON.put("Sign",signTem+ "," + server + "/"+ "mi8" + "/" + "," + timestamp + "," + "YOUR_APP_KEY");
                    dataJSON.put("AppInfo",Base64.encodeToString(appInfo.toString().getBytes(),Base64.NO_WRAP));
                    Mi8AppInfo.setAppInfo_http(Base64.encodeToString(appInfo.toString().getBytes(),Base64.NO_WRAP));
                    Mi8AppInfo.setSign(signTem+ "," + server + "/"+ "mi8" + "/" + "," + timestamp + "," + "YOUR_APP_KEY");
                    userInfoGet.put("userInfo",dataJSON);

                    // Upsert keyed on customer code plus account, so a later login by the same
                    // user replaces the stored row.
                    DAO dao = new DAO(LoginActivity.this);

                    if(dao.isUserinfoExisted(customString,usernameString)){
                        dao.updateToUserinfo(customString,usernameString,userInfoGet.toString());
                    }
                    else{
                        dao.addToUserinfo(customString,usernameString,userInfoGet.toString());
                    }


                    // Reads back the value saved under "address" in getServerByEsn.
                    String address = SharedPreferencesUtils.getInstance().getValue(LoginActivity.this,"address","");
                    // 本次登录返回的 cookie，与下面保存的相同
                    String cookie = response.header("Set-Cookie", "").split(";")[0];
                    // Sent after the DAO write so that queryUserinfo in the callback finds the row
                    // it updates; this callback closes the dialog on both failure and response.
                    HttpUtil.sendGetRequestWithCookie(LoginActivity.this,address + "/rest/api/hr/PerInfo/GetPerInfo?userId="+dataJSON.getString("userid"), cookie, new okhttp3.Callback() {
                        //主要用于修改姓名和手机号
                        @Override
                        public void onFailure(@NotNull Call call, @NotNull IOException e) {
                            dismissWaiting();
                        }

                        @Override
                        public void onResponse(@NotNull Call call, @NotNull Response response) throws IOException {
                            dismissWaiting();
                            final String responseText = response.body().string();
                            try {
                                JSONObject userInfoJSON = new JSONObject(responseText);
                                JSONObject dataJSON = userInfoJSON.getJSONObject("Data");
                                DAO dao = new DAO(LoginActivity.this);
                                // The stored row is re-read and only phone and name are patched,
                                // so the other fields written above survive.
                                String userBeforeChanged = dao.queryUserinfo(customString,usernameString);
                                JSONObject userInfoGet = new JSONObject(userBeforeChanged);

                                JSONObject userInfo = userInfoGet.getJSONObject("userInfo");
                                userInfo.put("phone",dataJSON.getString("Mobile"));
                                Mi8AppInfo.setPhone(dataJSON.getString("Mobile"));
                                userInfo.put("name",dataJSON.getString("Cname"));
                                Mi8AppInfo.setName(dataJSON.getString("Cname"));

                                dao.updateToUserinfo(customString,usernameString,userInfoGet.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                showMsg("网络异常，请重试");
                            }
                        }
                    });

                    // Only an exact "Success" status finishes the login; with any other or missing
                    // status, the dialog is left for the profile request to close.
                    if (dataJSON.has("status")) {
                        if ("Success".equals(dataJSON.getString("status"))) {

                            // Shadows the outer pwTem; for the cookie URL the password is encoded
                            // with Base64.DEFAULT and is not URL-encoded.
                            String pwTem = passwordString;
                            try {
                                pwTem = Base64.encodeToString(passwordString.getBytes("UTF-8"), Base64.DEFAULT);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            // Puts the session's Set-Cookie value into the WebView cookie store
                            // for the session URL, so WebView requests to that host can send it.
                            CookieManager.getInstance().setCookie(server + "/rest/api/kernelSessionNew?"
                                    + "ucode=" + ucode + "&loginid="+usernameString+"&isapp=1&devicename=1234567890&pwd="+pwTem, response.header("Set-Cookie"));

                            // Credentials are saved only when auto-login was off, so an auto-login
                            // run does not rewrite them.
                            Boolean isAutoLogin = SharedPreferencesUtils.getInstance().getValue(LoginActivity.this,"autoLogin",false);
                            if(!isAutoLogin) {
                                SharedPreferencesUtils.getInstance().savePassword(LoginActivity.this,
                                        pwLoginFragment.getCustomString(),usernameString,passwordString,true);
                            }

                            // For example, "SID=abc; Path=/" becomes "SID=abc"; a missing header
                            // gives an empty string, and that is what gets saved.
                            String cookieTem = response.header("Set-Cookie");
                            if(cookieTem != null){
                                // keep only the first name=value pair of the cookie
                                int cookieEnd = cookieTem.indexOf(";");
                                if(cookieEnd >= 0)
                                    cookieTem = cookieTem.substring(0,cookieEnd);
                                if(cookieTem.equals(""))
                                    cookieTem = "";
                            }else{
                                cookieTem = "";
                            }

                            SharedPreferencesUtils.getInstance().setValue(LoginActivity.this,"cookie",cookieTem);

                            // Runs right after the profile request is queued, without waiting for
                            // its reply.
                            toNextActivity();
                        }
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                    dismissWaiting();
                }
            }
        };
        HttpUtil.sendGetRequest(server + "/rest/api/kernelSessionNew?"
                + "ucode=" + ucode + "&loginid="+usernameString+"&isapp=1&devicename=1234567890&pwd="+pwTem,callback);
    }

    /**
     * Callable from any thread; the toast shows when the handler processes the message.
     */
    private void showMsg(String showStr){
        Message message = new Message();
        message.what = SHOW_MSG;
        message.obj = showStr;
        handler.sendMessage(message);
    }

    /**
     * Checks the customer code first, then the account; the password is not checked, so an empty
     * password still proceeds.
     */
    private boolean validatePwData(){
        if (TextUtils.isEmpty(pwLoginFragment.getCustomString())){
            showMsg("请先输入客户号");
            return false;
        }else if (TextUtils.isEmpty(pwLoginFragment.getUsernameString())){
            showMsg("请先输入账号");
            return false;
        }
        return true;
    }

    /**
     * finish is called before the new activity starts, so the login screen does not stay on the
     * back stack.
     */
    private void toNextActivity() {
        finish();
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, MainTabActivity.class);
        startActivity(intent);
    }

    private void showWaiting(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("登录中...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }


    /**
     * Requires showWaiting to have run at least once, since progressDialog is only assigned there.
     */
    private void dismissWaiting(){
        progressDialog.cancel();
    }
}
