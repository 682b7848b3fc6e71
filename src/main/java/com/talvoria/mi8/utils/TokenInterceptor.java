package com.talvoria.mi8.utils;

import android.content.Context;
import android.util.Base64;

import com.talvoria.mi8.MyApplication;
import com.talvoria.mi8.server.Server;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 令牌失效（401）时用保存的账号重新调用 kernelSessionNew，保存新的令牌和 cookie，并重试一次原请求
 */
public class TokenInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        if (response.code() != HttpURLConnection.HTTP_UNAUTHORIZED) {
            return response;
        }
        Context context = MyApplication.getAppContext();
        SharedPreferencesUtils sp = SharedPreferencesUtils.getInstance();
        String password = sp.getValue(context, "password", "");
        String url = sp.getValue(context, "address", "") + "/rest/api/kernelSessionNew?"
                + "ucode=" + sp.getValue(context, "ucode", "") + "&loginid=" + sp.getValue(context, "username", "")
                + "&isapp=1&devicename=1234567890&pwd=" + URLEncoder.encode(Base64.encodeToString(password.getBytes("UTF-8"), Base64.NO_WRAP), "UTF-8");
        String cookie;
        try (Response login = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            JSONObject dataJSON = new JSONObject(login.body().string());
            if (!"Success".equals(dataJSON.optString("status"))) {
                return response;
            }
            Server.setAccesstoken(dataJSON.getString("accesstoken"));
            Server.setRefreshtoken(dataJSON.getString("refreshtoken"));
            cookie = login.header("Set-Cookie", "");
            if (cookie.contains(";")) {
                cookie = cookie.substring(0, cookie.indexOf(";"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return response;
        }
        sp.setValue(context, "cookie", cookie);
        response.close();
        Request.Builder retry = request.newBuilder().header("Authorization", Server.getAccesstoken());
        if (request.header("Cookie") != null) {
            retry.header("Cookie", cookie);
        }
        return chain.proceed(retry.build());
    }
}
