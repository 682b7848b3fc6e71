/*
 * Opens a document from the page in the QbSdk file reader. openFile reads the request's "url". A
 * value starting with "http" is downloaded through FileUtil into an mi8 folder on external storage
 * while a blocking progress dialog shows; on success, the local path is posted to the handler,
 * which opens it. Any other value is treated as a local path and opened at once. The constructor
 * starts QbSdk environment setup with this object as the callback. Every QbSdk callback here is
 * empty, and the page is never answered through the bridge callback.
 */
package com.talvoria.mi8.plugin;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.talvoria.mi8.utils.FileUtil;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.ValueCallback;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenFilePlugin extends BasePlugin implements QbSdk.PreInitCallback, ValueCallback<String> {
    private ProgressDialog progressDialog;

    /**
     * The Handler is bound to the thread that constructs the plugin. Message what==1 carries a
     * local path in obj, so the file is opened on that thread whichever thread the download
     * listener calls back on.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                String filePath = (String) msg.obj;
                openFileByTBS(filePath);
            }
        }
    };

    public OpenFilePlugin(String data, Context context, CallBackFunction callBackFunction) {
        super(data, context, callBackFunction);
        // Starts QbSdk setup as soon as the plugin exists; onViewInitFinished and
        // onCoreInitFinished receive the outcome but ignore it.
        QbSdk.initX5Environment(context, this);
    }

    public void openFile() {
        try {
            JSONObject dataObj = new JSONObject(getData());
            final String filePath = dataObj.getString("url");
            // Only the prefix is checked, so https URLs are downloaded first too.
            if (filePath.startsWith("http")) {
                showWaiting();
                // The name is everything after the last slash; for example, a URL ending
                // "/docs/a.pdf" gives "a.pdf".
                String name = filePath.substring(filePath.lastIndexOf("/") + 1);
                FileUtil.downloadFile(filePath, "mi8", name, new FileUtil.ResultListener() {
                    @Override
                    public void onSuccess(JSONObject resultObj) {
                        dismissWaiting();
                        Message message = new Message();
                        message.what = 1;
                        // Rebuilds the local path from the external storage root, the mi8 folder
                        // and the URL's tail taken from its last slash onward.
                        message.obj = Environment.getExternalStorageDirectory() + "/mi8/" + filePath.substring(filePath.lastIndexOf("/"));
                        handler.sendMessage(message);
                    }

                    @Override
                    public void onFailure() {
                        // On failure only the dialog is closed; nothing is opened and the page
                        // gets no reply.
                        dismissWaiting();
                    }
                });
            } else {
                openFileByTBS(filePath);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the path to its absolute form and opens it through openFileReader.
     */
    private void openFileByTBS(String filePath) {
        File file = new File(filePath);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("local", "true");//非必填,用于标志查看本地文件,在线文件不需要填写此字段
        map.put("entryId", "2");
        map.put("allowAutoDestory", "true");
        JSONObject menuData = new JSONObject();
        try {
            String pkgName = getContext().getApplicationContext().getPackageName();
            menuData.put("pkgName", pkgName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        map.put("menuData", menuData.toString());
        openFileReader(getContext(), file.getAbsolutePath());
    }

    /**
     * Opens the file in QbSdk's reader, passing "local" as true and a menuData JSON holding the
     * app's package name. The result arrives in onReceiveValue, which ignores it.
     */
    public void openFileReader(Context context, String filePath) {
        HashMap<String, String> lTmpMap = new HashMap<String, String>();
        lTmpMap.put("local", "true");//非必填,用于标志查看本地文件,在线文件不需要填写此字段
        JSONObject menuData = new JSONObject();
        try {
            String pkgName = context.getApplicationContext().getPackageName();
            menuData.put("pkgName", pkgName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        lTmpMap.put("menuData", menuData.toString());
        QbSdk.getMiniQBVersion(context);
        QbSdk.openFileReader(context, filePath, lTmpMap, this);
    }

    @Override
    public void onViewInitFinished(boolean b) {

    }

    @Override
    public void onCoreInitFinished() {

    }

    @Override
    public void onReceiveValue(String s) {

    }

    private void showWaiting() {
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("下载中...");
        progressDialog.setIndeterminate(true);
        // The dialog can't be cancelled by the user, so it stays until dismissWaiting runs from
        // the download listener.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void dismissWaiting() {
        // Relies on showWaiting having created the dialog; openFile calls showWaiting before
        // starting any download.
        progressDialog.cancel();
    }
}
