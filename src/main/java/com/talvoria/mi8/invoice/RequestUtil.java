/*
 * Posts a JSON body to a URL on a new thread and turns the reply into a Bundle message for the
 * given Handler. The Bundle's "operation" is "success" or "failure". Success adds "invoiceData",
 * the reply's "data" object as a string. Failure adds "msg", taken from the reply's "subMessage",
 * or from a fixed text when the reply cannot be parsed or the network call fails. sendFailure
 * builds the messages for those last two cases.
 */
package com.talvoria.mi8.invoice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.talvoria.mi8.utils.HttpUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工具类
 */
public class RequestUtil {
    public static void getTrueResult(final String productURL, final Handler myHandler, final JSONObject data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpUtil.sendPostRequest(productURL, data, new Callback() {
                    @Override
                    public void onResponse(@NotNull Call call, @NotNull Response responseProduct) throws IOException {
                        String response = responseProduct.body().string();
                        try {
                            JSONObject jsonResult = new JSONObject(response);
                            // The message is obtained from the handler, so it is delivered on that
                            // handler's thread rather than on the thread running this callback.
                            Message resultMsg = myHandler.obtainMessage();
                            Bundle result = new Bundle();
                            if(jsonResult.has("success")){
                                // Only the exact text "true" counts as success. Any other value,
                                // or a reply with no "success" key, takes a failure branch that
                                // reads "subMessage".
                                if ("true".equals(jsonResult.getString("success"))) {
                                    JSONObject dataObj = jsonResult.getJSONObject("data");
                                    result.putString("operation", "success");
                                    result.putString("invoiceData", dataObj.toString());   // 发票数据
                                } else {
                                    result.putString("operation", "failure");
                                    result.putString("msg", jsonResult.getString("subMessage"));
                                }
                            }else{
                                result.putString("operation", "failure");
                                result.putString("msg", jsonResult.getString("subMessage"));
                            }
                            resultMsg.setData(result);
                            myHandler.sendMessage(resultMsg);
                        } catch (JSONException e) {
                            // A body that is not JSON, or a failure reply without "subMessage",
                            // is reported as a failure.
                            e.printStackTrace();
                            sendFailure(myHandler, "查验失败");
                        }
                    }

                    @Override
                    public void onFailure(@NotNull Call call, @NotNull IOException e) {
                        // A transport failure never reaches the parsing above, so the caller only
                        // sees this fixed network-error text.
                        sendFailure(myHandler, "网络异常，请重试");
                    }
                });
            }
        }).start();
    }

    /**
     * Fills the same "operation"/"msg" keys as the parsed failure branches, so the receiver
     * handles all failures alike.
     */
    private static void sendFailure(Handler myHandler, String msg) {
        Message resultMsg = myHandler.obtainMessage();
        Bundle result = new Bundle();
        result.putString("operation", "failure");
        result.putString("msg", msg);
        resultMsg.setData(result);
        myHandler.sendMessage(resultMsg);
    }
}
