/*
 * Uploads a local file described by the page to a server URL. The constructor gathers everything
 * up front: appInfo and sign from the stored user record, plus requestURL, extraParams and the
 * file's fileURL, fileKey, fileName and mimeType from the request. uploadFile then passes these to
 * FileUtil.uploadFile. It forwards the listener's result JSON to the page, or a fixed failure
 * message.
 */
package com.talvoria.mi8.plugin;

import android.content.Context;

import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.talvoria.mi8.database.DAO;
import com.talvoria.mi8.utils.FileUtil;
import com.talvoria.mi8.utils.SharedPreferencesUtils;

import org.json.JSONObject;

public class UploadFilePlugin extends BasePlugin {
    private String requestURL;
    private String fileURL;
    private String fileName;
    private String fileKey;
    private String mimeType;
    /**
     * The request's extraParams object, to which appInfo and sign are added before the upload.
     */
    private JSONObject extraParams;

    public UploadFilePlugin(String data, Context context, CallBackFunction callBackFunction) {
        super(data, context, callBackFunction);
        // Any exception here, such as a missing field, stops the remaining reads. Fields already
        // set keep their values and the rest stay null.
        try {
            DAO dao = new DAO(getContext());
            String custom = SharedPreferencesUtils.getInstance().getValue(getContext(), "custom", "");
            String username = SharedPreferencesUtils.getInstance().getValue(getContext(), "username", "");
            String userinfoStr = dao.queryUserinfo(custom, username);
            // The stored record is JSON whose "userInfo" field is itself a JSON string, hence the
            // second parse.
            JSONObject userinfo = new JSONObject(userinfoStr);
            JSONObject userinfoJSON = new JSONObject(userinfo.getString("userInfo"));
            String appInfo = userinfoJSON.getString("AppInfo");
            String sign = userinfoJSON.getString("Sign");
            // Parses the constructor argument directly; it is the same string that getData
            // returns.
            JSONObject dataObj = new JSONObject(data);
            requestURL = dataObj.getString("requestURL");
            extraParams = dataObj.getJSONObject("extraParams");
            extraParams.put("appInfo", appInfo);
            extraParams.put("sign", sign);
            JSONObject fileObj = dataObj.getJSONObject("file");
            fileURL = fileObj.getString("fileURL");
            fileKey = fileObj.getString("fileKey");
            fileName = fileObj.getString("fileName");
            mimeType = fileObj.getString("mimeType");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void uploadFile() {
        // mimeType 最后读取：为 null 说明用户信息或页面参数不全，不上传
        if (mimeType == null) {
            getCallBackFunction().onCallBack("{\"isSuccess\":false,\"errMsg\":\"上传参数或用户信息不全\"}");
            return;
        }
        FileUtil.uploadFile(getContext(), requestURL, fileURL, fileKey, fileName, mimeType, extraParams, new FileUtil.ResultListener() {
            @Override
            public void onSuccess(JSONObject resultObj) {
                getCallBackFunction().onCallBack(resultObj.toString());
            }

            @Override
            public void onFailure() {
                // Every upload failure is reported with the missing-file message, whatever its
                // cause.
                getCallBackFunction().onCallBack("{\"isSuccess\":false,\"errMsg\":\"文件不存在\"}");
            }
        });
    }
}
