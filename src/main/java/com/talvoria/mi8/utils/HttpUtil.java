/*
 * Builds OkHttp GET and form POST requests and enqueues them, so each Callback runs on OkHttp's
 * background thread, not the caller's. Every method first checks whether the URL contains
 * "kernelSessionNew". Such URLs get a client without TokenInterceptor and no Authorization header;
 * other URLs carry Server.getAccesstoken() in that header when it is non-empty. The cookie
 * variants also add Cookie, AppInfo and Sign headers.
 */
package com.talvoria.mi8.utils;

import android.content.Context;

import com.talvoria.mi8.database.DAO;
import com.talvoria.mi8.server.Server;

import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HttpUtils的封装类
 */
public class HttpUtil {

    //封装的get请求
    public static void sendGetRequest(String url, Callback callback){
        Boolean isToken = false;

        if (url.contains("kernelSessionNew")) {
            isToken = true;
        }
        // Each call builds its own OkHttpClient, so calls share no connection pool or dispatcher
        // with each other.
        OkHttpClient mOkHttpClient = HttpUtil.createOkHttpClient(isToken);
        Request.Builder builder = new Request.Builder();
        if(!isToken && Server.getAccesstoken() != null && Server.getAccesstoken().length()>0) {
            builder.addHeader("Authorization", Server.getAccesstoken());
        }

        final Request request = builder
                .url(url)
                .method("GET", null)
                .build();

        // enqueue returns at once; the Callback runs on an OkHttp worker thread, so UI changes
        // there must be posted to the main thread.
        Call call = mOkHttpClient.newCall(request);
        //同步调用会阻塞主线程,这边在子线程进行
        call.enqueue(callback);
    }

    public static void sendGetRequestWithCookie(Context context, String url, String cookie, Callback callback){
        Boolean isToken = false;

        DAO dao = new DAO(context);

        String appInfo = "";
        String sign = "";
        // The stored user info is looked up by the saved "custom" and "username" values, each
        // defaulting to "".
        String result = dao.queryUserinfo(SharedPreferencesUtils.getInstance().getValue(context,"custom", ""),
                SharedPreferencesUtils.getInstance().getValue(context,"username", ""));
        // Sign is read before AppInfo, so if only AppInfo is missing the JSONException leaves
        // appInfo as "" while sign keeps its value; bad or missing user info leaves both "".
        try {
            JSONObject jsonObject = new JSONObject(result).getJSONObject("userInfo");
            sign = jsonObject.getString("Sign");
            appInfo = jsonObject.getString("AppInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (url.contains("kernelSessionNew")) {
            isToken = true;
        }
        OkHttpClient mOkHttpClient = HttpUtil.createOkHttpClient(isToken);
        Request.Builder builder = new Request.Builder();

        if(!isToken && Server.getAccesstoken() != null && Server.getAccesstoken().length()>0) {
            builder.addHeader("Authorization", Server.getAccesstoken());
        }

        final Request request = builder
                .url(url)
                .method("GET", null)
                .addHeader("Cookie", cookie)
                .addHeader("AppInfo", appInfo)
                .addHeader("Sign", sign)
                .build();

        Call call = mOkHttpClient.newCall(request);
        //同步调用会阻塞主线程,这边在子线程进行
        call.enqueue(callback);
    }

    //封装的post请求
    public static void sendPostRequest(String url, JSONObject params, Callback callback){
        Boolean isToken = false;

        if (url.contains("kernelSessionNew")) {
            isToken = true;
        }
        OkHttpClient mOkHttpClient = HttpUtil.createOkHttpClient(isToken);
        //构建一个请求体
        FormBody.Builder builder = new FormBody.Builder();
        // Each value goes in as a string via getString: the number 5 becomes "5" and a nested
        // object its JSON text. A failing lookup stops adding fields, but the request is still
        // sent with those already added.
        Iterator it = params.keys();
        try {
            while(it.hasNext()){
                // key，value
                String key = it.next().toString();
                String value = params.getString(key);
                builder.add(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The form body is sent as application/x-www-form-urlencoded.
        FormBody formBody = builder.build();

        Request.Builder requestBuilder = new Request.Builder();

        if(!isToken && Server.getAccesstoken() != null && Server.getAccesstoken().length()>0) {
            requestBuilder.addHeader("Authorization", Server.getAccesstoken());
        }

        final Request request = requestBuilder
                .url(url)
                .post(formBody)
                .build();


        Call call = mOkHttpClient.newCall(request);
        //同步调用会阻塞主线程,这边在子线程进行
        call.enqueue(callback);
    }

    //封装的post请求
    public static void sendPostRequestWithCookie(String url, JSONObject params,String cookie, Callback callback){
        Boolean isToken = false;

        if (url.contains("kernelSessionNew")) {
            isToken = true;
        }
        OkHttpClient mOkHttpClient = HttpUtil.createOkHttpClient(isToken);
        //构建一个请求体
        FormBody.Builder builder = new FormBody.Builder();
        // Fields are copied the same way as in sendPostRequest.
        Iterator it = params.keys();
        try {
            while(it.hasNext()){
                // key，value
                String key = it.next().toString();
                String value = params.getString(key);
                builder.add(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FormBody formBody = builder.build();

        Request.Builder requestBuilder = new Request.Builder();

        if(!isToken && Server.getAccesstoken() != null && Server.getAccesstoken().length()>0) {
            requestBuilder.addHeader("Authorization", Server.getAccesstoken());
        }

        // Unlike sendGetRequestWithCookie, AppInfo and Sign here are fixed strings rather than
        // read from stored user info.
        String appInfo = "ewogICJVc2VySWQiIDogIjM4NTE5MDQxMDAwMDAwOSIsCiAgIkRiTmFtZSIgOiAiTkcwMDE5IiwKICAiT3JnTmFtZSIgOiAiIiwKICAiT3JnSWQiIDogIjM4NTE5MDQxMDAwMDAwMyIsCiAgIlVzZXJLZXkiIDogIiIsCiAgIlVzZXJOYW1lIiA6ICIiLAogICJUb2tlbktleSIgOiAiIiwKICAiT0NvZGUiIDogIiIsCiAgIkFwcEtleSIgOiAiRDMxQjdGOTEtMzA2OC00QTQ5LTkxRUUtRjNFMTNBRTVDNDhDIiwKICAiQXBwU2VjcmV0IiA6ICIxMDNDQjYzOS04NDBDLTRFNEYtODgxMi0yMjBFQ0UzQzRFNEQiLAogICJEYlNlcnZlck5hbWUiIDogIiIsCiAgIlNlc3Npb25LZXkiIDogIiIKfQ==";
        String sign = "YOUR_SIGN,http://203.0.113.10:8081/mi8/,1567662239213,YOUR_APP_KEY";

        final Request request = requestBuilder
                .url(url)
                .post(formBody)
                .addHeader("Cookie", cookie)
                .addHeader("AppInfo", appInfo)
                .addHeader("Sign", sign)
                .build();


        Call call = mOkHttpClient.newCall(request);
        //同步调用会阻塞主线程,这边在子线程进行
        call.enqueue(callback);
    }

    /**
     * isToken false adds TokenInterceptor as an application interceptor to the client, and true
     * gives a plain client; the method is public, so other code can get the same setup.
     */
    public static OkHttpClient createOkHttpClient(boolean isToken) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if(!isToken){
            builder.addInterceptor(new TokenInterceptor());
        }
        return builder.build();
    }
}
